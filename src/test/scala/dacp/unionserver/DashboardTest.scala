/*
 * Starts a Union fixture with its web dashboard on a free local port, then checks over plain HTTP
 * that every static asset is served with the right content type. It also checks the status codes
 * of the JSON API for valid, unknown, malformed and wrong-method requests.
 */
package dacp.unionserver

import java.net.ServerSocket
import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.util.UUID

class DashboardTest extends munit.FunSuite {
  /**
   * Binds port 0 to learn a free port, then releases it so the fixture's web server can bind it.
   */
  private val port = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
  /**
   * These YAML lines are added to the fixture's configuration to turn on the web server.
   */
  private val fixture = new UnionFixture(extra = s"web:\n  host: 127.0.0.1\n  port: $port\n")
  override def afterAll(): Unit = fixture.close()
  private val http = HttpClient.newHttpClient()

  private def send(path: String, method: String = "GET"): HttpResponse[String] =
    http.send(
      HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:$port$path"))
        .method(method, HttpRequest.BodyPublishers.noBody()).build(),
      HttpResponse.BodyHandlers.ofString())

  /**
   * A missing header becomes "" so that the assertion shows a mismatch instead of throwing.
   */
  private def kind(r: HttpResponse[String]) = r.headers.firstValue("Content-Type").orElse("")

  test("every asset answers with its content type") {
    val html = "text/html; charset=utf-8"
    val js = "text/javascript; charset=utf-8"
    val pages = Map("/" -> html, "/nodes" -> html, "/job" -> html, "/datasets" -> html,
      "/style.css" -> "text/css; charset=utf-8", "/vendor/G6-LICENSE.txt" -> "text/plain; charset=utf-8",
      "/assets/dacp-favicon.png" -> "image/png", "/assets/dacp-logo.png" -> "image/png",
      "/favicon.ico" -> "image/x-icon", "/assets/dacp-mark.svg" -> "image/svg+xml") ++
      Seq("app", "duration", "nodes", "topology", "job", "dag", "job-script", "execution-info",
        "attempts", "datasets", "vendor/g6-5.1.1.min").map(n => s"/$n.js" -> js)
    // The map holds 10 explicit paths plus 11 script paths; a repeated path would collapse into
    // one key and lower this count.
    assertEquals(pages.size, 21)
    pages.foreach { case (path, expected) =>
      val r = send(path)
      // Putting the path in the tuple makes a failure name the asset that answered wrongly.
      assertEquals((path, r.statusCode, kind(r)), (path, 200, expected))
    }
  }

  test("the API answers JSON, 404 for an unknown job, 400 for a bad query and 405 for a POST") {
    for (path <- Seq("/api/overview", "/api/topology", "/api/history?offset=0&limit=5")) {
      val r = send(path)
      assertEquals((path, r.statusCode, kind(r)), (path, 200, "application/json; charset=utf-8"))
    }
    assertEquals(send(s"/api/jobs/${UUID.randomUUID}").statusCode, 404)
    // A non-numeric offset gives 400, while the valid history query above gives 200.
    assertEquals(send("/api/history?offset=x").statusCode, 400)
    assertEquals(send("/api/overview", "POST").statusCode, 405)
  }
}
