/*
 * Drives one Union as a member of an upstream Union, which the fixture's client plays. The client
 * sends node-protocol actions straight to the Union URL: membership, prepare, start,
 * execution_status, cancel_execution and release_checkpoints. The fixture runs with a one-second
 * preparation timeout and a file checkpoint store inside the test's temporary directory. Both
 * tests can therefore inspect the files left on disk and then restart the Union to see what
 * survives. `prepare` puts an execution_id line in front of the YAML. `await` polls
 * execution_status every 100 ms for up to 20 s and then asserts the state.
 */
package dacp.unionserver

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import dacp.union.Json
import xstream.connector.dacp.wire.Tls
import xstream.execution.{OperatorFrames, StreamProtocol}

import java.nio.file.Files

/** A Union answering the node protocol as a member; the test's client stands for the upstream Union. */
class MemberUnionTest extends munit.FunSuite:
  private val dir = Files.createTempDirectory("member")
  private val f = UnionFixture(1, dir = dir, extra =
    s"preparation_timeout_seconds: 1\ncheckpoint_store: {provider: file, settings: {directory: $dir/checkpoints}}")
  override def afterAll(): Unit = f.close()

  private def call(op: String, body: JsonNode): JsonNode = f.client.action(f.unionUrl, op, body, None, 30)
  private def execution(id: String): ObjectNode = Json.obj().put("execution_id", id)
  private def prepare(id: String, yaml: String): Unit = call("prepare", Json.obj().put("job_yaml", s"execution_id: $id\n$yaml"))
  private def await(id: String, state: String): Unit =
    val deadline = System.currentTimeMillis + 20_000
    while call("execution_status", execution(id)).path("state").asText != state && System.currentTimeMillis < deadline do
      Thread.sleep(100)
    assertEquals(call("execution_status", execution(id)).path("state").asText, state)

  test("a prepared execution not started within the preparation timeout expires and frees its tasks; grants outlive a restart") {
    val grant = call("membership", Json.obj().put("union_id", "u1"))
    prepare("e1", "steps: [{id: s, operator: concat@1.0}]")
    // The single concat step holds one reserved task while execution e1 waits to be started.
    assertEquals(call("node_status", Json.obj()).path("reserved_tasks").asInt, 1)
    await("e1", "expired")
    assertEquals(call("node_status", Json.obj()).path("reserved_tasks").asInt, 0)
    // The expired state is also written to union-state/incoming-executions/e1.json, so the test
    // can check it on disk.
    assertEquals(Json.read(dir.resolve("union-state/incoming-executions/e1.json")).path("state").asText, "expired")
    f.restart()
    // After the restart, the membership answer for the same union_id carries the same
    // expires_at_ms, so the earlier grant was kept rather than reissued.
    assertEquals(call("membership", Json.obj().put("union_id", "u1")).path("expires_at_ms"), grant.path("expires_at_ms"))
  }

  test("a committed checkpoint kept in the checkpoint store is replayed after a restart, until released") {
    // The identity is read from the test client's certificate, so the output route names this
    // client as the consumer of port out.
    val me = Tls(dir.resolve("certs/client.pem"), dir.resolve("certs/client-key.pem"), dir.resolve("certs/ca.pem")).identity
    val steps = s"""checkpoint_run_id: run1
checkpoints: {a: [out]}
steps:
  - id: a
    operator: item_source@1.0
    params: {uri: "dacp://127.0.0.1:${f.memberPorts(0)}/d1/item.txt"}
    output_routes: {out: {consumer_identity: "$me"}}
"""
    prepare("c1", steps)
    call("start", execution("c1"))
    await("c1", "ready_to_commit")
    // Cancelling after ready_to_commit reports checkpoint a as committed. The restart that follows
    // shows the checkpoint was kept in the file store.
    assertEquals(call("cancel_execution", execution("c1")).path("checkpoints").path("a").path("state").asText, "committed")
    f.restart()
    // Execution c2 reuses checkpoint_run_id run1 and lists a under reuse_steps. The test expects
    // a's output port to give back the item's bytes without a new read.
    prepare("c2", steps + "reuse_steps: [a]\n")
    call("start", execution("c2"))
    val in = f.client.stream(f.unionUrl, "output", execution("c2").put("task", "a").put("port", "out"), None, 30)
    // Takes elements until next() gives an empty value and decodes each as an operator frame. Only
    // frames whose header type is data are kept, and their payloads are joined as UTF-8.
    val data = Iterator.continually(in.next()).takeWhile(_.nonEmpty).map(b => OperatorFrames.decode(b.get))
      .filter(fr => StreamProtocol.header(fr).path("type").asText == "data").map(fr => String(fr.data, "UTF-8")).mkString
    in.close()
    assertEquals(data, f.item(1))
    // The store directory holds exactly one file before release_checkpoints and none after it.
    assertEquals(Files.list(dir.resolve("checkpoints")).count, 1L)
    call("release_checkpoints", Json.obj().put("checkpoint_run_id", "run1"))
    assertEquals(Files.list(dir.resolve("checkpoints")).count, 0L)
  }
