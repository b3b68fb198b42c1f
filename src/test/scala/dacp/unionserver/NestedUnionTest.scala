/*
 * Stacks Unions. Upper lists lower's URL as an extra member, and both use lower's directory, so
 * they share one CA. `run` looks up the node id that dacp.nodes reports for a member address,
 * places step b on that node, and reads the job's results from the top Union. The tests cover a
 * nested run, a membership cycle between two Unions, and the refusal of calls whose hop list is
 * already too long or contains this Union.
 */
package dacp.unionserver

import dacp.union.Json
import org.apache.arrow.flight.{FlightRuntimeException, FlightStatusCode}

import scala.jdk.CollectionConverters.*

class NestedUnionTest extends munit.FunSuite:
  private val lower = UnionFixture(1, name = "lower")
  private val upper = UnionFixture(1, name = "upper", more = Vector(lower.unionUrl), dir = lower.dir)
  override def afterAll(): Unit =
    upper.close()
    lower.close()

  /** Submits to `top` a job whose step b runs on the member Union `below`, and returns its id and result bytes. */
  private def run(top: UnionFixture, below: String): (String, String) =
    // The `.get` fails the test when no listed node has the given address.
    val node = top.action("dacp.nodes").path("nodes").elements.asScala.find(_.path("address").asText == below).get.path("id").asText
    val job = s"""name: nested
steps:
  - {id: a, operator: item_source@1.0, params: {uri: "dacp://127.0.0.1:${top.memberPorts(0)}/d1/item.txt"}}
  - {id: b, operator: concat@1.0, node: $node, inputs: {x: "a:out"}}
  - {id: sink, operator: client_sink@1.0, inputs: {result: "b:out"}}
"""
    val id = top.action("dacp.union.submit", Json.obj().put("job_yaml", job)).path("job_id").asText
    (id, top.joined(top.flight.getStream(top.resultsTicket(id))))

  test("a step placed on a member Union runs there, reading its input from another member through an upload") {
    assertEquals(run(upper, lower.unionUrl)._2, upper.item(1))
  }

  test("Unions that are members of each other refuse the cycle") {
    // The port is reserved before b exists so that a can name b as a member. b is then started on
    // that port with a as its own member, which closes the cycle.
    val port = UnionFixture.free()
    val a = UnionFixture(1, name = "a", more = Vector(s"dacp://127.0.0.1:$port"), dir = lower.dir)
    val b = UnionFixture(0, name = "b", more = Vector(a.unionUrl), dir = lower.dir, unionPort = port)
    try
      intercept[FlightRuntimeException](run(a, b.unionUrl))
      // The refused job still leaves a snapshot on a, in state failed.
      assertEquals(a.union.jobSnapshots.head.path("state").asText, "failed")
    finally
      a.close()
      b.close()
  }

  test("a call that already passed through this Union, or through eight, is refused") {
    val union = upper.union.members.unionId
    // Two hop lists are tried. The first contains this Union's own id. The second holds eight
    // unrelated ids, "0" to "7". Both must get INVALID_ARGUMENT with the same message.
    for hops <- Vector(Vector("x", union), Vector.tabulate(8)(_.toString)) do
      val e = intercept[FlightRuntimeException](
        upper.client.action(upper.unionUrl, "membership", Json.obj().put("union_id", "x"), None, 5, hops))
      assertEquals((e.status.code, e.getMessage), (FlightStatusCode.INVALID_ARGUMENT, "proxy cycle or depth limit"))
  }
