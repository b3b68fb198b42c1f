/*
 * Defines the read side of published data. A DataCatalog lists dataset names and opens a
 * PublishedDataset. That opens a DatasetAccess for listing and describing items and reading their
 * typed views. A BatchDatasetAccess streams a view, or a pushed-down Scan, as Arrow batches into a
 * BatchReceiver. LogicalPath checks item paths, and ScanProtocol carries a Scan as a JSON body.
 */
package xstream.data

import com.google.protobuf.ByteString
import dacp.union.Json
import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector.VectorSchemaRoot
import org.apache.arrow.vector.dictionary.DictionaryProvider
import org.apache.arrow.vector.ipc.message.IpcOption
import org.apache.arrow.vector.types.pojo.{ArrowType, Field, FieldType, Schema}
import scala.jdk.CollectionConverters.*

final case class DatasetInfo(name: String, description: String = "")

final case class DatasetDirectory(entries: Seq[DatasetInfo], complete: Boolean, failures: Int)

/** The datasets a node publishes. */
trait DataCatalog extends AutoCloseable:
  def list(): Seq[DatasetInfo]
  def open(name: String): PublishedDataset
  /**
   * The default never calls check and reports the plain list as complete, with zero failures.
   */
  def directory(check: () => Unit): DatasetDirectory = DatasetDirectory(list(), true, 0)
  /**
   * The default ignores check and opens the dataset by name.
   */
  def open(name: String, check: () => Unit): PublishedDataset = open(name)
  def close(): Unit = ()

trait PublishedDataset extends AutoCloseable:
  def open(check: () => Unit): DatasetAccess
  def close(): Unit = ()

final case class Item(
    path: String,
    format: String,
    schema: Option[Schema] = None,
    kind: String = "file",
    lastModifiedTimeMs: Option[Long] = None,
    totalSizeBytes: Option[Long] = None,
    recordCount: Option[Long] = None,
    views: Option[Seq[String]] = None,
    creationTimeMs: Option[Long] = None)

trait DatasetAccess extends AutoCloseable:
  def list(): Seq[Item]
  def list(path: String): Seq[Item]
  def describe(path: String): Item
  def count(path: String): Option[Long]
  def view[S](path: String, kind: DataViewType[S]): Option[DataView[S]] = None
  def close(): Unit = ()

/** An access that streams an item's view as Arrow batches. */
trait BatchDatasetAccess extends DatasetAccess:
  def read(path: String, view: String, allocator: BufferAllocator, out: BatchReceiver, ready: () => Unit): Unit
  /**
   * Accesses that do not override this reject any projection or limit pushdown with
   * UnsupportedOperationException.
   */
  def readScan(path: String, scan: Scan, allocator: BufferAllocator, out: BatchReceiver, ready: () => Unit): Unit =
    throw UnsupportedOperationException("scan not supported")

/** The subset of a Flight ServerStreamListener that a read writes to. */
trait BatchReceiver:
  def start(root: VectorSchemaRoot, dictionaries: DictionaryProvider, option: IpcOption): Unit
  /**
   * Without dictionaries, this sends no dictionary provider and uses the default IPC options.
   */
  def start(root: VectorSchemaRoot): Unit = start(root, null, IpcOption.DEFAULT)
  def putNext(): Unit
  def completed(): Unit

object LogicalPath:
  /** Accepts an absolute '/'-separated path ("/" is the root) and returns it unchanged. */
  def validate(path: String): String =
    // The path must be non-null, at most 4096 characters long and start with '/'.
    require(path != null && path.length <= 4096 && path.startsWith("/"), "invalid path")
    require(!path.exists(Character.isISOControl), "invalid path")
    // Splitting with -1 keeps trailing empty segments, so "/a/" and "/a//b" fail, as do "." and
    // ".." segments; "/" alone passes.
    require(path == "/" || path.substring(1).split("/", -1).forall(s => s.nonEmpty && s != "." && s != ".."), "invalid path")
    path

object PluginSchemas:
  /**
   * A schema of one non-nullable binary column named "bytes".
   */
  val bytes: Schema = Schema(java.util.List.of(Field("bytes", FieldType.notNullable(ArrowType.Binary.INSTANCE), null)))

/** A projection and row limit pushed down to a records read. */
final case class Scan(columns: Vector[String] = Vector.empty, limit: Option[Long] = None)

object ScanProtocol:
  /**
   * The columns array is always written, even when empty. limit is written only when it is set.
   */
  def encode(s: Scan): ByteString =
    val n = Json.obj()
    val columns = n.putArray("columns")
    s.columns.foreach(columns.add)
    s.limit.foreach(n.put("limit", _))
    ByteString.copyFrom(Json.mapper.writeValueAsBytes(n))

  /**
   * Example: {"columns":["a"],"limit":10} decodes to Scan(Vector("a"), Some(10)), and {} decodes
   * to Scan().
   */
  def decode(bytes: ByteString): Scan =
    val n = Json.mapper.readTree(bytes.toByteArray)
    require(n != null && n.isObject, "invalid scan")
    // Only the keys columns and limit are accepted, and neither is required.
    Json.fields(n, Set.empty, Set("columns", "limit"))
    val columns = n.path("columns")
    // When columns is missing, its MissingNode has no elements, so the decoded projection is
    // empty.
    require(columns.isMissingNode || columns.isArray && columns.elements.asScala.forall(_.isTextual), "invalid scan columns")
    Scan(
      columns.elements.asScala.map(_.asText).toVector,
      Option.when(n.has("limit"))(Json.number(n, "limit", 0, Long.MaxValue)))
