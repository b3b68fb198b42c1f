package dacp.collaboration

import com.fasterxml.jackson.databind.JsonNode
import dacp.union.{Json, Rpc, UnionFailure}
import io.grpc.{ConnectivityState, ManagedChannel}
import io.grpc.netty.{GrpcSslContexts, NettyChannelBuilder}
import io.netty.handler.ssl.{SslContextBuilder, SslProvider}
import org.apache.arrow.flight.*
import org.apache.arrow.memory.RootAllocator
import org.apache.arrow.vector.VarBinaryVector
import xstream.connector.dacp.wire.{FlightTraffic, Tls}

import java.net.{Socket, URI}
import java.security.cert.{CertificateException, X509Certificate}
import java.util.concurrent.{ConcurrentHashMap, TimeUnit}
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.{SSLEngine, X509ExtendedTrustManager}
import scala.jdk.CollectionConverters.*
import scala.util.Try

/** The encoded frames of a `dacp.union.*` ticket stream, one per row, in order. */
trait RemoteStream extends AutoCloseable:
  def next(): Option[Array[Byte]]

/**
 * Flight clients to DACP members over mutual TLS. Trust is the CA plus, when given, a pin: the
 * server identity (SHA-256 of its certificate) that must answer. Host names are not verified.
 * Every call carries the origin's bearer token when `credential` gives one; callers add the hop path.
 */
