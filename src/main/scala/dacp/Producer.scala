/*
 * Serves the Flight API over the node's dataset catalog, config.proxies. listFlights and the
 * datasets/<name>/... descriptors of getFlightInfo return listings and item metadata as protobuf
 * bytes in the FlightInfo app metadata, and a single-item lookup adds one endpoint whose ticket
 * names the dataset, item and view. getStream decodes that ticket and streams batches through a
 * BatchReceiver, waiting on the listener's readiness. Actions and tickets in the Rpc namespace go
 * to the UnionWorker when one is present. Each dataset access opens the dataset and then its
 * DatasetAccess, and closes both afterwards.
 */
package dacp

import com.google.protobuf.{ByteString, InvalidProtocolBufferException}
import dacp.protocol.Metadata
import dacp.union.{Json, Rpc}
import org.apache.arrow.flight.*
import org.apache.arrow.flight.FlightProducer.{CallContext, ServerStreamListener, StreamListener}
import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector.VectorSchemaRoot
import org.apache.arrow.vector.dictionary.DictionaryProvider
import org.apache.arrow.vector.ipc.message.IpcOption
import org.apache.arrow.vector.types.pojo.Schema
import xstream.data.*

import java.io.FileNotFoundException
import java.util.concurrent.CancellationException
import scala.jdk.CollectionConverters.*
import scala.util.control.NonFatal

