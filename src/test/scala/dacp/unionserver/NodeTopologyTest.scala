/*
 * Checks NodeTopology on one hand-written job snapshot. The snapshot has three steps placed on m1,
 * m2 and x, 40 observed input bytes on m2's port s2/inputs/in, and two result streams. Only one of
 * those streams belongs to the current attempt a.
 */
package dacp.unionserver

import dacp.union.Json

class NodeTopologyTest extends munit.FunSuite:
  private def member(id: String) = Json.obj().put("identity", id)
  private val job = Json.mapper.readTree("""{"job_id":"j","attempt_id":"a","state":"running",
    "steps":[{"id":"s1","node_identity":"m1","inputs":[]},
             {"id":"s2","node_identity":"m2","inputs":[{"task":"s1","port":"in"}]},
             {"id":"s3","node_identity":"x","inputs":[{"task":"s1","port":"in"}]}],
    "nodes":{"m2":{"observed_at_ms":7,"ports":{"s2/inputs/in":{"remote_payload_bytes":40}}}},
    "union_result_streams":[{"source":"m2","attempt_id":"a","step":"s2","port":"out","payload_bytes":5,"observed_at_ms":9},
                            {"source":"m2","attempt_id":"old","step":"s2","port":"out","payload_bytes":100}]}""")

  test("edges join listed members with their observed bytes") {
    // Only m1 and m2 are listed, so s1 feeding s3 on node x gives no edge. The single edge left is
    // m1 to m2, carrying the 40 bytes observed at s2/inputs/in and marked active in its first
    // sample.
    val n = NodeTopology.build(Vector(member("m1"), member("m2")), Vector(job), 1, 5000)
    assertEquals(n.path("edges").size, 1)
    val e = n.path("edges").get(0)
    assertEquals((e.path("source").asText, e.path("target").asText, e.path("payload_bytes").asLong), ("m1", "m2", 40L))
    assert(e.path("samples").get(0).path("active").asBoolean)
  }

  test("union edges count only the job's current attempt") {
    // The stream from attempt old (100 bytes) must not be counted. Of the two edges, the first is
    // expected to be unobserved and the second to carry the 5 bytes from attempt a.
    val edges = NodeTopology.unionEdges(Vector(member("m1"), member("m2")), Vector(job), "u")
    assertEquals(edges.size, 2)
    assertEquals(edges.get(0).path("observed").asBoolean, false)
    assertEquals(edges.get(1).path("payload_bytes").asLong, 5L)
  }
