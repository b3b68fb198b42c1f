package dacp.unionserver

import com.fasterxml.jackson.databind.JsonNode
import dacp.collaboration.CollaborationClient
import dacp.stub.{Certificates, StubMember}
import dacp.union.Json
import org.apache.arrow.flight.{Action, FlightClient}

import java.net.ServerSocket
import java.nio.file.{Files, Path}

/** Stand-in members with one dataset each (`d<i>/item.txt`), and a Union over them started from its settings file. */
final class UnionFixture(count: Int = 2, extra: String = "") extends AutoCloseable:
  val dir: Path = Files.createTempDirectory("union")
  private val certs = dir.resolve("certs")
  private def free() = { val s = ServerSocket(0); try s.getLocalPort finally s.close() }
  val memberPorts: Vector[Int] = Vector.fill(count)(free())
  val unionPort: Int = free()
  val unionUrl = s"dacp://127.0.0.1:$unionPort"
  val client: CollaborationClient = CollaborationClient(Certificates.make(certs, "client"), None, _ => None)
  Certificates.make(certs, "union")

  def item(i: Int): String = s"hello from member $i\n"

  def memberFile(i: Int): Path =
    val data = Files.createDirectories(dir.resolve(s"m$i-data/d$i"))
    Files.writeString(data.resolve("item.txt"), item(i))
    Certificates.make(certs, s"m$i")
    Files.writeString(dir.resolve(s"m$i.yaml"), s"""host: 127.0.0.1
port: ${memberPorts(i - 1)}
public_url: dacp://127.0.0.1:${memberPorts(i - 1)}
tls_cert: $certs/m$i.pem
tls_key: $certs/m$i-key.pem
tls_ca: $certs/ca.pem
state_directory: $dir/m$i-state
data_directory: $dir/m$i-data
capacity: 4
""")

  val members: Vector[StubMember] = (1 to count).map(i => StubMember(memberFile(i)).start()).toVector

  val settingsFile: Path = Files.writeString(dir.resolve("union.yaml"), s"""host: 127.0.0.1
port: $unionPort
public_url: $unionUrl
tls_cert: $certs/union.pem
tls_key: $certs/union-key.pem
tls_ca: $certs/ca.pem
state_directory: $dir/union-state
poll_interval_ms: 200
members:
${memberPorts.zipWithIndex.map((p, i) => s"  - url: dacp://127.0.0.1:$p\n    credential_file: $dir/m${i + 1}.token").mkString("\n")}
$extra""")

  var union: Coordinator = Coordinator(Settings.load(settingsFile))
  union.start()

  def restart(): Unit =
    union.close()
    union = Coordinator(Settings.load(settingsFile))
    union.start()

  def flight: FlightClient = client.dataClient(unionUrl, None)

  def action(kind: String, body: JsonNode = Json.obj()): JsonNode =
    val results = flight.doAction(Action(kind, Json.mapper.writeValueAsBytes(body)))
    Json.mapper.readTree(results.next().getBody)

  def close(): Unit =
    union.close()
    members.foreach(m => scala.util.Try(m.close()))
    client.close()