/** The standard Flight surface over `config.proxies`: what ProxyCatalog asks of a member, plus the worker's RPCs. */
class Producer(config: Config, allocator: BufferAllocator, worker: Option[UnionWorker] = None) extends NoOpFlightProducer:
  /**
   * With no catalog configured, each catalog-backed call fails with FileNotFoundException, which
   * goes through Rpc.failure like any other error.
   */
  private def catalog = config.proxies.getOrElse(throw FileNotFoundException("no datasets"))

  /**
   * The dataset and its access get the same cancellation check; they are closed in reverse order
   * even when f or the inner open throws.
   */
  private def access[T](name: String, check: () => Unit)(f: DatasetAccess => T): T =
    val dataset = catalog.open(name, check)
    try
      val a = dataset.open(check)
      try f(a) finally a.close()
    finally dataset.close()

  /**
   * Optional fields are set only when present, so an absent value stays unset in the message (its
   * has-method returns false) rather than showing as zero; S3Service relies on this for
   * Last-Modified and Content-Length.
   */
  private def item(i: Item): Metadata.Item =
    val b = Metadata.Item.newBuilder.setPath(i.path).setFormat(i.format).setKind(i.kind).addAllViews(i.views.toSeq.flatten.asJava)
    i.schema.foreach(s => b.setArrowSchema(ByteString.copyFrom(s.serializeAsMessage)))
    i.lastModifiedTimeMs.foreach(b.setLastModifiedTimeMs)
    i.totalSizeBytes.foreach(b.setTotalSizeBytes)
    i.recordCount.foreach(b.setRecordCount)
    i.creationTimeMs.foreach(b.setCreationTimeMs)
    b.build

  /**
   * A missing schema becomes an empty one, since FlightInfo always needs a schema.
   */
  private def info(d: FlightDescriptor, meta: Array[Byte], schema: Option[Schema] = None, endpoints: Seq[FlightEndpoint] = Nil) =
    FlightInfo.builder(schema.getOrElse(Schema(java.util.List.of())), d, endpoints.asJava).setAppMetadata(meta).build

  private def set(items: Seq[Item]) = Metadata.DataSet.newBuilder.addAllItems(items.map(item).asJava).build.toByteArray

  override def listFlights(ctx: CallContext, c: Criteria, out: StreamListener[FlightInfo]): Unit =
    try
      // Each dataset is listed as descriptor path [datasets, name] with empty metadata; the first
      // failure stops the listing and is sent through onError.
      catalog.list().foreach(d => out.onNext(info(FlightDescriptor.path("datasets", d.name), Array.emptyByteArray)))
      out.onCompleted()
    catch case NonFatal(e) => out.onError(Rpc.failure(e))

  override def getFlightInfo(ctx: CallContext, d: FlightDescriptor): FlightInfo =
    try
      d.getPath.asScala.toList match
        // Descriptor shapes: [datasets, n] lists the root, [datasets, n, list, p] lists p,
        // [datasets, n, count, p] counts records, and [datasets, n, p] describes one item; the
        // check aborts opening once the client has cancelled.
        case "datasets" :: name :: rest => access(name, () => if ctx.isCancelled then throw CancellationException()) { a =>
          rest match
            case Nil => info(d, set(a.list()))
            case "list" :: p :: Nil => info(d, set(a.list(p)))
            case "count" :: p :: Nil =>
              // The path is validated even when no count is available, in which case the reply
              // carries only the path.
              val b = Metadata.Item.newBuilder.setPath(LogicalPath.validate(p))
              a.count(p).foreach(b.setRecordCount)
              info(d, b.build.toByteArray)
            case p :: Nil =>
              val i = a.describe(p)
              // At most one endpoint, for the first view offered; an item without views gets no
              // endpoint, which S3Service reports as a missing key.
              val tickets = i.views.toSeq.flatten.take(1).map(v =>
                FlightEndpoint(Ticket(Metadata.Ticket.newBuilder.setDataset(name).setItem(i.path).setView(v).build.toByteArray)))
              info(d, item(i).toByteArray, i.schema, tickets)
            case _ => throw IllegalArgumentException("unknown descriptor")
        }
        case _ => throw IllegalArgumentException("unknown descriptor")
    catch case NonFatal(e) => throw Rpc.failure(e)

  override def doAction(ctx: CallContext, a: Action, out: StreamListener[Result]): Unit =
    def reply(bytes: Array[Byte]): Unit =
      out.onNext(Result(bytes))
      out.onCompleted()
    try a.getType match
      case "dacp.catalog" =>
        val c = Metadata.Catalog.newBuilder
        // With no catalog configured this replies with an empty catalog rather than failing; each
        // URI is built from the advertised host and port plus the dataset name.
        config.proxies.fold(Seq.empty)(_.list()).foreach(d => c.addEntries(Metadata.CatalogEntry.newBuilder.setName(d.name)
          .setDescription(d.description).setUri(s"dacp://${config.advertisedHost}:${config.port}/${d.name}")))
        reply(c.build.toByteArray)
      case "dacp.capabilities" =>
        // Capabilities are JSON: a union_worker flag and a views array that holds only "bytes".
        val n = Json.obj().put("union_worker", worker.nonEmpty)
        n.putArray("views").add("bytes")
        reply(Json.mapper.writeValueAsBytes(n))
      // Rpc-prefixed actions go to the worker only when one exists; otherwise they fall through to
      // UNIMPLEMENTED.
      case t if t.startsWith(Rpc.Prefix) && worker.nonEmpty => worker.get.doAction(ctx, a, out, None)
      case _ => throw CallStatus.UNIMPLEMENTED.withDescription("unknown action").toRuntimeException
    catch case NonFatal(e) => out.onError(Rpc.failure(e))

  override def getStream(ctx: CallContext, t: Ticket, out: ServerStreamListener): Unit =
    // Worker tickets are recognised first; any other bytes must parse as a Metadata.Ticket.
    if worker.nonEmpty && Rpc.isTicket(t.getBytes) then worker.get.getStream(ctx, t, out, None)
    else try
      val m = try Metadata.Ticket.parseFrom(t.getBytes) catch case _: InvalidProtocolBufferException => throw IllegalArgumentException("invalid ticket")
      val check = () => if out.isCancelled then throw CancellationException("client cancelled")
      access(m.getDataset, check) {
        case a: BatchDatasetAccess =>
          // The item is described again at read time, so a ticket for a view the item no longer
          // offers is rejected.
          require(a.describe(m.getItem).views.exists(_.contains(m.getView)), "view not offered")
          val receiver = new BatchReceiver:
            def start(root: VectorSchemaRoot, d: DictionaryProvider, o: IpcOption) =
              // A null dictionary provider is replaced by an empty map provider before it reaches
              // the listener.
              out.start(root, Option(d).getOrElse(DictionaryProvider.MapDictionaryProvider()), o)
            def putNext() = out.putNext()
            def completed() = out.completed()
          // Polls every millisecond until the listener is ready and runs the cancel check on each
          // pass, so a client that cancels ends the wait with CancellationException.
          val ready = () => while { check(); !out.isReady } do Thread.sleep(1)
          // An empty scan field means a plain read of the view; otherwise the scan bytes are
          // decoded by ScanProtocol and the item is read through readScan.
          if m.getScan.isEmpty then a.read(m.getItem, m.getView, allocator, receiver, ready)
          else a.readScan(m.getItem, ScanProtocol.decode(m.getScan), allocator, receiver, ready)
        // Datasets that do not offer batch access cannot be streamed.
        case _ => throw CallStatus.UNIMPLEMENTED.withDescription("dataset is not readable").toRuntimeException
      }
    catch case NonFatal(e) => out.error(Rpc.failure(e))
