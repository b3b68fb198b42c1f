/*
 * Assigns each planning step to an execution target by beam search. Steps are taken in dependency
 * order, and each partial placement in the beam is extended with every eligible target. The nested
 * evaluate simulates a placement to estimate completion time, cross-target bytes and process
 * count, and only the beamWidth best candidates by scored survive each round. An optional plugin
 * may validate settings, replace step, link and score estimates, and add full candidates. The
 * check callback is invoked inside both loops, so it can abort a long search by throwing.
 */
package dacp.unionserver

import dacp.union._

object GraphPlacement {
  def plan(
    steps: Vector[PlanningStep],
    targets: Vector[PlanningTarget],
  ): Map[String, StepPlacement] =
    // Runs optimize with no plugin, empty settings and a no-op check, and returns only the
    // per-step placements.
    optimize(PlanningInput(steps, targets)).placements

  def optimize(input: PlanningInput,
               plugin: Option[PhysicalPlanOptimizer] = None,
               settings: Map[String, AnyRef] = Map.empty,
               check: () => Unit = () => ()): PlanningResult = {
    require(input.beamWidth >= 1 && input.beamWidth <= 256,
      "beam_width must be between 1 and 256")
    val steps = input.steps
    // Sorting by id makes candidate enumeration independent of the caller's target order.
    val targets = input.targets.sortBy(_.id)
    require(steps.map(_.id).distinct.size == steps.size &&
        targets.map(_.id).distinct.size == targets.size,
      "duplicate planning identity")
    require(targets.forall(t => t.id.nonEmpty && t.capacity >= 0 &&
        finite(t.queueMs) && t.queueMs >= 0 && t.freeMemory.forall(_ >= 0)),
      "invalid planning target")
    // Holds the ids validated so far, so a dependency on a later or unknown step fails; afterwards
    // it is the full step-id set used to check custom candidates.
    var seen = Set.empty[String]
    for (s <- steps) {
      require(s.id.nonEmpty &&
          s.dependencies.distinct.size == s.dependencies.size &&
          s.dependencies.forall(seen.contains),
        "planning steps must be in dependency order")
      require(s.source.forall(_._2.forall(_ >= 0)), "invalid source size")
      seen += s.id
    }
    plugin.foreach(_.validate(settings))

    // Simulates a (possibly partial) placement and estimates its cost.
    def evaluate(placements: Map[String, String]): PlanEstimate = {
      var outputs = Map.empty[String, StepEstimate]
      var finish = Map.empty[String, Double]
      var units = Vector.empty[PlannedUnit]
      var edges = Vector.empty[PlannedEdge]
      // Counts steps already placed on each target within this candidate, which eligible compares
      // against capacity.
      var used = Map.empty[String, Int].withDefaultValue(0)
      var memoryUsed = Map.empty[String, BigInt].withDefaultValue(BigInt(0))
      for (s <- steps if placements.contains(s.id)) {
        check()
        require(s.dependencies.forall(placements.contains),
          "candidate omits a dependency")
        val node = targets.find(_.id == placements(s.id)).getOrElse(
          throw new IllegalArgumentException("candidate has unknown target"))
        require(eligible(s, node, used(node.id)),
          s"candidate violates placement, executor or capacity constraint: ${s.id}")
        used = used.updated(node.id, used(node.id) + 1)
        // Input size is the source's stated size, else the sum of dependency outputs, else 1 MiB
        // for a root step; dependencies of 2e6 and 3e6 bytes give 5e6.
        val bytes = s.source.flatMap(_._2).map(_.toDouble).getOrElse {
          if (s.dependencies.nonEmpty)
            s.dependencies.map(d => outputs(d).outputBytes).sum
          else 1.0 * (1 << 20)
        }
        val estimate = plugin.flatMap(_.estimate(input, s, node, bytes, settings))
          .getOrElse(StepEstimate(
            outputBytes = bytes,
            computeMs = if (s.source.nonEmpty) 0 else 100,
            startupMs = if (s.operator == "item_source@1.0") 0 else 500,
            confidence =
              if (s.source.exists(_._2.nonEmpty)) "source_metadata" else "estimated",
          ))
        require(finite(estimate.outputBytes) && finite(estimate.computeMs) &&
            finite(estimate.startupMs) && estimate.outputBytes >= 0 &&
            estimate.computeMs >= 0 && estimate.startupMs >= 0 &&
            estimate.memoryBytes >= 0,
          "invalid or infeasible step estimate")
        memoryUsed = memoryUsed.updated(node.id,
          memoryUsed(node.id) + BigInt(estimate.memoryBytes))
        // Memory is summed per target over its steps; overflow throws InfeasibleEstimate, which
        // the beam loop catches to drop the candidate.
        if (node.freeMemory.exists(BigInt(_) < memoryUsed(node.id)))
          throw new InfeasibleEstimate
        outputs += s.id -> estimate
        val profile = s.profiles.get(node.id)
        // Peers come from the whole placement map, so during the final evaluation early steps see
        // every step later placed on the same target.
        val peers = steps.filter(x => placements.get(x.id).contains(node.id))
        val compute = peers.filterNot(_.operator == "item_source@1.0")
        val key = profile.flatMap(_.fusionKey)
        // Fusion needs an acyclic cross-target graph, no boundary steps, at least two non-source
        // steps sharing one non-empty fusion key, and every source step here consumed by some
        // step.
        val canFuse = partitionAcyclic(steps, placements) && peers.forall(_.fusionBoundary == false) &&
          compute.size > 1 && compute.forall(x =>
            !x.fusionBoundary && x.profiles.get(node.id).flatMap(_.fusionKey) == key) &&
          key.nonEmpty && peers.filter(_.operator == "item_source@1.0")
            .forall(r => steps.exists(_.dependencies.contains(r.id)))
        val group = if (canFuse) Some(s"${node.id}:fusion") else None
        val uid = group.getOrElse(s"${node.id}:${s.id}")
        // An existing unit means this step joins it, so its startup cost is not charged again
        // below.
        val previous = units.find(_.id == uid)
        units = units.filterNot(_.id == uid) :+ PlannedUnit(
          uid, node.id, previous.map(_.steps).getOrElse(Vector.empty) :+ s.id,
          profile.map(_.runtime).getOrElse("unknown"),
          if (canFuse) "fusion_candidate"
          else if (s.operator == "item_source@1.0") "host_stream_source"
          else "isolated_step")
        val ready = s.dependencies.map { from =>
          val origin = targets.find(_.id == placements(from)).get
          val same = origin.id == node.id
          val shared = canFuse && units.exists(u =>
            u.id == uid && u.steps.contains(from))
          // Without a plugin, same-target links default to 1e9 bytes/s and 0.1 ms latency.
          val link = plugin.flatMap(_.link(input, origin, node, settings))
            .getOrElse(if (same) LinkEstimate(1e9, 0.1) else LinkEstimate())
          require(finite(link.bytesPerSecond) && link.bytesPerSecond > 0 &&
              finite(link.latencyMs) && link.latencyMs >= 0,
            "invalid link estimate")
          // Transfer time is zero inside one fused unit; otherwise 5e8 bytes at 1e9 bytes/s plus
          // 0.1 ms gives 500.1 ms.
          val duration =
            if (shared) 0.0
            else outputs(from).outputBytes / link.bytesPerSecond * 1000 + link.latencyMs
          edges :+= PlannedEdge(
            from, s.id, origin.id, node.id, outputs(from).outputBytes, duration,
            if (shared) "arrow_in_process_candidate"
            else if (same) "arrow_ipc" else "arrow_flight")
          // Transfer is modelled as starting when the producer begins computing; finish 600,
          // compute 100 and duration 200 give max(600, 700) = 700, and the fold starts from the
          // target's queue time.
          val start = finish(from) - outputs(from).computeMs
          math.max(finish(from), start + duration)
        }.foldLeft(node.queueMs)(math.max)
        finish += s.id -> (
          ready + estimate.computeMs +
            (if (previous.nonEmpty) 0.0 else estimate.startupMs))
      }
      // Host stream sources are not counted as processes, and only cross-target edges add to
      // transferBytes.
      val processes = units.count(_.mode != "host_stream_source")
      val estimate = PlanEstimate(
        placements, finish.values.foldLeft(0.0)(math.max),
        edges.filter(e => e.sourceNode != e.targetNode)
          .map(_.bytes).sum, processes, outputs, edges, units)
      require(finite(estimate.completionMs) &&
          finite(estimate.transferBytes),
        "plan estimate overflow")
      estimate
    }

    // Sort key: score first, then transfer volume, process count and a stable tie-breaker.
    def scored(p: PlanEstimate) = {
      // The tuple is compared element by element; the sorted placement string gives ties a
      // deterministic order.
      val score = plugin.map(_.score(p, settings)).getOrElse(p.completionMs)
      require(finite(score) && score >= 0, "optimizer score must be finite and nonnegative")
      (score, p.transferBytes, p.processes, p.placements.toVector.sorted.mkString)
    }

    // Beam search over step assignments, keeping the best beamWidth partial placements.
    var beam = Vector(Map.empty[String, String])
    var evaluated = 0
    for (s <- steps) {
      check()
      val next = beam.flatMap { assigned =>
        // Capacity is checked against the number of steps this partial placement already puts on
        // the target.
        targets.filter(t => eligible(s, t, assigned.values.count(_ == t.id)))
          .flatMap { t =>
            val candidate = assigned.updated(s.id, t.id)
            try {
              val estimate = evaluate(candidate)
              evaluated += 1
              Some(estimate)
            } catch {
              case _: InfeasibleEstimate => None
            }
          }
      }
      require(next.nonEmpty, "no eligible execution target for step: " + s.id)
      // After the final step, each surviving entry places every step.
      beam = next.sortBy(scored).take(input.beamWidth).map(_.placements)
    }
    val custom = plugin.map(_.candidates(input, settings)).getOrElse(Vector.empty)
    require(custom.size <= 256, "optimizer supplied too many candidates")
    custom.foreach(c => require(c.keySet == seen,
      "custom candidate must place every step exactly once"))
    // Duplicates are removed, then each candidate is evaluated in full before the minimum is
    // taken.
    val best = (beam ++ custom).distinct.map(evaluate).minBy(scored)
    // The reason follows the step's inputs: an explicit request first, then a source location,
    // else cost.
    val placements = steps.map { s =>
      s.id -> StepPlacement(best.placements(s.id),
        if (s.requested.nonEmpty) "explicit_placement"
        else if (s.source.nonEmpty) "data_locality"
        else "lowest_estimated_cost")
    }.toMap
    // Custom candidates are added to the count because evaluated covers only beam expansions.
    PlanningResult(placements, best, evaluated + custom.size, scored(best)._1)
  }

