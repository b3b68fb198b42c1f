package xstream.execution

import com.fasterxml.jackson.core.JacksonException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import dacp.union.Json
import org.apache.arrow.vector.types.pojo.Schema

import java.nio.ByteBuffer
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

/** A stream frame: a JSON header (`type`, `port`, …) and raw data bytes. */
final case class OperatorFrame(header: Array[Byte], data: Array[Byte] = Array.emptyByteArray)

/** Wire layout: 4-byte big-endian header length, header bytes, then data. */
object OperatorFrames:
  def encode(f: OperatorFrame): Array[Byte] =
    ByteBuffer.allocate(4 + f.header.length + f.data.length).putInt(f.header.length).put(f.header).put(f.data).array

  def decode(bytes: Array[Byte]): OperatorFrame =
    require(bytes.length >= 4, "truncated frame")
    val b = ByteBuffer.wrap(bytes)
    val size = b.getInt
    require(size >= 0 && size <= bytes.length - 4, "invalid frame header length")
    OperatorFrame(bytes.slice(4, 4 + size), bytes.drop(4 + size))

trait FrameSource:
  /** The next frame, or None once the stream has ended. */
  def next(): Option[OperatorFrame]

/** An unbounded frame stream ended by `end()`; readers notice cancellation while waiting. */
final class FrameQueue(cancel: StreamCancel) extends FrameSource:
  private val queue = LinkedBlockingQueue[Option[OperatorFrame]]()
  @volatile private var ended = false

  def put(f: OperatorFrame): Unit = queue.put(Some(f))

  def end(): Unit = queue.put(None)

  def next(): Option[OperatorFrame] =
    var result: Option[Option[OperatorFrame]] = None
    while !ended && result.isEmpty do
      cancel.active()
      result = Option(queue.poll(100, TimeUnit.MILLISECONDS))
      if result.contains(None) then ended = true
    result.flatten

object StreamProtocol:
  def header(f: OperatorFrame): JsonNode =
    val h =
      try Json.mapper.readTree(f.header)
      catch case e: JacksonException => throw IllegalArgumentException("invalid frame header", e)
    require(h != null && h.isObject, "invalid frame header")
    h

  /** The Arrow schema of a `records` start header, stored as base64 of its IPC schema message under `schema`. */
  def schema(h: JsonNode): Schema =
    require(h.path("representation").asText == "records" && h.path("schema").isTextual, "start header carries no schema")
    Schema.deserializeMessage(ByteBuffer.wrap(java.util.Base64.getDecoder.decode(h.path("schema").asText)))

  def frame(kind: String): OperatorFrame =
    OperatorFrame(Json.mapper.writeValueAsBytes(Json.obj().put("type", kind).put("port", "")))

  def rename(f: OperatorFrame, label: String, task: String): OperatorFrame =
    val h = header(f).deepCopy[ObjectNode].put("port", label).put("task", task)
    f.copy(header = Json.mapper.writeValueAsBytes(h))

  /** Starts a daemon thread running body; a failure fails the token. */
  def thread(token: StreamCancel, body: () => Unit): Thread =
    val t = Thread(() =>
      try body()
      catch case e: Throwable => token.fail(e)
    )
    t.setDaemon(true)
    t.start()
    t
