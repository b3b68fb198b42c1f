/*
 * Checks Settings.load on YAML files built from a fixed base block plus the extra lines of each
 * test, written to a temporary file.
 */
package dacp.unionserver

import java.nio.file.Files

class SettingsTest extends munit.FunSuite:
  private val base = """host: 127.0.0.1
port: 18815
public_url: dacp://Union.Local:18815
tls_cert: c.pem
tls_key: k.pem
tls_ca: ca.pem
state_directory: state
"""
  private def load(extra: String) =
    val p = Files.createTempFile("settings", ".yaml")
    Files.writeString(p, base + extra)
    Settings.load(p)

  test("loads defaults and canonical member origins") {
    val s = load("members:\n  - url: dacp://M1.Local:9000/\n    credential_file: m1.token\n")
    assertEquals(s.publicUrl, "dacp://union.local:18815")
    assertEquals(s.memberSettings.map(_.url), Vector("dacp://m1.local:9000"))
    // Defaults when not set: poll interval 1000 ms, timeout 1800 and planning provider cost.
    assertEquals((s.pollMs, s.timeout, s.planning.provider), (1000L, 1800L, "cost"))
  }

  test("unknown keys, missing keys and out-of-range values are rejected") {
    intercept[IllegalArgumentException](load("colour: red\n"))
    // 50 ms is rejected as a poll interval. A member URL with the http scheme is rejected too.
    intercept[IllegalArgumentException](load("poll_interval_ms: 50\n"))
    intercept[IllegalArgumentException](load("web:\n  host: 127.0.0.1\n"))
    intercept[IllegalArgumentException](load("members:\n  - url: http://m1:9000\n    credential_file: t\n"))
  }

  test("two spellings of one member are duplicates") {
    val e = intercept[IllegalArgumentException](
      load("members:\n  - url: dacp://m1:9000\n    credential_file: a\n  - url: dacp://M1:9000/\n    credential_file: b\n"))
    assert(e.getMessage.contains("duplicate configured member"))
  }
