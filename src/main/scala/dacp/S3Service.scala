/*
 * Runs an HTTP server that answers a read-only subset of the S3 API: listing buckets, listing the
 * objects of a bucket, and GET or HEAD of one object. Each request is checked by recomputing its
 * Signature V4 with the secret read from the secret key file when the service is built. Requests
 * are then turned into Flight calls on a client connected to this node's own endpoint over
 * loopback: dacp.catalog for buckets, getInfo on datasets descriptors for metadata, and getStream
 * on an item's ticket for its bytes. Handlers run on a pool of eight threads; the server accepts
 * requests only after start, and close stops the server, the pool and the client.
 */
package dacp

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import dacp.collaboration.CollaborationClient
import dacp.protocol.Metadata
import org.apache.arrow.flight.{Action, FlightClient, FlightDescriptor, FlightRuntimeException, FlightStatusCode}
import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector.VarBinaryVector
import xstream.connector.dacp.wire.Tls

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.security.MessageDigest
import java.time.{Duration, Instant, LocalDateTime, ZoneOffset}
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import scala.jdk.CollectionConverters.*
import scala.util.control.NonFatal

/**
 * A read-only, path-style S3 gateway over the Union's datasets (bucket = dataset, key = item path
 * without its leading "/"), reading through the Union's own Flight endpoint. Every request must carry
 * an AWS Signature V4 for the configured key pair.
 */
