package dacp

import org.apache.arrow.flight.*
import org.apache.arrow.memory.BufferAllocator
import xstream.engine.Task
import xstream.execution.{FrameSource, OperatorFrame, SinkTransactions, StreamCancel}

/** Compile-only stand-in: the member side of the node protocol arrives with its issue. */
class UnionWorker(
    config: Config,
    unionSettings: NodeUnionSettings,
    allocator: BufferAllocator,
    executor: Option[(Task, Map[String, FrameSource], OperatorFrame => Unit, StreamCancel, SinkTransactions) => Unit]
) extends AutoCloseable:
  private def pending = throw UnsupportedOperationException("UnionWorker arrives with its issue")
  def start(): Unit = ()
  def doAction(ctx: FlightProducer.CallContext, a: Action, out: FlightProducer.StreamListener[Result], audit: Option[AccessEntry]): Unit = pending
  def getStream(ctx: FlightProducer.CallContext, t: Ticket, out: FlightProducer.ServerStreamListener, audit: Option[AccessEntry]): Unit = pending
  def close(): Unit = ()
