/*
 * Defines the union server configuration and reads it from a YAML file. load checks the top-level
 * keys, converts each section and canonicalises URLs and origins before building the case class.
 * The constructor then repeats range and consistency checks, so directly built settings meet the
 * same rules. Absent optional sections fall back to the case-class defaults. The credential store
 * is created lazily from the configured directory or from a credentials folder under the state
 * directory.
 */
package dacp.unionserver

import dacp.S3Settings
import dacp.union.Credentials
import dacp.union.Json
import xstream.connector.dacp.wire.Tls
import xstream.execution.CheckpointStoreDefinition
import xstream.execution.ExecutionStoreDefinition

import java.nio.file.Path
import scala.jdk.CollectionConverters.*

final case class Settings(
    host: String,
    port: Int,
    publicUrl: String,
    cert: Path,
    key: Path,
    ca: Path,
    state: Path,
    pollMs: Long = 1000,
    timeout: Long = 1800,
    retention: Long = 300,
    web: Option[WebSettings] = None,
    executionStore: Option[ExecutionStoreDefinition] = None,
    pluginDirectory: Option[Path] = None,
    memberSettings: Vector[MemberSettings] = Vector.empty,
    credentialDirectory: Option[Path] = None,
    s3: S3Settings = S3Settings(),
    trustedJobSources: Map[String, Set[String]] = Map.empty,
    planning: PlanningSettings = PlanningSettings(),
    preparationTimeout: Long = 1800,
    checkpointStore: Option[CheckpointStoreDefinition] = None
):
  lazy val credentials = Credentials(credentialDirectory.getOrElse(state.resolve("credentials")))
  def tls: Tls = Tls(cert, key, ca)
  // The port must be 1 to 65535 and the poll interval at least 100 ms, and every timeout and the
  // retention must be positive.
  require(
    port > 0 && port <= 65535 && pollMs >= 100 && timeout > 0 && retention > 0 &&
      preparationTimeout > 0
  )
  // Rejects a public URL that is not a valid origin.
  Json.origin(publicUrl)
  // load passes canonical origins here, so this compares origins rather than raw spellings.
  require(memberSettings.map(_.url).distinct.size == memberSettings.size, "duplicate configured member")
  // Each subject must be 1 to 256 characters with no control characters. Each origin list must be
  // nonempty and already canonical, meaning Json.origin returns it unchanged.
  trustedJobSources.foreach { (subject, origins) =>
    require(
      subject.nonEmpty && subject.length <= 256 && !subject.exists(_.isControl),
      "invalid trusted job subject"
    )
    require(origins.nonEmpty && origins.forall(o => Json.origin(o) == o), "trusted job sources must be canonical DACP origins")
  }
end Settings

object Settings:
  def load(path: Path): Settings =
    val n = Json.yaml(path)
    // The first set names the keys every file needs, and the second names the optional ones.
    Json.fields(
      n,
      Set("host", "port", "public_url", "tls_cert", "tls_key", "tls_ca", "state_directory"),
      Set(
        "poll_interval_ms",
        "execution_timeout_seconds",
        "retention_seconds",
        "web",
        "execution_store",
        "plugin_directory",
        "members",
        "credential_directory",
        "s3",
        "trusted_job_sources",
        "planning",
        "preparation_timeout_seconds",
        "checkpoint_store"
      )
    )
    // An absent key takes the default and a present one is bounded, so a missing poll_interval_ms
    // gives 1000.
    def num(k: String, d: Long, min: Long, max: Long) = if n.has(k) then Json.number(n, k, min, max) else d
    // The arguments are positional and must follow the case-class field order.
    Settings(
      Json.text(n, "host"),
      Json.number(n, "port", 1, 65535).toInt,
      Json.origin(Json.text(n, "public_url")),
      Path.of(Json.text(n, "tls_cert")),
      Path.of(Json.text(n, "tls_key")),
      Path.of(Json.text(n, "tls_ca")),
      Path.of(Json.text(n, "state_directory")),
      num("poll_interval_ms", 1000, 100, 60_000),
      num("execution_timeout_seconds", 1800, 1, 86_400),
      num("retention_seconds", 300, 1, 86_400),
      if n.has("web") then
        val w = n.path("web")
        Json.fields(w, Set("host", "port"))
        Some(WebSettings(Json.text(w, "host"), Json.number(w, "port", 1, 65535).toInt))
      else None,
      if n.has("execution_store") then
        val e = n.path("execution_store")
        Json.fields(e, Set("provider", "settings"))
        Some(
          ExecutionStoreDefinition(
            Json.text(e, "provider"),
            Json.mapper.convertValue(e.path("settings"), classOf[java.util.LinkedHashMap[String, Any]]).asScala.toMap
          )
        )
      else None,
      if n.has("plugin_directory") then Some(Path.of(Json.text(n, "plugin_directory"))) else None,
      Option(n.get("members")).map { values =>
        // Each member entry needs url and credential_file, and its url is stored as a canonical
        // origin.
        require(values.isArray, "members must be a list")
        values.elements.asScala.map { v =>
          Json.fields(v, Set("url", "credential_file"))
          MemberSettings(
            Json.origin(Json.text(v, "url")),
            Path.of(Json.text(v, "credential_file"))
          )
        }.toVector
      }.getOrElse(Vector.empty),
      Option(n.get("credential_directory")).map(v => Path.of(v.asText())),
      S3Settings.read(
        Option(n.get("s3"))
          .map(v => Json.mapper.convertValue(v, classOf[java.util.LinkedHashMap[String, Any]]))
      ),
      Option(n.get("trusted_job_sources")).map { entries =>
        // Maps each subject to a set of canonical origins. Each value must be a nonempty array of
        // strings, and repeated origins collapse in the set.
        require(entries.isObject, "trusted_job_sources must be a subject-to-origins mapping")
        entries.fields.asScala.map { e =>
          require(
            e.getValue.isArray && e.getValue.size > 0 && e.getValue.elements.asScala.forall(_.isTextual),
            "trusted job sources must be nonempty origin lists"
          )
          e.getKey -> e.getValue.elements.asScala.map(v => Json.origin(v.asText())).toSet
        }.toMap
      }.getOrElse(Map.empty),
      PlanningSettings.read(n.path("planning")),
      num("preparation_timeout_seconds", 1800, 1, 86_400),
      Option(n.get("checkpoint_store")).map { d =>
        // Unlike execution_store, the checkpoint settings must be an object.
        Json.fields(d, Set("provider", "settings"))
        require(d.path("settings").isObject, "checkpoint settings must be an object")
        CheckpointStoreDefinition(
          Json.text(d, "provider"),
          Json.mapper.convertValue(d.path("settings"), classOf[java.util.LinkedHashMap[String, Any]]).asScala.toMap
        )
      }
    )
end Settings
