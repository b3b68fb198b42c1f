/*
 * Builds a mutual-TLS gRPC server around a Flight producer, with one interceptor ahead of the
 * Flight service. For each call the interceptor takes the client identity from the TLS session,
 * resolves any bearer secret through the credential store, and turns away a present but unusable
 * secret. Otherwise it runs the call in a Context holding Rpc.Call, which Rpc reads later.
 * Construction only builds the server; start opens the port, and close stops the server before the
 * executor.
 */
package dacp.union

import io.grpc.{Context, Contexts, Grpc, Metadata, Server, ServerCall, ServerCallHandler, ServerInterceptor, ServerInterceptors, Status}
import io.grpc.netty.{GrpcSslContexts, NettyServerBuilder}
import io.netty.handler.ssl.{ClientAuth, SslContextBuilder, SslProvider}
import org.apache.arrow.flight.{FlightGrpcUtils, FlightProducer}
import org.apache.arrow.flight.auth.{AuthConstants, ServerAuthHandler}
import org.apache.arrow.memory.BufferAllocator
import xstream.connector.dacp.wire.Tls

import java.net.InetSocketAddress
import java.util.concurrent.{Executors, TimeUnit}
import scala.util.Try

/**
 * A Flight server over mutual TLS: every client presents a certificate signed by the CA. Each call
 * carries, through a gRPC Context read by Rpc, the client identity (SHA-256 of its certificate), the
 * principal of an `authorization: Bearer` secret (an unknown or revoked one is refused) and the proxy
 * hop header.
 */
final class Endpoint(
    host: String,
    port: Int,
    tls: Tls,
    allocator: BufferAllocator,
    producer: FlightProducer,
    credentials: Option[Credentials]
) extends AutoCloseable:
  /**
   * Daemon threads, so the pool never keeps the JVM alive on its own.
   */
  private val executor = Executors.newCachedThreadPool(r =>
    val t = Thread(r, "dacp-endpoint")
    t.setDaemon(true)
    t
  )
  /**
   * With ClientAuth.REQUIRE, a handshake without a client certificate chaining to the CA fails
   * before any call reaches the interceptor.
   */
  private val ssl = GrpcSslContexts
    .configure(SslContextBuilder.forServer(tls.cert.toFile, tls.key.toFile), SslProvider.JDK)
    .trustManager(tls.ca.toFile)
    .clientAuth(ClientAuth.REQUIRE)
    .build()
  // FlightService already runs the executor's tasks in the submitting call's Context.
  private val service = FlightGrpcUtils.createFlightService(allocator, producer, ServerAuthHandler.NO_OP, executor)
  /**
   * Raises gRPC's default inbound message limit to the maximum; the interceptor wraps the Flight
   * service, so it sees every call first.
   */
  private val server: Server = NettyServerBuilder
    .forAddress(InetSocketAddress(host, port))
    .sslContext(ssl)
    .maxInboundMessageSize(Int.MaxValue)
    .addService(ServerInterceptors.intercept(service, Endpoint.Interceptor(credentials)))
    .build()

  def start(): Unit = server.start()

  /**
   * With port 0 the operating system picks the port, and this reports it once started.
   */
  def boundPort: Int = server.getPort

  /**
   * Allows 5 seconds for a graceful stop, then forces it and waits up to 5 more. The executor is
   * shut down only afterwards, so calls still running on it are not cut off first.
   */
  def close(): Unit =
    server.shutdown()
    if !server.awaitTermination(5, TimeUnit.SECONDS) then
      server.shutdownNow()
      server.awaitTermination(5, TimeUnit.SECONDS)
    executor.shutdownNow()

object Endpoint:
  private val Authorization = Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER)
  private val Hops = Metadata.Key.of(Rpc.HopHeader, Metadata.ASCII_STRING_MARSHALLER)

  private final class Interceptor(credentials: Option[Credentials]) extends ServerInterceptor:
    override def interceptCall[Q, R](
        call: ServerCall[Q, R],
        headers: Metadata,
        next: ServerCallHandler[Q, R]
    ): ServerCall.Listener[Q] =
      // None when there is no SSL session or its peer certificates cannot be read; otherwise the
      // identity of the first, leaf certificate.
      val identity = Option(call.getAttributes.get(Grpc.TRANSPORT_ATTR_SSL_SESSION))
        .flatMap(s => Try(s.getPeerCertificates).toOption)
        .flatMap(_.headOption)
        .map(Tls.identity)
      // Three outcomes: None with no header, Some(None) for a header whose secret is empty,
      // unknown, revoked or has no store to check, and Some(Some(principal)) when it is valid.
      // Example: "Basic abc" gives an empty secret, so Some(None) and the call is refused.
      val token = Option(headers.get(Authorization)).map { value =>
        val secret =
          // The scheme is compared case-insensitively, so "bearer xyz" yields the secret "xyz".
          if value.regionMatches(true, 0, "Bearer ", 0, 7) then value.substring(7).trim else ""
        credentials
          .filter(_ => secret.nonEmpty)
          .flatMap(store => store.authenticate(secret).map(t => Principal("token", t.subject, t.permissions, Some(t.id), Some(store))))
          .filter(_.active())
      }
      // Closing the call and returning an empty listener keeps it from ever reaching `next`.
      if token.contains(None) then
        call.close(Status.UNAUTHENTICATED.withDescription("invalid credential"), Metadata())
        new ServerCall.Listener[Q] {}
      else
        // A header of "a, b,,c" becomes Vector(a, b, c); no header gives an empty path.
        val hops = Option(headers.get(Hops)).fold(Vector.empty[String])(_.split(',').map(_.trim).filter(_.nonEmpty).toVector)
        // PEER_IDENTITY_KEY receives the identity, or null without one, for Flight code that reads
        // the peer identity.
        val context = Context
          .current()
          .withValue(Rpc.CallKey, Rpc.Call(identity, token.flatten, hops))
          .withValue(AuthConstants.PEER_IDENTITY_KEY, identity.orNull)
        Contexts.interceptCall(context, call, headers, next)
