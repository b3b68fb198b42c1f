// Stand-in: the operators of a DACP member node (item_source@1.0 and concat@1.0), which is another program.
package dacp.stub

import dacp.Config
import org.apache.arrow.memory.BufferAllocator
import xstream.engine.Task
import xstream.execution.{FrameSource, OperatorFrame, SinkTransactions, StreamCancel}

final class StubOperators(config: Config, allocator: BufferAllocator):
  def run(task: Task, inputs: Map[String, FrameSource], emit: OperatorFrame => Unit, cancel: StreamCancel, sinks: SinkTransactions): Unit =
    throw UnsupportedOperationException(s"operator ${task.operator} arrives with the jobs issue")
