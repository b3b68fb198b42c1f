/*
 * Accumulates result payload bytes per source, attempt, step and port under the instance lock.
 * snapshot renders the counters as JSON rows in first-recorded order, using the field names that
 * unionEdges reads from union_result_streams.
 */
package dacp.unionserver

import com.fasterxml.jackson.databind.JsonNode
import dacp.union.Json._

private[unionserver] final class ResultTraffic:
  private case class Counter(
      source: String,
      attempt: String,
      step: String,
      port: String,
      var bytes: Long,
      var at: Long,
  )

  private val counters = scala.collection.mutable.LinkedHashMap
    .empty[(String, String, String, String), Counter]

  def record(
      source: String,
      attempt: String,
      step: String,
      port: String,
      bytes: Long,
      at: Long,
  ): Unit = synchronized {
    // A negative count throws IllegalArgumentException before any counter is created.
    require(bytes >= 0, "negative result payload")
    val c = counters.getOrElseUpdate(
      (source, attempt, step, port),
      Counter(
        source,
        attempt,
        step,
        port,
        0,
        at,
      ),
    )
    c.bytes += bytes
    // Each call adds to the total and overwrites the time, so recording 5 bytes and then 3 yields
    // 8 with the second call's timestamp, even if that timestamp is earlier.
    c.at = at
  }

  def snapshot: JsonNode = synchronized {
    val rows = mapper.createArrayNode()
    counters.values.foreach(c =>
      rows
        .addObject()
        .put("source", c.source)
        .put("attempt_id", c.attempt)
        .put("step", c.step)
        .put("port", c.port)
        .put("payload_bytes", c.bytes)
        .put("observed_at_ms", c.at)
    )
    rows
  }
