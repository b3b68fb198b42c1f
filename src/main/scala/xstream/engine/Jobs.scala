/*
 * Parses a job YAML into a JobPlan. Each step is checked and becomes a Task, except client_sink
 * steps, whose inputs become labelled plan outputs. Input references are then checked against all
 * step ids, each step's output ports are derived from the ports actually read, and the steps are
 * ordered by dependency. Further helpers resolve relative item_source URIs, list dependencies and
 * roots, and test whether a node-level placement has no cycle.
 */
package xstream.engine

import com.fasterxml.jackson.core.JacksonException
import com.fasterxml.jackson.databind.JsonNode
import dacp.union.{Json, YamlDocument}

import scala.collection.mutable
import scala.jdk.CollectionConverters.*

/** An input port bound either to another step's output port or to a URI read in a view. */
final case class InputBinding(task: Option[String] = None, port: String = "out", uri: Option[String] = None, view: String = "bytes")

/** One step of a job. `inlineOperator` names a definition of the plan's top-level `definitions`. */
final case class Task(
    id: String,
    inputs: Map[String, InputBinding],
    operator: String,
    params: java.util.Map[String, AnyRef],
    node: Option[String] = None,
    title: Option[String] = None,
    description: Option[String] = None,
    proxyPath: Vector[String] = Vector.empty,
    outputPorts: Vector[String] = Vector("out"),
    inlineOperator: Option[String] = None
):
  /** An operator without `@version` that is not an inline definition is local to the executing node. */
  def localOperator: Option[String] = if operator.contains("@") || inlineOperator.nonEmpty then None else Some(operator)

/** Steps in dependency order; outputs map a client label to (task, port). */
final case class JobPlan(
    steps: Vector[Task],
    outputs: Map[String, (String, String)],
    name: String = "job",
    definitions: Map[String, JsonNode] = Map.empty
):
  def hasInlineDefinitions: Boolean = definitions.nonEmpty

  def requiredOperators: Set[String] =
    // A step with no inline definition and no local operator has an operator containing "@", so
    // this is the set of versioned operators.
    steps.filter(t => t.inlineOperator.isEmpty && t.localOperator.isEmpty).map(_.operator).toSet

