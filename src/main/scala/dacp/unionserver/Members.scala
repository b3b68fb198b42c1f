/*
 * Tracks the configured member unions. At construction, each configured origin is seeded from its
 * persisted identity file or from an unavailable placeholder. inspect then contacts that member
 * through the shared collaboration client, checks its identity and replaces the cached entry.
 * Credentials are looked up per origin through a callback, and all reads the cache back in
 * configuration order.
 */
package dacp.unionserver

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import dacp.DacpUri
import dacp.collaboration.CollaborationClient
import dacp.union.Credentials
import dacp.union.Json
import xstream.connector.dacp.wire.FlightTraffic
import xstream.connector.dacp.wire.Tls

import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import scala.util.control.NonFatal

final class Members(settings: Settings) extends AutoCloseable:
  val tls: Tls = settings.tls
  val unionId = UnionIdentity.load(settings)
  val traffic = FlightTraffic()
  private val secrets = settings.memberSettings.map(m => Json.origin(m.url) -> m.credentialFile).toMap
  /**
   * Rereads the file on every call. A file holding "tok" plus a newline yields "tok", while an
   * unreadable file, an empty value, a value over 1024 characters or one with inner whitespace
   * yields None.
   */
  private def credential(origin: String): Option[String] =
    secrets
      .get(origin)
      .flatMap(p => scala.util.Try(Files.readString(p).trim).toOption)
      .filter(s => s.nonEmpty && s.length <= 1024 && !s.exists(_.isWhitespace))
  val remote = CollaborationClient(tls, Some(traffic), credential)
  private val directory = settings.state.resolve("member-identities")
  Files.createDirectories(directory)
  /**
   * Identity files are named by a hash of the canonical origin, so every URL with the same origin
   * maps to one file.
   */
  private def file(url: String) = directory.resolve(s"${Credentials.hash(Json.origin(url))}.json")
  private val connected = ConcurrentHashMap[String, JsonNode]()
  private def placeholder(url: String) = Json.obj
    .put("identity", Credentials.hash(url))
    .put("url", url)
    .put("data_origin", url)
    .put("state", "unavailable")
  // Construction fails when a configured member is this union's own public URL.
  settings.memberSettings.foreach(m =>
    val url = Json.origin(m.url)
    require(url != settings.publicUrl, "cannot include this Union itself")
    connected.put(url, if Files.exists(file(url)) then Json.read(file(url)) else placeholder(url))
  )
  /**
   * Every entry was seeded under the same canonical key, so this lookup finds one for each
   * configured member.
   */
  def all = settings.memberSettings.map(m => connected.get(Json.origin(m.url)))
  def inspect(member: JsonNode): JsonNode =
    val url = Json.origin(member.path("url").asText)
    require(secrets.contains(url), "member is not configured")
    val n = connected.get(url).deepCopy[ObjectNode]
    try
      // A stored identity pins the peer on later calls, and the file is written only when absent,
      // so the first approved identity stays pinned.
      val pin = if Files.exists(file(url)) then Some(Json.read(file(url)).path("identity").asText) else None
      val grant = remote.action(url, "membership", Json.obj.put("union_id", unionId), pin, 5)
      val identity = remote.peer(url, pin)
      require(
        grant.path("node_identity").asText == identity && identity != tls.identity,
        "member identity mismatch"
      )
      val dataOrigin = DacpUri.node(Json.text(grant, "data_origin"))
      // No other member may share this identity or data origin; the member's own earlier entry is
      // skipped.
      require(
        !all.exists(m => m.path("url").asText != url && (m.path("identity").asText == identity || m.path("data_origin").asText == dataOrigin)),
        "duplicate member identity or origin"
      )
      n.put("identity", identity).put("data_origin", dataOrigin).put("state", "approved")
      n.set("grant", grant)
      val persisted = Json.obj
        .put("identity", identity)
        .put("url", url)
        .put("data_origin", dataOrigin)
      if !Files.exists(file(url)) then Json.locked(settings.state, () => Json.write(file(url), persisted))
      n.set(
        "status",
        remote.action(url, "node_status", Json.obj.put("union_id", unionId), Some(identity), 5)
      )
    catch case NonFatal(_) => n.put("state", "unavailable")
    n.put("observed_at_ms", Json.now)
    connected.put(url, n)
    n
  def close(): Unit = remote.close()
end Members
