/*
 * Reads the s3 section of the configuration, given as a Java map, into S3Settings; a key that is
 * absent keeps the case class default and a missing section gives all defaults. Unknown keys,
 * wrong value types and ports out of range fail with IllegalArgumentException.
 */
package dacp

import java.nio.file.Path
import scala.jdk.CollectionConverters.*

/**
 * Defaults: disabled, listening on loopback port 9000 in region us-east-1, with no credentials.
 */
final case class S3Settings(
    enabled: Boolean = false,
    host: String = "127.0.0.1",
    port: Int = 9000,
    region: String = "us-east-1",
    accessKeyId: Option[String] = None,
    secretKeyFile: Option[Path] = None
)

object S3Settings:
  private val Keys = Set("enabled", "host", "port", "region", "access_key_id", "secret_key_file")

  def read(values: Option[java.util.Map[String, Any]]): S3Settings = values.map(_.asScala.toMap) match
    case None => S3Settings()
    case Some(m) =>
      // Unknown keys are reported sorted, so keys hots and porrt give "unknown s3 keys: hots,
      // porrt".
      require(m.keySet.subsetOf(Keys), s"unknown s3 keys: ${(m.keySet -- Keys).toVector.sorted.mkString(", ")}")
      // An absent key gives None; an empty string or a value of any other type is rejected.
      def text(k: String): Option[String] = m.get(k).map {
        case s: String if s.nonEmpty => s
        case _ => throw IllegalArgumentException(s"s3.$k must be non-empty text")
      }
      val d = S3Settings()
      val s = S3Settings(
        m.get("enabled").map {
          case b: java.lang.Boolean => b.booleanValue
          case _ => throw IllegalArgumentException("s3.enabled must be a boolean")
        }.getOrElse(d.enabled),
        text("host").getOrElse(d.host),
        m.get("port").map {
          // Integer or Long values from 1 to 65535 are accepted; 70000, or "9000" given as text,
          // is rejected.
          case n: (java.lang.Integer | java.lang.Long) if n.longValue >= 1 && n.longValue <= 65535 => n.intValue
          case _ => throw IllegalArgumentException("s3.port must be between 1 and 65535")
        }.getOrElse(d.port),
        text("region").getOrElse(d.region),
        text("access_key_id"),
        text("secret_key_file").map(Path.of(_))
      )
      // The access key id and secret key file are required only when S3 is enabled.
      require(!s.enabled || (s.accessKeyId.nonEmpty && s.secretKeyFile.nonEmpty), "s3 requires access_key_id and secret_key_file")
      s