object Jobs:
  val ItemSource = "item_source@1.0"
  val ClientSink = "client_sink@1.0"

  private val StepKeys = Set("id", "operator", "node", "title", "description", "params", "inputs")

  def parse(yaml: String): JobPlan =
    val root =
      try YamlDocument.parse(yaml)
      catch case e: JacksonException => throw IllegalArgumentException("invalid job YAML", e)
    // steps is required, and name and definitions are optional.
    Json.fields(root, Set("steps"), Set("name", "definitions"))
    val name = if root.has("name") then Json.text(root, "name") else "job"
    // A null definitions value counts as absent.
    val definitions = Option(root.get("definitions")).filterNot(_.isNull).map { d =>
      require(d.isObject, "definitions must be a mapping")
      d.fields.asScala.map(e => e.getKey -> e.getValue).toMap
    }.getOrElse(Map.empty)
    val list = root.path("steps")
    require(list.isArray && list.size > 0, "steps must be a non-empty list")
    val ids = mutable.Set.empty[String]
    val outputs = mutable.LinkedHashMap.empty[String, (String, String)]
    // flatMap drops client_sink steps, which yield None after recording their outputs.
    val tasks = list.elements.asScala.toVector.flatMap { s =>
      Json.fields(s, Set("id", "operator"), StepKeys - "id" - "operator")
      val id = Json.text(s, "id")
      // ':' is reserved because inputs and outputs are referenced as task:port.
      require(!id.contains(":"), s"step id $id must not contain ':'")
      require(ids.add(id), s"duplicate step id $id")
      val operator = Json.text(s, "operator")
      val inputs = reference(s.path("inputs"))
      if operator == ClientSink then
        require(!s.has("params") && !s.has("node"), "client_sink takes only inputs")
        // Each sink input label becomes a plan output; reusing a label in any sink is rejected.
        inputs.foreach((label, r) => require(outputs.put(label, r).isEmpty, s"duplicate output $label"))
        None
      else
        val p = s.path("params")
        // Missing or null params give an empty parameter map.
        require(p.isMissingNode || p.isNull || p.isObject, s"params of $id must be a mapping")
        val params =
          if p.isObject then Json.mapper.convertValue(p, classOf[java.util.LinkedHashMap[String, AnyRef]])
          else java.util.LinkedHashMap[String, AnyRef]()
        def optional(k: String) = if s.has(k) then Some(Json.text(s, k)) else None
        if operator == ItemSource then
          // item_source needs params.uri to be a string.
          require(Option(params.get("uri")).exists(_.isInstanceOf[String]), s"$id requires params.uri")
        Some(Task(
          id, inputs.map((p, r) => p -> InputBinding(Some(r._1), r._2)), operator, params,
          optional("node"), optional("title"), optional("description"),
          inlineOperator = Option.when(definitions.contains(operator))(operator)))
    }
    require(tasks.nonEmpty, "job has no steps")
    val known = tasks.map(_.id).toSet
    (tasks.flatMap(_.inputs.values.flatMap(_.task)) ++ outputs.values.map(_._1)).foreach(t =>
      require(known(t), s"unknown input task $t"))
    // Every binding built here has a task, so get is used. Ports named only by plan outputs count
    // as read too.
    val read = (tasks.flatMap(_.inputs.values.map(b => (b.task.get, b.port))) ++ outputs.values).distinct
    val withPorts = tasks.map { t =>
      val ports = read.filter(_._1 == t.id).map(_._2).distinct.sorted
      // Example: if b reads a:x and a sink reads a:out, a gets outputPorts Vector("out", "x"). A
      // step nobody reads keeps the default Vector("out").
      if ports.isEmpty then t else t.copy(outputPorts = ports)
    }
    JobPlan(ordered(withPorts), outputs.toMap, name, definitions)

  /** `port: task:port` entries of a step's inputs. */
  private def reference(n: JsonNode): Map[String, (String, String)] =
    if n.isMissingNode || n.isNull then Map.empty
    else
      require(n.isObject, "inputs must be a mapping")
      n.fields.asScala.map { e =>
        // Splitting with -1 rejects "a:b:c", and the nonEmpty check rejects "a:" and ":b".
        val parts = e.getValue.asText("").split(":", -1)
        require(e.getKey.nonEmpty && e.getValue.isTextual && parts.length == 2 && parts.forall(_.nonEmpty),
          s"input ${e.getKey} must be task:port")
        e.getKey -> (parts(0), parts(1))
      }.toMap

  /** Dependencies first, otherwise keeping the written order; a cycle is rejected. */
  private def ordered(tasks: Vector[Task]): Vector[Task] =
    val index = tasks.map(_.id).zipWithIndex.toMap
    // The dependencies are distinct, so each pending count matches the consumer entries that later
    // decrement it.
    val pending = mutable.Map.from(tasks.map(t => t.id -> dependencies(t).size))
    val consumers = tasks.flatMap(t => dependencies(t).map(_ -> t.id)).groupMap(_._1)(_._2)
    // Ready ids are ordered by negated written index, so the earliest-written ready step goes
    // first. Example: written as [b, a] with b reading a, the order becomes a then b.
    val ready = mutable.PriorityQueue.empty[String](using Ordering.by[String, Int](id => -index(id)))
    ready ++= tasks.map(_.id).filter(pending(_) == 0)
    val result = Vector.newBuilder[Task]
    while ready.nonEmpty do
      val id = ready.dequeue()
      result += tasks(index(id))
      consumers.getOrElse(id, Vector.empty).foreach { c =>
        pending(c) -= 1
        if pending(c) == 0 then ready += c
      }
    val steps = result.result()
    // Steps on a cycle never reach zero pending, so they are missing from the result.
    require(steps.size == tasks.size, "job steps form a cycle")
    steps

  /** Makes a scheme-less item_source uri absolute against `origin` (`dacp://host:port`). */
  def resolveReads(plan: JobPlan, origin: String): JobPlan =
    // A URI starting with a scheme such as "s3:" is left alone.
    val scheme = "^[A-Za-z][A-Za-z0-9+.-]*:".r
    plan.copy(steps = plan.steps.map { t =>
      readBinding(t).flatMap(_.uri).filter(scheme.findPrefixOf(_).isEmpty) match
        case Some(path) =>
          // The params are copied so the original Task's map is not changed.
          val params = java.util.LinkedHashMap[String, AnyRef](t.params)
          params.put("uri", origin.stripSuffix("/") + "/" + path.stripPrefix("/"))
          t.copy(params = params)
        case None => t
    })

  def readBinding(t: Task): Option[InputBinding] =
    // Returns None for any operator except item_source; the view defaults to "bytes".
    Option.when(t.operator == ItemSource)(
      InputBinding(
        uri = Option(t.params.get("uri")).map(_.toString),
        view = Option(t.params.get("view")).map(_.toString).getOrElse("bytes")))

  def dependencies(t: Task): Vector[String] =
    // Sorted by input name and made distinct, so a step read through two inputs counts once.
    t.inputs.toVector.sortBy(_._1).flatMap(_._2.task).distinct

  /** Steps whose results leave the job: plan outputs and steps no other step reads. */
  def roots(plan: JobPlan): Vector[String] =
    val read = plan.steps.flatMap(dependencies).toSet
    val outputs = plan.outputs.values.map(_._1).toSet
    // A step that is read by others but is also a plan output still counts as a root.
    plan.steps.map(_.id).filter(id => outputs(id) || !read(id))

  /** True when the node-level graph (steps grouped by placement) has no cycle. */
  def canGroupByNode(plan: JobPlan, placements: Map[String, String]): Boolean =
    // Any step without a placement makes the answer false.
    plan.steps.forall(t => placements.contains(t.id)) && {
      // Only edges between different nodes count, with duplicates removed. Example: a on n1 feeds
      // b on n2, which feeds c on n1; this gives n1→n2 and n2→n1, a cycle.
      val edges = plan.steps.flatMap(t => dependencies(t).map(d => placements(d) -> placements(t.id)))
        .filter((a, b) => a != b).distinct
      val pending = mutable.Map.from(placements.values.map(_ -> 0))
      edges.foreach((_, b) => pending(b) += 1)
      val ready = mutable.Queue.from(pending.filter(_._2 == 0).keys)
      var seen = 0
      while ready.nonEmpty do
        val n = ready.dequeue()
        seen += 1
        edges.filter(_._1 == n).foreach { (_, b) =>
          pending(b) -= 1
          if pending(b) == 0 then ready += b
        }
      // Kahn's walk reaches every node only when the node graph has no cycle.
      seen == pending.size
    }
end Jobs
