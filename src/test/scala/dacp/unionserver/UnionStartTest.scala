/*
 * Starts a two-member Union and checks what dacp.nodes and the union-admin commands report about
 * its members. It also checks that a TLS client with no certificate cannot call the Union. `admin`
 * runs Admin.main in-process and returns what it prints.
 */
package dacp.unionserver

import com.fasterxml.jackson.databind.JsonNode
import dacp.union.Json
import org.apache.arrow.flight.{Action, FlightClient, FlightRuntimeException, Location}
import org.apache.arrow.memory.RootAllocator

import java.io.ByteArrayOutputStream
import scala.jdk.CollectionConverters.*

class UnionStartTest extends munit.FunSuite:
  private val fixture = UnionFixture()
  override def afterAll(): Unit = fixture.close()

  private def admin(args: String*): String =
    val out = ByteArrayOutputStream()
    Console.withOut(out)(Admin.main(args.toArray))
    out.toString

  test("dacp.nodes lists the approved members, and union-admin shows them approved then unavailable") {
    val nodes = fixture.action("dacp.nodes").path("nodes").elements.asScala.toVector
    assertEquals(nodes.map(_.path("state").asText), Vector("approved", "approved"))
    assert(nodes.forall(n => n.path("id").asText.startsWith("nd-") && n.path("capacity").asInt == 4 && n.has("resources")))
    val id = admin("identity", fixture.settingsFile.toString)
    // Asking for the identity twice must give the same text.
    assertEquals(admin("identity", fixture.settingsFile.toString), id)
    // The members command prints a sequence of JSON values, which readValues reads one by one.
    def states() = Json.mapper.readerFor(classOf[JsonNode]).readValues[JsonNode](admin("members", fixture.settingsFile.toString))
      .asScala.map(_.path("state").asText).toVector
    assertEquals(states(), Vector("approved", "approved"))
    // After the second member is closed, the next members call must report it as unavailable.
    fixture.members(1).close()
    assertEquals(states(), Vector("approved", "unavailable"))
  }

  test("a client without a certificate is refused") {
    val allocator = RootAllocator()
    val plain = FlightClient.builder(allocator, Location.forGrpcTls("127.0.0.1", fixture.unionPort))
      .verifyServer(false).build()
    try intercept[FlightRuntimeException](plain.doAction(Action("dacp.nodes")).hasNext)
    finally
      plain.close()
      allocator.close()
  }
