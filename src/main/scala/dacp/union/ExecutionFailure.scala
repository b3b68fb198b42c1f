/*
 * Builds client-facing failure objects that hold only an allowlist of scalar fields. publicCopy
 * filters an existing failure node, and summary builds one from a throwable using a fixed message
 * per phase plus a status code name.
 */
package dacp.union

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import org.apache.arrow.flight.FlightRuntimeException

/** Failure objects that are safe to show a client: fixed fields, no exception text. */
object ExecutionFailure:
  private val Public =
    Vector("phase", "message", "step_id", "operator", "node", "request_id", "execution_id", "code")

  /**
   * Only value nodes are copied, so an allowed key holding an object or array is dropped; null
   * input gives {}.
   */
  def publicCopy(n: JsonNode): ObjectNode =
    val copy = Json.obj()
    Public.foreach(k => if n != null && n.path(k).isValueNode then copy.set(k, n.get(k).deepCopy[JsonNode]))
    copy

  def summary(t: Throwable, phase: String, jobId: String, attemptId: String): ObjectNode =
    val message = phase match
      case "preparation" => "Job preparation failed"
      case "execution" => "Job execution failed"
      case "commit" => "Job commit failed"
      case _ => "Job failed"
    // Flight status names pass through; anything else reports INTERNAL instead of its own message.
    val code = t match
      case f: UnionFailure => f.code.name
      case f: FlightRuntimeException => f.status.code.name
      case _ => "INTERNAL"
    Json.obj()
      .put("phase", phase)
      .put("message", message)
      .put("request_id", jobId)
      .put("execution_id", attemptId)
      .put("code", code)
