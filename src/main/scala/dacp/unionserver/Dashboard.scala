/*
 * Serves a read-only HTTP dashboard made of static web files, loaded from the classpath when the
 * object is built, plus JSON endpoints backed by the Coordinator. One root context receives every
 * request. Paths that scan the dataset catalog are handed to a separate bounded pool, and all
 * other paths run on the server's own executor. handle sets the security headers, refuses methods
 * other than GET, dispatches by raw path, turns exceptions into status codes and closes the
 * exchange. Nothing is served until start is called, and close shuts down the server and both
 * pools only once.
 */
package dacp.unionserver

import com.fasterxml.jackson.databind.JsonNode
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import dacp.union.Json
import java.net.InetSocketAddress
import java.util.concurrent.{Executors, RejectedExecutionException, SynchronousQueue, ThreadPoolExecutor}
import java.util.concurrent.atomic.AtomicBoolean
import org.apache.arrow.flight.FlightRuntimeException
import scala.util.control.NonFatal

private[unionserver] final class Dashboard(settings: WebSettings, coordinator: Coordinator)
    extends AutoCloseable {
  private val server =
    // The second argument is the socket backlog of pending connections.
    HttpServer.create(new InetSocketAddress(settings.host, settings.port), 16)
  /**
   * Four fixed threads run every request that is not a catalog scan; they are installed on the
   * server below.
   */
  private val executor = Executors.newFixedThreadPool(4)
  private val catalogExecutor =
    // The pool has a core size of 0 and a maximum of 16, and its SynchronousQueue holds nothing. A
    // seventeenth concurrent catalog request is therefore rejected at once instead of queued, and
    // idle threads exit after 30 seconds.
    new ThreadPoolExecutor(0, 16, 30L, java.util.concurrent.TimeUnit.SECONDS,
      new SynchronousQueue[Runnable]())
  /**
   * Guards close so that a second call does nothing.
   */
  private val closed = new AtomicBoolean()
  private val assets =
    Map(
      "/execution-info.js" -> ("execution-info.js", "text/javascript; charset=utf-8"),
      "/job" -> ("job.html", "text/html; charset=utf-8"),
      "/job.js" -> ("job.js", "text/javascript; charset=utf-8"),
      "/job-script.js" -> ("job-script.js", "text/javascript; charset=utf-8"),
      "/topology.js" -> ("topology.js", "text/javascript; charset=utf-8"),
      "/nodes" -> ("nodes.html", "text/html; charset=utf-8"),
      "/nodes.js" -> ("nodes.js", "text/javascript; charset=utf-8"),
      "/attempts.js" -> ("attempts.js", "text/javascript; charset=utf-8"),
      "/datasets" -> ("datasets.html", "text/html; charset=utf-8"),
      "/datasets.js" -> ("datasets.js", "text/javascript; charset=utf-8"),
      "/dag.js" -> ("dag.js", "text/javascript; charset=utf-8"),
      "/vendor/g6-5.1.1.min.js" ->
        ("vendor/g6-5.1.1.min.js", "text/javascript; charset=utf-8"),
      "/vendor/G6-LICENSE.txt" -> ("vendor/G6-LICENSE.txt", "text/plain; charset=utf-8"),
      "/assets/dacp-favicon.png" -> ("dacp-favicon.png", "image/png"),
      "/favicon.ico" -> ("dacp-favicon.ico", "image/x-icon"),
      "/assets/dacp-logo.png" -> ("dacp-logo.png", "image/png"),
      "/assets/dacp-mark.svg" -> ("dacp-mark.svg", "image/svg+xml"),
      "/" -> ("index.html", "text/html; charset=utf-8"),
      "/duration.js" -> ("duration.js", "text/javascript; charset=utf-8"),
      "/app.js" -> ("app.js", "text/javascript; charset=utf-8"),
      "/style.css" -> ("style.css", "text/css; charset=utf-8"),
    ).map { case (path, (file, kind)) =>
      // Each asset is read fully into memory here, so a missing resource makes construction fail.
      // Keys are exact raw request paths; for example, "/" serves index.html.
      val stream = Option(getClass.getResourceAsStream(s"/web/$file"))
        .getOrElse(throw new IllegalStateException("missing dashboard asset"))
      // The stream is closed even when readAllBytes throws.
      try path -> (stream.readAllBytes(), kind) finally stream.close()
    }
  server.setExecutor(executor)
  server.createContext("/", (exchange: HttpExchange) => {
    val path = exchange.getRequestURI.getRawPath
    // Catalog lookups run on their own bounded pool.
    val catalogScan =
      // These two path shapes match the handle branches that query node dataset directories, so
      // slow remote lookups cannot take up the four general threads.
      path.startsWith("/datasets/sources/") ||
        (path.startsWith("/members/") && path.endsWith("/datasets"))
    if (!catalogScan) handle(exchange)
    else try {
      catalogExecutor.execute(() => handle(exchange))
    } catch {
      case _: RejectedExecutionException =>
        // When the handoff is rejected, handle never ran and cannot close the exchange, so it is
        // answered and closed here.
        try error(exchange, 503, "catalog readers busy; refresh to retry")
        finally exchange.close()
    }
  })

  private def send(
      e: HttpExchange,
      status: Int,
      data: Array[Byte],
      kind: String
  ): Unit = {
    e.getResponseHeaders.set("Content-Type", kind)
    // The length comes from the byte count, and headers must be set before this call because it
    // sends them.
    e.sendResponseHeaders(status, data.length.toLong)
    e.getResponseBody.write(data)
  }

  private def json(e: HttpExchange, status: Int, n: JsonNode): Unit =
    send(e, status, Json.mapper.writeValueAsBytes(n), "application/json; charset=utf-8")

  private def error(e: HttpExchange, status: Int, message: String): Unit =
    json(e, status, Json.obj().put("error", message))

  /**
   * The headers are set first so they also apply to error responses. The finally block at the end
   * closes the exchange on every path.
   */
  private def handle(e: HttpExchange): Unit = try {
    val headers = e.getResponseHeaders
    headers.set("Cache-Control", "no-store")
    headers.set("X-Content-Type-Options", "nosniff")
    headers.set("X-Frame-Options", "DENY")
    headers.set("Referrer-Policy", "no-referrer")
    headers.set("Content-Security-Policy",
      "default-src 'none'; script-src 'self'; style-src 'self'; " +
        "connect-src 'self'; img-src 'self'; frame-ancestors 'none'; " +
        "base-uri 'none'; form-action 'none'")
    if (e.getRequestMethod != "GET") {
      headers.set("Allow", "GET")
      error(e, 405, "read-only dashboard")
      return
    }
    val path = e.getRequestURI.getRawPath
    if (path.startsWith("/api/")) {
      // Only /api/history accepts a query string; any other API path with a query gets 400.
      if (path != "/api/history" && e.getRequestURI.getRawQuery != null) {
        error(e, 400, "unexpected query parameters")
        return
      }
      path match {
        case "/api/overview" => json(e, 200, coordinator.overview)
        case "/api/topology" => json(e, 200, coordinator.nodeTopology)
        case "/api/history" =>
          val query = Option(e.getRequestURI.getRawQuery).filter(_.nonEmpty)
            .map(_.split("&").toVector).getOrElse(Vector.empty)
          // require throws IllegalArgumentException, which the catch below turns into 400. For
          // example, "offset=20&limit=50" becomes offset 20 and limit 50, and missing keys default
          // to 0 and 100. A digit run too large for Int makes toInt throw NumberFormatException,
          // which is also an IllegalArgumentException and also gives 400.
          require(query.forall(_.matches("(offset|limit)=[0-9]+")), "invalid history query")
          val values = query.map(_.split("=", 2))
          // A repeated key such as "limit=1&limit=2" is rejected instead of letting the last value
          // win.
          require(
            values.map(_(0)).distinct.size == values.size,
            "duplicate history query",
          )
          val parsed = values.map(part => part(0) -> part(1).toInt).toMap
          json(
            e,
            200,
            coordinator.historyPage(
              parsed.getOrElse("offset", 0),
              parsed.getOrElse("limit", 100),
            ),
          )
        case _ if path.startsWith("/api/jobs/") =>
          // The rest of the raw path is passed on as the id without validation, so "/api/jobs/"
          // passes an empty id.
          val id = path.stripPrefix("/api/jobs/")
          coordinator.jobSnapshot(id) match {
            case None => error(e, 404, "job unavailable or expired")
            case Some(n) => json(e, 200, n)
          }
        case _ => error(e, 404, "unknown dashboard resource")
      }
      return
    }
    if (path == "/datasets/sources") {
      if (e.getRequestURI.getRawQuery != null)
        error(e, 400, "unexpected query parameters")
      else json(e, 200, coordinator.websiteDirectorySources)
      return
    }
    if (path.startsWith("/datasets/sources/")) {
      if (e.getRequestURI.getRawQuery != null)
        error(e, 400, "unexpected query parameters")
      else {
        val identity = path.stripPrefix("/datasets/sources/")
        // Exactly 64 lowercase hex characters; uppercase input fails with 400.
        require(identity.matches("[a-f0-9]{64}"), "invalid member identity")
        coordinator.websiteMemberDirectory(identity) match {
          case None => error(e, 404, "member not found")
          case Some(n) => json(e, 200, n)
        }
      }
      return
    }
    if (path.startsWith("/members/") && path.endsWith("/datasets")) {
      if (e.getRequestURI.getRawQuery != null)
        error(e, 400, "unexpected query parameters")
      else {
        val identity =
          // "/members/<64 hex chars>/datasets" yields just the hex identity.
          path.stripPrefix("/members/").stripSuffix("/datasets")
        require(identity.matches("[a-f0-9]{64}"), "invalid member identity")
        coordinator.datasets.entries(identity) match {
          case None => error(e, 404, "member not found")
          case Some(entries) =>
            val n = Json.obj()
              .put("identity", identity)
              .put("observed_at_ms", System.currentTimeMillis)
            val rows = n.putArray("datasets")
            entries.foreach { m =>
              rows.addObject()
                .put("name", m.getName)
                .put("description", m.getDescription)
                .put("uri", m.getUri)
            }
            json(e, 200, n)
        }
      }
      return
    }
    // Any other path must match an asset key exactly, or the response is 404.
    assets.get(path) match {
      case Some((bytes, kind)) => send(e, 200, bytes, kind)
      case None => error(e, 404, "not found")
    }
  } catch {
    // Flight failures from the catalog lookups are reported as temporary with 503.
    case _: FlightRuntimeException =>
      error(e, 503, "node dataset directory unavailable; refresh to retry")
    case _: IllegalArgumentException =>
      error(e, 400, "invalid request")
    case NonFatal(_) =>
      // Sending the error can itself fail if response headers were already sent. That second
      // failure is swallowed so the finally block still closes the exchange.
      try error(e, 500, "dashboard request failed") catch {
        case NonFatal(_) =>
      }
  } finally e.close()

  def start(): Unit = {
    server.start()
    // Prints the configured host and port, not the address the socket actually bound.
    println(
      s"union dashboard listening on http://${settings.host}:${settings.port}"
    )
  }

  override def close(): Unit = if (closed.compareAndSet(false, true)) {
    // stop(0) does not wait for exchanges in flight, and shutdownNow interrupts running workers.
    server.stop(0)
    catalogExecutor.shutdownNow()
    executor.shutdownNow()
  }
}