  // True when the graph of cross-target dependencies has no cycle.
  private def partitionAcyclic(steps: Vector[PlanningStep], placements: Map[String, String]): Boolean = {
    // Repeatedly removes targets with no incoming edge from the remaining set; with A→B and B→A,
    // no target qualifies, so the result is false.
    val nodes = placements.values.toSet
    val edges = steps.filter(s => placements.contains(s.id)).flatMap { s =>
      s.dependencies.filter(placements.contains)
        .map(d => placements(d) -> placements(s.id))
    }.filter(p => p._1 != p._2).toSet
    var remaining = nodes
    while (remaining.nonEmpty) {
      val roots = remaining.filter(n =>
        !edges.exists(e => e._2 == n && remaining.contains(e._1)))
      if (roots.isEmpty) return false
      remaining --= roots
    }
    true
  }

  /**
   * A distinct subclass lets the beam loop skip memory-infeasible candidates while other argument
   * errors still propagate.
   */
  private class InfeasibleEstimate
    extends IllegalArgumentException("estimated member memory exceeded")

  private def finite(v: Double): Boolean = java.lang.Double.isFinite(v)

  /**
   * Requires spare capacity, a matching source target and requested target if any, and executor
   * support when both the profile and the target name executors.
   */
  private def eligible(s: PlanningStep, t: PlanningTarget, used: Int): Boolean =
    t.capacity > used &&
      s.source.forall(_._1 == t.id) &&
      s.requested.forall(_ == t.id) &&
      s.profiles.get(t.id).forall(p =>
        p.executor.isEmpty || t.executors.isEmpty || t.executors(p.executor)
      )
}
