/*
 * Keeps JSON records by id behind a pluggable store interface. The file provider reads a
 * `directory` setting, creates that directory and returns a store that writes one `<id>.json` file
 * per record. Each id is checked against a pattern before any path is built, so a bad id makes put
 * throw, get return None and remove do nothing. records reads every visible .json file, drops the
 * ones that fail to parse and sorts the rest newest first.
 */
package xstream.execution

import com.fasterxml.jackson.databind.JsonNode
import dacp.union.Json

import java.nio.file.{Files, Path}
import scala.jdk.CollectionConverters.*
import scala.util.control.NonFatal

final case class ExecutionStoreDefinition(provider: String, settings: Map[String, Any])
final case class CheckpointStoreDefinition(provider: String, settings: Map[String, Any])

trait ExecutionStore extends AutoCloseable:
  def records: Vector[JsonNode]
  def put(id: String, n: JsonNode): Unit
  def get(id: String): Option[JsonNode]
  def remove(id: String): Unit

/** Found through java.util.ServiceLoader and selected by `id`. */
trait ExecutionStoreProvider:
  def id: String
  def open(settings: Map[String, Any], initialize: Boolean): ExecutionStore

/** Settings: `directory`; one JSON file per record id, created if missing. */
final class FileExecutionStoreProvider extends ExecutionStoreProvider:
  def id: String = "file"

  def open(settings: Map[String, Any], initialize: Boolean): ExecutionStore =
    // The getOrElse default throws, so a missing `directory` fails before the disk is touched; any
    // value becomes a path through toString, and `initialize` is not read.
    val dir = Path.of(settings.getOrElse("directory", throw IllegalArgumentException("file store requires directory")).toString)
    Files.createDirectories(dir)
    FileExecutionStore(dir)

final class FileExecutionStore(dir: Path) extends ExecutionStore:
  /**
   * Allows 1 to 200 characters, starting with a letter or digit: "job-1" matches, while ".x",
   * "a/b" and "" do not.
   */
  private val Safe = "[A-Za-z0-9][A-Za-z0-9._-]{0,199}".r

  private def file(id: String): Option[Path] = Option.when(Safe.matches(id))(dir.resolve(id + ".json"))

  /** Newest first by created_at_ms; unreadable files are skipped. */
  def records: Vector[JsonNode] =
    // The listing holds an open directory stream, and the finally closes it even if reading or
    // sorting throws.
    val files = Files.list(dir)
    try
      // Records without created_at_ms read as 0 and so sort after any record with a later positive
      // time.
      files.iterator.asScala
        .filter(p => p.getFileName.toString.endsWith(".json") && !p.getFileName.toString.startsWith("."))
        .toVector
        .flatMap(p => try Some(Json.read(p)) catch case NonFatal(_) => None)
        .sortBy(r => -r.path("created_at_ms").asLong)
    finally files.close()

  def put(id: String, n: JsonNode): Unit =
    Json.write(file(id).getOrElse(throw IllegalArgumentException("invalid record id")), n)

  def get(id: String): Option[JsonNode] =
    file(id).filter(Files.isRegularFile(_)).flatMap(p => try Some(Json.read(p)) catch case NonFatal(_) => None)

  /**
   * An invalid id is silently ignored rather than rejected.
   */
  def remove(id: String): Unit = file(id).foreach(Files.deleteIfExists)

  /**
   * There is no handle to release, because every call opens and closes its own files.
   */
  def close(): Unit = ()
