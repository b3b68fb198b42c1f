package dacp

import dacp.collaboration.CollaborationClient
import dacp.protocol.Metadata
import dacp.union.{Json, Rpc, UnionFailure}
import org.apache.arrow.flight.{Action, CallOptions, FlightStatusCode}
import org.apache.arrow.memory.BufferAllocator
import xstream.connector.dacp.wire.Tls
import xstream.engine.{Jobs, Task}

import java.util.concurrent.TimeUnit
import scala.jdk.CollectionConverters.*

/** A job may read a URI of another origin only when that origin's `dacp.catalog` lists the dataset. */
object DatasetPublication:
  def requireTask(config: Config, allocator: BufferAllocator, task: Task): Unit =
    Jobs.readBinding(task).flatMap(_.uri).foreach(requireUri(config, allocator, _, trustedUnion))

  /** This node's own origin is served by its own catalog, which checks at read time. */
  def requireUri(config: Config, allocator: BufferAllocator, uri: String, trusted: Boolean): Unit =
    val origin = DacpUri.origin(uri)
    if !trusted && origin != Json.origin(s"dacp://${config.advertisedHost}:${config.port}") then
      val dataset = DacpUri.parse(uri).getPath.stripPrefix("/").takeWhile(_ != '/')
      val client = CollaborationClient(Tls(config.cert, config.key, config.ca), None, _ => None)
      try
        val r = client.dataClient(origin, None).doAction(Action("dacp.catalog"), CallOptions.timeout(10, TimeUnit.SECONDS))
        if !Metadata.Catalog.parseFrom(r.next().getBody).getEntriesList.asScala.exists(_.getName == dataset) then
          throw UnionFailure(FlightStatusCode.UNAUTHORIZED, "dataset is not published")
      finally client.close()

  /** The current call came through an upstream Union. */
  def trustedUnion: Boolean = Rpc.proxyHops().nonEmpty
