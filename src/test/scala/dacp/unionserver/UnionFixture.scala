/*
 * Builds a test environment on disk and starts it. Every party gets a certificate from one CA
 * under dir/certs. The `count` members each serve one item, and a Coordinator is loaded from a
 * generated settings file that lists those members plus the `more` URLs. Construction order
 * matters. Ports and certificates come first. memberFile writes each member's data, certificate
 * and YAML before StubMember starts it. The Union settings are written only once every member port
 * is known. close stops the Union, then the members, then the client.
 */
package dacp.unionserver

import com.fasterxml.jackson.databind.JsonNode
import dacp.collaboration.CollaborationClient
import dacp.stub.{Certificates, StubMember}
import dacp.union.Json
import org.apache.arrow.flight.{Action, FlightClient, FlightStream, Ticket}
import org.apache.arrow.vector.VarBinaryVector
import xstream.execution.{OperatorFrames, StreamProtocol}

import java.net.ServerSocket
import java.nio.file.{Files, Path}

/**
 * Stand-in members with one dataset each (`d<i>/item.txt`), and a Union `name` over them and the `more` member URLs,
 * started from its settings file. Fixtures sharing a `dir` share one CA.
 */
final class UnionFixture(count: Int = 2, extra: String = "", name: String = "union", more: Vector[String] = Vector.empty,
    val dir: Path = Files.createTempDirectory("union"), val unionPort: Int = UnionFixture.free()) extends AutoCloseable:
  private val certs = dir.resolve("certs")
  /**
   * Each port is found by binding port 0 and releasing it.
   */
  val memberPorts: Vector[Int] = Vector.fill(count)(UnionFixture.free())
  val unionUrl = s"dacp://127.0.0.1:$unionPort"
  /**
   * The first make call in a fresh dir also creates the CA. Fixtures given the same dir sign with
   * that one CA.
   */
  val client: CollaborationClient = CollaborationClient(Certificates.make(certs, "client"), None, _ => None)
  Certificates.make(certs, name)

  /**
   * For example, item(1) is "hello from member 1\n". Tests compare results against these strings.
   */
  def item(i: Int): String = s"hello from member $i\n"

  def memberFile(i: Int): Path =
    // Member i is named <name>-m<i>, and its one dataset is <name>-m<i>-data/d<i>.
    val m = s"$name-m$i"
    val data = Files.createDirectories(dir.resolve(s"$m-data/d$i"))
    Files.writeString(data.resolve("item.txt"), item(i))
    Certificates.make(certs, m)
    Files.writeString(dir.resolve(s"$m.yaml"), s"""host: 127.0.0.1
port: ${memberPorts(i - 1)}
public_url: dacp://127.0.0.1:${memberPorts(i - 1)}
tls_cert: $certs/$m.pem
tls_key: $certs/$m-key.pem
tls_ca: $certs/ca.pem
state_directory: $dir/$m-state
data_directory: $dir/$m-data
capacity: 4
""")

  val members: Vector[StubMember] = (1 to count).map(i => StubMember(memberFile(i)).start()).toVector

  val settingsFile: Path = Files.writeString(dir.resolve(s"$name.yaml"), s"""host: 127.0.0.1
port: $unionPort
public_url: $unionUrl
tls_cert: $certs/$name.pem
tls_key: $certs/$name-key.pem
tls_ca: $certs/ca.pem
state_directory: $dir/$name-state
poll_interval_ms: 200
members:
${(memberPorts.map(p => s"dacp://127.0.0.1:$p") ++ more).map(u => s"  - url: $u\n    credential_file: $dir/${u.hashCode.abs}.token").mkString("\n")}
$extra""")

  /**
   * Declared as a var so that restart can replace the Coordinator.
   */
  var union: Coordinator = Coordinator(Settings.load(settingsFile))
  union.start()

  def restart(): Unit =
    // The old Coordinator is closed before the new one is built from the same file, which lets
    // tests edit settingsFile and then restart.
    union.close()
    union = Coordinator(Settings.load(settingsFile))
    union.start()

  def flight: FlightClient = client.dataClient(unionUrl, None)

  def action(kind: String, body: JsonNode = Json.obj()): JsonNode =
    val results = flight.doAction(Action(kind, Json.mapper.writeValueAsBytes(body)))
    // Only the first result of the action is parsed.
    Json.mapper.readTree(results.next().getBody)

  def resultsTicket(job: String): Ticket =
    Ticket(Json.mapper.writeValueAsBytes(Json.obj().put("type", "dacp.union.results").put("job_id", job)))

  /** The bytes of the data frames of a results stream, joined. */
  def joined(stream: FlightStream): String =
    val out = java.io.ByteArrayOutputStream()
    // Decodes every row of every batch as an operator frame and writes only the data frames'
    // bytes. The stream is closed even if reading fails.
    try while stream.next() do
      val v = stream.getRoot.getVector(0).asInstanceOf[VarBinaryVector]
      (0 until stream.getRoot.getRowCount).map(i => OperatorFrames.decode(v.get(i)))
        .filter(f => StreamProtocol.header(f).path("type").asText == "data").foreach(f => out.write(f.data))
    finally stream.close()
    out.toString("UTF-8")

  def close(): Unit =
    union.close()
    // Errors from closing a member are ignored, so a member a test has already closed does not
    // stop the rest.
    members.foreach(m => scala.util.Try(m.close()))
    client.close()

object UnionFixture:
  def free(): Int = { val s = ServerSocket(0); try s.getLocalPort finally s.close() }
