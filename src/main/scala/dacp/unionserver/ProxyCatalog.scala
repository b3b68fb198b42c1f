/*
 * Presents the datasets of approved union members as one catalog and proxies each call to the
 * member that owns the dataset. A directory build walks the current members and fetches each
 * member's entries, passing along the proxy hop chain. The route table assigns union-wide names to
 * those entries, and uploaded streams for the caller are merged in. Opening a name resolves its
 * route to a member and a local name, then returns an access whose metadata calls become Flight
 * getInfo requests and whose reads become Flight streams. All accesses share one pool of 32
 * download slots and one two-thread scheduler, which cancels remote streams once the access, the
 * caller or the route stops being valid.
 */
package dacp.unionserver

import java.io.FileNotFoundException
import java.util.concurrent.{CancellationException, ConcurrentHashMap, Executors, Semaphore, TimeUnit, TimeoutException}
import java.util.concurrent.atomic.AtomicBoolean
import com.fasterxml.jackson.databind.JsonNode
import com.google.protobuf.ByteString
import dacp._
import dacp.protocol.Metadata
import dacp.union.Rpc
import org.apache.arrow.flight._
import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector.ipc.message.IpcOption
import scala.jdk.CollectionConverters._
import scala.util.Try
import scala.util.control.NonFatal
import xstream.connector.dacp.wire.ArrowViewWire
import xstream.data._

