package dacp.unionserver

class ZzWebScratchTest extends munit.FunSuite {
  override val munitTimeout = scala.concurrent.duration.Duration(10, "min")
  test("serve") {
    val f = new UnionFixture(extra = "web:\n  host: 127.0.0.1\n  port: 19881\n")
    try { java.nio.file.Files.writeString(java.nio.file.Path.of("/tmp/web-up"), "up"); Thread.sleep(240000) } finally f.close()
  }
}
