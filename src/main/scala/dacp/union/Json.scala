/*
 * Gathers the shared JSON mapper, strict field validators, canonical origin and UUID checks, and
 * file helpers. `write` replaces a file atomically, and `locked` serialises work on a directory
 * through an in-process monitor plus an OS file lock. Callers such as Credentials wrap a read of
 * the file and the following write in one `locked` call.
 */
package dacp.union

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.fasterxml.jackson.databind.node.ObjectNode

import java.net.URI
import java.nio.channels.FileChannel
import java.nio.file.{Files, Path, StandardCopyOption, StandardOpenOption}
import java.util.UUID
import scala.jdk.CollectionConverters.*

/** Shared JSON helpers: the mapper, strict field readers, atomic files and canonical identifiers. */
object Json:
  /**
   * One mapper shared by every helper here and by the files that use Json.
   */
  val mapper: ObjectMapper = ObjectMapper()

  def obj(): ObjectNode = mapper.createObjectNode()

  def yaml(path: Path): JsonNode = YamlDocument.parse(Files.readString(path))

  def read(path: Path): JsonNode = mapper.readTree(path.toFile)

  /** Writes through a temporary file in the same directory, then moves it into place. */
  def write(path: Path, node: JsonNode): Unit =
    val parent = path.toAbsolutePath.getParent
    Files.createDirectories(parent)
    // The temp file lives in the target's directory so ATOMIC_MOVE stays on one file system;
    // `finally` deletes it if the write or move failed and does nothing after a successful move.
    val temp = Files.createTempFile(parent, ".tmp-", ".json")
    try
      Files.write(temp, mapper.writerWithDefaultPrettyPrinter.writeValueAsBytes(node))
      Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    finally Files.deleteIfExists(temp)

  /**
   * One monitor per directory, needed because a JVM cannot hold two overlapping FileLocks on the
   * same file at once.
   */
  private val locks = java.util.concurrent.ConcurrentHashMap[Path, Object]()

  /** Serialises callers on one directory, within this process and across processes. */
  def locked[T](dir: Path, body: () => T): T =
    Files.createDirectories(dir)
    // Normalised so "a/./b" and "a/b" share one monitor.
    val key = dir.toAbsolutePath.normalize
    locks.computeIfAbsent(key, _ => Object()).synchronized {
      val channel = FileChannel.open(key.resolve(".lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
      try
        val lock = channel.lock()
        try body()
        finally lock.release()
      finally channel.close()
    }

  /**
   * With required {operator} and optional {id}, {"operator": "x", "z": 1} fails with "unknown
   * keys: z".
   */
  def fields(n: JsonNode, required: Set[String], optional: Set[String] = Set.empty): Unit =
    require(n != null && n.isObject, "expected a mapping")
    val names = n.fieldNames.asScala.toSet
    require(required.subsetOf(names), s"missing keys: ${(required -- names).toVector.sorted.mkString(", ")}")
    require(names.subsetOf(required ++ optional), s"unknown keys: ${(names -- required -- optional).toVector.sorted.mkString(", ")}")

  def text(n: JsonNode, k: String): String =
    val v = n.path(k)
    require(v.isTextual && v.asText.nonEmpty, s"$k must be non-empty text")
    v.asText

  /**
   * Rejects 1.5 and numeric strings; both bounds are inclusive.
   */
  def number(n: JsonNode, k: String, min: Long, max: Long): Long =
    val v = n.path(k)
    require(v.isIntegralNumber && v.canConvertToLong, s"$k must be an integer")
    require(v.asLong >= min && v.asLong <= max, s"$k must be between $min and $max")
    v.asLong

  /** The canonical form `dacp://host:port` of a DACP origin. */
  def origin(url: String): String =
    val u =
      try URI(url)
      catch case e: java.net.URISyntaxException => throw IllegalArgumentException("invalid DACP origin", e)
    require(
      u.getScheme == "dacp" && u.getHost != null && u.getPort > 0 && u.getRawUserInfo == null &&
        u.getRawQuery == null && u.getRawFragment == null && (u.getRawPath == null || u.getRawPath.isEmpty || u.getRawPath == "/"),
      "invalid DACP origin"
    )
    s"dacp://${u.getHost.toLowerCase(java.util.Locale.ROOT)}:${u.getPort}"

  /**
   * The round trip rejects forms UUID.fromString accepts but does not reproduce, such as uppercase
   * letters, so only the lowercase 36-character form passes.
   */
  def id(s: String): String =
    val u =
      try UUID.fromString(s)
      catch case e: IllegalArgumentException => throw IllegalArgumentException("invalid identifier", e)
    require(u.toString == s, "invalid identifier")
    s

  def uuid(): String = UUID.randomUUID.toString

  def now: Long = System.currentTimeMillis
end Json
