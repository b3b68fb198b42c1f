/*
 * Builds JSON views of traffic between cluster members from job snapshots. build lists the
 * members, then walks each job's steps and adds one edge per distinct ordered pair of known member
 * identities whose steps feed one another. Each edge sums the remote_payload_bytes found under the
 * target node's port metrics and records one sample for each contribution. unionEdges gives every
 * member one union_result edge toward the given union identity, summing only union_result_streams
 * entries from the job's current attempt. In both, an edge turns observed only when bytes are
 * added, and a sample is active unless the job state is one of the listed terminal states.
 */
package dacp.unionserver

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import dacp.union.Json._

import scala.jdk.CollectionConverters._

private[unionserver] object NodeTopology {
  def build(members: Vector[JsonNode], jobs: Vector[JsonNode], at: Long, staleAfter: Long): JsonNode = {
    val n = obj()
      .put("at_ms", at)
      .put("job_count", jobs.size)
      .put("job_limit", 100)
      .put("scope", "recent_jobs_latest_attempt")
      .put("stale_after_ms", staleAfter)
    val ms = n.putArray("members")
    members.foreach(m => ms.add(m))
    // Edges with an endpoint not among the members are dropped, so steps on unknown or blank node
    // identities add nothing.
    val known = members.map(_.path("identity").asText).toSet
    // one edge per (source node, target node) pair, in first-seen order
    val edges = scala.collection.mutable.LinkedHashMap.empty[(String, String), ObjectNode]
    jobs.foreach { job =>
      // Steps are indexed by id; if two steps share an id, the later one replaces the earlier, so
      // inputs naming that id link only to the later step.
      val steps = job
        .path("steps")
        .elements()
        .asScala
        .map(n => n.path("id").asText -> n)
        .toMap
      steps.values.foreach { step =>
        step.path("inputs").elements().asScala.foreach { input =>
          // An input whose task names no step in this job is ignored.
          steps.get(input.path("task").asText).foreach { parent =>
            val from = parent.path("node_identity").asText
            val to = step.path("node_identity").asText
            // Pairs where both steps ran on the same node are skipped, so no self-edges appear.
            if (from != to && known(from) && known(to)) {
              val edge = edges.getOrElseUpdate(
                (from, to), {
                  val e = obj()
                    .put("source", from)
                    .put("target", to)
                    .put("payload_bytes", 0L)
                    .put("observed", false)
                  e.putArray("samples")
                  e
                },
              )
              val ports = job.path("nodes").path(to).path("ports")
              // The metric key joins step id and input port, so step "b" with port "x" reads
              // "b/inputs/x" under the target node's ports.
              val key = s"${step.path("id").asText}/inputs/${input.path("port").asText}"
              val metric = ports.path(key)
              // Without this field the edge still appears, with payload 0 and observed false.
              if (metric.has("remote_payload_bytes")) {
                val bytes = metric.path("remote_payload_bytes").asLong
                edge.put(
                  "payload_bytes",
                  edge.path("payload_bytes").asLong + bytes,
                )
                edge.put("observed", true)
                edge
                  .withArray("samples")
                  .addObject()
                  .put(
                    "key",
                    s"${job.path("job_id").asText}/${job.path("attempt_id").asText}/${step.path("id").asText}/${input.path("port").asText}",
                  )
                  .put("bytes", bytes)
                  .put(
                    "observed_at_ms",
                    job.path("nodes").path(to).path("observed_at_ms").asLong,
                  )
                  .put("active", !(Set(
                    "succeeded",
                    "failed",
                    "cancelled",
                    "expired",
                    "interrupted",
                  )(job.path("state").asText)))
              }
            }
          }
        }
      }
    }
    val es = n.putArray("edges")
    edges.values.foreach(e => es.add(e))
    n
  }

  def unionEdges(
      members: Vector[JsonNode],
      jobs: Vector[JsonNode],
      unionIdentity: String,
  ): JsonNode = {
    // Keyed by identity, so duplicate member identities share one edge object, which the output
    // below then repeats once per duplicate.
    val edges = members
      .map(n =>
        val identity = n.path("identity").asText
        val e = obj()
          .put("source", identity)
          .put("target", unionIdentity)
          .put("kind", "union_result")
          .put("payload_bytes", 0L)
          .put("observed", false)
        e.putArray("samples")
        identity -> e
      )
      .toMap
    jobs.foreach { job =>
      job.path("union_result_streams").elements().asScala.foreach { metric =>
        // Metrics from earlier attempts are ignored, and a source that is not a member is dropped
        // by the lookup below.
        if (
          metric.path("attempt_id").asText == job.path("attempt_id").asText
        )
          edges
            .get(metric.path("source").asText)
            .foreach { edge =>
              val bytes = metric.path("payload_bytes").asLong
              edge.put("payload_bytes", edge.path("payload_bytes").asLong + bytes)
              edge.put("observed", true)
              edge
                .withArray("samples")
                .addObject()
                .put(
                  "key",
                  s"${job.path("job_id").asText}/${metric.path("attempt_id").asText}/union/${metric.path("step").asText}/${metric.path("port").asText}",
                )
                .put("bytes", bytes)
                .put("observed_at_ms", metric.path("observed_at_ms").asLong)
                .put("active", !(Set("succeeded", "failed", "cancelled", "expired", "interrupted")(
                  job.path("state").asText
                )))
            }
      }
    }
    val result = mapper.createArrayNode()
    // Output follows the members' order, not the map's iteration order.
    members.foreach(n => result.add(edges(n.path("identity").asText)))
    result
  }
}
