/*
 * Turns a submitted JobPlan into a placement across approved Union members. It resolves reads
 * against the Union's public origin and finds which member holds each step's source data and its
 * size. It asks each member for operator profiles and builds resource targets from their status,
 * then hands the resulting step graph to GraphPlacement.optimize with the configured optimizer
 * plugin. It then rewrites each step's node and source uri, records one PlacementDecision per
 * step, and builds a JSON report of the estimates. The caller's check is called around remote
 * calls and passed to the catalog and optimizer, and a CancellationException from remote calls is
 * always rethrown.
 */
package dacp.unionserver

import java.net.URI
import java.util.LinkedHashMap
import java.util.concurrent.{CancellationException, TimeUnit}

import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

import com.fasterxml.jackson.databind.JsonNode
import dacp.DacpUri
import dacp.protocol.Metadata
import dacp.union.{Json, PhysicalPlanOptimizer, PlanningInput, PlanningProfile, PlanningStep, PlanningTarget}
import org.apache.arrow.flight.{CallOptions, FlightDescriptor}
import xstream.data.PluginEnvironment
import xstream.engine.{JobPlan, Jobs}

/**
 * Per-step record: the chosen member's url, the optimizer's reason, the uri written in the
 * submitted step, and the uri used after resolution.
 */
private[unionserver] final case class PlacementDecision(
    step: String,
    node: String,
    reason: String,
    requestedSource: Option[String] = None,
    resolvedSource: Option[String] = None
)
private[unionserver] final case class UnionPlan(
    job: JobPlan,
    decisions: Vector[PlacementDecision],
    optimization: JsonNode
)

