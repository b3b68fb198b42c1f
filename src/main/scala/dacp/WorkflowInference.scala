package dacp

import com.fasterxml.jackson.databind.JsonNode
import dacp.union.Json
import xstream.engine.{JobPlan, Task}
import xstream.execution.{InferenceResult, StreamDescriptor, StructureInference}

/** Structure inference over tasks and whole plans: what representation and format each port carries. */
object WorkflowInference:
  /** One task of a `dacp.infer` body: operator, optional id, params and node; its input descriptors are read apart. */
  def parseTask(json: JsonNode): Task =
    Json.fields(json, Set("operator"), Set("id", "params", "node", "inputs", "title", "description"))
    val params = json.path("params")
    require(params.isMissingNode || params.isObject, "params must be a mapping")
    Task(
      if json.has("id") then Json.text(json, "id") else "task",
      Map.empty,
      Json.text(json, "operator"),
      if params.isObject then Json.mapper.convertValue(params, classOf[java.util.LinkedHashMap[String, AnyRef]])
      else java.util.LinkedHashMap[String, AnyRef](),
      Option(json.get("node")).map(_ => Json.text(json, "node"))
    )

  def taskJson(task: Task, inputs: Map[String, StreamDescriptor]): JsonNode =
    val n = Json.obj().put("id", task.id).put("operator", task.operator)
    n.set("params", Json.mapper.valueToTree(task.params))
    n.set("inputs", StructureInference.descriptors(inputs))
    n

  /** Infers every step in dependency order from its upstream outputs; plan outputs take their producer's. */
  def propagate(plan: JobPlan, inferTask: (Task, Map[String, StreamDescriptor]) => InferenceResult): JsonNode =
    val inferred = plan.steps.foldLeft(Map.empty[String, InferenceResult]) { (done, t) =>
      val inputs = t.inputs.collect { case (port, b) if b.task.nonEmpty =>
        port -> done(b.task.get).outputs.getOrElse(b.port, throw IllegalArgumentException(s"no inferred output ${b.task.get}:${b.port}"))
      }
      done.updated(t.id, inferTask(t, inputs))
    }
    val n = Json.obj()
    val steps = n.putObject("steps")
    plan.steps.foreach(t => steps.set(t.id, StructureInference.json(inferred(t.id))))
    n.set("outputs", StructureInference.descriptors(plan.outputs.map { case (label, (task, port)) =>
      label -> inferred(task).outputs.getOrElse(port, throw IllegalArgumentException(s"no inferred output $task:$port"))
    }))
    n
