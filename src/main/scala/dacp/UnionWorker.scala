/*
 * Implements the member side of a Union's node protocol over Flight actions and tickets in the Rpc
 * namespace. prepare parses a job YAML into a Run and reserves capacity equal to its step count.
 * start runs each step on its own thread, linking steps through per-(step, port) FrameQueues and
 * remote input streams, and a consumer node pulls a step's output through getStream.
 * complete_execution then commits the sinks, or cancel_execution tears the run down. Closing or
 * failing a run's StreamCancel is its single teardown: it discards uncommitted sink work, marks a
 * run that is still live as expired and records its status. Checkpointed outputs are kept in
 * memory, and in the checkpoint store when one is set, so a later run can replay them.
 */
package dacp

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import dacp.collaboration.CollaborationClient
import dacp.union.{Credentials, Json, Rpc, UnionFailure, YamlDocument}
import org.apache.arrow.flight.*
import org.apache.arrow.memory.BufferAllocator
import xstream.connector.dacp.wire.Tls
import xstream.data.PluginEnvironment
import xstream.engine.{InputBinding, Task}
import xstream.execution.*

import java.util.concurrent.{CancellationException, CompletableFuture, ConcurrentHashMap, TimeUnit}
import scala.collection.mutable.ArrayBuffer
import scala.jdk.CollectionConverters.*
import scala.util.Try
import scala.util.control.NonFatal

