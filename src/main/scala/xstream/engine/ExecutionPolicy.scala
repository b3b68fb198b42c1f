/*
 * Parses a job's execution settings against its JobPlan: timeout, retry count, checkpoints and
 * free-form resources. It keeps both the submitted JSON and an effective form filled in with
 * defaults. CheckpointRecovery uses the same connected-output set to decide which steps must run
 * again. RecordedJobGraph turns a job YAML into the node, edge and output graph shown on the
 * dashboard.
 */
package xstream.engine

import com.fasterxml.jackson.databind.JsonNode
import dacp.union.Json

import scala.collection.mutable
import scala.jdk.CollectionConverters.*

final case class ExecutionResources(json: JsonNode)

final case class ExecutionPolicy(
    maxRetries: Int,
    timeoutSeconds: Option[Long],
    checkpoints: Set[(String, String)],
    resources: ExecutionResources,
    submitted: JsonNode,
    effective: JsonNode
)

object ExecutionPolicy:
  /** Reads timeout_seconds, max_retries, checkpoints (`task:port` of connected outputs) and resources. */
  def parse(n: JsonNode, plan: JobPlan): ExecutionPolicy =
    Json.fields(n, Set.empty, Set("timeout_seconds", "max_retries", "checkpoints", "resources"))
    // The timeout must be between 1 and 86400 seconds; when absent, there is none.
    val timeout = Option.when(n.has("timeout_seconds"))(Json.number(n, "timeout_seconds", 1, 86_400))
    // Retries must be between 0 and 10 and default to 0.
    val retries = if n.has("max_retries") then Json.number(n, "max_retries", 0, 10).toInt else 0
    val links = connected(plan)
    val checkpoints = Option(n.get("checkpoints")).map { c =>
      require(c.isArray, "checkpoints must be a list")
      c.elements.asScala.map { v =>
        // Splitting with -1 makes "a", "a:b:c" and "a:b:" fail the two-part check.
        val parts = v.asText("").split(":", -1)
        require(v.isTextual && parts.length == 2, "checkpoints must be task:port")
        // Example: if step b reads a:out, then "a:out" is accepted and "a:err" is rejected unless
        // some step or plan output reads it.
        require(links((parts(0), parts(1))), s"checkpoint ${v.asText} is not a connected output")
        (parts(0), parts(1))
      }.toSet
    }.getOrElse(Set.empty)
    val resources = Option(n.get("resources")).map { r =>
      require(r.isObject, "resources must be a mapping")
      r.deepCopy[JsonNode]
    }.getOrElse(Json.obj())
    // The effective form always holds max_retries, the checkpoints sorted as task:port, and
    // resources; timeout_seconds appears only when given.
    val effective = Json.obj().put("max_retries", retries)
    timeout.foreach(effective.put("timeout_seconds", _))
    val list = effective.putArray("checkpoints")
    checkpoints.toVector.sorted.foreach((t, p) => list.add(s"$t:$p"))
    effective.set("resources", resources)
    ExecutionPolicy(retries, timeout, checkpoints, ExecutionResources(resources), n.deepCopy[JsonNode], effective)

  /** Output ports read by another step or named as a plan output. */
  def connected(plan: JobPlan): Set[(String, String)] =
    // Example: b has input a:out and plan output r is (b, out); this gives {(a, out), (b, out)}.
    plan.steps.flatMap(_.inputs.values.flatMap(b => b.task.map(_ -> b.port))).toSet ++ plan.outputs.values

object CheckpointRecovery:
  /**
   * The steps that must run: everything reached back from the roots, not descending past a committed
   * step whose connected outputs are all checkpointed (it is replayed from its checkpoint).
   */
  def needed(plan: JobPlan, checkpoints: Set[(String, String)], committed: Set[String]): Set[String] =
    val links = ExecutionPolicy.connected(plan)
    val byId = plan.steps.map(t => t.id -> t).toMap
    val result = mutable.Set.empty[String]
    // A depth-first walk from the roots; result.add skips steps already reached, so each step is
    // expanded once.
    val stack = mutable.Stack.from(Jobs.roots(plan))
    while stack.nonEmpty do
      val id = stack.pop()
      if result.add(id) then
        val own = links.filter(_._1 == id)
        // Example: a feeds b, and b feeds root c. If b is committed and b:out is checkpointed, the
        // walk stops at b, giving {c, b} without a. A step with no connected outputs is never
        // treated as replayed.
        val replayed = committed(id) && own.nonEmpty && own.subsetOf(checkpoints)
        if !replayed then stack.pushAll(Jobs.dependencies(byId(id)))
    result.toSet

/** The logical graph of a submitted job YAML, as shown on the dashboard. */
object RecordedJobGraph:
  def apply(yaml: String): JsonNode =
    val plan = Jobs.parse(yaml)
    val n = Json.obj().put("name", plan.name)
    val nodes = n.putArray("nodes")
    val edges = n.putArray("edges")
    plan.steps.foreach { t =>
      val v = nodes.addObject().put("id", t.id).put("operator", t.operator)
      t.title.foreach(v.put("title", _))
      t.inputs.toVector.sortBy(_._1).foreach { (input, b) =>
        // Edges come only from inputs bound to a task and are listed by input name, so the same
        // YAML yields the same graph.
        b.task.foreach(from => edges.addObject().put("from", from).put("to", t.id).put("port", b.port).put("input", input))
      }
    }
    val outputs = n.putObject("outputs")
    plan.outputs.toVector.sortBy(_._1).foreach { case (label, (task, port)) =>
      outputs.putObject(label).put("task", task).put("port", port)
    }
    n