/** Places the steps of jobs submitted to the Union on approved members and reports the rationale. */
private[unionserver] final class PublicPlanner(
    members: Members,
    settings: Settings,
    catalog: ProxyCatalog,
    routes: DatasetRoutes,
    plugins: PluginEnvironment
) {
  /**
   * The provider id picks the plugin, and validate runs at construction, so invalid planning
   * settings fail when the planner is built, not on the first plan.
   */
  private val optimizer =
    plugins.byId(classOf[PhysicalPlanOptimizer], settings.planning.provider)
  optimizer.validate(settings.planning.settings)

  /**
   * Example: if routes.assign returns "ds-abc", the name is "nd-abc"; a value without that prefix
   * just gains "nd-".
   */
  def logicalNode(member: String): String = s"nd-${routes.assign(member, "").stripPrefix("ds-")}"

  /**
   * Stripping the trailing slash lets this be compared with DacpUri.origin of input URIs.
   */
  private def origin = settings.publicUrl.stripSuffix("/")

  /**
   * Builds {"nodes": [...]}; with Jackson's path, missing fields read as "" or 0 rather than
   * failing.
   */
  def nodes: JsonNode = {
    val n = Json.obj()
    val nodes = n.putArray("nodes")
    members.all.foreach { m =>
      val v = members.inspect(m)
      val status = v.path("status")
      val node = nodes
        .addObject()
        .put("id", logicalNode(v.path("identity").asText))
        .put("address", v.path("url").asText)
        .put("state", v.path("state").asText)
        .put("capacity", status.path("capacity").asInt)
        .put("observed_at_ms", v.path("observed_at_ms").asLong)

      Seq(
        "reserved_tasks",
        "union_reserved_tasks",
        "union_capacity",
        "started_at_ms",
        "uptime_ms",
        "web_enabled",
        "web_url",
        "executors",
        "resources"
      ).foreach { field =>
        // Optional status fields are copied only when present, so absent ones are omitted instead
        // of written as null.
        if (status.has(field)) node.set(field, status.get(field))
      }
    }
    n
  }

  def plan(input: JobPlan, check: () => Unit): UnionPlan = {
    val candidates =
      // Only approved members take part, and the later identity lookups with .get rely on
      // placements naming only these members.
      members.all.map(members.inspect).filter(_.path("state").asText == "approved")
    val warnings = mutable.ArrayBuffer.empty[String]
    // step id -> (member identity, member-side URI, size in bytes if known)
    val sourceLocations = mutable.Map.empty[String, (String, String, Option[Long])]
    val decisions = mutable.ArrayBuffer.empty[PlacementDecision]
    def localSource(uri: String): (String, String, String, Option[Long]) = {
      require(DacpUri.origin(uri) == origin, "input must use the Union public URI")
      val parts = DacpUri.parse(uri).getPath.stripPrefix("/").split("/", 2)
      require(parts.length == 2, "input must address an Item")
      val (target, local) = catalog.target(parts(0), check)
      val d = catalog.open(parts(0), check)
      val size =
        try {
          val c = d.open(check)
          try c.describe("/" + parts(1)).totalSizeBytes
          finally c.close()
        } finally d.close()
      (
        "result",
        target.path("identity").asText,
        new URI(
          "dacp",
          null,
          URI.create(target.path("data_origin").asText).getHost,
          URI.create(target.path("data_origin").asText).getPort,
          s"/$local/${parts(1)}",
          null,
          null
        ).toASCIIString,
        size
      )
    }

    // For a uri served by another member, reads the Item's size from Flight metadata with a 5
    // second timeout; any other failure leaves the size unknown and adds a warning.
    def fetchSize(m: JsonNode, uri: String): (String, String, String, Option[Long]) = {
      check()
      val u = DacpUri.parse(uri)
      val parts = u.getPath.stripPrefix("/").split("/", 2)
      val size =
        try {
          val c =
            members.remote.dataClient(m.path("url").asText, Some(m.path("identity").asText))
          val info = c.getInfo(
            FlightDescriptor.path("datasets", parts(0), "/" + parts(1)),
            CallOptions.timeout(5, TimeUnit.SECONDS)
          )
          val item = Metadata.Item.parseFrom(info.getAppMetadata)
          if (item.hasTotalSizeBytes) Some(item.getTotalSizeBytes) else None
        } catch {
          // CancellationException also matches NonFatal, so this case must come first or
          // cancellation would become a warning.
          case _: CancellationException => throw new CancellationException()
          case NonFatal(_)         =>
            warnings += "Item size unavailable; conservative estimate used"
            None
        }
      check()
      ("result", m.path("identity").asText, uri, size)
    }
    val resolved = Jobs.resolveReads(input, origin)
    resolved.steps.foreach { t =>
      // Only versioned operators are accepted, so every step can be looked up in member profiles
      // by operator name.
      require(
        t.inlineOperator.isEmpty && t.localOperator.isEmpty,
        "Union requires versioned operators"
      )
      // Union-origin uris come first, then foreign uris whose origin equals some candidate's
      // data_origin; a foreign uri with no such candidate is dropped.
      val sources =
        Jobs
          .readBinding(t)
          .toVector
          .flatMap { b =>
            b.uri.filter(uri => DacpUri.origin(uri) == origin).map(localSource)
          } ++
          Jobs
            .readBinding(t)
            .toVector
            .flatMap(_.uri)
            .filter(uri => DacpUri.origin(uri) != origin)
            .flatMap(uri =>
              candidates
                .find(m => m.path("data_origin").asText == DacpUri.origin(uri))
                .map(m => fetchSize(m, uri))
            )
      // Only the first source of a step is recorded, as (identity, member-side uri, size).
      sources.headOption.foreach(s =>
        sourceLocations.update(t.id, (s._2, s._3, s._4))
      )
    }
    // Each member is asked about at most 256 distinct operators. On failure it gets an empty
    // object, so no step gets a profile from it.
    val profiles = candidates.map { m =>
      check()
      val body = Json.obj().put("union_id", members.unionId)
      val refs = body.putArray("operators")
      resolved.steps.map(_.operator).distinct.take(256).foreach(refs.add)
      val node =
        try
          members.remote.action(
            m.path("url").asText,
            "planning_profile",
            body,
            Some(m.path("identity").asText),
            5L
          )
        catch {
          case _: CancellationException => throw new CancellationException()
          case NonFatal(_)         =>
            warnings += "Installed runtime metadata unavailable; fusion not assumed"
            Json.obj()
        }
      m.path("identity").asText -> node
    }.toMap
    // Free memory is total minus used, floored at 0, and known only when both are reported.
    // Capacity is the smaller of capacity and union_capacity, so a missing union_capacity reads as
    // 0. Each reserved task adds 500.0, e.g. 3 tasks give 1500.0.
    val targets = candidates.map { m =>
      val status = m.path("status")
      val r = status.path("resources")
      val memory =
        if (r.has("memory_total_bytes") && r.has("memory_used_bytes"))
          Some(
            math.max(
              0L,
              r.path("memory_total_bytes").asLong - r
                .path("memory_used_bytes")
                .asLong
            )
          )
        else None
      PlanningTarget(
        m.path("identity").asText,
        math.min(
          status.path("capacity").asInt,
          status.path("union_capacity").asInt
        ),
        status.path("executors").elements.asScala.map(_.asText).toSet,
        memory,
        status.path("reserved_tasks").asInt * 500.0
      )
    }.toVector
    val graph = resolved.steps.map { t =>
      // A requested logical node is mapped back to a member identity; a name matching no approved
      // member fails the whole plan.
      val requested = t.node.map(name =>
        candidates
          .find(m => logicalNode(m.path("identity").asText) == name)
          .getOrElse(throw new IllegalArgumentException("requested logical node unavailable"))
          .path("identity")
          .asText
      )
      // A member contributes a profile only if its reply has a key equal to the step's operator.
      val stepProfiles = profiles.flatMap {
        case (node, operators) =>
          Option(operators.get(t.operator)).map(p =>
            node -> PlanningProfile(
              p.path("executor").asText,
              p.path("runtime").asText,
              Option(p.get("fusion_key")).map(_.asText)
            )
          )
      }
      // The optimizer gets the source member and size; the member-side uri is kept for rewriting
      // params.
      val source = sourceLocations.get(t.id).map(s => s._1 -> s._3)
      PlanningStep(
        t.id,
        Jobs.dependencies(t),
        source,
        requested,
        t.operator,
        Json.mapper.writeValueAsString(t.params),
        stepProfiles,
        t.operator == Jobs.ItemSource && input.outputs.values
          .exists(_._1 == t.id)
      )
    }
    val result = GraphPlacement.optimize(
      PlanningInput(graph, targets, settings.planning.beamWidth),
      plugin = Some(optimizer),
      settings = settings.planning.settings,
      check = check
    )
    val placements = result.placements

    // Each step is pinned to its member's data_origin. Its params are copied before the uri is
    // replaced, so the resolved step's map is left unchanged.
    val steps = resolved.steps.map { t =>
      val p = placements(t.id)
      val m = candidates.find(_.path("identity").asText == p.target).get
      val source = sourceLocations.get(t.id)
      val original = input.steps.find(_.id == t.id).get
      // The requested source comes from the step as submitted, before resolveReads rewrote it.
      val requestedSource = Jobs.readBinding(original).flatMap(_.uri)
      decisions += PlacementDecision(
        t.id,
        m.path("url").asText,
        p.reason,
        requestedSource,
        source.map(_._2).orElse(Jobs.readBinding(t).flatMap(_.uri))
      )
      val params = new LinkedHashMap[String, AnyRef](t.params)
      source.foreach(s => params.put("uri", s._2))
      t.copy(
        params = params,
        node = Some(m.path("data_origin").asText)
      )
    }
    // estimates_only marks every figure below as a prediction, not a measurement.
    val report = Json
      .obj()
      .put("provider", optimizer.id)
      .put("search", "bounded_beam")
      .put("beam_width", settings.planning.beamWidth)
      .put("evaluated_candidates", result.candidates)
      .put("estimated_completion_ms", result.estimate.completionMs)
      .put("estimated_transfer_bytes", result.estimate.transferBytes)
      .put("estimated_processes", result.estimate.processes)
      .put("score", result.score)
      .put("estimates_only", true)
    val notices = report.putArray("warnings")
    // The same warning raised by several members appears once.
    warnings.distinct.foreach(notices.add)
    val estimates = report.putArray("steps")
    // Steps are sorted by id so the report order does not depend on map iteration.
    result.estimate.steps.toVector.sortBy(_._1).foreach { case (id, e) =>
      estimates
        .addObject()
        .put("step", id)
        .put("output_bytes", e.outputBytes)
        .put("compute_ms", e.computeMs)
        .put("startup_ms", e.startupMs)
        .put("confidence", e.confidence)
    }
    val edges = report.putArray("edges")
    result.estimate.edges.foreach { e =>
      // Edges name members by data_origin, matching the node values written into the rewritten
      // steps.
      def nodeUrl(id: String) =
        candidates.find(_.path("identity").asText == id).get.path("data_origin").asText
      edges
        .addObject()
        .put("from", e.from)
        .put("to", e.to)
        .put("source_node", nodeUrl(e.sourceNode))
        .put("target_node", nodeUrl(e.targetNode))
        .put("estimated_bytes", e.bytes)
        .put("estimated_transfer_ms", e.transferMs)
        .put("mode", e.mode)
    }
    val units = report.putArray("execution_units")
    result.estimate.units.foreach { u =>
      val n =
        units
          .addObject()
          .put("id", u.id)
          .put(
            "node",
            candidates
              .find(_.path("identity").asText == u.node)
              .get
              .path("data_origin")
              .asText
          )
          .put("runtime", u.runtime)
          .put("mode", u.mode)
      val ids = n.putArray("steps")
      u.steps.foreach(ids.add)
    }
    // Outputs and name are carried over unchanged from the submitted plan.
    UnionPlan(
      JobPlan(steps, input.outputs, input.name),
      decisions.toVector,
      report
    )
  }
}