final class CollaborationClient(tls: Tls, traffic: Option[FlightTraffic], credential: String => Option[String])
    extends AutoCloseable:
  private val allocator = RootAllocator()
  private val ca = Tls.trust(tls.ca)
  private val links = ConcurrentHashMap[(String, Option[String]), Link]()
  @volatile private var closed = false

  private def mismatch = UnionFailure(FlightStatusCode.UNAUTHENTICATED, "member identity mismatch")

  /** Checks the server chain against the CA, records the server identity and enforces the pin. */
  private final class Trust(pin: Option[String]) extends X509ExtendedTrustManager:
    val seen = AtomicReference[String]()
    @volatile var rejected = false
    override def checkServerTrusted(chain: Array[X509Certificate], authType: String): Unit =
      rejected = false
      ca.checkServerTrusted(chain, authType)
      val id = Tls.identity(chain(0))
      seen.set(id)
      rejected = pin.exists(_ != id)
      if rejected then throw CertificateException("member identity mismatch")
    override def checkServerTrusted(chain: Array[X509Certificate], authType: String, s: Socket): Unit =
      checkServerTrusted(chain, authType)
    override def checkServerTrusted(chain: Array[X509Certificate], authType: String, e: SSLEngine): Unit =
      checkServerTrusted(chain, authType)
    override def checkClientTrusted(chain: Array[X509Certificate], authType: String): Unit =
      throw CertificateException("client side only")
    override def checkClientTrusted(chain: Array[X509Certificate], authType: String, s: Socket): Unit =
      throw CertificateException("client side only")
    override def checkClientTrusted(chain: Array[X509Certificate], authType: String, e: SSLEngine): Unit =
      throw CertificateException("client side only")
    override def getAcceptedIssuers: Array[X509Certificate] = ca.getAcceptedIssuers

  /** Adds the origin's bearer token to every call and counts the calls. */
  private final class Bearer(origin: String) extends FlightClientMiddleware.Factory:
    override def onCallStarted(info: CallInfo): FlightClientMiddleware =
      traffic.foreach(_.call(origin))
      new FlightClientMiddleware:
        override def onBeforeSendingHeaders(headers: CallHeaders): Unit =
          credential(origin).foreach(s => headers.insert("authorization", s"Bearer $s"))
        override def onHeadersReceived(headers: CallHeaders): Unit = ()
        override def onCallCompleted(status: CallStatus): Unit = ()

  private final class Link(val origin: String, pin: Option[String]):
    val trust = Trust(pin)
    private val address = URI(origin)
    val channel: ManagedChannel = NettyChannelBuilder
      .forAddress(address.getHost, address.getPort)
      .sslContext(
        GrpcSslContexts
          .configure(SslContextBuilder.forClient().keyManager(tls.cert.toFile, tls.key.toFile), SslProvider.JDK)
          .trustManager(trust)
          .build()
      )
      .maxInboundMessageSize(Int.MaxValue)
      .build()
    val client: FlightClient = FlightGrpcUtils.createFlightClient(allocator, channel, java.util.List.of(Bearer(origin)))

    /** Turns the transport failure of a rejected pin into a plain identity failure. */
    def guarded[T](body: => T): T =
      try body
      catch case e: FlightRuntimeException if trust.rejected => throw mismatch

  private def link(url: String, pin: Option[String]): Link =
    if closed then throw IllegalStateException("client closed")
    val origin = Json.origin(url)
    links.computeIfAbsent((origin, pin), _ => Link(origin, pin))

  private def options(timeoutSeconds: Long, path: Vector[String]): Seq[CallOption] =
    Seq(CallOptions.timeout(timeoutSeconds, TimeUnit.SECONDS), Rpc.hopOptions(path))

  /** Runs the action `dacp.union.<op>` and returns its single JSON result. */
  def action(
      url: String,
      op: String,
      body: JsonNode,
      pin: Option[String],
      timeoutSeconds: Long,
      path: Vector[String] = Vector.empty
  ): JsonNode =
    val l = link(url, pin)
    l.guarded {
      val results = l.client
        .doAction(Action(Rpc.Prefix + op, Json.mapper.writeValueAsBytes(body)), options(timeoutSeconds, path)*)
        .asScala
        .map(_.getBody)
        .toVector
      require(results.size == 1 && results.head.length <= Rpc.MaxJson, "invalid member response")
      traffic.foreach(_.received(l.origin, results.head.length))
      Json.mapper.readTree(results.head)
    }

  /** Reads the ticket `{type: dacp.union.<op>, ...body}`: each encoded frame row in order, then None. */
  def stream(
      url: String,
      op: String,
      body: JsonNode,
      pin: Option[String],
      timeoutSeconds: Long,
      path: Vector[String] = Vector.empty
  ): RemoteStream =
    val l = link(url, pin)
    val ticket = Json.obj().put("type", Rpc.Prefix + op)
    body.fields.asScala.foreach(e => if e.getKey != "type" then ticket.set(e.getKey, e.getValue))
    val s = l.guarded(l.client.getStream(Ticket(Json.mapper.writeValueAsBytes(ticket)), options(timeoutSeconds, path)*))
    new RemoteStream:
      private var row = 0
      private var rows = 0
      private var done = false
      def next(): Option[Array[Byte]] = synchronized {
        l.guarded {
          while !done && row >= rows do
            if s.next() then
              row = 0
              rows = s.getRoot.getRowCount
            else done = true
          if done then None
          else
            val bytes = s.getRoot.getVector(0) match
              case v: VarBinaryVector if !v.isNull(row) => v.get(row)
              case _ => throw IllegalArgumentException("invalid frame stream")
            row += 1
            traffic.foreach(_.received(l.origin, bytes.length))
            Some(bytes)
        }
      }
      def close(): Unit = synchronized {
        if !done then Try(s.cancel("stream closed", null))
        done = true
        Try(s.close())
      }

  /** A Flight client for the member at url, cached per address and pin; callers add hop options. */
  def dataClient(url: String, pin: Option[String]): FlightClient =
    link(url, pin).client

  /** The identity of the server answering at url (connecting first if needed). */
  def peer(url: String, pin: Option[String]): String =
    val l = link(url, pin)
    val deadline = System.nanoTime + TimeUnit.SECONDS.toNanos(10)
    var state = l.channel.getState(true)
    while state != ConnectivityState.READY && state != ConnectivityState.TRANSIENT_FAILURE &&
      System.nanoTime < deadline
    do
      Thread.sleep(10)
      state = l.channel.getState(true)
    if l.trust.rejected then throw mismatch
    if state != ConnectivityState.READY then throw UnionFailure(FlightStatusCode.UNAVAILABLE, "member unavailable")
    l.trust.seen.get

  def close(): Unit =
    closed = true
    links.values.asScala.foreach(l => Try(l.client.close()))
    links.clear()
    Try(allocator.close())
