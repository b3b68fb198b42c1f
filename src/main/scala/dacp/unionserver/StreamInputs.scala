/*
 * Holds uploaded frame streams under generated ids and republishes each one as a read-only dataset
 * for the identity that registered it. register pulls the start frame of every port up front. The
 * stored FrameSource is then left at its data frames, and the start header supplies the port's
 * representation, format and schema. open checks the caller against the owner and returns a
 * dataset whose paths are "/port". read drains that port's frames into one reused VectorSchemaRoot
 * until an end frame arrives. Entries stay in the shared map until remove is called.
 */
package dacp.unionserver

import com.fasterxml.jackson.databind.JsonNode
import dacp.union.{Json, Rpc}

import java.io.{ByteArrayInputStream, FileNotFoundException}
import java.util.concurrent.ConcurrentHashMap
import org.apache.arrow.flight.CallStatus
import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector.ipc.ArrowStreamReader
import org.apache.arrow.vector.{VarBinaryVector, VectorSchemaRoot}
import xstream.data.{BatchDatasetAccess, BatchReceiver, DatasetAccess, DatasetInfo, Item, LogicalPath, PluginSchemas, PublishedDataset}
import xstream.execution.{FrameSource, StreamProtocol}
import scala.jdk.CollectionConverters.*

private[unionserver] final class StreamInputs {
  private case class Input(owner: String, sources: Map[String, FrameSource], headers: Map[String, JsonNode], claimed: java.util.Set[String])
  private val inputs = ConcurrentHashMap[String, Input]()
  def register(owner: String, sources: Map[String, FrameSource]): String = {
    val headers = sources.map { (port, source) =>
      // Consumes the first frame of each source, so a source that is already empty or starts with
      // another frame type makes register fail before any id is stored.
      val header = StreamProtocol.header(source.next().getOrElse(throw IllegalArgumentException("missing input start")))
      require(header.path("type").asText == "start", "missing input start")
      port -> header
    }
    val id = s"input-${Json.uuid()}"
    inputs.put(id, Input(owner, sources, headers, ConcurrentHashMap.newKeySet[String]()))
    id
  }
  def view(id: String, port: String): String = inputs.get(id).headers(port).path("representation").asText
  def remove(id: String): Unit = inputs.remove(id)
  def entries(owner: String): Seq[DatasetInfo] =
    // Only ids registered by the given owner are returned, in the map's iteration order.
    inputs.entrySet.asScala.filter(_.getValue.owner == owner).map(entry => DatasetInfo(entry.getKey)).toVector
  def contains(id: String): Boolean = inputs.containsKey(id)
  def open(id: String): PublishedDataset = {
    // An unknown or removed id surfaces as FileNotFoundException, and ownership is checked once
    // here rather than on each read.
    val input = Option(inputs.get(id)).getOrElse(throw FileNotFoundException())
    if (Rpc.identity() != input.owner) throw CallStatus.UNAUTHORIZED.withDescription("upload consumer denied").toRuntimeException

    new PublishedDataset {
      override def open(check: () => Unit): DatasetAccess = new BatchDatasetAccess {

        override def describe(path: String): Item = {
          LogicalPath.validate(path)
          val h = input.headers.getOrElse(path.stripPrefix("/"), throw FileNotFoundException())
          val view = h.path("representation").asText
          // The bytes representation maps to the fixed PluginSchemas.bytes schema, while any other
          // representation gets a schema built from the start header.
          val schema = if (view == "bytes") PluginSchemas.bytes else StreamProtocol.schema(h)
          Item(path, h.path("format").asText, Some(schema), views = Some(List(view)))
        }
        override def list(): Seq[Item] =
          // Ports are listed in sorted name order, so ports b and a give /a then /b.
          input.headers.keys.toSeq.sorted.map(port => describe(s"/$port"))
        override def list(path: String): Seq[Item] =
          // Only the root is listable, and any other path fails the require.
          require(path == "/"); list()

        // Row counts are never reported before the stream is read.
        override def count(path: String): Option[Long] = None

        override def read(
            path: String,
            view: String,
            allocator: BufferAllocator,
            out: BatchReceiver,
            ready: () => Unit
        ): Unit = {
          val item = describe(path)
          // The item's view list holds just the port's representation, so any other requested view
          // is rejected.
          require(item.views.exists(_.contains(view)), "unsupported upload view")
          val port = path.stripPrefix("/")
          // each uploaded port can be consumed only once
          require(input.claimed.add(port), "upload already consumed")
          // The root is reused for every batch, and the finally closes it even when a frame is bad
          // or check throws.
          val root = VectorSchemaRoot.create(item.schema.get, allocator)
          try {
          root.allocateNew()
          out.start(root)
          var done = false
          while (!done) {
            check(); ready()
            // A source that runs out before its end frame fails as truncated.
            val frame = input.sources(port).next().getOrElse(throw IllegalArgumentException("upload truncated"))
            val h = StreamProtocol.header(frame)
            h.path("type").asText match {
              case "end" => done = true
              case "data" =>
                if (view == "bytes") {
                  // In bytes view the whole frame payload becomes a single row at index 0.
                  root.getVector(0).asInstanceOf[VarBinaryVector].setSafe(0, frame.data)
                  root.setRowCount(1)
                } else {
                  // Each data frame carries its own Arrow IPC stream. Only its first batch is
                  // read, and that batch's schema must equal the root's exactly.
                  val reader = ArrowStreamReader(ByteArrayInputStream(frame.data), allocator)
                  try {
                    require(reader.loadNextBatch() && reader.getVectorSchemaRoot.getSchema == root.getSchema, "invalid upload records")
                    // Clearing and reallocating drops the previous frame's rows, so a root holding
                    // 10 rows and refilled from a 4-row batch ends with row count 4.
                    root.clear(); root.allocateNew()
                    val source = reader.getVectorSchemaRoot
                    root.getFieldVectors.asScala.zip(source.getFieldVectors.asScala).foreach { (to, from) =>
                      (0 until source.getRowCount).foreach(i => to.copyFromSafe(i, i, from))
                    }
                    root.setRowCount(source.getRowCount)
                  } finally reader.close()
                }
                check(); ready(); out.putNext()
              case _ => throw IllegalArgumentException("invalid upload frame")
            }
          }
          // completed is signalled only after an end frame, and any thrown error skips it.
          out.completed()
          } finally root.close()
        }
      }
    }
  }
}
