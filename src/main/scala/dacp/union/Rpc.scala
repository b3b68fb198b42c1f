package dacp.union

import com.fasterxml.jackson.core.JacksonException
import com.fasterxml.jackson.databind.JsonNode
import io.grpc.Context
import org.apache.arrow.flight.*
import org.apache.arrow.flight.FlightProducer.{CallContext, ServerStreamListener, StreamListener}
import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector.{VarBinaryVector, VectorSchemaRoot}
import org.apache.arrow.vector.types.pojo.{ArrowType, Field, Schema}
import xstream.execution.{OperatorFrame, OperatorFrames}

import java.io.FileNotFoundException
import java.util.concurrent.{CancellationException, TimeoutException}
import scala.util.control.NonFatal

/** The caller of a Union RPC: a bearer token's holder, or else the client certificate itself. */
final class Principal private[union] (
    val kind: String,
    val subject: String,
    val permissions: Set[String],
    token: Option[String],
    store: Option[Credentials]
):
  /** Certificates are always active; a token is re-checked against the store (it may have been revoked). */
  def active(): Boolean = token.forall(id => store.exists(_.active(id)))

/** Per-call state of the server side (set by Endpoint's interceptor) and the JSON RPC conventions. */
object Rpc:
  val Prefix = "dacp.union."
  val MaxJson: Int = 1 << 20
  /** Request header carrying the Union ids a call has already passed through, comma-separated. */
  val HopHeader = "x-dacp-proxy-path"

  private[union] final case class Call(identity: Option[String], token: Option[Principal], hops: Vector[String])
  private[union] val CallKey: Context.Key[Call] = Context.key("dacp-union-call")

  private def call: Option[Call] = Option(CallKey.get())

  private def unauthenticated(message: String) = UnionFailure(FlightStatusCode.UNAUTHENTICATED, message)

  /** SHA-256 of the caller's client certificate. */
  def identity(): String =
    call.flatMap(_.identity).getOrElse(throw unauthenticated("client certificate required"))

  def requireClient(): Unit = identity()

  def isAuthenticatedCall: Boolean = call.exists(_.token.nonEmpty)

  def principal: Principal =
    call.flatMap(_.token).getOrElse(Principal("certificate", identity(), Set.empty, None, None))

  def requirePermission(p: String): Unit =
    val who = principal
    if who.kind == "token" && !(who.permissions(p) && who.active()) then
      throw UnionFailure(FlightStatusCode.UNAUTHORIZED, "permission denied")

  def proxyHops(): Vector[String] = call.fold(Vector.empty)(_.hops)

  def hopOptions(path: Vector[String]): CallOption =
    val headers = FlightCallHeaders()
    if path.nonEmpty then headers.insert(HopHeader, path.mkString(","))
    HeaderCallOption(headers)

  def isTicket(bytes: Array[Byte]): Boolean =
    bytes.length <= MaxJson && bytes.headOption.contains('{'.toByte) &&
      scala.util.Try(parse(bytes)).isSuccess

  def parse(bytes: Array[Byte]): JsonNode =
    val n = json(bytes)
    require(n.path("type").isTextual && n.path("type").asText.startsWith(Prefix), "invalid ticket")
    n

  /** A JSON object of at most MaxJson bytes. */
  private def json(bytes: Array[Byte]): JsonNode =
    require(bytes.length <= MaxJson, "request exceeds 1 MiB")
    val n =
      try Json.mapper.readTree(bytes)
      catch case e: JacksonException => throw IllegalArgumentException("invalid JSON", e)
    require(n != null && n.isObject, "expected a JSON object")
    n

  def failure(e: Throwable): FlightRuntimeException = e match
    case x: FlightRuntimeException => x
    case x: UnionFailure => CallStatus(x.code, null, x.getMessage, null).toRuntimeException
    case x: IllegalArgumentException => CallStatus.INVALID_ARGUMENT.withDescription(x.getMessage).toRuntimeException
    case _: FileNotFoundException => CallStatus.NOT_FOUND.withDescription("not found").toRuntimeException
    case _: CancellationException => CallStatus.CANCELLED.withDescription("cancelled").toRuntimeException
    case _: TimeoutException => CallStatus.TIMED_OUT.withDescription("timed out").toRuntimeException
    case _ => CallStatus.INTERNAL.withDescription("internal error").toRuntimeException

  /** Runs a `dacp.union.<op>` action with a JSON object body; the handler's JSON is the one result. */
  def action(
      ctx: CallContext,
      a: Action,
      out: StreamListener[Result],
      onFailure: Throwable => Unit,
      handler: (String, JsonNode, String) => JsonNode
  ): Unit =
    try
      require(a.getType.startsWith(Prefix), "unknown action")
      val body = json(a.getBody)
      val result = handler(a.getType.stripPrefix(Prefix), body, identity())
      out.onNext(Result(Json.mapper.writeValueAsBytes(result)))
      out.onCompleted()
    catch
      case NonFatal(e) =>
        onFailure(e)
        out.onError(failure(e))

  /** Serves a JSON ticket; the handler writes (and completes) the stream itself. */
  def stream(
      ctx: CallContext,
      t: Ticket,
      out: ServerStreamListener,
      onFailure: Throwable => Unit,
      handler: (JsonNode, String) => Unit
  ): Unit =
    try handler(parse(t.getBytes), identity())
    catch
      case NonFatal(e) =>
        onFailure(e)
        out.error(failure(e))

  sealed trait SinkMode
  case object Frames extends SinkMode
  case object Events extends SinkMode

  /**
   * Writes a stream of one binary column, one row per batch: an encoded OperatorFrame per row
   * (Frames, column "frame") or one JSON document per row (Events, column "event").
   */
  final class Sink(allocator: BufferAllocator, listener: ServerStreamListener, mode: SinkMode) extends AutoCloseable:
    private val name = if mode == Frames then "frame" else "event"
    private val root = VectorSchemaRoot.create(Schema(java.util.List.of(Field.notNullable(name, ArrowType.Binary.INSTANCE))), allocator)
    private val vector = root.getVector(0).asInstanceOf[VarBinaryVector]
    private var started = false
    private var done = false

    def active(): Unit = if listener.isCancelled then throw CancellationException("client cancelled")

    def start(): Unit = synchronized {
      if !started then
        listener.start(root)
        started = true
    }

    def frame(f: OperatorFrame): Unit = row(OperatorFrames.encode(f))

    def event(n: JsonNode): Unit = row(Json.mapper.writeValueAsBytes(n))

    private def row(bytes: Array[Byte]): Unit = synchronized {
      active()
      start()
      while !listener.isReady do
        active()
        Thread.sleep(1)
      vector.allocateNew()
      vector.setSafe(0, bytes)
      vector.setValueCount(1)
      root.setRowCount(1)
      listener.putNext()
    }

    def completed(): Unit = synchronized {
      if !done then
        start()
        done = true
        listener.completed()
    }

    def close(): Unit = synchronized { root.close() }
end Rpc