private[unionserver] final class ProxyCatalog(
  members: Members,
  settings: Settings,
  routes: DatasetRoutes,
  uploads: StreamInputs,
  plugins: PluginEnvironment
) extends DataCatalog {
  /**
   * Fetches member catalogs by identity; both directory builds and memberDirectory go through it
   * with the current hop chain.
   */
  private val directories = new MemberDatasets(members)
  /**
   * Two threads shared by every open access; they run the 50 ms validity guards of in-flight
   * downloads and are shut down by close.
   */
  private val monitor = Executors.newScheduledThreadPool(2)
  /**
   * Caps proxied downloads across all datasets of this catalog at 32; callers take a slot with
   * tryAcquire and are refused rather than queued when none is free.
   */
  private val slots = new Semaphore(32)

  // Appends this union to the proxy chain, rejecting cycles and overly long chains.
  private def hops = {
    val previous = Rpc.proxyHops()
    // The call fails when eight unions are already on the chain or this union is among them; a
    // chain of seven grows to eight here.
    if (previous.contains(members.unionId) || previous.size >= 8)
      throw CallStatus.INVALID_ARGUMENT.withDescription("proxy cycle or depth limit").toRuntimeException
    previous :+ members.unionId
  }

  /**
   * Reduces any remote or local failure to a coarse status with a fixed description, so member
   * error text is not passed on. Cancellation is rethrown unchanged, and every other failure
   * becomes UNAVAILABLE. Returning Nothing lets it stand as the value of a catch.
   */
  private def generic(t: Throwable): Nothing = t match {
    case x: CancellationException => throw x
    case x: FlightRuntimeException if x.status.code == FlightStatusCode.NOT_FOUND =>
      throw CallStatus.NOT_FOUND.withDescription("dataset content not found").toRuntimeException
    case x: FlightRuntimeException if x.status.code == FlightStatusCode.INVALID_ARGUMENT =>
      throw CallStatus.INVALID_ARGUMENT.withDescription("invalid dataset request").toRuntimeException
    case _ =>
      throw CallStatus.UNAVAILABLE.withDescription("dataset source unavailable").toRuntimeException
  }

  /**
   * Strict form of directory with no cancellation check: if any member failed, the whole listing
   * fails.
   */
  def list(): Seq[DatasetInfo] = {
    val result = directory(() => ())
    if (!result.complete) throw CallStatus.UNAVAILABLE.withDescription("directory incomplete").toRuntimeException
    result.entries
  }

  /**
   * Holding the catalog lock keeps route pruning, reconciling and name assignment from
   * interleaving between concurrent builds. The 30 second deadline is checked only before each
   * member starts, so a slow member can overrun it.
   */
  override def directory(check: () => Unit): DatasetDirectory = synchronized {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
    val path = hops
    val current = members.all
    // Drops the routes of members no longer present before any new names are assigned.
    routes.retainMembers(current.map(_.path("identity").asText).toSet)
    var failures = 0
    val entries = current.flatMap { member =>
      // A failing check here is outside the try, so it ends the build instead of counting as a
      // member failure.
      check()
      try {
        if (System.nanoTime() > deadline) throw new TimeoutException("directory deadline")
        val inspection = members.inspect(member)
        check()
        // Unapproved members are counted as failures, so the directory is reported incomplete
        // while one is pending.
        if (inspection.path("state").asText != "approved") {
          failures += 1
          Vector.empty
        } else {
          val id = inspection.path("identity").asText
          val values = directories.entries(id, check, path).getOrElse(
            throw new IllegalStateException("member removed")
          )
          // Exceeding the limit throws IllegalArgumentException, which is caught below as one more
          // failure for this member.
          require(values.size <= 10_000, "member catalog exceeds limit")
          routes.reconcile(id, values.map(_.getName).toSet)
          values.map(x => DatasetInfo(routes.assign(id, x.getName), x.getDescription))
        }
      } catch {
        // Must stay ahead of NonFatal, which would otherwise match cancellation and count it as a
        // member failure.
        case _: CancellationException => throw new CancellationException
        case NonFatal(_) =>
          failures += 1
          Vector.empty
      }
    }
    // Uploaded streams are looked up for the calling identity, or for an empty identity when none
    // is available.
    val all = entries ++ uploads.entries(Try(Rpc.identity()).getOrElse(""))
    // Entries are sorted by assigned name, and the directory is complete only when no member
    // failed; one unapproved member out of three gives complete false with a failure count of 1.
    DatasetDirectory(all.sortBy(_.name), failures == 0, failures)
  }

  /**
   * Single-member variant: returns None when no member has the identity, and unlike directory its
   * failures propagate instead of being counted.
   */
  private[unionserver] def memberDirectory(identity: String): Option[Seq[DatasetInfo]] = {
    val path = hops
    members.all.find(_.path("identity").asText == identity).map { member =>
      if (members.inspect(member).path("state").asText != "approved")
        throw CallStatus.UNAVAILABLE.withDescription("dataset source unavailable").toRuntimeException
      val values = directories.entries(identity, () => (), path).getOrElse(
        throw CallStatus.NOT_FOUND.toRuntimeException
      )
      require(values.size <= 10_000, "member catalog exceeds limit")
      routes.reconcile(identity, values.map(_.getName).toSet)
      values.map(x => DatasetInfo(routes.assign(identity, x.getName), x.getDescription))
    }
  }

  /**
   * Maps a union-wide name to its member and the member's own name. A missing route and a route to
   * a departed member both read as not found, while an unapproved member reads as unavailable. The
   * check runs before and after the inspection, so a cancelled caller stops early.
   */
  private[unionserver] def target(name: String, check: () => Unit = () => ()) = {
    val row = routes.resolve(name).getOrElse(throw new FileNotFoundException("dataset not found"))
    val member = members.all.find(_.path("identity").asText == row.path("member").asText)
      .getOrElse(throw new FileNotFoundException("dataset not found"))
    check()
    if (members.inspect(member).path("state").asText != "approved")
      throw CallStatus.UNAVAILABLE.withDescription("dataset source unavailable").toRuntimeException
    check()
    (member, row.path("local_name").asText)
  }

  def open(name: String): PublishedDataset = open(name, () => ())

  /**
   * Uploaded streams take precedence over routed names. The hop chain and the member are fixed
   * here, at open time, and every call on the returned access reuses them.
   */
  override def open(name: String, check: () => Unit): PublishedDataset = if (uploads.contains(name)) uploads.open(name) else {
    val path = hops
    val (member, local) = target(name, check)
    new PublishedDataset {
      override def open(active: () => Unit): DatasetAccess = new BatchDatasetAccess {
        // Set by close; from then on every ready call throws CancellationException.
        private val stopped = new AtomicBoolean
        // Streams currently being read, kept so close can cancel them from another thread.
        private val readers = ConcurrentHashMap.newKeySet[FlightStream]()
        // Zero forces a full route check on the first ready call.
        @volatile private var validatedAt = 0L
        private val client = members.remote.dataClient(
          member.path("url").asText,
          Some(member.path("identity").asText)
        )

        // Fails once the caller, the access or the dataset is no longer valid; the route is rechecked at most once a second.
        private def ready(): Unit = {
          check()
          active()
          if (stopped.get) throw new CancellationException
          // Double-checked under the access lock, so concurrent callers do not all repeat the
          // route lookup once the second has passed.
          if (System.currentTimeMillis() - validatedAt >= 1000L) synchronized {
            if (System.currentTimeMillis() - validatedAt >= 1000L) {
              target(name, check)
              validatedAt = System.currentTimeMillis()
            }
          }
        }

        // Metadata calls get a fixed 30 second timeout, while streams use the configured timeout.
        private def options: Array[CallOption] = Array(
          CallOptions.timeout(30, TimeUnit.SECONDS),
          Rpc.hopOptions(path)
        )

        private def info(parts: Seq[String]): FlightInfo = {
          ready()
          try client.getInfo(FlightDescriptor.path(parts*), options*)
          catch { case NonFatal(x) => generic(x) }
        }

        // Empty schema bytes mean no schema, and each optional number is set only when the message
        // carries it. Views are always present, possibly as an empty list.
        private def item(m: Metadata.Item): Item = {
          LogicalPath.validate(m.getPath)
          Item(
            m.getPath,
            m.getFormat,
            if (m.getArrowSchema.isEmpty) None
            else Some(org.apache.arrow.vector.types.pojo.Schema
              .deserializeMessage(java.nio.ByteBuffer.wrap(m.getArrowSchema.toByteArray))),
            m.getKind,
            if (m.hasLastModifiedTimeMs) Some(m.getLastModifiedTimeMs) else None,
            if (m.hasTotalSizeBytes) Some(m.getTotalSizeBytes) else None,
            if (m.hasRecordCount) Some(m.getRecordCount) else None,
            Some(m.getViewsList.asScala.toVector),
            if (m.hasCreationTimeMs) Some(m.getCreationTimeMs) else None
          )
        }

        override def list(): Seq[Item] =
          // The item list arrives as the app metadata of a getInfo call on the descriptor path
          // datasets/local.
          Metadata.DataSet.parseFrom(info(Seq("datasets", local)).getAppMetadata)
            .getItemsList.asScala.map(item).toVector

        override def list(p: String): Seq[Item] = {
          LogicalPath.validate(p)
          Metadata.DataSet.parseFrom(info(Seq("datasets", local, "list", p)).getAppMetadata)
            .getItemsList.asScala.map(item).toVector
        }

        override def describe(p: String): Item = {
          LogicalPath.validate(p)
          item(Metadata.Item.parseFrom(info(Seq("datasets", local, p)).getAppMetadata))
        }

        override def count(p: String): Option[Long] = {
          LogicalPath.validate(p)
          val m = Metadata.Item.parseFrom(info(Seq("datasets", local, "count", p)).getAppMetadata)
          if (m.hasRecordCount) Some(m.getRecordCount) else None
        }

        override def view[S](p: String, kind: DataViewType[S]): Option[DataView[S]] =
          // Kinds without a codec in the plugin environment fall back to the inherited view.
          DataViewSupports.forType(plugins, kind) match {
            case None => super.view(p, kind)
            case Some(codec) => codec.remoteView(kind) { (selection, out, context) =>
              LogicalPath.validate(p)
              ready()
              context.check()
              // The slot is taken after the checks and before the try, so the finally releases
              // only slots actually acquired.
              if (!slots.tryAcquire())
                throw CallStatus.RESOURCE_EXHAUSTED.withDescription("proxy download capacity reached").toRuntimeException
              var reader: FlightStream = null
              var guard: java.util.concurrent.ScheduledFuture[?] = null
              try {
                val ticket = Metadata.Ticket.newBuilder()
                  .setDataset(local).setItem(p).setView(kind.name)
                  .setSelectionJson(ByteString.copyFrom(Data.mapper.writeValueAsBytes(selection)))
                  .build()
                reader = client.getStream(
                  new Ticket(ticket.toByteArray),
                  Array(CallOptions.timeout(settings.timeout, TimeUnit.SECONDS), Rpc.hopOptions(path))*
                )
                readers.add(reader)
                val current = reader
                // Cancels the remote stream as soon as the access becomes invalid.
                guard = monitor.scheduleWithFixedDelay(
                  () => {
                    try { ready(); context.check() } catch { case NonFatal(_) => current.cancel("proxy cancelled", null) }
                  },
                  0L,
                  50L,
                  TimeUnit.MILLISECONDS
                )
                ArrowViewWire.consume(reader, kind.name, out, () => { ready(); context.check() })
              } catch {
                case NonFatal(x) => generic(x)
              } finally {
                // Stopping the guard first keeps it from cancelling after cleanup. The reader is
                // always cancelled before close, and it is removed even if close throws.
                if (guard != null) guard.cancel(false)
                if (reader != null) {
                  reader.cancel("proxy read ended", null)
                  try reader.close()
                  finally readers.remove(reader)
                }
                slots.release()
              }
            }
          }

        override def read(p: String, view: String, a: BufferAllocator, out: BatchReceiver, demand: () => Unit): Unit =
          read(p, view, None, out, demand)

        override def readScan(p: String, scan: Scan, a: BufferAllocator,
          out: BatchReceiver, demand: () => Unit): Unit =
          read(p, "records", Some(scan), out, demand)

        // Each fetch and each put is preceded by ready and demand, so invalidation or the caller's
        // demand callback can stop the read between batches.
        private def read(p: String, view: String, scan: Option[Scan], out: BatchReceiver, demand: () => Unit): Unit = {
          LogicalPath.validate(p)
          ready()
          if (!slots.tryAcquire())
            throw CallStatus.RESOURCE_EXHAUSTED.withDescription("proxy download capacity reached").toRuntimeException
          var reader: FlightStream = null
          var guard: java.util.concurrent.ScheduledFuture[?] = null
          try {
            val ticket = Metadata.Ticket.newBuilder().setDataset(local).setItem(p).setView(view)
            // Only scan reads carry a scan; plain reads send just the dataset, item and view.
            scan.foreach(x => ticket.setScan(ScanProtocol.encode(x)))
            reader = client.getStream(
              new Ticket(ticket.build().toByteArray),
              Array(CallOptions.timeout(settings.timeout, TimeUnit.SECONDS), Rpc.hopOptions(path))*
            )
            readers.add(reader)
            val current = reader
            // Cancels the remote stream as soon as the access becomes invalid.
            guard = monitor.scheduleWithFixedDelay(() => {
              try ready() catch { case NonFatal(_) => current.cancel("proxy cancelled", null) }
            }, 0L, 50L, TimeUnit.MILLISECONDS)
            var started = false
            def start(s: FlightStream): Unit = {
              // A provider without dictionary ids is passed on as null.
              val dictionaries = s.getDictionaryProvider()
              out.start(s.getRoot(),
                if (dictionaries == null || dictionaries.getDictionaryIds.isEmpty) null else dictionaries,
                IpcOption.DEFAULT)
            }
            // The receiver is started on the first batch, once the stream's root is available. A
            // stream with no batches is still started after the loop, before completed.
            while ({
              ready()
              demand()
              reader.next()
            }) {
              if (!started) {
                start(reader)
                started = true
              }
              ready()
              demand()
              out.putNext()
            }
            if (!started) start(reader)
            out.completed()
          } catch {
            case NonFatal(x) => generic(x)
          } finally {
            if (guard != null) guard.cancel(false)
            if (reader != null) {
              reader.cancel("proxy read ended", null)
              try reader.close()
              finally readers.remove(reader)
            }
            slots.release()
          }
        }

        // Only cancels the open streams; each read closes its own reader and releases its slot in
        // its finally block.
        override def close(): Unit = {
          stopped.set(true)
          readers.asScala.foreach(_.cancel("dataset closed", null))
        }
      }
    }
  }

  /**
   * Stops the scheduler and interrupts running guards; accesses that are already open are not
   * closed here.
   */
  override def close(): Unit = monitor.shutdownNow()
}
