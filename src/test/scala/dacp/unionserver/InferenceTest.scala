/*
 * Sends a two-member join job to the Union's inference actions and checks the inferred formats of
 * the steps and the plan. It also checks that dacp.infer handles a single task and that a body
 * without job_yaml is refused.
 */
package dacp.unionserver

import dacp.union.Json
import org.apache.arrow.flight.{FlightRuntimeException, FlightStatusCode}

class InferenceTest extends munit.FunSuite:
  private val fixture = UnionFixture()
  override def afterAll(): Unit = fixture.close()

  /**
   * Each source reads from a different member port, concat joins them, and client_sink exposes the
   * result as the plan output "result".
   */
  private def job = s"""name: joined
steps:
  - {id: a, operator: item_source@1.0, params: {uri: "dacp://127.0.0.1:${fixture.memberPorts(0)}/d1/item.txt"}}
  - {id: b, operator: item_source@1.0, params: {uri: "dacp://127.0.0.1:${fixture.memberPorts(1)}/d2/item.txt"}}
  - {id: c, operator: concat@1.0, inputs: {x: "a:out", y: "b:out"}}
  - {id: sink, operator: client_sink@1.0, inputs: {result: "c:out"}}
"""

  test("dacp.infer_job infers every step and plan output; dacp.infer one task") {
    val n = fixture.action("dacp.infer_job", Json.obj().put("job_yaml", job))
    assertEquals(n.path("steps").path("a").path("outputs").path("out").path("format").asText, "txt")
    assertEquals(n.path("outputs").path("result").path("representation").asText, "bytes")
    val task = Json.obj().put("operator", "concat@1.0")
    task.putObject("inputs").putObject("x").put("representation", "bytes").put("format", "txt")
    // A concat over one txt bytes input reports its output format as "bytes".
    assertEquals(fixture.action("dacp.infer", task).path("outputs").path("out").path("format").asText, "bytes")
  }

  test("a body without job_yaml is refused") {
    // The job text is sent under "yaml" instead of "job_yaml", which surfaces as INVALID_ARGUMENT.
    val e = intercept[FlightRuntimeException](fixture.action("dacp.infer_job", Json.obj().put("yaml", job)))
    assertEquals(e.status.code, FlightStatusCode.INVALID_ARGUMENT)
  }