final class S3Service(config: Config, flightPort: Int, allocator: BufferAllocator) extends AutoCloseable:
  private val s3 = config.s3
  /**
   * Read once at construction; with no file configured the Option.get throws, which
   * S3Settings.read prevents when S3 is enabled.
   */
  private val secret = Files.readString(s3.secretKeyFile.get).trim
  private val client = CollaborationClient(Tls(config.cert, config.key, config.ca), None, _ => None)
  /**
   * Connects to this node's Flight port over loopback with the node's own TLS files, so S3 reads
   * take the same path as any Flight client.
   */
  private val flight: FlightClient = client.dataClient("dacp://127.0.0.1:" + flightPort, None)
  /**
   * Backlog of 16 pending connections on the configured S3 address.
   */
  private val server = HttpServer.create(InetSocketAddress(s3.host, s3.port), 16)
  private val executor = Executors.newFixedThreadPool(8)
  /**
   * Reported as the CreationDate of every bucket, in Instant.toString's ISO-8601 form.
   */
  private val started = Instant.now.toString
  /**
   * The basic ISO form of X-Amz-Date, with no separators and a literal Z, parsed below as UTC.
   */
  private val AmzDate = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")
  private val Ns = "http://s3.amazonaws.com/doc/2006-03-01/"

  def start(): Unit =
    server.setExecutor(executor)
    // An exception escaping handle produces a 500 XML error only when no status has been sent yet
    // (getResponseCode below 0); the exchange is closed in every case.
    server.createContext("/", x =>
      try handle(x)
      catch case NonFatal(_) => if x.getResponseCode < 0 then error(x, 500, "InternalError", "We encountered an internal error")
      finally x.close())
    server.start()

  /**
   * Reads the bound address, so it reports the real port even when the configured port is 0.
   */
  def port: Int = server.getAddress.getPort

  def close(): Unit =
    // stop(0) does not wait for exchanges in progress, and shutdownNow interrupts the handler
    // threads.
    server.stop(0)
    executor.shutdownNow()
    client.close()

  /**
   * Two lowercase hex digits per byte: bytes 0x0A and 0xFF give "0aff".
   */
  private def hex(b: Array[Byte]) = b.map(x => f"${x & 0xff}%02x").mkString
  private def sha(b: Array[Byte]) = hex(MessageDigest.getInstance("SHA-256").digest(b))
  private def hmac(key: Array[Byte], s: String) =
    val m = Mac.getInstance("HmacSHA256")
    m.init(SecretKeySpec(key, "HmacSHA256"))
    m.doFinal(s.getBytes(UTF_8))
  /**
   * Signature V4 URI encoding: ASCII letters and digits and -._~ are kept, and every other byte
   * becomes %XX in upper case; a slash is kept only when slash is true, so "a b/c" gives "a%20b/c"
   * for paths. The c < 128 test makes UTF-8 bytes at or above 0x80 get encoded even when the
   * matching Latin-1 char counts as a letter.
   */
  private def enc(s: String, slash: Boolean) = s.getBytes(UTF_8).map { b =>
    val c = (b & 0xff).toChar
    if c < 128 && c.isLetterOrDigit || "-._~".contains(c) || slash && c == '/' then c.toString else f"%%${b & 0xff}%02X"
  }.mkString
  /**
   * XML text escaping for bucket names, keys and prefixes placed in responses.
   */
  private def esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

  /** Recomputes the request's AWS Signature V4 and compares it in constant time. */
  private def signed(x: HttpExchange, body: Array[Byte]): Boolean = try
    val h = x.getRequestHeaders
    // Canonical header value: repeated headers are joined with commas, each value trimmed and runs
    // of spaces collapsed; a missing header gives "".
    def header(n: String) = Option(h.get(n)).fold("")(_.asScala.map(_.trim.replaceAll(" +", " ")).mkString(","))
    val auth = header("Authorization")
    val date = header("X-Amz-Date")
    // "AWS4-HMAC-SHA256 Credential=K/scope, SignedHeaders=host;x-amz-date, Signature=hex" becomes
    // a map of those three fields; splitting at the first "=" only lets a value contain "=".
    val fields = auth.stripPrefix("AWS4-HMAC-SHA256 ").split(",").map(_.trim.split("=", 2)).collect { case Array(k, v) => k -> v }.toMap
    // Splits once at the first slash: the access key id comes before it and the credential scope
    // after it.
    val credential = fields("Credential").split("/", 2)
    val (key, scope) = (credential(0), credential(1))
    val names = fields("SignedHeaders").split(";").toSeq
    // Clock skew in either direction must be under 15 minutes; toMinutes truncates, so 14 min 59 s
    // passes.
    val skew = Duration.between(LocalDateTime.parse(date, AmzDate).toInstant(ZoneOffset.UTC), Instant.now).abs
    // Without an X-Amz-Content-Sha256 header the hash of the body read here is used.
    val payload = header("X-Amz-Content-Sha256") match
      case "" => sha(body)
      case p => p
    // The scope must be the request day (the first eight chars of X-Amz-Date), the configured
    // region, s3 and aws4_request; host and x-amz-date must be signed; the payload must be
    // UNSIGNED-PAYLOAD or match the body hash.
    val ok = auth.startsWith("AWS4-HMAC-SHA256 ") && s3.accessKeyId.contains(key) && skew.toMinutes < 15 &&
      scope == s"${date.take(8)}/${s3.region}/s3/aws4_request" && names.contains("host") && names.contains("x-amz-date") &&
      (payload == "UNSIGNED-PAYLOAD" || payload == sha(body))
    // Canonical query: each name and value is decoded and then re-encoded with slashes encoded,
    // and the pairs are sorted by name then value and joined with "&"; a parameter without "="
    // gets an empty value.
    val query = Option(x.getRequestURI.getRawQuery).toSeq.flatMap(_.split("&")).filter(_.nonEmpty).map { p =>
      val kv = p.split("=", 2).map(s => enc(URLDecoder.decode(s, UTF_8), false))
      (kv(0), kv.lift(1).getOrElse(""))
    }.sorted.map((k, v) => s"$k=$v").mkString("&")
    // Canonical request: method, encoded path, query, one "name:value\n" per signed header, the
    // signed-header list and the payload hash, joined by newlines.
    val canonical = Seq(x.getRequestMethod, enc(x.getRequestURI.getPath, true), query,
      names.map(n => s"$n:${header(n)}\n").mkString, names.mkString(";"), payload).mkString("\n")
    val toSign = s"AWS4-HMAC-SHA256\n$date\n$scope\n${sha(canonical.getBytes(UTF_8))}"
    // Signing key: an HMAC chain starting from "AWS4" plus the secret, over the day, the region,
    // "s3" and "aws4_request" in that order.
    val k = Seq(date.take(8), s3.region, "s3", "aws4_request").foldLeft(("AWS4" + secret).getBytes(UTF_8))(hmac)
    // isEqual compares the hex signatures in time that does not depend on where they differ; any
    // missing field or parse error throws into the catch and the request is refused.
    MessageDigest.isEqual(hex(hmac(k, toSign)).getBytes(UTF_8), fields("Signature").getBytes(UTF_8)) && ok
  catch case NonFatal(_) => false

  private def reply(x: HttpExchange, code: Int, xml: String): Unit =
    val b = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(UTF_8)
    x.getResponseHeaders.set("Content-Type", "application/xml")
    // For HEAD, only headers go out, with length -1 meaning no body, so the XML built above is not
    // sent.
    if x.getRequestMethod == "HEAD" then x.sendResponseHeaders(code, -1)
    else
      x.sendResponseHeaders(code, b.length)
      x.getResponseBody.write(b)

  private def error(x: HttpExchange, code: Int, kind: String, message: String) =
    reply(x, code, s"<Error><Code>$kind</Code><Message>$message</Message></Error>")

  /**
   * Bucket names are the catalog entry names taken from every result message of dacp.catalog.
   */
  private def buckets() = flight.doAction(Action("dacp.catalog")).asScala.toVector
    .flatMap(r => Metadata.Catalog.parseFrom(r.getBody).getEntriesList.asScala.map(_.getName))

  private def info(p: String*) = flight.getInfo(FlightDescriptor.path(p*))

  /**
   * RFC 1123 form for the Last-Modified header; bucket listings use Instant.toString instead.
   */
  private def modified(ms: Long) = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(ms).atOffset(ZoneOffset.UTC))

  private def handle(x: HttpExchange): Unit =
    // The whole body is read before the signature check because the payload hash covers it.
    val body = x.getRequestBody.readAllBytes
    val method = x.getRequestMethod
    // The signature is checked first, so an unsigned request gets 403 even for an unsupported
    // method or a missing bucket.
    if !signed(x, body) then error(x, 403, "AccessDenied", "Access Denied")
    else if method != "GET" && method != "HEAD" then error(x, 405, "MethodNotAllowed", "Only GET and HEAD are allowed")
    else x.getRequestURI.getPath.stripPrefix("/").split("/", 2) match
      case Array("") =>
        reply(x, 200, s"<ListAllMyBucketsResult xmlns=\"$Ns\"><Owner><ID>union</ID></Owner><Buckets>" + buckets().map(b =>
          s"<Bucket><Name>${esc(b)}</Name><CreationDate>$started</CreationDate></Bucket>").mkString + "</Buckets></ListAllMyBucketsResult>")
      // Each bucket-level request fetches the catalog again to check that the bucket exists.
      case Array(b, _*) if !buckets().contains(b) => error(x, 404, "NoSuchBucket", "The specified bucket does not exist")
      case Array(b, key) if key.nonEmpty =>
        // The key is mapped back to an item path by adding a leading slash; NOT_FOUND or
        // INVALID_ARGUMENT become NoSuchKey, and any other failure reaches the 500 handler.
        val found = try Some(info("datasets", b, "/" + key)) catch
          case e: FlightRuntimeException if e.status.code == FlightStatusCode.NOT_FOUND || e.status.code == FlightStatusCode.INVALID_ARGUMENT => None
        // An item with no endpoint, meaning no view offered, is also reported as a missing key.
        found.filter(!_.getEndpoints.isEmpty) match
          case None => error(x, 404, "NoSuchKey", "The specified key does not exist")
          case Some(f) =>
            val item = Metadata.Item.parseFrom(f.getAppMetadata)
            val h = x.getResponseHeaders
            h.set("Content-Type", "application/octet-stream")
            if item.hasLastModifiedTimeMs then h.set("Last-Modified", modified(item.getLastModifiedTimeMs))
            if method == "HEAD" then
              // HEAD sends Content-Length only when the item's size is known.
              if item.hasTotalSizeBytes then h.set("Content-Length", item.getTotalSizeBytes.toString)
              x.sendResponseHeaders(200, -1)
            else
              val stream = flight.getStream(f.getEndpoints.get(0).getTicket)
              try
                // The first batch is fetched before the status is sent, so a failure here can
                // still become a 500; a length of 0 makes HttpServer use chunked encoding, since
                // the total is not known in advance.
                var more = stream.next()
                x.sendResponseHeaders(200, 0)
                while more do
                  // The object is the concatenation of every binary value in column 0 of each
                  // batch, in stream order.
                  val v = stream.getRoot.getVector(0).asInstanceOf[VarBinaryVector]
                  (0 until v.getValueCount).foreach(i => x.getResponseBody.write(v.get(i)))
                  more = stream.next()
              finally stream.close()
      case Array(b, _*) =>
        // The first prefix parameter of the raw query, URL-decoded; other parameters are ignored
        // and a missing prefix matches every key.
        val prefix = Option(x.getRequestURI.getRawQuery).toSeq.flatMap(_.split("&")).map(_.split("=", 2))
          .collectFirst { case Array("prefix", v) => URLDecoder.decode(v, UTF_8) }.getOrElse("")
        // Directory items are excluded and keys are compared without their leading slash: item
        // "/logs/a.csv" is listed under prefix "logs/" as key "logs/a.csv".
        val items = Metadata.DataSet.parseFrom(info("datasets", b).getAppMetadata).getItemsList.asScala
          .filter(i => i.getKind != "directory" && i.getPath.stripPrefix("/").startsWith(prefix))
        // Every match is returned in one response with IsTruncated false whatever the count; an
        // item whose size is unset shows Size 0.
        reply(x, 200, s"<ListBucketResult xmlns=\"$Ns\"><Name>${esc(b)}</Name><Prefix>${esc(prefix)}</Prefix>" +
          s"<KeyCount>${items.size}</KeyCount><MaxKeys>1000</MaxKeys><IsTruncated>false</IsTruncated>" + items.map(i =>
            s"<Contents><Key>${esc(i.getPath.stripPrefix("/"))}</Key>" +
              (if i.hasLastModifiedTimeMs then s"<LastModified>${Instant.ofEpochMilli(i.getLastModifiedTimeMs)}</LastModified>" else "") +
              s"<Size>${i.getTotalSizeBytes}</Size></Contents>").mkString + "</ListBucketResult>")
