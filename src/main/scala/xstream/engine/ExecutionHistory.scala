/*
 * Keeps execution records in an ExecutionStore. begin creates a HistoryRecord and writes its first
 * snapshot. Every later update writes a fresh copy of the snapshot under the same id, stamped with
 * job id, creation time, kind, state and update time, so the store holds only the latest snapshot
 * per execution.
 */
package xstream.engine

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import dacp.union.Json
import xstream.execution.ExecutionStore

/** Durable records of executions: each record is the latest snapshot with its kind and state. */
final class ExecutionHistory(val store: ExecutionStore) extends AutoCloseable:
  def begin(kind: String, id: String, snapshot: JsonNode, state: String): HistoryRecord =
    // The creation time is fixed here and reused by every later update of this record.
    val r = HistoryRecord(store, kind, id, Json.now)
    r.update(state, snapshot)
    r

  def get(id: String): Option[JsonNode] = store.get(id)

  /** Newest first by created_at_ms. */
  def list(offset: Int, limit: Int): Vector[JsonNode] =
    // A negative offset or limit counts as 0. Records without created_at_ms read as 0 and sort
    // last.
    store.records.sortBy(r => -r.path("created_at_ms").asLong).drop(math.max(offset, 0)).take(math.max(limit, 0))

  def close(): Unit = store.close()

final class HistoryRecord private[engine] (store: ExecutionStore, kind: String, id: String, created: Long):
  def update(state: String, snapshot: JsonNode, message: Option[String] = None): Unit = synchronized {
    // The snapshot is deep-copied so the caller's node is never stamped. A snapshot that is not an
    // object is replaced by an empty object.
    val n = snapshot.deepCopy[JsonNode] match
      case o: ObjectNode => o
      case _ => Json.obj()
    if !n.has("job_id") then n.put("job_id", id)
    // A snapshot's own non-zero created_at_ms is kept rather than overwritten.
    if n.path("created_at_ms").asLong == 0 then n.put("created_at_ms", created)
    n.put("kind", kind).put("state", state).put("updated_at_ms", Json.now)
    message.foreach(n.put("message", _))
    store.put(id, n)
  }
