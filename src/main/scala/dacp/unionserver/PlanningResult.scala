/*
 * Chosen step placements, winning estimate, candidates considered and its score.
 */
package dacp.unionserver

import dacp.union.PlanEstimate

final case class PlanningResult(
  placements: Map[String, StepPlacement],
  estimate: PlanEstimate,
  candidates: Int,
  score: Double,
)
