/*
 * Checks how steps are placed on targets: a source goes where its data is, and a dependent step
 * stays with its input. It also checks that steps listed before their dependencies are refused,
 * that capacity spreads or exhausts placement, that memory limits exclude targets, and how the
 * cost settings are validated.
 */
package dacp.unionserver

import dacp.union.{PhysicalPlanOptimizer, PlanningInput, PlanningStep, PlanningTarget, StepEstimate}

class GraphPlacementTest extends munit.FunSuite:
  private def step(id: String, deps: Vector[String] = Vector.empty, source: Option[(String, Option[Long])] = None) =
    PlanningStep(id, deps, source, None, if source.nonEmpty then "item_source@1.0" else "concat@1.0", "{}", Map.empty, false)
  private def target(id: String, capacity: Int = 4, memory: Option[Long] = None) =
    PlanningTarget(id, capacity, Set.empty, memory, 0.0)
  private val cost = CostOptimizer()

  test("places sources at their data and keeps dependants local") {
    // Step a reads 1 GiB (1L << 30) held on m1, and b consumes a.
    val steps = Vector(step("a", source = Some("m1" -> Some(1L << 30))), step("b", Vector("a")))
    val result = GraphPlacement.optimize(PlanningInput(steps, Vector(target("m1"), target("m2"))), Some(cost))
    assertEquals(result.placements("a"), StepPlacement("m1", "data_locality"))
    // b lands on m1 by cost because moving a's 1 GiB output to m2 would cost more.
    assertEquals(result.placements("b"), StepPlacement("m1", "lowest_estimated_cost"))
    assertEquals(result.estimate.steps("a").confidence, "source_metadata")
  }

  test("steps out of dependency order are refused") {
    // b names a as a dependency but comes first in the list, which plan rejects.
    intercept[IllegalArgumentException](GraphPlacement.plan(Vector(step("b", Vector("a")), step("a")), Vector(target("m1"))))
  }

  test("capacity spreads steps and an exhausted set of targets fails") {
    // Each target holds one step, so the two steps must go to different targets.
    val placed = GraphPlacement.plan(Vector(step("a"), step("b")), Vector(target("m1", 1), target("m2", 1)))
    assertEquals(placed.values.map(_.target).toSet, Set("m1", "m2"))
    // Two steps with a single slot leave one step unplaced, which fails.
    intercept[IllegalArgumentException](GraphPlacement.plan(Vector(step("a"), step("b")), Vector(target("m1", 1))))
  }

  test("a target without the memory a step needs is not chosen") {
    val hungry = new PhysicalPlanOptimizer:
      val id = "hungry"
      override def estimate(i: PlanningInput, s: PlanningStep, n: PlanningTarget, b: Double, o: Map[String, Object]) =
        Some(StepEstimate(b, 1, 1, "estimated", memoryBytes = 100))
    // Each step needs 100 bytes but m1 offers 10, so only m2, which has no memory limit,
    // qualifies.
    val result = GraphPlacement.optimize(PlanningInput(Vector(step("a")), Vector(target("m1", memory = Some(10)), target("m2"))), Some(hungry))
    assertEquals(result.placements("a").target, "m2")
  }

  test("unknown and non-numeric cost settings are rejected") {
    intercept[IllegalArgumentException](cost.validate(Map("speed" -> Double.box(1))))
    intercept[IllegalArgumentException](cost.validate(Map("compute_ms" -> "fast")))
    // A zero throughput is rejected, as is an unknown key or a non-numeric value.
    intercept[IllegalArgumentException](cost.validate(Map("network_bytes_per_second" -> Double.box(0))))
    cost.validate(Map("compute_ms" -> Int.box(5)))
  }
