package dacp

import com.fasterxml.jackson.databind.JsonNode
import xstream.engine.{JobPlan, Task}
import xstream.execution.{InferenceResult, StreamDescriptor}

/** Compile-only stand-in: structure inference arrives with its issue. */
object WorkflowInference:
  private def pending = throw UnsupportedOperationException("WorkflowInference arrives with its issue")
  def parseTask(json: JsonNode): Task = pending
  def taskJson(task: Task, inputs: Map[String, StreamDescriptor]): JsonNode = pending
  def propagate(plan: JobPlan, inferTask: (Task, Map[String, StreamDescriptor]) => InferenceResult): JsonNode = pending
