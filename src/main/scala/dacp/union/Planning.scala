/*
 * Shared types for a placement search over a job's steps and target nodes. PlanningInput carries
 * the steps with their per-executor profiles, the candidate targets and a beam width. A
 * PhysicalPlanOptimizer plug-in can supply step and link estimates, candidate placements and a
 * score. The search's answer is a PlanEstimate: a placement per step, the planned edges with their
 * transfer cost, and the units run on each node.
 */
package dacp.union

final case class PlanningProfile(executor: String, runtime: String, fusionKey: Option[String])

final case class PlanningStep(
    id: String,
    dependencies: Vector[String],
    source: Option[(String, Option[Long])],
    requested: Option[String],
    operator: String,
    params: String,
    profiles: Map[String, PlanningProfile],
    fusionBoundary: Boolean
)

final case class PlanningTarget(
    id: String,
    capacity: Int,
    executors: Set[String],
    freeMemory: Option[Long],
    queueMs: Double
)

final case class PlanningInput(steps: Vector[PlanningStep], targets: Vector[PlanningTarget], beamWidth: Int = 32)

final case class StepEstimate(
    outputBytes: Double,
    computeMs: Double,
    startupMs: Double,
    confidence: String,
    memoryBytes: Long = 0
)

final case class LinkEstimate(bytesPerSecond: Double = 1e8, latencyMs: Double = 2.0)

final case class PlannedEdge(
    from: String,
    to: String,
    sourceNode: String,
    targetNode: String,
    bytes: Double,
    transferMs: Double,
    mode: String
)

final case class PlannedUnit(id: String, node: String, steps: Vector[String], runtime: String, mode: String)

final case class PlanEstimate(
    placements: Map[String, String],
    completionMs: Double,
    transferBytes: Double,
    processes: Int,
    steps: Map[String, StepEstimate],
    edges: Vector[PlannedEdge],
    units: Vector[PlannedUnit]
)

/** A plug-in that estimates steps and links for the Union's placement search. */
trait PhysicalPlanOptimizer:
  def id: String
  /**
   * The default accepts any settings without checking them.
   */
  def validate(settings: Map[String, Object]): Unit = ()
  /**
   * The default returns None, so this plug-in contributes no step estimate of its own.
   */
  def estimate(input: PlanningInput, step: PlanningStep, node: PlanningTarget, bytes: Double, settings: Map[String, Object]): Option[StepEstimate] = None
  def link(input: PlanningInput, from: PlanningTarget, to: PlanningTarget, settings: Map[String, Object]): Option[LinkEstimate] = None
  /**
   * By default a plan is scored on completion time alone; transfer bytes and process count do not
   * count.
   */
  def score(plan: PlanEstimate, settings: Map[String, Object]): Double = plan.completionMs
  /**
   * The default proposes no candidate placements.
   */
  def candidates(input: PlanningInput, settings: Map[String, Object]): Vector[Map[String, String]] = Vector.empty
