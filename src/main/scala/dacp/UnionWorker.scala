package dacp

import com.fasterxml.jackson.databind.JsonNode
import dacp.union.{Json, Rpc, UnionFailure}
import org.apache.arrow.flight.*
import org.apache.arrow.memory.BufferAllocator
import xstream.connector.dacp.wire.Tls
import xstream.engine.Task
import xstream.execution.{FrameSource, OperatorFrame, SinkTransactions, StreamCancel}

/** The member side of the node protocol: reserves capacity and runs sub-jobs for a Union. */
class UnionWorker(
    config: Config,
    unionSettings: NodeUnionSettings,
    allocator: BufferAllocator,
    executor: Option[(Task, Map[String, FrameSource], OperatorFrame => Unit, StreamCancel, SinkTransactions) => Unit]
) extends AutoCloseable:
  private val tls = Tls(config.cert, config.key, config.ca)
  private val origin = s"dacp://${config.advertisedHost}:${config.port}"
  private val startedAt = Json.now
  private var reserved = 0

  def start(): Unit = ()

  def doAction(ctx: FlightProducer.CallContext, a: Action, out: FlightProducer.StreamListener[Result], audit: Option[AccessEntry]): Unit =
    Rpc.action(ctx, a, out, audit.fold((_: Throwable) => ())(e => e.failure), (op, body, who) => op match
      case "membership" =>
        Json.obj.put("union_id", body.path("union_id").asText).put("node_identity", tls.identity)
          .put("data_origin", origin).put("state", "approved").put("expires_at_ms", Json.now + 3600_000L)
          .put("max_concurrent_tasks", config.maxConcurrentTasks)
      case "node_status" => status()
      case _ => throw IllegalArgumentException("unknown action")
    )

  private def status(): JsonNode = synchronized {
    val rt = Runtime.getRuntime
    val n = Json.obj.put("capacity", config.maxConcurrentTasks).put("reserved_tasks", reserved)
      .put("union_capacity", config.maxConcurrentTasks).put("union_reserved_tasks", reserved)
      .put("started_at_ms", startedAt).put("uptime_ms", Json.now - startedAt)
    n.putArray("executors")
    n.putObject("resources").put("memory_total_bytes", rt.maxMemory).put("memory_used_bytes", rt.totalMemory - rt.freeMemory)
    n
  }

  def getStream(ctx: FlightProducer.CallContext, t: Ticket, out: FlightProducer.ServerStreamListener, audit: Option[AccessEntry]): Unit =
    throw UnsupportedOperationException("pending")

  def close(): Unit = ()
