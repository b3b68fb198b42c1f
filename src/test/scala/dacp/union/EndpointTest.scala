/*
 * Starts a TLS endpoint whose action, stream and exchange handlers each echo the caller's
 * identity, principal kind, subject and proxy hops. Two clients then call it: one presents a token
 * credential and one presents only its certificate. The test checks authentication, permission
 * checks, frame streaming, context on the exchange thread, pinning of the server identity and
 * token revocation. The endpoint starts in the constructor, and afterAll closes it before the
 * allocator that its sinks draw from.
 */
package dacp.union

import com.fasterxml.jackson.databind.JsonNode
import dacp.collaboration.CollaborationClient
import dacp.stub.Certificates
import org.apache.arrow.flight.*
import org.apache.arrow.memory.RootAllocator
import org.apache.arrow.vector.VarBinaryVector
import xstream.execution.{OperatorFrame, OperatorFrames}

import java.nio.file.Files

class EndpointTest extends munit.FunSuite:
  private val dir = Files.createTempDirectory("endpoint")
  private val server = Certificates.make(dir, "server")
  private val client = Certificates.make(dir, "client")
  private val allocator = RootAllocator()
  private val credentials = Credentials(dir.resolve("credentials"))

  /**
   * Reads the Rpc context of the call being served, so it only works on a thread that carries that
   * call's context.
   */
  private def who(): JsonNode = Json.obj()
    .put("who", Rpc.identity())
    .put("kind", Rpc.principal.kind)
    .put("subject", Rpc.principal.subject)
    .put("hops", Rpc.proxyHops.mkString(","))

  private val producer = new NoOpFlightProducer:
    override def doAction(ctx: FlightProducer.CallContext, a: Action, out: FlightProducer.StreamListener[Result]): Unit =
      // Only the "guarded" operation demands job:execute, and every operation answers with who().
      Rpc.action(ctx, a, out, _ => (), (op, n, _) => { if op == "guarded" then Rpc.requirePermission("job:execute"); who() })
    override def getStream(ctx: FlightProducer.CallContext, t: Ticket, out: FlightProducer.ServerStreamListener): Unit =
      // Writes exactly two frames and then completes: the first has the request's `x` text as
      // header with data bytes 1 and 2, the second has the who() JSON as header and no data.
      Rpc.stream(ctx, t, out, _ => (), (n, _) =>
        val sink = Rpc.Sink(allocator, out, Rpc.Frames)
        try
          sink.start()
          sink.frame(OperatorFrame(n.path("x").asText.getBytes, Array[Byte](1, 2)))
          sink.frame(OperatorFrame(Json.mapper.writeValueAsBytes(who())))
          sink.completed()
        finally sink.close())
    // Runs on Flight's executor thread: the call's Context must follow it there.
    override def doExchange(ctx: FlightProducer.CallContext, r: FlightStream, out: FlightProducer.ServerStreamListener): Unit =
      // Sends one event without reading anything from the client's stream.
      val sink = Rpc.Sink(allocator, out, Rpc.Events)
      try
        sink.event(who())
        sink.completed()
      finally sink.close()

  /**
   * Port 0 lets the OS pick a port, so the URL uses boundPort, which is read only after start.
   */
  private val endpoint = Endpoint("127.0.0.1", 0, server, allocator, producer, Some(credentials))
  endpoint.start()
  private val url = s"dacp://127.0.0.1:${endpoint.boundPort}"

  override def afterAll(): Unit =
    endpoint.close()
    allocator.close()

  test("identity, token principal, hops, frame stream, exchange context and pinning") {
    // alice holds only job:manage:self, which is why "guarded" is refused for the token client but
    // allowed for the certificate-only client.
    val secret = credentials.issue("alice", Set("job:manage:self"))
    val remote = CollaborationClient(tls = client, traffic = None, credential = _ => Some(secret))
    val plain = CollaborationClient(client, None, _ => None)
    try
      // The two hops are sent as a vector and come back comma-joined as "u1,u2"; the last argument
      // pins the server's identity.
      val r = remote.action(url, "status", Json.obj(), Some(server.identity), 5, Vector("u1", "u2"))
      assertEquals(r.path("who").asText, client.identity)
      assertEquals((r.path("kind").asText, r.path("subject").asText, r.path("hops").asText), ("token", "alice", "u1,u2"))
      assertEquals(remote.peer(url, None), server.identity)
      val denied = intercept[FlightRuntimeException](remote.action(url, "guarded", Json.obj(), None, 5))
      assertEquals(denied.status.code, FlightStatusCode.UNAUTHORIZED)
      assertEquals(plain.action(url, "guarded", Json.obj(), None, 5).path("kind").asText, "certificate")

      val s = remote.stream(url, "output", Json.obj().put("x", "head"), None, 5)
      val first = OperatorFrames.decode(s.next().get)
      assertEquals((String(first.header), first.data.toVector), ("head", Vector[Byte](1, 2)))
      val second = Json.mapper.readTree(OperatorFrames.decode(s.next().get).header)
      assertEquals(second.path("who").asText, client.identity)
      // After the two frames and completion, the stream reports its end as None.
      assertEquals(s.next(), None)
      s.close()

      val exchange = plain.dataClient(url, Some(server.identity)).doExchange(FlightDescriptor.command(Array[Byte](1)))
      val reader = exchange.getReader
      assert(reader.next())
      // The exchange event arrives as JSON bytes in the first cell of the first column.
      val event = Json.mapper.readTree(reader.getRoot.getVector(0).asInstanceOf[VarBinaryVector].get(0))
      assertEquals(event.path("who").asText, client.identity)
      exchange.getWriter.completed()
      exchange.close()

      // A pin that differs from the server's identity fails the call as UNAUTHENTICATED before the
      // action runs.
      val pinned = intercept[UnionFailure](plain.action(url, "status", Json.obj(), Some("0" * 64), 5))
      assertEquals(pinned.code, FlightStatusCode.UNAUTHENTICATED)
      // After revocation the same token fails authentication, which gives UNAUTHENTICATED rather
      // than the UNAUTHORIZED of a missing permission.
      credentials.revoke("alice")
      val revoked = intercept[FlightRuntimeException](remote.action(url, "status", Json.obj(), None, 5))
      assertEquals(revoked.status.code, FlightStatusCode.UNAUTHENTICATED)
    finally
      remote.close()
      plain.close()
  }
