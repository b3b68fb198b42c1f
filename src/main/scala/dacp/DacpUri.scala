package dacp

import dacp.union.Json

import java.net.{URI, URISyntaxException}

/** DACP URIs: `dacp://host:port/dataset/item`. */
object DacpUri:
  def parse(uri: String): URI =
    val u =
      try URI(uri)
      catch case e: URISyntaxException => throw IllegalArgumentException("invalid DACP URI", e)
    require(u.getScheme == "dacp" && u.getHost != null && u.getPort > 0, "invalid DACP URI")
    u

  /** The canonical origin of a DACP URI. */
  def origin(uri: String): String =
    val u = parse(uri)
    Json.origin(s"dacp://${u.getHost}:${u.getPort}")

  /** A node address in canonical origin form. */
  def node(s: String): String = Json.origin(s)
