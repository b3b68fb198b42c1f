/*
 * Issues, revokes and checks bearer secrets against a JSON token list kept in the given directory.
 * Every read and every read-modify-write runs inside Json.locked on that directory, so nothing is
 * cached and a change made by another process is seen on the next call. A presented secret matches
 * a token when its SHA-256 hex equals the stored hash and the token is not revoked. Revoked tokens
 * stay in the file with their flag set.
 */
package dacp.union

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.security.{MessageDigest, SecureRandom}
import java.util.Base64
import scala.jdk.CollectionConverters.*

/**
 * What authenticate hands back for a matching token; the stored hash and revoked flag are not
 * carried.
 */
final case class CredentialToken(id: String, subject: String, permissions: Set[String])

/** Bearer tokens kept in directory/tokens.json; only the SHA-256 of each secret is stored. */
final class Credentials(val directory: Path) extends AutoCloseable:
  private val file = directory.resolve("tokens.json")
  private val random = SecureRandom()

  /**
   * A missing file reads as no tokens, and any entry under "tokens" that is not an object is
   * skipped.
   */
  private def tokens(): Vector[ObjectNode] =
    if !Files.exists(file) then Vector.empty
    else Json.read(file).path("tokens").elements.asScala.collect { case o: ObjectNode => o }.toVector

  /**
   * Rewrites the whole list, so callers must hold the directory lock or a concurrent writer's
   * entries could be lost.
   */
  private def save(values: Vector[ObjectNode]): Unit =
    val n = Json.obj()
    val array = n.putArray("tokens")
    values.foreach(array.add)
    Json.write(file, n)

  /** Returns the secret; it is shown once and never stored. */
  def issue(subject: String, permissions: Set[String]): String =
    require(subject.nonEmpty, "subject must not be empty")
    // 32 random bytes encode to 43 URL-safe Base64 characters once padding is dropped.
    val bytes = new Array[Byte](32)
    random.nextBytes(bytes)
    val secret = Base64.getUrlEncoder.withoutPadding.encodeToString(bytes)
    val token = Json.obj()
      .put("id", Json.uuid())
      .put("subject", subject)
      .put("hash", Credentials.hash(secret))
      .put("revoked", false)
      .put("created_at_ms", Json.now)
    val granted = token.putArray("permissions")
    // Sorted so the stored order does not depend on the set's iteration order.
    permissions.toVector.sorted.foreach(granted.add)
    Json.locked(directory, () => save(tokens() :+ token))
    secret

  /**
   * Flags every unrevoked token of the subject and returns how many changed; with 0 the file is
   * left untouched.
   */
  def revoke(subject: String): Int = Json.locked(directory, () => {
    val all = tokens()
    val hit = all.filter(t => t.path("subject").asText == subject && !t.path("revoked").asBoolean)
    hit.foreach(_.put("revoked", true))
    if hit.nonEmpty then save(all)
    hit.size
  })

  def authenticate(secret: String): Option[CredentialToken] =
    // Both digests are compared as bytes with MessageDigest.isEqual instead of string equality.
    val h = Credentials.hash(secret).getBytes(UTF_8)
    Json.locked(directory, () => tokens())
      .find(t => MessageDigest.isEqual(t.path("hash").asText.getBytes(UTF_8), h) && !t.path("revoked").asBoolean)
      .map(t => CredentialToken(
        t.path("id").asText, t.path("subject").asText,
        t.path("permissions").elements.asScala.map(_.asText).toSet))

  /** Re-reads the store, so a revocation by another process is seen. */
  def active(id: String): Boolean =
    Json.locked(directory, () => tokens()).exists(t => t.path("id").asText == id && !t.path("revoked").asBoolean)

  def close(): Unit = ()
end Credentials

object Credentials:
  /**
   * Lowercase hex with two digits per byte, 64 characters in all; `b & 0xff` turns a signed byte
   * such as -1 into 255, printed "ff".
   */
  def hash(s: String): String =
    MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF_8)).map(b => f"${b & 0xff}%02x").mkString
