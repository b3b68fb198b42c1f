/*
 * Tests Jobs and ExecutionPolicy on one four-step job written out of order: the sink first, then
 * join, then the two reads.
 */
package xstream.engine

import dacp.union.YamlDocument

class JobsTest extends munit.FunSuite:
  private val job =
    """name: demo
      |steps:
      |  - id: sink
      |    operator: client_sink@1.0
      |    inputs: {result: join:out}
      |  - id: join
      |    operator: concat@1.0
      |    node: nd-a
      |    inputs: {a: read:out, b: read2:out}
      |  - id: read
      |    operator: item_source@1.0
      |    params: {uri: /ds/item}
      |  - id: read2
      |    operator: item_source@1.0
      |    params: {uri: "dacp://h:1/ds/other", view: records}
      |""".stripMargin

  test("parse reads outputs, orders dependencies first and rejects unknown inputs") {
    val plan = Jobs.parse(job)
    assertEquals(plan.name, "demo")
    assertEquals(plan.outputs, Map("result" -> ("join", "out")))
    // Steps come out dependencies first. The client_sink step is not among them; it becomes the
    // output result -> (join, out).
    assertEquals(plan.steps.map(_.id), Vector("read", "read2", "join"))
    assertEquals(plan.steps.last.node, Some("nd-a"))
    assertEquals(Jobs.roots(plan), Vector("join"))
    assertEquals(Jobs.readBinding(plan.steps(1)).map(_.view), Some("records"))
    // The relative uri /ds/item is made absolute against the given Union URL. The full dacp URI is
    // left as it is.
    val resolved = Jobs.resolveReads(plan, "dacp://u:9")
    assertEquals(resolved.steps.flatMap(Jobs.readBinding).flatMap(_.uri), Vector("dacp://u:9/ds/item", "dacp://h:1/ds/other"))
    // An input naming a step that does not exist is rejected. So is an item_source step that is
    // given inputs instead of params.
    intercept[IllegalArgumentException](Jobs.parse(job.replace("read2:out", "missing:out")))
    intercept[IllegalArgumentException](Jobs.parse(job.replace("params: {uri: /ds/item}", "inputs: {x: join:out}")))
  }

  test("execution policy values and rejections") {
    val plan = Jobs.parse(job)
    def parse(yaml: String) = ExecutionPolicy.parse(YamlDocument.parse(yaml), plan)
    val p = parse("timeout_seconds: 60\nmax_retries: 2\ncheckpoints: [read:out]\nresources: {cpu: 2}")
    // The values come back as given: timeout 60, two retries, and the checkpoint read:out as a
    // pair.
    assertEquals((p.timeoutSeconds, p.maxRetries, p.checkpoints), (Some(60L), 2, Set(("read", "out"))))
    assertEquals(p.effective.path("resources").path("cpu").asInt, 2)
    // With read:out checkpointed and step read given, the expected set covers all three steps.
    assertEquals(CheckpointRecovery.needed(plan, p.checkpoints, Set("read")), Set("join", "read", "read2"))
    // retries is not a known key. max_retries 11 is out of range, while 2 is accepted. A
    // checkpoint must name an existing port.
    intercept[IllegalArgumentException](parse("retries: 1"))
    intercept[IllegalArgumentException](parse("max_retries: 11"))
    intercept[IllegalArgumentException](parse("checkpoints: [read:other]"))
  }
