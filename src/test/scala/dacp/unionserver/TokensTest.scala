/*
 * Tests bearer tokens and dataset visibility against a one-member Union. Before the first test,
 * the constructor adds a dataset folder .hidden to the member's data directory. It also appends a
 * trusted_job_sources entry that ties subject etl to that member's origin, then restarts the Union
 * so it reads the new settings. Tokens are issued and revoked by running Admin.main in-process on
 * the credentials file under the Union's state, capturing what it prints. Each submit or exchange
 * builds its own CollaborationClient with the given secret and closes it afterwards.
 */
package dacp.unionserver

import dacp.collaboration.CollaborationClient
import dacp.protocol.Metadata
import dacp.union.Json
import org.apache.arrow.flight.{FlightDescriptor, FlightRuntimeException, FlightStatusCode}
import xstream.connector.dacp.wire.Tls

import java.io.ByteArrayOutputStream
import java.nio.file.Files

class TokensTest extends munit.FunSuite:
  private val fixture = UnionFixture(1)
  /**
   * union-m1-data is the data directory UnionFixture gives member 1 of a Union named union.
   */
  private val hidden = Files.createDirectories(fixture.dir.resolve("union-m1-data/.hidden"))
  Files.writeString(hidden.resolve("item.txt"), "unlisted")
  Files.writeString(fixture.settingsFile,
    Files.readString(fixture.settingsFile) + s"trusted_job_sources:\n  etl: [dacp://127.0.0.1:${fixture.memberPorts(0)}]\n")
  fixture.restart()
  private val credentials = fixture.dir.resolve("union-state/credentials").toString
  private val certs = fixture.dir.resolve("certs")
  override def afterAll(): Unit = fixture.close()

  private def admin(args: String*): String =
    val out = ByteArrayOutputStream()
    Console.withOut(out)(Admin.main(args.toArray))
    out.toString.trim
  private def client(secret: Option[String]) =
    // The last argument returns the same secret for every call, and None sends no token.
    CollaborationClient(Tls(certs.resolve("client.pem"), certs.resolve("client-key.pem"), certs.resolve("ca.pem")), None, _ => secret)
  private def job(item: String) =
    s"steps:\n  - {id: a, operator: item_source@1.0, params: {uri: \"dacp://127.0.0.1:${fixture.memberPorts(0)}/$item\"}}\n" +
      "  - {id: s, operator: client_sink@1.0, inputs: {out: \"a:out\"}}\n"
  private def submit(secret: Option[String], item: String) =
    val c = client(secret)
    try c.action(fixture.unionUrl, "submit", Json.obj().put("job_yaml", job(item)), None, 30) finally c.close()
  private def exchange(secret: Option[String], item: String) =
    val c = client(secret)
    val stream = c.dataClient(fixture.unionUrl, None).doExchange(
      FlightDescriptor.command(Metadata.OperatorRequest.newBuilder.setJobYaml(job(item)).build.toByteArray))
    stream.getWriter.completed()
    // The stream and the client are closed even when reading fails.
    try fixture.joined(stream.getReader) finally { stream.close(); c.close() }
  /**
   * Requires `body` to throw a FlightRuntimeException and returns that exception's status code.
   */
  private def code(body: => Any) = intercept[FlightRuntimeException](body).status.code

  test("tokens issued and revoked with union-admin; a token needs job:execute to submit, also by exchange") {
    val secret = admin("issue-token", credentials, "alice", "job:execute,job:manage:self")
    assert(submit(Some(secret), "d1/item.txt").has("job_id"))
    val reader = admin("issue-token", credentials, "bob", "job:manage:self")
    // bob's token has only job:manage:self, so both submit and exchange are expected to give
    // UNAUTHORIZED.
    assertEquals(code(submit(Some(reader), "d1/item.txt")), FlightStatusCode.UNAUTHORIZED)
    assertEquals(code(exchange(Some(reader), "d1/item.txt")), FlightStatusCode.UNAUTHORIZED)
    assertEquals(exchange(Some(secret), "d1/item.txt"), fixture.item(1))
    admin("revoke-token", credentials, "alice")
    // After revocation the same secret gives UNAUTHENTICATED rather than UNAUTHORIZED.
    assertEquals(code(submit(Some(secret), "d1/item.txt")), FlightStatusCode.UNAUTHENTICATED)
    // issue-token without a subject and scopes must throw.
    intercept[IllegalArgumentException](admin("issue-token", credentials))
  }

  test("an unlisted dataset is refused, except to a subject trusted with its member's origin") {
    // Without a token, an item in the unlisted .hidden dataset is refused.
    assertEquals(code(submit(None, ".hidden/item.txt")), FlightStatusCode.UNAUTHORIZED)
    val etl = admin("issue-token", credentials, "etl", "job:execute")
    // Subject etl is trusted with this member's origin, so its job is accepted. The loop below
    // then waits up to 20 s for the job to succeed.
    val id = submit(Some(etl), ".hidden/item.txt").path("job_id").asText
    val deadline = System.currentTimeMillis + 20000
    // Declared as a def, so each use sends a fresh job_status action.
    def state = fixture.action("dacp.union.job_status", Json.obj().put("job_id", id)).path("state").asText
    while state != "succeeded" && System.currentTimeMillis < deadline do Thread.sleep(100)
    assertEquals(state, "succeeded")
  }