/** The member side of the node protocol: reserves capacity, runs sub-jobs step by step and serves their outputs. */
class UnionWorker(
    config: Config,
    unionSettings: NodeUnionSettings,
    allocator: BufferAllocator,
    executor: Option[(Task, Map[String, FrameSource], OperatorFrame => Unit, StreamCancel, SinkTransactions) => Unit]
) extends AutoCloseable:
  private val tls = Tls(config.cert, config.key, config.ca)
  /**
   * This node's canonical origin, handed to tasks and written into membership grants.
   */
  private val origin = Json.origin(s"dacp://${config.advertisedHost}:${config.port}")
  private val startedAt = Json.now
  private lazy val client = CollaborationClient(tls, None, _ => None)
  /**
   * Runs by execution_id; finished runs stay until prepare prunes them after the retention period.
   */
  private val runs = ConcurrentHashMap[String, Run]()
  /** Frames of committed checkpoint outputs by (union identity, checkpoint_run_id), then (task, port). */
  private val kept = ConcurrentHashMap[(String, String), ConcurrentHashMap[(String, String), Vector[OperatorFrame]]]()
  /**
   * States in which a run no longer reserves capacity; ready_to_commit is not among them, so a run
   * waiting for commit still holds its tasks.
   */
  private val Terminal = Set("succeeded", "failed", "cancelled", "expired")
  private val plugins = config.plugins.getOrElse(PluginEnvironment(None))
  /**
   * Stores are looked up by plugin provider id and opened with initialize = false.
   */
  private def open(provider: String, settings: Map[String, Any]) =
    plugins.byId(classOf[ExecutionStoreProvider], provider).open(settings, initialize = false)
  /** What this node ran for its upstream Unions, and the checkpoints it keeps beyond a restart. */
  private val executions = config.executionStore.map(d => open(d.provider, d.settings))
  private val checkpointStore = config.checkpointStore.map(d => open(d.provider, d.settings))
  /** The membership grants this node gave, one record per union_id. */
  private val grants = open("file", Map("directory" -> unionSettings.directory.toString))

  /**
   * The text of each element of a JSON array; a missing node gives an empty vector.
   */
  private def text(n: JsonNode): Vector[String] = n.elements.asScala.map(_.asText).toVector

  /** One prepared sub-job definition. */
  private final class Run(val id: String, val owner: String, val hops: Vector[String], d: JsonNode):
    /**
     * Steps in document order; a job without steps gives an empty run.
     */
    val steps: Vector[JsonNode] = d.path("steps").elements.asScala.toVector
    /**
     * The run's time limit is timeout_seconds from the job, defaulting to the configured union
     * timeout.
     */
    val cancel = StreamCancel(timeoutSeconds = d.path("timeout_seconds").asLong(unionSettings.timeoutSeconds))
    val sinks = SinkTransactions()
    /**
     * When present, checkpointed outputs are kept under (owner, this id).
     */
    val checkpointRun: Option[String] = Option(d.get("checkpoint_run_id")).map(_.asText)
    val checkpoints: Map[String, Vector[String]] = d.path("checkpoints").fields.asScala.map(e => e.getKey -> text(e.getValue)).toMap
    /**
     * Steps listed here replay a checkpoint instead of running their operator.
     */
    val reuse: Set[String] = text(d.path("reuse_steps")).toSet
    /**
     * Insertion-ordered, so status lists steps in document order.
     */
    val states = java.util.LinkedHashMap[String, String]()
    val ports: ObjectNode = Json.obj
    val created: Long = Json.now
    /**
     * prepared, then running (or ready_to_commit at once when there are no steps), then
     * ready_to_commit, then succeeded; or failed, cancelled or expired.
     */
    @volatile var state = "prepared"
    @volatile var failure: Option[ObjectNode] = None
    /**
     * 0 until teardown; prepare drops runs whose finishedAt is older than the retention period.
     */
    @volatile var finishedAt = 0L
    @volatile var cleanupFailed = false
    /**
     * Outputs already streamed to their consumer; each (task, port) may be read once.
     */
    val read = ConcurrentHashMap.newKeySet[(String, String)]()
    /**
     * Every textual "task:port" input of every step, for example "scan:out" as ("scan", "out"), so
     * a port read locally gets a queue even without an output route.
     */
    private val localReads = steps.flatMap(s => s.path("inputs").elements.asScala.filter(_.isTextual).map(_.asText.split(":", 2)))
      .map(a => a(0) -> a(1))
    /**
     * Output route names plus locally read ports, deduplicated and sorted: routes b and a plus a
     * local read "s:a" give Vector(a, b) for step s; a step with neither gets the single port
     * "out".
     */
    def outputPorts(step: String): Vector[String] =
      val ports = (steps.find(_.path("id").asText == step).toVector.flatMap(_.path("output_routes").fieldNames.asScala) ++
        localReads.filter(_._1 == step).map(_._2)).distinct.sorted
      if ports.isEmpty then Vector("out") else ports
    /**
     * One queue per step and port, created before any step runs and all bound to the run's cancel.
     */
    val queues: Map[(String, String), FrameQueue] =
      steps.flatMap(s => outputPorts(s.path("id").asText).map(p => (s.path("id").asText, p) -> FrameQueue(cancel))).toMap
    /**
     * Buffers exist only for the ports listed as checkpoints.
     */
    private val held = checkpoints.toVector.flatMap((t, ps) => ps.map(p => (t, p) -> ArrayBuffer.empty[OperatorFrame])).toMap
    steps.foreach(s => states.put(s.path("id").asText, "prepared"))
    // Runs on completion, failure, cancellation and timeout: a run still live then has expired.
    cancel.add[AutoCloseable](() =>
      synchronized {
        if !Terminal(state) then state = "expired"
        // Every teardown stamps finishedAt, which starts the retention clock, while a terminal
        // state stays as it was.
        finishedAt = Json.now
      }
      try sinks.discard(CancellationException(state))
      catch case NonFatal(_) => cleanupFailed = true
      record(this)
    )

    /**
     * A frame is routed by the port in its header: copied into the checkpoint buffer when that
     * port is kept, and put on the queue when one exists; a port with neither drops the frame.
     */
    def emit(step: String, f: OperatorFrame): Unit =
      val key = (step, StreamProtocol.header(f).path("port").asText)
      held.get(key).foreach(b => b.synchronized(b += f))
      queues.get(key).foreach(_.put(f))

    /**
     * Counters are created on first use: data frames of 100 and 50 bytes on "join/inputs/left"
     * leave remote_payload_bytes at 150.
     */
    def count(key: String, bytes: Long): Unit = ports.synchronized {
      val p = Option(ports.get(key)).map(_.asInstanceOf[ObjectNode]).getOrElse(ports.putObject(key))
      p.put("remote_payload_bytes", p.path("remote_payload_bytes").asLong + bytes)
    }

    /**
     * Frames come from memory or the checkpoint store; a missing checkpoint run or any missing
     * listed port throws, and step's catch turns that into a step failure.
     */
    def replay(step: String): Unit =
      val frames = checkpointRun.flatMap(r => Option(restore((owner, r)))).getOrElse(throw IllegalStateException("checkpoint unavailable"))
      checkpoints.getOrElse(step, Vector.empty).foreach(p =>
        Option(frames.get((step, p))).getOrElse(throw IllegalStateException("checkpoint unavailable")).foreach(emit(step, _)))

    def finish(step: String): Unit =
      // Queues are ended first, so consumers see the end of the stream even when the step is not
      // counted as succeeded.
      queues.foreach((k, q) => if k._1 == step then q.end())
      synchronized {
        // A step that ends after its run was cancelled or failed may have read a cut-off input: it did not succeed.
        if state != "running" then states.put(step, "cancelled")
        else
          // In a live run, the buffered frames of each checkpointed port are copied under (owner,
          // checkpoint run) and persisted before the step is marked succeeded; the last step to
          // succeed moves the run to ready_to_commit.
          for r <- checkpointRun; ps <- checkpoints.get(step) do
            ps.foreach(p => kept.computeIfAbsent((owner, r), _ => ConcurrentHashMap()).put((step, p), held((step, p)).synchronized(held((step, p)).toVector)))
            persist((owner, r))
          states.put(step, "succeeded")
          if states.values.asScala.forall(_ == "succeeded") then state = "ready_to_commit"
      }

    def fail(s: JsonNode, e: Throwable): Unit =
      // Only the first failure while running sets the failed state and its details; a step that
      // fails afterwards is just marked cancelled, and cancel.fail runs once, outside the lock.
      val first = synchronized {
        val live = state == "running"
        states.put(s.path("id").asText, if live then "failed" else "cancelled")
        if live then
          state = "failed"
          // The message stays generic; the step, operator and status code carry the detail, the
          // code coming from the name of Rpc.failure's status.
          failure = Some(Json.obj.put("phase", "execution").put("message", "Task execution failed")
            .put("step_id", s.path("id").asText).put("operator", s.path("operator").asText)
            .put("execution_id", id).put("code", Rpc.failure(e).status.code.name))
        live
      }
      if first then cancel.fail(e)

    /**
     * A snapshot taken under the run's lock, with a deep copy of the port counters.
     */
    def status: ObjectNode = synchronized {
      val n = Json.obj.put("execution_id", id).put("state", state)
      val s = n.putObject("steps")
      states.forEach((k, v) => s.put(k, v))
      n.set("ports", ports.synchronized(ports.deepCopy))
      failure.foreach(n.set[JsonNode]("failure", _))
      n
    }
  end Run

  /**
   * Stored under the execution id together with created_at_ms; nothing happens when no execution
   * store is set.
   */
  private def record(r: Run): Unit = executions.foreach(_.put(r.id, r.status.put("created_at_ms", r.created)))

  /**
   * The store key is Credentials.hash of the owner and the checkpoint run id joined by a newline.
   */
  private def checkpointId(key: (String, String)): String = Credentials.hash(s"${key._1}\n${key._2}")

  /** Writes a checkpoint run's kept frames to the checkpoint store, when one is set. */
  private def persist(key: (String, String)): Unit = checkpointStore.foreach { store =>
    // The whole entry is rewritten each time, so the store holds every port kept so far for that
    // checkpoint run.
    val frames = kept.get(key)
    frames.synchronized {
      val n = Json.obj.put("created_at_ms", Json.now)
      val outputs = n.putArray("outputs")
      frames.forEach((k, fs) =>
        val o = outputs.addObject.put("task", k._1).put("port", k._2).putArray("frames")
        fs.foreach(f => o.add(OperatorFrames.encode(f))))
      store.put(checkpointId(key), n)
    }
  }

  /** The kept frames of a checkpoint run, read back from the checkpoint store after a restart; null when none. */
  private def restore(key: (String, String)) =
    // Returns the frames in memory, or loads them from the store once and caches them; a miss
    // yields null, which computeIfAbsent does not store, so a later call tries again.
    kept.computeIfAbsent(key, k => checkpointStore.flatMap(_.get(checkpointId(k))).map { n =>
      val frames = ConcurrentHashMap[(String, String), Vector[OperatorFrame]]()
      n.path("outputs").elements.asScala.foreach(o => frames.put((o.path("task").asText, o.path("port").asText),
        o.path("frames").elements.asScala.map(f => OperatorFrames.decode(f.binaryValue)).toVector))
      frames
    }.orNull)

  private def reserved(who: Option[String]): Int =
    // Counts steps of non-terminal runs, optionally only the caller's: a prepared run of 3 steps
    // and a running run of 2 steps give 5.
    runs.values.asScala.filter(r => !Terminal(r.state) && who.forall(_ == r.owner)).map(_.steps.size).sum

  private def owned(body: JsonNode, who: String): Run =
    // The owner is the caller identity recorded at prepare; another caller gets UNAUTHORIZED even
    // for an existing id.
    val r = Option(runs.get(Json.text(body, "execution_id"))).getOrElse(throw UnionFailure(FlightStatusCode.NOT_FOUND, "execution not found"))
    if r.owner != who then throw UnionFailure(FlightStatusCode.UNAUTHORIZED, "execution belongs to another caller")
    r

  /**
   * Nothing runs in the background; every call is served as it arrives.
   */
  def start(): Unit = ()

  def doAction(ctx: FlightProducer.CallContext, a: Action, out: FlightProducer.StreamListener[Result], audit: Option[AccessEntry]): Unit =
    // When an access entry is given, failures are also passed to it.
    Rpc.action(ctx, a, out, audit.fold((_: Throwable) => ())(e => e.failure), (op, body, who) => op match
      case "membership" => synchronized {
        val union = Json.text(body, "union_id")
        // An unexpired grant for the union_id is returned as is; otherwise a new one, valid for
        // 3600_000 ms, replaces it, and the lock makes concurrent requests share that grant.
        grants.get(union).filter(_.path("expires_at_ms").asLong > Json.now).getOrElse {
          val grant = Json.obj.put("union_id", union).put("node_identity", tls.identity)
            .put("data_origin", origin).put("state", "approved").put("expires_at_ms", Json.now + 3600_000L)
            .put("max_concurrent_tasks", config.maxConcurrentTasks)
          grants.put(union, grant)
          grant
        }
      }
      case "node_status" => nodeStatus(who)
      case "planning_profile" => Json.obj
      case "prepare" => prepare(body, who)
      case "start" => run(owned(body, who))
      case "execution_status" => owned(body, who).status
      case "complete_execution" =>
        val r = owned(body, who)
        r.synchronized {
          // Only ready_to_commit or succeeded runs complete; a second call returns the status
          // without committing again, and closing the cancel then tears the run down and records
          // it.
          require(r.state == "ready_to_commit" || r.state == "succeeded", s"execution is ${r.state}")
          if r.state != "succeeded" then
            r.sinks.commit()
            r.state = "succeeded"
        }
        r.cancel.close()
        r.status
      case "cancel_execution" => cancel(body, who)
      case "release_checkpoints" =>
        kept.remove((who, Json.text(body, "checkpoint_run_id")))
        checkpointStore.foreach(_.remove(checkpointId((who, Json.text(body, "checkpoint_run_id")))))
        Json.obj.put("checkpoint_run_id", body.path("checkpoint_run_id").asText).put("state", "released")
      case _ => throw UnionFailure(FlightStatusCode.UNIMPLEMENTED, "unknown action")
    )

  private def nodeStatus(who: String): JsonNode = synchronized {
    // Capacity and union capacity are both the configured maximum; reserved_tasks counts every
    // caller while union_reserved_tasks counts only this one; used memory is total minus free.
    val rt = Runtime.getRuntime
    val n = Json.obj.put("capacity", config.maxConcurrentTasks).put("reserved_tasks", reserved(None))
      .put("union_capacity", config.maxConcurrentTasks).put("union_reserved_tasks", reserved(Some(who)))
      .put("started_at_ms", startedAt).put("uptime_ms", Json.now - startedAt)
    n.putArray("executors")
    n.putObject("resources").put("memory_total_bytes", rt.maxMemory).put("memory_used_bytes", rt.totalMemory - rt.freeMemory)
    n
  }

  private def prepare(body: JsonNode, who: String): JsonNode = synchronized {
    // The body may hold only job_yaml.
    Json.fields(body, Set("job_yaml"))
    val d = YamlDocument.parse(Json.text(body, "job_yaml"))
    val id = Json.text(d, "execution_id")
    // Expired runs are pruned before the duplicate check, so an execution id frees up once its run
    // has passed retention.
    runs.values.removeIf(r => r.finishedAt > 0 && Json.now - r.finishedAt > unionSettings.retentionSeconds * 1000)
    if runs.containsKey(id) then throw UnionFailure(FlightStatusCode.ALREADY_EXISTS, "execution exists")
    // Each step counts as one task: with a maximum of 8 and 6 reserved, a 3-step job makes 9 and
    // is refused.
    if reserved(None) + d.path("steps").size > config.maxConcurrentTasks then
      throw UnionFailure(FlightStatusCode.RESOURCE_EXHAUSTED, "node capacity unavailable")
    // The proxy hops of this call are stored and passed to every task and remote stream of the
    // run.
    val r = Run(id, who, Rpc.proxyHops(), d)
    runs.put(id, r)
    // A run not started within the preparation timeout expires and frees its reserved tasks.
    CompletableFuture.delayedExecutor(unionSettings.preparationTimeoutSeconds, TimeUnit.SECONDS).execute(() =>
      r.synchronized { if r.state == "prepared" then r.cancel.close() })
    // The status is recorded after the expiry timer is set, so the execution store sees the new
    // run as prepared.
    record(r)
    r.status
  }

  private def run(r: Run): JsonNode =
    r.synchronized {
      // All steps are marked running under the lock before any thread starts, so a step that
      // finishes quickly cannot be overwritten back to running; an empty run is at once ready to
      // commit.
      require(r.state == "prepared", s"execution is ${r.state}")
      r.state = if r.steps.isEmpty then "ready_to_commit" else "running"
      r.steps.foreach(s => r.states.put(s.path("id").asText, "running"))
    }
    // One thread per step, bound to the run's cancel.
    r.steps.foreach(s => StreamProtocol.thread(r.cancel, () => step(r, s)))
    r.status

  /**
   * A reused step replays its checkpoint; any other step gets its inputs and runs the executor,
   * and only a normal return marks it finished, while any exception goes to fail.
   */
  private def step(r: Run, s: JsonNode): Unit =
    val id = s.path("id").asText
    try
      if r.reuse(id) then r.replay(id)
      else
        val ins = s.path("inputs").fields.asScala.toVector.map(e => e.getKey -> e.getValue)
        val sources = ins.map((p, v) => p -> input(r, id, p, v)).toMap
        // A textual input "scan:out" binds to task scan, port out; an object input binds to its
        // task and port fields.
        val bindings = ins.map((p, v) =>
          if v.isTextual then p -> InputBinding(Some(v.asText.split(":", 2)(0)), v.asText.split(":", 2)(1))
          else p -> InputBinding(Some(v.path("task").asText), v.path("port").asText)).toMap
        def opt(k: String) = Option(s.get(k)).map(_.asText)
        val params =
          // A params object becomes a LinkedHashMap, keeping key order; any other value gives
          // empty params.
          if s.path("params").isObject then Json.mapper.convertValue(s.path("params"), classOf[java.util.LinkedHashMap[String, AnyRef]])
          else java.util.LinkedHashMap[String, AnyRef]()
        val task = Task(id, bindings, s.path("operator").asText, params, Some(origin), opt("title"), opt("description"),
          r.hops, r.outputPorts(id))
        // emit is bound to this step's id, so frames are routed by step and header port.
        executor.getOrElse(throw IllegalStateException("no executor"))(task, sources, r.emit(id, _), r.cancel, r.sinks)
      r.finish(id)
    catch case NonFatal(e) => r.fail(s, e)

  /** A local `task:port` output, or another node's output stream (`{task, port, origin, producer_identity}`). */
  private def input(r: Run, step: String, port: String, v: JsonNode): FrameSource =
    if v.isTextual then
      val Array(t, p) = v.asText.split(":", 2)
      // A local input reads the producing step's queue; a pair that has no queue is rejected.
      r.queues.getOrElse((t, p), throw IllegalArgumentException("unknown local input"))
    else
      require(v.has("task") && v.has("origin"), "unsupported input")
      val body = Json.obj.put("execution_id", r.id).put("task", Json.text(v, "task")).put("port", Json.text(v, "port"))
      // The remote stream is registered with the run's cancel so teardown closes it; its timeout
      // is the smaller of the run's remaining time and the configured timeout.
      val in = r.cancel.add(client.stream(Json.text(v, "origin"), "output", body, Some(Json.text(v, "producer_identity")),
        math.min(r.cancel.remainingSeconds, unionSettings.timeoutSeconds), r.hops))
      () => in.next().map(OperatorFrames.decode).flatMap { f =>
        StreamProtocol.header(f).path("type").asText match
          case "complete" => None
          case "error" => throw IllegalStateException("input stream failed")
          case t =>
            if t == "data" then r.count(s"$step/inputs/$port", f.data.length)
            Some(f)
      }

  private def cancel(body: JsonNode, who: String): JsonNode =
    // An unknown execution_id gets a cancelled reply with nothing to clean up; a known one must
    // belong to the caller.
    val n = Option(runs.get(Json.text(body, "execution_id"))).map { _ =>
      val r = owned(body, who)
      r.synchronized {
        // Failed runs also become cancelled, while succeeded, cancelled and expired runs keep
        // their state; succeeded and failed steps keep theirs and every other step becomes
        // cancelled.
        if !Terminal(r.state) || r.state == "failed" then r.state = "cancelled"
        r.states.replaceAll((_, v) => if v == "succeeded" || v == "failed" then v else "cancelled")
      }
      r.cancel.fail(CancellationException("cancelled"))
      record(r)
      // Reports whether the sink discard during teardown threw.
      val n = r.status.put("sink_cleanup_complete", !r.cleanupFailed)
      val cp = n.putObject("checkpoints")
      // The checkpoints of succeeded steps are reported as committed, listing the ports kept.
      r.checkpoints.foreach((t, ps) =>
        if r.states.get(t) == "succeeded" then
          val o = cp.putObject(t).put("state", "committed").putArray("outputs")
          ps.foreach(o.add))
      n
    }
    // An execution this node never prepared has nothing to clean up.
    n.getOrElse(Json.obj.put("execution_id", Json.text(body, "execution_id")).put("state", "cancelled").put("sink_cleanup_complete", true))

  def getStream(ctx: FlightProducer.CallContext, t: Ticket, out: FlightProducer.ServerStreamListener, audit: Option[AccessEntry]): Unit =
    // The ticket may hold only type, execution_id, task and port; the caller must be the
    // consumer_identity routed for that port, and each output can be streamed once.
    Rpc.stream(ctx, t, out, audit.fold((_: Throwable) => ())(e => e.failure), (n, who) =>
      Json.fields(n, Set("type", "execution_id", "task", "port"))
      require(n.path("type").asText == Rpc.Prefix + "output", "unknown ticket")
      val r = Option(runs.get(Json.text(n, "execution_id"))).getOrElse(throw UnionFailure(FlightStatusCode.NOT_FOUND, "execution not found"))
      val key = (Json.text(n, "task"), Json.text(n, "port"))
      val consumer = r.steps.find(_.path("id").asText == key._1).map(_.path("output_routes").path(key._2).path("consumer_identity").asText)
      if !consumer.contains(who) then throw UnionFailure(FlightStatusCode.UNAUTHORIZED, "not the consumer of this output")
      if !r.read.add(key) then throw UnionFailure(FlightStatusCode.ALREADY_EXISTS, "output already read")
      val q = r.queues(key)
      val sink = Rpc.Sink(allocator, out, Rpc.Frames)
      try
        sink.start()
        var f = q.next()
        while f.nonEmpty do
          sink.frame(f.get)
          f = q.next()
        sink.frame(StreamProtocol.frame("complete"))
        sink.completed()
      finally sink.close()
    )

  /**
   * Failing every run's cancel runs its teardown and records it; the client and the stores are
   * then closed, and errors from them are ignored.
   */
  def close(): Unit =
    runs.values.asScala.foreach(_.cancel.fail(CancellationException("node closed")))
    Try(client.close())
    (executions.toVector ++ checkpointStore :+ grants).foreach(s => Try(s.close()))
