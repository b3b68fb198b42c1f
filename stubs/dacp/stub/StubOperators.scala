// Stand-in: the operators of a DACP member node (item_source@1.0 and concat@1.0), which is another program.
package dacp.stub

import com.fasterxml.jackson.databind.node.ObjectNode
import dacp.{Config, DacpUri}
import dacp.collaboration.CollaborationClient
import dacp.protocol.Metadata
import dacp.union.{Json, Rpc}
import org.apache.arrow.flight.Ticket
import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector.{VarBinaryVector, VectorSchemaRoot}
import org.apache.arrow.vector.dictionary.DictionaryProvider
import org.apache.arrow.vector.ipc.message.IpcOption
import xstream.connector.dacp.wire.Tls
import xstream.data.{BatchDatasetAccess, BatchReceiver}
import xstream.engine.Task
import xstream.execution.{FrameSource, OperatorFrame, SinkTransactions, StreamCancel, StreamProtocol}

final class StubOperators(config: Config, allocator: BufferAllocator):
  private def frame(h: ObjectNode, data: Array[Byte] = Array.emptyByteArray) = OperatorFrame(Json.mapper.writeValueAsBytes(h), data)
  private def header(kind: String) = Json.obj.put("type", kind).put("port", "out")

  def run(task: Task, inputs: Map[String, FrameSource], emit: OperatorFrame => Unit, cancel: StreamCancel, sinks: SinkTransactions): Unit =
    task.operator match
      case "item_source@1.0" => itemSource(task, emit, cancel)
      case "concat@1.0" =>
        emit(frame(header("start").put("representation", "bytes").put("format", "bytes")))
        inputs.toVector.sortBy(_._1).foreach { (_, in) =>
          var f = in.next()
          while f.nonEmpty do
            if StreamProtocol.header(f.get).path("type").asText == "data" then emit(frame(header("data"), f.get.data))
            f = in.next()
        }
        emit(frame(header("end")))
      case o => throw IllegalArgumentException(s"unknown operator $o")

  /** Emits each VarBinary row of item `uri` (view params.view) as one data frame. */
  private def itemSource(task: Task, emit: OperatorFrame => Unit, cancel: StreamCancel): Unit =
    val uri = task.params.get("uri").toString
    val view = Option(task.params.get("view")).fold("bytes")(_.toString)
    val Array(dataset, item) = DacpUri.parse(uri).getPath.stripPrefix("/").split("/", 2)
    emit(frame(header("start").put("representation", "bytes").put("format", item.substring(item.lastIndexOf('.') + 1))))
    def rows(root: VectorSchemaRoot): Unit =
      val v = root.getVector(0).asInstanceOf[VarBinaryVector]
      (0 until root.getRowCount).foreach { i =>
        cancel.active()
        emit(frame(header("data"), v.get(i)))
      }
    if DacpUri.origin(uri) == Json.origin(s"dacp://${config.advertisedHost}:${config.port}") then
      val check = () => cancel.active()
      val d = config.proxies.getOrElse(throw IllegalStateException("no datasets")).open(dataset, check)
      try
        val a = d.open(check)
        try a match
          case b: BatchDatasetAccess =>
            b.read("/" + item, view, allocator, new BatchReceiver:
              private var root: VectorSchemaRoot = null
              def start(r: VectorSchemaRoot, p: DictionaryProvider, o: IpcOption) = root = r
              def putNext() = rows(root)
              def completed() = (), check)
          case _ => throw IllegalArgumentException("dataset is not readable")
        finally a.close()
      finally d.close()
    else
      val client = CollaborationClient(Tls(config.cert, config.key, config.ca), None, _ => None)
      try
        val ticket = Metadata.Ticket.newBuilder.setDataset(dataset).setItem("/" + item).setView(view).build.toByteArray
        val s = cancel.add(client.dataClient(DacpUri.origin(uri), None).getStream(Ticket(ticket), Rpc.hopOptions(task.proxyPath)))
        try while s.next() do rows(s.getRoot)
        finally s.close()
      finally client.close()
    emit(frame(header("end")))
