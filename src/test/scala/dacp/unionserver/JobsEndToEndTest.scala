/*
 * Runs whole jobs against a two-member Union and checks the bytes and states they produce. Each
 * job is a YAML text naming one item on each member. It is submitted through the dacp.union.submit
 * action and read back in three ways: as a results stream, as an events stream, and as a
 * doExchange call. The helpers wrap the JSON actions. `until` polls job_status every 100 ms for up
 * to 30 s and then asserts the wanted state. Both tests share one fixture, which afterAll closes
 * once.
 */
package dacp.unionserver

import com.fasterxml.jackson.databind.JsonNode
import dacp.protocol.Metadata
import dacp.union.Json
import org.apache.arrow.flight.{FlightDescriptor, FlightRuntimeException, FlightStatusCode, Ticket}
import org.apache.arrow.vector.VarBinaryVector

class JobsEndToEndTest extends munit.FunSuite {
  private val fixture = UnionFixture()
  override def afterAll(): Unit = fixture.close()

  private def uri(i: Int, item: String = "item.txt") = s"dacp://127.0.0.1:${fixture.memberPorts(i - 1)}/d$i/$item"
  /**
   * Step c concatenates input a and then input b, so the expected result is item(1) followed by
   * item(2). The parameter lets a test point step b at some other item.
   */
  private def job(second: String = uri(2)) = s"""name: joined
steps:
  - {id: a, operator: item_source@1.0, params: {uri: "${uri(1)}"}}
  - {id: b, operator: item_source@1.0, params: {uri: "$second"}}
  - {id: c, operator: concat@1.0, inputs: {a: "a:out", b: "b:out"}}
  - {id: sink, operator: client_sink@1.0, inputs: {joined: "c:out"}}
"""
  private def submit(yaml: String): String =
    fixture.action("dacp.union.submit", Json.obj().put("job_yaml", yaml)).path("job_id").asText
  private def status(id: String): JsonNode = fixture.action("dacp.union.job_status", Json.obj().put("job_id", id))
  private def until(id: String, state: String): JsonNode = {
    var s = status(id)
    val deadline = System.currentTimeMillis + 30000
    while (s.path("state").asText != state && System.currentTimeMillis < deadline) { Thread.sleep(100); s = status(id) }
    // The assertion runs after the loop and carries the last status as its clue. A timeout
    // therefore fails the test and shows the job's actual state, rather than returning a stale
    // snapshot.
    assertEquals(s.path("state").asText, state, s.toString)
    s
  }

  test("a job joining one item of each member returns the exact bytes, by action and by exchange, once") {
    val id = submit(job())
    // The results are read straight after submitting, without first waiting for the job to
    // succeed.
    assertEquals(fixture.joined(fixture.flight.getStream(fixture.resultsTicket(id))), fixture.item(1) + fixture.item(2))
    val steps = until(id, "succeeded").path("steps")
    assertEquals((0 until steps.size).map(i => steps.get(i).path("state").asText).toSet, Set("succeeded"), steps.toString)
    val events = fixture.flight.getStream(Ticket(Json.mapper.writeValueAsBytes(
      Json.obj().put("type", "dacp.union.events").put("job_id", id).put("after", 0))))
    var last: JsonNode = null
    // Each batch overwrites `last` with its final row, so once the loop ends `last` holds the
    // newest event in the stream.
    try while (events.next()) last = Json.mapper.readTree(events.getRoot.getVector(0).asInstanceOf[VarBinaryVector].get(events.getRoot.getRowCount - 1))
    finally events.close()
    assertEquals(last.path("snapshot").path("state").asText, "succeeded")
    // A second read of the same job's results is expected to fail with ALREADY_EXISTS, because
    // results are handed out once.
    val again = intercept[FlightRuntimeException](fixture.joined(fixture.flight.getStream(fixture.resultsTicket(id))))
    assertEquals(again.status.code, FlightStatusCode.ALREADY_EXISTS)
    // The same YAML is sent as an OperatorRequest command. Completing the writer without sending
    // any batch leaves the request as the only input, and the reader must still yield item(1) +
    // item(2).
    val request = Metadata.OperatorRequest.newBuilder.setJobYaml(job()).build.toByteArray
    val exchange = fixture.flight.doExchange(FlightDescriptor.command(request))
    exchange.getWriter.completed()
    assertEquals(fixture.joined(exchange.getReader), fixture.item(1) + fixture.item(2))
    exchange.close()
  }

  test("cancel_job ends a job cancelled; a failing step fails the job with a public failure") {
    val id = submit(job())
    // cancel_job already answers with state cancelled, so the test needs no polling.
    assertEquals(fixture.action("dacp.union.cancel_job", Json.obj().put("job_id", id)).path("state").asText, "cancelled")
    val failed = submit(s"""name: missing
steps:
  - {id: b, operator: item_source@1.0, params: {uri: "${uri(2, "missing.txt")}"}}
  - {id: sink, operator: client_sink@1.0, inputs: {joined: "b:out"}}
""")
    // The only source names an item that does not exist, so reading the results must end in an
    // error. The failure record then gives phase execution, step b and a generic message that does
    // not contain the path.
    intercept[FlightRuntimeException](fixture.joined(fixture.flight.getStream(fixture.resultsTicket(failed))))
    val f = until(failed, "failed").path("failure")
    assertEquals((f.path("phase").asText, f.path("step_id").asText, f.path("message").asText), ("execution", "b", "Task execution failed"), f.toString)
  }
}
