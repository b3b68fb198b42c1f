/*
 * Implements the "cost" physical plan optimizer, which turns numeric settings into step and link
 * estimates. Any absent setting falls back to its default. validate rejects unknown keys,
 * non-finite or negative values, and zero throughput.
 */
package dacp.unionserver

import dacp.union.{LinkEstimate, PhysicalPlanOptimizer, PlanningInput, PlanningStep, PlanningTarget, StepEstimate}
final class CostOptimizer extends PhysicalPlanOptimizer:
  val id = "cost"
  private val defaults = Map("unknown_bytes" -> 1048576.0, "compute_ms" -> 100.0, "startup_ms" -> 500.0, "network_bytes_per_second" -> 100000000.0, "network_latency_ms" -> 2.0, "local_bytes_per_second" -> 1000000000.0, "local_latency_ms" -> 0.1)
  /**
   * A non-numeric value fails require with the key named; an absent key takes its entry from
   * defaults.
   */
  private def value(s: Map[String, Object], k: String) = s.get(k).map { v =>
    require(v.isInstanceOf[Number], s"planning cost must be numeric: $k")
    v.asInstanceOf[Number].doubleValue
  }.getOrElse(defaults(k))
  override def validate(s: Map[String, Object]): Unit =
    require(s.keySet.subsetOf(defaults.keySet), "unknown cost optimizer setting")
    // Only the two bytes_per_second keys must be strictly positive; every other key may be zero.
    defaults.keys.foreach { k => val v = value(s, k); require(java.lang.Double.isFinite(v) && v >= 0 && (!k.endsWith("bytes_per_second") || v > 0), s"invalid cost optimizer setting: $k") }
  override def estimate(input: PlanningInput, step: PlanningStep, node: PlanningTarget, bytes: Double, s: Map[String, Object]): Option[StepEstimate] =
    Some(StepEstimate(
      // without source metadata or upstream steps the input size is unknown
      if step.source.exists(!_._2.isEmpty) || step.dependencies.nonEmpty then bytes else value(s, "unknown_bytes"),
      if step.operator == "item_source@1.0" then 0.0 else value(s, "compute_ms"),
      if step.operator == "item_source@1.0" then 0.0 else value(s, "startup_ms"),
      confidence = if step.source.exists(!_._2.isEmpty) then "source_metadata" else "estimated"
    ))
  override def link(input: PlanningInput, from: PlanningTarget, to: PlanningTarget, s: Map[String, Object]): Option[LinkEstimate] =
    // Equal target ids select local costs, e.g. "n1" to "n1" reads 1e9 and 0.1 by default, not 1e8
    // and 2.0.
    val prefix = if from.id == to.id then "local" else "network"
    Some(LinkEstimate(value(s, s"${prefix}_bytes_per_second"), value(s, s"${prefix}_latency_ms")))
