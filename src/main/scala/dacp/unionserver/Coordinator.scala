/*
 * Runs an Arrow Flight server that accepts job submissions, plans them onto approved member nodes,
 * and drives each job as an `Execution` that checks capacity, prepares, starts, streams results,
 * commits and retries on those members. Client calls enter through the anonymous producer, reach
 * `submit`, and `Execution.start` then runs the attempt loop on its own thread. The `jobs` map and
 * the member states in `observed` are shared between request threads, the two timer tasks and the
 * cleanup pool. Callers construct the coordinator, call `start` to open the endpoint and schedule
 * polling, and call `close` once to stop jobs and free resources in dependency order.
 */
package dacp.unionserver

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

import scala.jdk.CollectionConverters._
import dacp.AccessLogging

/**
 * A plugin environment passed in by the caller is used but left open by `close`; only an
 * environment created here is closed.
 */
final class Coordinator(
    val settings: Settings,
    providedPlugins: Option[xstream.data.PluginEnvironment] = None)
    extends AutoCloseable {
  import java.net.URI
  import java.util.concurrent.{
    ConcurrentHashMap, CancellationException, Executors, TimeUnit
  }
  import java.util.concurrent.atomic.AtomicBoolean
  import org.apache.arrow.flight._
  import org.apache.arrow.memory.RootAllocator
  import org.slf4j.LoggerFactory
  import dacp.{AccessOperations, DacpUri, DatasetPublication, Config, NodeUnionSettings, Producer, UnionWorker, WorkflowInference}
  import dacp.protocol.Metadata
  import dacp.union.{Endpoint, Json, ExecutionFailure, Rpc, UnionFailure, YamlDocument}
  import xstream.engine._
  import xstream.execution.{
    FrameQueue, FrameSource, StreamCancel, StructureInference,
    SinkCommitException, SinkDiscardException, SinkParticipant,
    SinkTransactions, StreamDescriptor, StreamProtocol, InferenceResult,
    ExecutionStoreDefinition, ExecutionStoreProvider, OperatorFrame, OperatorFrames,
    RemoteJobPolicy
  }

  val members = new Members(settings)
  /**
   * Created from the configured plugin directory only when the caller supplied none; `close`
   * relies on `providedPlugins.isEmpty` to decide ownership.
   */
  private val plugins = providedPlugins.getOrElse(new xstream.data.PluginEnvironment(
    settings.pluginDirectory))
  /**
   * With no configured execution store, job history goes to the "file" provider under the
   * "executions" directory of the state path.
   */
  private val storeDefinition = settings.executionStore.getOrElse(ExecutionStoreDefinition(
    "file", Map("directory" -> settings.state.resolve("executions").toString)))
  /**
   * The store provider is looked up by id through the plugin environment and opened with
   * `initialize = false`.
   */
  private[unionserver] val history = new ExecutionHistory(plugins
    .byId(classOf[ExecutionStoreProvider], storeDefinition.provider)
    .open(storeDefinition.settings, initialize = false))
  private[unionserver] val datasets = new MemberDatasets(members)
  private val remote = members.remote
  /**
   * Live jobs keyed by execution id; `submit` inserts and the retention timer removes them.
   */
  private val jobs =
    new ConcurrentHashMap[String, Execution]
  /**
   * Latest polled status per member identity, written only by the poll task in `start` and read by
   * `memberSnapshots` and `Execution.check`.
   */
  private val observed =
    new ConcurrentHashMap[String, JsonNode]
  /**
   * Two scheduled threads: one polls member status, the other checks and expires jobs.
   */
  private val timer = Executors.newScheduledThreadPool(2)
  /**
   * Runs the rollback and checkpoint release that `Execution.stop` queues, so `stop` never blocks
   * on remote calls.
   */
  private val cleanup = Executors.newFixedThreadPool(4)
  private val allocator = new RootAllocator()
  private[unionserver] val routes = new DatasetRoutes(
    settings.state.resolve("dataset-routes"))
  private val uploads = new StreamInputs
  private val proxyCatalog =
    new ProxyCatalog(members, settings, routes, uploads, plugins)
  private val planner = new PublicPlanner(
    members, settings, proxyCatalog, routes, plugins)
  /**
   * Configuration given to the standard producer and the union worker. Incoming executions use
   * their own file store, separate from the coordinator's job history.
   */
  private val publicConfig =
    Config(
      settings.host, settings.port,
      URI.create(settings.publicUrl).getHost,
      Map.empty, settings.cert, settings.key, settings.ca,
      maxConcurrentTasks = 64,
      union = Some(NodeUnionSettings(
        settings.state.resolve("upstream"), settings.timeout,
        settings.retention, settings.preparationTimeout)),
      executionStore = Some(xstream.execution.ExecutionStoreDefinition(
        "file",
        Map("directory" ->
          settings.state.resolve("incoming-executions").toString))),
      checkpointStore = settings.checkpointStore,
      proxies = Some(proxyCatalog),
      plugins = Some(plugins),
      accessLog = Some(settings.state.resolve("access")),
      s3 = settings.s3,
      credentialsDir = Some(settings.credentials.directory),
      credentials = Some(settings.credentials))
  /**
   * Tasks that the worker delegates back to the union are routed to `nested`, which runs them as
   * jobs on a member.
   */
  private val worker = new UnionWorker(
    publicConfig, publicConfig.union.get, allocator,
    Some((task, inputs, emit, cancel, sinks) =>
      nested(task, inputs, emit, cancel, sinks)))
  private val standard = new Producer(publicConfig, allocator, worker = Some(worker))
  /**
   * Action names checked here after `Rpc.Prefix` has been stripped; they are forwarded to the
   * worker rather than handled by the coordinator.
   */
  private val workerActions = Set(
    "membership", "node_status", "planning_profile", "prepare", "start",
    "execution_status", "cancel_execution", "complete_execution",
    "release_checkpoints")
  /**
   * Dispatches Flight calls: listings and flight info go to the standard producer, exchanges to
   * `publicExchange`, and actions and streams are routed by type below.
   */
  private val producer = new NoOpFlightProducer {
    override def listFlights(
        ctx: FlightProducer.CallContext,
        c: Criteria,
        out: FlightProducer.StreamListener[FlightInfo]): Unit =
      standard.listFlights(ctx, c, out)

    override def getFlightInfo(
        ctx: FlightProducer.CallContext,
        d: FlightDescriptor): FlightInfo = standard.getFlightInfo(ctx, d)

    override def doExchange(
        ctx: FlightProducer.CallContext,
        r: FlightStream,
        out: FlightProducer.ServerStreamListener): Unit = {
      publicExchange(ctx, r, out)
    }

    override def doAction(
        ctx: FlightProducer.CallContext,
        a: Action,
        raw: FlightProducer.StreamListener[Result]): Unit = {
      // Each action gets an access-log record, and `out` wraps the raw listener so the result or
      // error is logged against it.
      val audit = publicConfig.accessLog.begin(
        AccessOperations.action(a.getType))
      val out = AccessLogging.results(audit, raw)
      try {
        a.getType match {
        // Any failure here, not only a missing permission, is reported as UNAUTHORIZED with a
        // fixed description.
        case "dacp.nodes" =>
          try {
            Rpc.requirePermission("job:execute")
            out.onNext(new Result(Json.mapper.writeValueAsBytes(planner.nodes)))
            out.onCompleted()
          } catch {
            case scala.util.control.NonFatal(_) =>
              out.onError(CallStatus.UNAUTHORIZED
                .withDescription("access denied").toRuntimeException)
          }
        // The request body is size-checked before it is parsed, and the reply is size-checked
        // after serialisation, both against `StructureInference.MaxBytes`.
        case "dacp.infer" | "dacp.infer_job" =>
          try {
            Rpc.requirePermission("job:execute")
            require(a.getBody.length <= StructureInference.MaxBytes,
              "inference request exceeds 1 MiB")
            val node = Json.mapper.readTree(a.getBody)
            val response =
              // `dacp.infer_job` accepts only an object with exactly one field, a textual
              // `job_yaml`; any extra field fails the `require`.
              if (a.getType == "dacp.infer_job") {
                require(
                  node.isObject && node.size == 1 &&
                    node.path("job_yaml").isTextual,
                  "expected job_yaml")
                RemoteJobPolicy.validateYaml(node.path("job_yaml").asText)
                val plan = xstream.engine.Jobs.parse(
                  node.path("job_yaml").asText)
                // The planner calls this callback during planning, so a client that cancels aborts
                // planning with a `CancellationException`.
                inferPlan(planner.plan(plan, () => {
                  if (ctx.isCancelled) throw new CancellationException
                }).job)
              } else {
                // A single task is planned as a one-step job so that it gets a node placement;
                // `steps.head` is that placed task, which `inferTask` needs.
                val task = WorkflowInference.parseTask(node)
                require(task.localOperator.isEmpty,
                  "Union requires versioned operators")
                val planned = planner.plan(
                  JobPlan(Vector(task), Map.empty), () => {
                    if (ctx.isCancelled) throw new CancellationException
                  }).job.steps.head
                StructureInference.json(inferTask(
                  planned,
                  StructureInference.ports(node.path("inputs"))))
              }
            val bytes = Json.mapper.writeValueAsBytes(response)
            require(bytes.length <= StructureInference.MaxBytes,
              "inference result exceeds 1 MiB")
            out.onNext(new Result(bytes))
            out.onCompleted()
          } catch {
            case scala.util.control.NonFatal(e) =>
              audit.failure(e)
              out.onError(Rpc.failure(e))
          }
        case "dacp.catalog" | "dacp.capabilities" => standard.doAction(ctx, a, out)
        // A worker action is rejected when this union already appears in the proxy hops, or when
        // eight hops have already been taken, which stops forwarding loops between unions.
        case value if workerActions(value.stripPrefix(Rpc.Prefix)) =>
          if (Rpc.proxyHops.contains(members.unionId) ||
              Rpc.proxyHops.size >= 8)
            out.onError(CallStatus.INVALID_ARGUMENT
              .withDescription("proxy cycle or depth limit")
              .toRuntimeException)
          else worker.doAction(ctx, a, out, Some(audit))
        // Remaining actions are parsed by `Rpc.action`, which hands the operation, body and caller
        // to `action`; the audit records `job_id`, falling back to `execution_id`.
        case _ =>
          Rpc.action(ctx, a, out, audit.failure, (op, n, who) => {
            audit.job(n.path("job_id").asText(n.path("execution_id").asText))
            action(op, n, who)
          })
        }
      } catch {
        case scala.util.control.NonFatal(e) =>
          audit.failure(e)
          out.onError(Rpc.failure(e))
      }
    }

    // Tickets that are not Rpc tickets go to the standard producer without an access-log record;
    // Rpc tickets are audited.
    override def getStream(
        ctx: FlightProducer.CallContext,
        t: Ticket,
        raw: FlightProducer.ServerStreamListener): Unit = {
      if (!Rpc.isTicket(t.getBytes)) standard.getStream(ctx, t, raw)
      else {
        val audit = publicConfig.accessLog.begin("job.result.read")
        val out = AccessLogging.stream(audit, raw)
        try {
          if (!Rpc.isTicket(t.getBytes)) standard.getStream(ctx, t, out)
          else {
            val n = Rpc.parse(t.getBytes)
            audit.job(n.path("job_id").asText(n.path("execution_id").asText))
            // Event tickets only relabel the audit operation. Output tickets are served by the
            // worker, and everything else goes to `stream` below.
            if (n.path("type").asText == Rpc.Prefix + "events")
              audit.operation("job.events.read")
            if (n.path("type").asText == Rpc.Prefix + "output") {
              audit.operation("step.output.read")
              worker.getStream(ctx, t, out, Some(audit))
            } else {
              Rpc.stream(ctx, t, out, audit.failure, (n, who) => stream(n, who, out))
            }
          }
        } catch {
          case scala.util.control.NonFatal(e) =>
            audit.failure(e)
            out.error(Rpc.failure(e))
        }
      }
    }
  }
  /**
   * Set only by `start` when S3 is enabled, so `s3Port` is None before that or when S3 is off.
   */
  private var s3: Option[dacp.S3Service] = None
  private val endpoint = new Endpoint(
    settings.host, settings.port, members.tls, allocator, producer,
    Some(settings.credentials))
  private var dashboard: Option[Dashboard] = None
  /**
   * Makes `close` idempotent: only the first caller runs the shutdown sequence.
   */
  private val closed = new AtomicBoolean

  /**
   * Lists the identity and URL of every configured member, whatever its approval state.
   */
  private[unionserver] def websiteDirectorySources: JsonNode = {
    val n = Json.obj()
    val sources = n.putArray("sources")
    members.all.foreach { m =>
      sources.addObject()
        .put("identity", m.path("identity").asText)
        .put("url", m.path("url").asText)
    }
    n
  }

  /**
   * Returns None when the proxy catalog has no directory for the identity. Otherwise each dataset
   * gets a URI with scheme `dacp`, the public URL's host and port, and "/" plus the dataset name
   * as its path; a public URL without a port yields port -1, which `URI` omits.
   */
  private[unionserver] def websiteMemberDirectory(identity: String):
      Option[JsonNode] = {
    proxyCatalog.memberDirectory(identity).map { datasets =>
      val n = Json.obj()
        .put("observed_at_ms", Json.now)
      val entries = n.putArray("datasets")
      datasets.foreach { d =>
        val uri = new URI(settings.publicUrl)
        val publicUri = new URI(
          "dacp", null, uri.getHost, uri.getPort, "/" + d.name, null, null
        ).toASCIIString
        entries.addObject()
          .put("name", d.name)
          .put("uri", publicUri)
          .put("description", d.description)
      }
      n
    }
  }

  def s3Port: Option[Int] = s3.map(_.port)

  /**
   * Each member is shown with its last polled status, or with a copy of its configuration marked
   * `state` unknown and `observed_at_ms` 0 if no poll has succeeded yet; the result is ordered by
   * URL.
   */
  private[unionserver] def memberSnapshots: Vector[JsonNode] =
    members.all
      .map(m =>
        Option(observed.get(m.path("identity").asText)).getOrElse(
          m.deepCopy[ObjectNode]
            .put("state", "unknown")
            .put("observed_at_ms", 0)))
      .sortBy(_.path("url").asText)

  /**
   * Adds a rendered graph only when the record holds a textual `submitted_job_yaml`; a script that
   * cannot be rendered gets a fixed error field instead of failing the caller.
   */
  private def addLogicalPlan(n: ObjectNode): Unit =
    Option(n.get("submitted_job_yaml"))
      .filter(_.isTextual)
      .foreach { source =>
        try n.set[JsonNode](
          "logical_plan",
          xstream.engine.RecordedJobGraph(source.asText))
        catch {
          case scala.util.control.NonFatal(_) =>
            n.put("logical_plan_error", "Stored script cannot be rendered")
        }
      }

  /**
   * Returns the 100 most recently created live jobs, newest first, without the bulky per-node
   * status.
   */
  private[unionserver] def jobSnapshots: Vector[JsonNode] =
    jobs.values.asScala.toVector
      .sortBy(j => -j.created).take(100)
      .map { j =>
        val n = j.dashboardSnapshot.asInstanceOf[ObjectNode]
        n.remove("nodes")
        n
      }

  /**
   * History is consulted first and live jobs second. The record is deep-copied before the logical
   * plan is added, so neither stored record is modified.
   */
  private[unionserver] def jobSnapshot(id: String): Option[JsonNode] =
    history.get(id)
      .orElse(Option(jobs.get(Json.id(id))).map(_.dashboardSnapshot))
      .map { record =>
        val copy = record.deepCopy[ObjectNode]
        addLogicalPlan(copy)
        copy
      }

  /**
   * History entries are copied and stripped of `nodes` and `events`, so a page stays small.
   */
  private[unionserver] def historyPage(offset: Int, limit: Int): JsonNode = {
    val n = Json.obj()
      .put("offset", offset)
      .put("limit", limit)
    val records = n.putArray("jobs")
    history.list(offset, limit).foreach { j =>
      val summary = j.deepCopy[ObjectNode]
      summary.remove("nodes")
      summary.remove("events")
      records.add(summary)
    }
    n
  }

  /**
   * Merges the latest 100 history records with live jobs, where a live snapshot replaces the saved
   * one with the same id because it is on the right of `++`, then keeps the 100 newest. The
   * staleness window is three poll intervals but at least 5000 ms; for example a 1000 ms poll
   * gives 5000 and a 2500 ms poll gives 7500.
   */
  private[unionserver] def nodeTopology: JsonNode = {
    val saved = history.list(0, 100)
      .map(j => j.path("job_id").asText -> j).toMap
    val live = jobs.values.asScala
      .map(j => j.id -> j.dashboardSnapshot).toMap
    val recent = (saved ++ live).values.toVector
      .sortBy(j => -j.path("created_at_ms").asLong)
      .take(100)
    val n = NodeTopology.build(
      memberSnapshots, recent, Json.now,
      math.max(settings.pollMs * 3L, 5000L)).asInstanceOf[ObjectNode]
    // Participation counts use every stored record plus live jobs, not only the recent 100,
    // counting the jobs whose `nodes` object has the member's identity as a key.
    val all = (history.store.records.map(j => j.path("job_id").asText -> j).toMap ++
      live).values
    n.set("union_edges",
      NodeTopology.unionEdges(
        memberSnapshots, recent, members.tls.identity))
    n.set("union", Json.obj()
      .put("identity", members.tls.identity)
      .put("kind", "union"))
    val counts = n.putObject("participation")
    memberSnapshots.foreach { member =>
      val id = member.path("identity").asText
      counts.put(
        id,
        all.count(job => job.path("nodes").has(id)))
    }
    n
  }

  /**
   * `job_limit` 100 matches the cut that `jobSnapshots` applies to the embedded job list.
   */
  private[unionserver] def overview: JsonNode = {
    val n = Json.obj()
      .put("union_id", members.unionId)
      .put("flight_uri", settings.publicUrl)
      .put("at_ms", Json.now)
      .put("poll_interval_ms", settings.pollMs)
      .put("retention_seconds", settings.retention)
      .put("job_count", jobs.size)
      .put("job_limit", 100)
      .put("active_jobs", jobs.values.asScala.count(!_.terminal))
      .put("succeeded_jobs",
        jobs.values.asScala.count(_.snapshot.path("state").asText == "succeeded"))
    val ms = n.putArray("members")
    memberSnapshots.foreach(ms.add)
    val js = n.putArray("jobs")
    jobSnapshots.foreach(js.add)
    n
  }

  /**
   * Handles a job submitted over DoExchange. The descriptor command is a protobuf
   * `OperatorRequest`; the job is validated, planned and submitted, and its result frames are then
   * streamed back on the same call, so the caller never needs a separate results ticket.
   */
  private def publicExchange(
      ctx: FlightProducer.CallContext,
      reader: FlightStream,
      out: FlightProducer.ServerStreamListener): Unit = {
    var job: Execution = null
    val audit = publicConfig.accessLog.begin("job.submit")
    val sink = new Rpc.Sink(allocator, out, Rpc.Frames)
    try {
      Rpc.requireClient()
      Rpc.requirePermission("job:execute")
      val owner = Rpc.identity()
      require(
        reader.getDescriptor.isCommand &&
          reader.getDescriptor.getCommand.length <= Rpc.MaxJson,
        "invalid job request")
      val request =
        Metadata.OperatorRequest.parseFrom(reader.getDescriptor.getCommand)
      require(request.hasJobYaml, "submit a job definition")
      val body = Json.obj().put("job_yaml", request.getJobYaml)
      if (!request.getExecutionPolicyYaml.isEmpty)
        body.set(
          "execution_policy",
          YamlDocument.parse(request.getExecutionPolicyYaml.toStringUtf8))
      RemoteJobPolicy.validateYaml(request.getJobYaml)
      // This first policy parse checks the submitted policy against the unplanned job and discards
      // the result, so a bad policy fails before planning; the policy is parsed again against the
      // planned job.
      val preliminary =
        xstream.engine.Jobs.parse(request.getJobYaml)
      xstream.engine.ExecutionPolicy.parse(
        Option(body.get("execution_policy")).getOrElse(Json.obj()),
        preliminary)
      val planned = planner.plan(preliminary, () => {
        if (ctx.isCancelled) throw new CancellationException
      })
      val plan = planned.job
      val policy = xstream.engine.ExecutionPolicy.parse(
        Option(body.get("execution_policy")).getOrElse(Json.obj()), plan)
      // Jobs with automatic retries can emit `attempt_failed` frames, so the client must declare
      // itself retry-aware.
      require(policy.maxRetries == 0 || request.getRetryAware,
        "automatic retries require a retry-aware client")
      val result = submit(
        plan, owner, render(plan), policy, Rpc.proxyHops,
        submittedScript = Some(request.getJobYaml),
        decisions = planned.decisions,
        optimization = planned.optimization).snapshot
      job = owned(result.path("job_id").asText, owner)
      audit.job(job.id)
      require(!job.requiresRetryAwareness || request.getRetryAware,
        "retry-aware client required")
      // `claimed` is shared with the results-ticket path, so a job's output can be consumed
      // exactly once, whichever path comes first.
      require(job.claimed.compareAndSet(false, true), "results already consumed")
      val current = job
      // If the client cancels the exchange, the job is stopped as cancelled.
      out.setOnCancelHandler(() => { current.stop("cancelled"); () })
      sink.start()
      // The first frame carries the new execution id with an empty port and an empty body, so the
      // client learns the id before any data arrives.
      sink.frame(xstream.execution.OperatorFrame(
        Json.mapper.writeValueAsBytes(
          Json.obj().put("type", "execution").put("port", "")
            .put("execution_id", job.id)),
        Array.emptyByteArray))
      // Each frame header gets the execution id, and node error texts are replaced with fixed
      // messages so that member details do not reach the client.
      var f = job.output.next()
      while (f.nonEmpty) {
        val h = xstream.execution.StreamProtocol.header(f.get)
          .deepCopy[ObjectNode]
        h.put("execution_id", job.id)
        if (h.has("error")) h.put("error", "task execution failed")
        if (h.has("message"))
          h.put(
            "message",
            "execution attempt failed; discard partial output before retry")
        sink.frame(xstream.execution.OperatorFrame(
          Json.mapper.writeValueAsBytes(h), f.get.data))
        f = job.output.next()
      }
      sink.completed()
      audit.finish("completed")
    } catch {
      // On failure a job that is still running is stopped, as cancelled if either side cancelled
      // and as failed otherwise; the exception is then mapped to a Flight status.
      case scala.util.control.NonFatal(e) =>
        audit.failure(e)
        if (job != null && !job.terminal) {
          val reason =
            if (ctx.isCancelled || out.isCancelled) "cancelled" else "failed"
          job.stop(reason)
        }
        audit.finish("failed")
        val status = e match {
          case u: UnionFailure
              if u.code == FlightStatusCode.UNAUTHORIZED ||
                u.code == FlightStatusCode.UNAUTHENTICATED =>
            CallStatus.UNAUTHORIZED
          case _: IllegalArgumentException => CallStatus.INVALID_ARGUMENT
          case _: java.util.concurrent.CancellationException =>
            CallStatus.CANCELLED
          case _: java.util.concurrent.TimeoutException =>
            CallStatus.TIMED_OUT
          case _ => CallStatus.UNAVAILABLE
        }
        // No error is sent to a listener the client has already cancelled. The sink is closed in
        // every case by the `finally`.
        if (!out.isCancelled) {
          out.error(status
            .withDescription("Union request failed or unavailable")
            .toRuntimeException)
        }
    } finally sink.close()
  }

  /**
   * Serialises a plan to YAML with inputs written as "task:port"; every input must come from an
   * upstream step. Plan outputs become inputs of an extra client-sink step whose id avoids the
   * existing step ids: "client_sink", or "client_sink_1" if that is taken, and so on.
   */
  private def render(plan: JobPlan): String = {
    val n = Json.obj().put("name", plan.name)
    val steps = n.putArray("steps")
    plan.steps.foreach { t =>
      val v = steps.addObject()
        .put("id", t.id)
        .put("operator", t.operator)
      t.title.foreach(v.put("title", _))
      t.description.foreach(v.put("description", _))
      t.node.foreach(v.put("node", _))
      v.set("params", Json.mapper.valueToTree(t.params))
      val inputs = v.putObject("inputs")
      t.inputs.foreach { case (p, b) =>
        require(b.task.nonEmpty,
          "job inputs require upstream steps")
        inputs.put(p, b.task.get + ":" + b.port)
      }
    }
    if (plan.outputs.nonEmpty) {
      val used = plan.steps.map(_.id).toSet
      val id = Iterator.from(0)
        .map(i => if (i == 0) "client_sink" else s"client_sink_$i")
        .find(!used(_)).get
      val sink = steps.addObject()
        .put("id", id)
        .put("operator", xstream.engine.Jobs.ClientSink)
      val inputs = sink.putObject("inputs")
      plan.outputs.foreach { case (p, r) =>
        inputs.put(p, r._1 + ":" + r._2)
      }
    }
    YamlDocument.dump(n)
  }

  // Runs a delegated task as a nested job on the first approved member.
  private def nested(
      task: Task,
      inputs: Map[String, FrameSource],
      emit: OperatorFrame => Unit,
      cancel: StreamCancel,
      sinks: SinkTransactions): Unit = {
    // Only members whose current inspection says approved are candidates; the one with the
    // alphabetically first identity is chosen, so the choice is deterministic.
    val candidates = members.all
      .map(members.inspect)
      .filter(_.path("state").asText == "approved")
    require(candidates.nonEmpty, "no execution node for delegated task")
    val member = candidates
      .sortBy(_.path("identity").asText)
      .head
    // Registers the parent's input streams under an upload id, so the chosen member can read them
    // back through this union's public URL.
    val upload = uploads.register(
      member.path("identity").asText, inputs)
    var j: Execution = null
    try {
      val ports = task.outputPorts
      // One reader step per input port, in sorted port order; for example, ports "a" and "b"
      // become `read_0` and `read_1`, reading from ".../upload/a" and ".../upload/b" on the
      // member's data origin.
      val readers = inputs.keys.toVector.sorted.zipWithIndex.map {
        case (p, i) =>
          val params = new java.util.LinkedHashMap[String, AnyRef]
          params.put("uri", settings.publicUrl.stripSuffix("/") + "/" + upload + "/" + p)
          params.put("view", inputsView(upload, p))
          Task(s"read_$i", Map.empty,
            xstream.engine.Jobs.ItemSource, params,
            Some(member.path("data_origin").asText))
      }
      // The delegated task is rewired to read each port from its reader and is placed on the same
      // member as the readers.
      val t = task.copy(
        inputs = inputs.keys.toVector.sorted.zip(readers).map {
          case (p, r) => p -> InputBinding(task = Some(r.id))
        }.toMap,
        node = Some(member.path("data_origin").asText))
      val plan = JobPlan(
        readers :+ t,
        ports.map(p => p -> ((t.id, p))).toMap)
      // The nested job may run no longer than the server limit or the parent's remaining time,
      // whichever is smaller.
      val policy = xstream.engine.ExecutionPolicy.parse(
        Json.obj().put(
          "timeout_seconds",
          math.min(settings.timeout, cancel.remainingSeconds)),
        plan)
      // Passing the parent's sink transactions as `deferred` makes the nested job stop at
      // `ready_to_commit`, so its sinks commit or discard with the parent.
      j = submit(
        plan, members.tls.identity,  render(plan), policy,
        task.proxyPath, deferred = Some(sinks))
      val current = j
      // Cancelling the parent stops the nested job if it is still running.
      cancel.add(new AutoCloseable {
        override def close(): Unit =
          if (!current.terminal) current.stop("cancelled")
      })
      // Frames are forwarded to the parent, except the nested job's "complete" frame, because the
      // parent produces its own.
      var f = j.output.next()
      while (f.nonEmpty) {
        cancel.active()
        if (
            xstream.execution.StreamProtocol.header(f.get)
              .path("type")
              .asText != "complete"
        ) {
          emit(f.get)
        }
        f = j.output.next()
      }
    } finally {
      // A job that is staged for the parent's commit is left alone; any other unfinished job is
      // stopped. The upload is always unregistered.
      if (j != null && !j.terminal && !j.staged) j.stop("cancelled")
      uploads.remove(upload)
    }
  }

  /**
   * Asks the member that owns a task's placement to infer its output structure. The task must be
   * placed on a known, approved member, and the reply must be a single result within `MaxBytes`;
   * the call times out after 120 seconds.
   */
  private def inferTask(
      task: Task,
      inputs: Map[String, StreamDescriptor]): InferenceResult = {
    val node = task.node.getOrElse(
      throw new IllegalArgumentException("inference requires placement"))
    val member = members.all
      .find(_.path("data_origin").asText == DacpUri.node(node))
      .getOrElse(throw new IllegalArgumentException("unknown inference node"))
    require(
      members.inspect(member).path("state").asText == "approved",
      "inference member is not approved")
    val client = remote.dataClient(
      member.path("url").asText, Some(member.path("identity").asText))
    val rs = client.doAction(
      new Action(
        "dacp.infer",
        Json.mapper.writeValueAsBytes(WorkflowInference.taskJson(task, inputs))),
      org.apache.arrow.flight.CallOptions.timeout(
        120, java.util.concurrent.TimeUnit.SECONDS))
    require(rs.hasNext, "missing member inference response")
    val raw = rs.next.getBody
    require(raw.length <= StructureInference.MaxBytes && !rs.hasNext,
      "invalid member inference response")
    StructureInference.result(Json.mapper.readTree(raw))
  }

  /**
   * Propagates structures through the plan, calling `inferTask` for each task.
   */
  private def inferPlan(plan: JobPlan): JsonNode =
    WorkflowInference.propagate(plan, inferTask)

  private def inputsView(upload: String, port: String): String =
    uploads.view(upload, port)

  private def denied(): Nothing =
    throw new UnionFailure(
      FlightStatusCode.UNAUTHORIZED, "client identity denied")

  /**
   * Unknown ids fail with NOT_FOUND; a job owned by another identity fails through `denied` with
   * UNAUTHORIZED.
   */
  private def owned(id: String, who: String): Execution = {
    val j = Option(jobs.get(Json.id(id)))
      .getOrElse(
        throw new UnionFailure(
          FlightStatusCode.NOT_FOUND, "job unavailable"))
    if (j.owner != who) denied()
    j
  }

  /**
   * `job_status` and `cancel_job` need only the self-management permission, while every other
   * operation needs `job:execute`. `submit` plans with a no-op cancellation callback, unlike the
   * exchange path.
   */
  private def action(op: String, n: JsonNode, who: String): JsonNode = {
    Rpc.requirePermission(
      if (Set("job_status", "cancel_job")(op)) "job:manage:self"
      else "job:execute")
    val result = op match {
    case "submit" =>
      Json.fields(n, Set("job_yaml"), Set("execution_policy_yaml"))
      val script = Json.text(n, "job_yaml")
      RemoteJobPolicy.validateYaml(script)
      val plan = xstream.engine.Jobs.parse(script)
      val rawPolicy = Option(n.get("execution_policy_yaml"))
        .map { v =>
          require(v.isTextual, "execution_policy_yaml must be text")
          YamlDocument.parse(v.asText)
        }
        .getOrElse(Json.obj())
      val planned = planner.plan(plan, () => ())
      val executionPlan = planned.job
      submit(
        executionPlan, who, render(executionPlan),
        xstream.engine.ExecutionPolicy.parse(rawPolicy, executionPlan),
        Rpc.proxyHops, Some(script), decisions = planned.decisions,
        optimization = planned.optimization).snapshot
    case "job_status" | "cancel_job" =>
      Json.fields(n, Set("job_id"))
      val j = owned(Json.text(n, "job_id"), who)
      if (op == "cancel_job") j.stop("cancelled")
      j.snapshot
    case _ =>
      throw new UnionFailure(
        FlightStatusCode.UNIMPLEMENTED, "unknown Union action")
    }
    // Results of the three job operations are passed through `publicStatus`, so internal fields
    // never reach the caller.
    if (Set("submit", "job_status", "cancel_job")(op)) publicStatus(result)
    else result
  }

  /**
   * Builds the client view of a job status. Internal fields are removed, failures are reduced to
   * their public copy, each attempt is limited to five listed keys plus a public failure, and
   * per-node step maps are flattened into a list; for example, nodes `{A: {steps: {s1:
   * "running"}}}` become steps `[{id: s1, state: running}]`.
   */
  private def publicStatus(value: JsonNode): JsonNode = {
    val n = value.deepCopy[ObjectNode]
    n.remove("nodes")
    n.remove("error")
    n.remove("message")
    n.remove("job_yaml")
    n.remove("task_definitions")
    if (value.path("failure").isObject)
      n.set("failure", ExecutionFailure.publicCopy(value.path("failure")))
    val attempts = n.putArray("attempts")
    value.path("attempts").elements.asScala.foreach { a =>
      val safe = Json.obj()
      Vector(
        "attempt_id", "state", "started_at_ms", "finished_at_ms",
        "retry_index")
        .foreach(k =>
          Option(a.get(k)).foreach(safe.set[JsonNode](k, _)))
      if (a.path("failure").isObject)
        safe.set("failure", ExecutionFailure.publicCopy(a.path("failure")))
      attempts.add(safe)
    }
    // Steps are read from the original `value`, because `nodes` has already been removed from the
    // copy.
    val states = n.putArray("steps")
    value.path("nodes").elements.asScala.foreach { v =>
      v.path("steps").fields.asScala.foreach { e =>
        states.addObject()
          .put("id", e.getKey)
          .put("state", e.getValue.asText)
      }
    }
    n
  }

  /**
   * Serves Rpc stream tickets for the job's events and results. Both require self-management
   * permission and ownership of the job.
   */
  private def stream(
      n: JsonNode,
      who: String,
      listener: FlightProducer.ServerStreamListener): Unit = {
    Rpc.requirePermission("job:manage:self")
    val kind = Json.text(n, "type")
    kind match {
    case "dacp.union.events" =>
      // The event cursor must lie between 0 and the job's current sequence, as checked by
      // `validateCursor`.
      Json.fields(n, Set("type", "job_id", "after"))
      val after = Json.number(n, "after", 0L, Long.MaxValue)
      val j = owned(Json.text(n, "job_id"), who)
      j.validateCursor(after)
      val sink = new Rpc.Sink(allocator, listener, Rpc.Events)
      try {
        sink.start()
        j.events(after, sink)
        sink.completed()
      } finally sink.close()
    // The results stream claims the job's output once, as the exchange path does, and requires
    // `retry_aware` to be true when the job has retries.
    case "dacp.union.results" =>
      Json.fields(
        n,
        Set("type", "job_id"),
        Set("retry_aware"))
      val j = owned(Json.text(n, "job_id"), who)
      require(
        !n.has("retry_aware") || n.path("retry_aware").isBoolean,
        "retry_aware must be boolean")
      require(
        !j.requiresRetryAwareness || n.path("retry_aware").asBoolean(false),
        "automatic retries require an explicit retry-aware result callback")
      if (!j.claimed.compareAndSet(false, true))
        throw new UnionFailure(
          FlightStatusCode.ALREADY_EXISTS, "results already consumed")
      val complete = new AtomicBoolean
      // A client cancel stops the job only while frames are still outstanding; after completion it
      // has no effect.
      listener.setOnCancelHandler { () => if (!complete.get) j.stop("cancelled"); () }
      val sink = new Rpc.Sink(allocator, listener, Rpc.Frames)
      try {
        sink.start()
        var f = j.output.next()
        while (f.nonEmpty) {
          val h = xstream.execution.StreamProtocol.header(f.get)
            .deepCopy[ObjectNode]
          if (h.has("message"))
            h.put(
              "message",
              "execution attempt failed; discard partial output before retry")
          if (h.has("error")) h.put("error", "task execution failed")
          sink.frame(xstream.execution.OperatorFrame(
            Json.mapper.writeValueAsBytes(h), f.get.data))
          f = j.output.next()
        }
        complete.set(true)
        sink.completed()
      } catch {
        // When the job itself failed or expired with a recorded failure, the stream error is a
        // "key=value; ..." detail string from the failure's fields, with TIMED_OUT for expired and
        // INTERNAL otherwise; any other error is rethrown unchanged.
        case scala.util.control.NonFatal(e) =>
          val status = j.snapshot
          val failure = status.path("failure")
          if (
              Set("failed", "expired")(status.path("state").asText) &&
                failure.isObject
          ) {
            val detail = Vector(
              "phase", "message", "step_id", "operator", "node",
              "request_id", "execution_id")
              .flatMap(k => Option(failure.get(k)).map(k + "=" + _.asText))
              .mkString("; ")
            throw new UnionFailure(
              if (status.path("state").asText == "expired") {
                FlightStatusCode.TIMED_OUT
              } else FlightStatusCode.INTERNAL,
              detail)
          }
          throw e
      } finally {
        sink.close()
        if (!complete.get) j.stop("cancelled")
      }
    case _ =>
      throw new UnionFailure(
        FlightStatusCode.UNIMPLEMENTED, "unknown Union ticket")
    }
  }

  /**
   * Synchronised on the coordinator, so the capacity check and the insertion into `jobs` are
   * atomic. Only steps reachable from the plan roots are checked for publication rights. The
   * timeout defaults to the server limit, may not exceed it, and is written into the effective
   * policy. The `Execution` constructor validates the plan, so an invalid plan throws before the
   * job is stored.
   */
  private def submit(
      plan: JobPlan,
      owner: String,
      script: String,
      policy: xstream.engine.ExecutionPolicy,
      path: Vector[String] = Vector.empty,
      submittedScript: Option[String] = None,
      decisions: Vector[PlacementDecision] = Vector.empty,
      optimization: JsonNode = Json.obj(),
      deferred: Option[SinkTransactions] = None): Execution =
    synchronized {
      val required = scala.collection.mutable.Set.empty[String]
      // Depth-first walk; `required.add` returns false for a step already seen, which stops
      // repeated visits in shared subgraphs.
      def visit(id: String): Unit = if (required.add(id)) {
        xstream.engine.Jobs.dependencies(
          plan.steps.find(_.id == id).get).foreach(visit)
      }
      xstream.engine.Jobs.roots(plan).foreach(visit)
      // Source trust applies only to authenticated calls by an active token principal listed in
      // `trustedJobSources`; every other caller gets the default per-task publication check.
      val sourceTrust =
        if (!Rpc.isAuthenticatedCall) Set.empty[String]
        else if (Rpc.principal.kind == "token" && Rpc.principal.active()) {
          settings.trustedJobSources.getOrElse(
            Rpc.principal.subject, Set.empty)
        } else Set.empty[String]
      val approvedOrigins =
        if (sourceTrust.isEmpty) Set.empty[String]
        else members.all.map(members.inspect)
          .filter(_.path("state").asText == "approved")
          .map(_.path("data_origin").asText).toSet
      // With trust, each distinct read or input URI is allowed when the union itself is trusted,
      // or when its origin is both trusted for this token and an approved member.
      plan.steps.filter(t => required(t.id)).foreach { t =>
        if (sourceTrust.isEmpty)
          DatasetPublication.requireTask(publicConfig, allocator, t)
        else {
          val resolved = xstream.engine.Jobs.resolveReads(
            JobPlan(Vector(t), Map.empty), settings.publicUrl).steps.head
          val sources = xstream.engine.Jobs.readBinding(resolved)
            .flatMap(_.uri).toSeq ++
            resolved.inputs.values.flatMap(_.uri)
          sources.distinct.foreach { uri =>
            val origin = DacpUri.origin(uri)
            DatasetPublication.requireUri(
              publicConfig, allocator, uri,
              DatasetPublication.trustedUnion ||
                (sourceTrust(origin) && approvedOrigins(origin)))
          }
        }
      }
      // Refuses new jobs when 4096 are retained, including finished ones awaiting expiry, or when
      // 64 are not yet terminal.
      if (
          jobs.size >= 4096 ||
            jobs.values.asScala.count(!_.terminal) >= 64
      ) {
        throw new UnionFailure(
          FlightStatusCode.RESOURCE_EXHAUSTED,
          "union job capacity unavailable")
      }
      val timeout = policy.timeoutSeconds.getOrElse(settings.timeout)
      require(
        timeout <= settings.timeout,
        "timeout_seconds exceeds Union server limit")
      val effective = policy.effective.deepCopy[ObjectNode]
        .put("timeout_seconds", timeout)
      val j = new Execution(
        Json.uuid(), owner, plan, script,
        policy.copy(effective = effective), path, submittedScript,
        decisions, optimization, deferred)
      jobs.put(j.id, j)
      j.start()
      j
    }

  /**
   * Starts the endpoint, worker, dashboard and optional S3 service in that order; if any fails,
   * everything is closed and the error rethrown, and no timers are scheduled.
   */
  def start(): Unit = {
    try {
      endpoint.start()
      worker.start()
      dashboard = settings.web.map(new Dashboard(_, this))
      dashboard.foreach(_.start())
      if (settings.s3.enabled) {
        val service =
          new dacp.S3Service(publicConfig, endpoint.boundPort, allocator)
        s3 = Some(service)
        service.start()
      }
    } catch {
      case scala.util.control.NonFatal(e) => close(); throw e
    }
    // The member poll runs immediately and then every `pollMs`. It drops statuses of members no
    // longer configured before refreshing the rest; errors are logged so the schedule keeps
    // running.
    timer.scheduleWithFixedDelay(
      () => try {
        val current = members.all
        val ids = current.map(_.path("identity").asText).toSet
        observed.keySet.asScala
          .filterNot(ids).foreach(observed.remove)
        current.foreach { m =>
          val status = members.inspect(m)
          observed.put(status.path("identity").asText, status)
        }
      } catch {
        case scala.util.control.NonFatal(e) =>
          LoggerFactory.getLogger(getClass).error(
            "Background request failed: operation=union.poll " +
              s"request_id=${Json.uuid()} job_id=unavailable",
            e)
      },
      0, settings.pollMs, TimeUnit.MILLISECONDS)
    // Every 100 ms each job runs `check`. Terminal jobs finished more than `retention` seconds ago
    // (3600 s is 3,600,000 ms) are removed and released; `remove(id, j)` deletes only while the
    // map still holds that same job.
    timer.scheduleWithFixedDelay(
      () => jobs.values.asScala.foreach { j =>
        try {
          j.check()
          if (
              j.terminal &&
                Json.now - j.finished > settings.retention * 1000L
          ) {
            jobs.remove(j.id, j)
            j.release()
          }
        } catch {
          case scala.util.control.NonFatal(e) =>
            LoggerFactory.getLogger(getClass).error(
              "Background request failed: operation=union.check " +
                s"request_id=${Json.uuid()} job_id=${j.id}",
              e)
        }
      },
      100, 100, TimeUnit.MILLISECONDS)
    println(
      s"union ${members.unionId} listening on ${settings.publicUrl}; " +
      s"identity ${members.tls.identity}")
  }

  /**
   * Order matters: services and the timer stop first, jobs are stopped (queuing rollbacks) before
   * the endpoint closes, the cleanup pool gets five seconds to finish those rollbacks, and the
   * allocator closes last, after everything that holds Arrow buffers.
   */
  override def close(): Unit = if (closed.compareAndSet(false, true)) {
    s3.foreach(_.close())
    dashboard.foreach(_.close())
    worker.close()
    timer.shutdownNow()
    jobs.values.asScala.foreach(_.stop("cancelled"))
    endpoint.close()
    jobs.values.asScala.foreach(_.release())
    cleanup.shutdown()
    if (!cleanup.awaitTermination(5, TimeUnit.SECONDS))
      cleanup.shutdownNow()
    publicConfig.close()
    routes.close()
    members.close()
    settings.credentials.close()
    history.close()
    if (providedPlugins.isEmpty) plugins.close()
    allocator.close()
  }

  /**
   * One submitted job. The constructor rejects invalid plans, resolves each step's member from the
   * members known at construction, and opens the history record. Per-attempt fields are reset by
   * `start` before each retry; `state` changes only under the object's lock.
   */
  private[unionserver] final class Execution(
      val id: String,
      val owner: String,
      plan: JobPlan,
      script: String,
      policy: xstream.engine.ExecutionPolicy,
      incomingPath: Vector[String],
      submittedScript: Option[String],
      placementDecisions: Vector[PlacementDecision],
      optimization: JsonNode,
      deferred: Option[SinkTransactions]
  ) {
    // The incoming path may hold at most seven other unions; with this union added, `proxyPath`
    // has at most eight entries.
    require(
      !incomingPath.contains(members.unionId) && incomingPath.size < 8,
      "proxy cycle or depth limit")
    private val proxyPath = incomingPath :+ members.unionId
    private val timeout = policy.timeoutSeconds.getOrElse(settings.timeout)
    require(
      !plan.hasInlineDefinitions,
      "remote execution rejects inline definitions")
    require(
      plan.steps.forall(t =>
        t.inlineOperator.isEmpty && t.node.nonEmpty &&
          t.localOperator.isEmpty),
      "union steps require explicit node and versioned operator")
    /**
     * Attempt-scoped fields: `start` sets a fresh `attemptId` and increments `retryCount` before
     * each retry.
     */
    @volatile private var attemptId = id
    @volatile private var retryCount = 0
    @volatile private var attemptStarted = false
    @volatile private var attemptStartedAt = 0L
    private val attempts = scala.collection.mutable.ArrayBuffer
      .empty[JsonNode]
    /**
     * Steps whose checkpointed outputs a node reported as committed during `rollback`; they shrink
     * `needed` and feed `reused` on the next attempt.
     */
    private var committedCheckpoints = Set.empty[String]
    private def needed =
      CheckpointRecovery.needed(
        plan, policy.checkpoints, committedCheckpoints)
    /**
     * A committed step is reused only if every output connected to it in the plan is a
     * checkpointed port in the policy.
     */
    private def reused = committedCheckpoints.filter { id =>
      val connected =
        xstream.engine.ExecutionPolicy.connected(plan).filter(_._1 == id)
      connected.nonEmpty &&
        connected.subsetOf(policy.checkpoints)
    }
    /**
     * Steps the current attempt must still run, given the committed checkpoints; `nodes`,
     * `definition` and `capacity` all work from this set.
     */
    private def activeTasks = plan.steps.filter(t => needed(t.id))
    private val checkpointNodes =
      new ConcurrentHashMap[String, JsonNode]
    /**
     * Members keyed by data origin, captured once at construction; later membership changes are
     * detected by `check`, not reflected here.
     */
    private val known = members.all
      .map(n => n.path("data_origin").asText -> n).toMap
    private val placements = plan.steps.map { t =>
      t.id -> known.getOrElse(
        DacpUri.node(t.node.get),
        throw new IllegalArgumentException("task node is not configured"))
    }.toMap
    private def identity(n: JsonNode): String = n.path("identity").asText
    private def url(n: JsonNode): String = n.path("url").asText
    // A step that reads an item source owned by a known member must be placed on that member;
    // sources outside the member set are not constrained.
    plan.steps.foreach { t =>
      xstream.engine.Jobs.readBinding(t).foreach { b =>
        val origin = DacpUri.origin(b.uri.get)
        require(
          !known.contains(origin) ||
            origin == placements(t.id).path("data_origin").asText,
          "member item_source must execute at the data owner")
      }
    }
    /**
     * One entry per distinct member identity that hosts an active task.
     */
    private def nodes =
      activeTasks.map(t => placements(t.id)).toVector
        .groupBy(identity).values.map(_.head).toVector
    /**
     * Maps each produced (task, port) to the identity that consumes it: the member running the
     * consuming step, or this union for plan outputs. A second consumer of the same port is
     * rejected, and input URIs must come from the union or a known member. The map is rebuilt on
     * each access.
     */
    private def consumers = {
      val result = scala.collection.mutable.Map.empty[(String, String), String]
      def connect(key: (String, String), who: String): Unit = {
        require(!result.contains(key), "output fan-out unsupported")
        result(key) = who
      }
      activeTasks.filterNot(t => reused(t.id)).foreach { t =>
        t.inputs.values.foreach { b =>
          b.task.foreach { parent =>
            connect((parent, b.port), identity(placements(t.id)))
          }
          b.uri.foreach { u =>
            require(
              DacpUri.origin(u) == settings.publicUrl ||
                known.contains(DacpUri.origin(u)),
              "unknown input node")
          }
        }
      }
      plan.outputs.values.foreach { key =>
        connect(key, members.tls.identity)
      }
      result.toMap
    }
    // Limits the total of step inputs and consumer routes to 1024.
    require(
      plan.steps.map(_.inputs.size).sum + consumers.size <= 1024,
      "union plan exceeds 1024 connected ports")
    /**
     * Job-wide cancellation and timeout token; the output queue is bound to it, so cancelling also
     * fails readers of `output`.
     */
    val cancel = new StreamCancel(timeoutSeconds = timeout)
    @volatile private var preparationCancel: Option[StreamCancel] = None
    @volatile private var preparationStartedAt = 0L
    @volatile private var preparationDuration = 0L
    @volatile private var executionStartedAt = 0L
    @volatile private var runningSince = 0L
    @volatile private var executionDuration = 0L
    val output = new FrameQueue(cancel)
    val claimed = new AtomicBoolean
    val created = Json.now
    @volatile var finished = 0L
    @volatile private var failure = Option.empty[JsonNode]
    @volatile private var state = "queued"
    private val prepared =
      new ConcurrentHashMap[String, JsonNode]
    private val dispatchedDefinitions =
      new ConcurrentHashMap[String, JsonNode]
    private val nodeStates =
      new ConcurrentHashMap[String, JsonNode]
    private val resultTraffic = new ResultTraffic
    /**
     * Recent events for `events` readers. `sequence` only grows, even as old events are evicted.
     */
    private val ring =
      scala.collection.mutable.Queue.empty[JsonNode]
    private var sequence = 0L
    private var ringBytes = 0L
    /**
     * `dashboardSnapshot` runs here during construction, so the fields it reads must already be
     * initialised by this point.
     */
    private val historyRecord = history.begin(
      "union_job", id, dashboardSnapshot, "queued")
    @volatile private var sinkCommitStarted = false

    def requiresRetryAwareness: Boolean = policy.maxRetries > 0

    /**
     * Records the current snapshot in history, appends a numbered event holding the snapshot,
     * trims the buffer to 128 events and 4 MiB, and wakes `events` readers waiting on this object.
     * For example, the 129th event evicts the first.
     */
    private def event(kind: String): Unit = synchronized {
      historyRecord.update(state, dashboardSnapshot)
      sequence += 1
      val n = Json.obj()
        .put("sequence", sequence)
        .put("type", kind)
        .put("at_ms", Json.now)
      n.set("snapshot", snapshot)
      ring.enqueue(n)
      ringBytes += Json.mapper.writeValueAsBytes(n).length
      // Bounded by count and by size, but the newest event is always kept.
      while (
          ring.size > 128 ||
            ringBytes > 4L * 1024 * 1024 && ring.size > 1
      ) ringBytes -= Json.mapper.writeValueAsBytes(ring.dequeue()).length
      notifyAll()
    }

    def terminal =
      Set("succeeded", "failed", "cancelled", "expired")(state)

    /**
     * Durations include the phase in progress: while preparation is active its elapsed time is
     * added to the accumulated total, and while running the time since `runningSince` is added, up
     * to `finished` if set.
     */
    def snapshot: JsonNode = {
      val n = Json.obj()
        .put("job_id", id)
        .put("name", plan.name)
        .put("state", state)
        .put("created_at_ms", created)
        .put("finished_at_ms", finished)
      failure.foreach { f =>
        n.set("failure", ExecutionFailure.publicCopy(f))
      }
      n.set("execution_policy", policy.submitted)
      n.set("effective_execution_policy", policy.effective)
      n.put(
        "preparation_duration_ms",
        preparationDuration +
          (if (preparationCancel.nonEmpty) {
            Json.now - preparationStartedAt
          } else 0L))
        .put("execution_started_at_ms", executionStartedAt)
        .put(
          "execution_duration_ms",
          executionDuration +
            (if (runningSince == 0L) 0L
             else (if (finished > 0L) finished else Json.now) -
               runningSince))
        .put("attempt_id", attemptId)
        .put("attempt_started_at_ms", attemptStartedAt)
        .put("retry_count", retryCount)
        .put("max_retries", policy.maxRetries)
      val attemptsNode = n.putArray("attempts")
      synchronized { attempts.foreach(attemptsNode.add) }
      n.set("union_result_streams", resultTraffic.snapshot)
      val a = n.putObject("nodes")
      nodeStates.asScala.foreach { case (k, v) => a.set[JsonNode](k, v) }
      n
    }

    /**
     * Extends `snapshot` with everything the dashboard shows. A sub-job's state falls back to
     * "prepared" or "not_dispatched" when the node has not reported yet.
     */
    def dashboardSnapshot: JsonNode = {
      val n = snapshot.asInstanceOf[ObjectNode]
      val policyView = Json.obj()
      policyView.set("submitted", policy.submitted)
      policyView.set("effective", policy.effective)
      n.put("policy_yaml", YamlDocument.dump(policyView))
      n.put("job_yaml", script)
      submittedScript.foreach(n.put("submitted_job_yaml", _))
      addLogicalPlan(n)
      n.set("planning", optimization)
      val decisions = n.putArray("placement_decisions")
      placementDecisions.foreach { d =>
        val decision = decisions.addObject()
          .put("step", d.step)
          .put("node", d.node)
          .put("reason", d.reason)
        d.requestedSource.foreach(decision.put("requested_source", _))
        d.resolvedSource.foreach(decision.put("resolved_source", _))
      }
      val subjobs = n.putArray("sub_jobs")
      nodes.sortBy(url).foreach { member =>
        val sub = subjobs.addObject()
          .put("node", url(member))
          .put("state", Option(nodeStates.get(identity(member)))
            .map(_.path("state").asText)
            .getOrElse(
              if (prepared.containsKey(identity(member))) "prepared"
              else "not_dispatched"))
        memberSnapshots.find(_.path("identity").asText == identity(member))
          .foreach { m =>
            val web = m.path("status").path("web_url").asText
            if (web.nonEmpty) sub.put("web_url", web)
          }
        val steps = sub.putArray("steps")
        activeTasks.filter(t => identity(placements(t.id)) == identity(member))
          .foreach(t => steps.add(t.id))
        Option(dispatchedDefinitions.get(identity(member))).foreach { d =>
          sub.put("definition_yaml", YamlDocument.dump(d))
        }
      }
      n.put("execution_policy_yaml", YamlDocument.dump(policy.submitted))
        .put("effective_execution_policy_yaml",
          YamlDocument.dump(policy.effective))
      n.set("execution_policy", policy.submitted)
      n.set("effective_execution_policy", policy.effective)
      n.put("commit_started", sinkCommitStarted)
        .put("owner", owner)
        .put(
          "elapsed_ms",
          math.max(
            0L,
            (if (finished > 0L) finished else Json.now) - created))
      val ts = n.putArray("steps")
      plan.steps.foreach { t =>
        val node = placements(t.id)
        val task = ts.addObject()
          .put("id", t.id)
          .put("node", url(node))
          .put("node_identity", identity(node))
          .put("operator", t.operator)
        t.title.foreach(task.put("title", _))
        t.description.foreach(task.put("description", _))
        // Steps not needed because of checkpoints show "skipped"; otherwise the node's reported
        // step state, or "waiting" while the job is queued or waiting for resources, else the job
        // state.
        task.put(
          "state",
          if (!needed(t.id)) "skipped"
          else Option(nodeStates.get(identity(node)))
            .map(_.path("steps").path(t.id).asText("unknown"))
            .getOrElse(
              if (
                  state == "queued" || state == "waiting_resources"
              ) {
                "waiting"
              } else state
            ))
        val inputs = task.putArray("inputs")
        t.inputs.toVector.sortBy(_._1).foreach { case (p, b) =>
          val input = inputs.addObject().put("port", p)
          b.task match {
            case Some(parent) =>
              input.put("task", parent)
                .put("output_port", b.port)
            case None =>
              input.put("uri", b.uri.get)
                .put("view", b.view)
          }
        }
      }
      val checkpoints = n.putObject("checkpoints")
      policy.checkpoints.toVector.sorted.groupBy(_._1).foreach {
        case (task, ports) =>
          val entry = checkpoints.putObject(task)
            .put(
              "state",
              if (committedCheckpoints(task)) "committed"
              else "planned")
          val outputs = entry.putArray("outputs")
          ports.foreach(p => outputs.add(p._2))
      }
      val outputs = n.putObject("outputs")
      plan.outputs.foreach { case (label, (task, port)) =>
        outputs.putObject(label)
          .put("task", task)
          .put("port", port)
      }
      n
    }

    /**
     * Ignored once the job is terminal, so a late phase change cannot overwrite the state set by
     * `stop`.
     */
    private def change(s: String): Unit = synchronized {
      if (!terminal) {
        state = s
        event("state")
      }
    }

    /**
     * Node preparation calls get 5 seconds and all other calls 30; failures are logged with job
     * and attempt ids and rethrown.
     */
    private def request(n: JsonNode, op: String, body: JsonNode): JsonNode =
      try {
        val timeoutSeconds = if (op == "prepare") 5L else 30L
        remote.action(
          url(n), op, body, Some(identity(n)),
          timeoutSeconds = timeoutSeconds, path = proxyPath)
      }
      catch {
        case scala.util.control.NonFatal(e) =>
          LoggerFactory.getLogger(getClass).error(
            "Remote request failed: " +
              s"operation=${AccessOperations.action(Rpc.Prefix + op)} " +
              s"request_id=${Json.uuid()} job_id=$id execution_id=$attemptId",
            e)
          throw e
      }

    private def executionBody: JsonNode =
      Json.obj().put("execution_id", attemptId)

    private def unionBody: JsonNode =
      Json.obj().put("union_id", members.unionId)

    // Cancels the attempt on every prepared node and keeps the checkpoints
    // that a node reports as fully committed.
    private def rollback(): Unit = {
      // A failing node does not stop cleanup of the others; the first error is kept and later ones
      // are added as suppressed.
      var failure: Throwable = null
      prepared.values.asScala.foreach { n =>
        try {
          val result = remote.action(
            url(n), "cancel_execution", executionBody,
            Some(identity(n)), timeoutSeconds = 40, path = proxyPath)
          require(result.path("sink_cleanup_complete").asBoolean(false),
            "node did not confirm attempt cleanup")
          nodeStates.put(identity(n), result)
          val checkpoints = result.path("checkpoints")
          if (checkpoints.isObject) {
            checkpoints.fields.asScala.foreach { e =>
              val ports = e.getValue.path("outputs")
                .elements.asScala.map(_.asText).toSet
              val required =
                xstream.engine.ExecutionPolicy.connected(plan)
                  .collect {
                    case (id, p) if id == e.getKey => p
                  }
              // A checkpoint is kept only if the node reports it committed, it covers every
              // connected output of the step, each of those ports is checkpointed in the policy,
              // and the step is placed on the reporting node.
              if (
                  e.getValue.path("state").asText == "committed" &&
                    required.nonEmpty && required.subsetOf(ports) &&
                    required.forall(p =>
                      policy.checkpoints((e.getKey, p))) &&
                    placements.get(e.getKey).exists(p =>
                      identity(p) == identity(n))
              ) committedCheckpoints += e.getKey
            }
          }
        } catch {
          case scala.util.control.NonFatal(e) =>
            if (failure == null) failure = e else failure.addSuppressed(e)
        }
      }
      // `SinkDiscardException` is excluded by `retryable`, so incomplete cleanup ends the job
      // instead of retrying.
      if (failure != null) {
        throw new SinkDiscardException(
          "Remote attempt cleanup failed; automatic retry is forbidden",
          failure)
      }
    }

    /**
     * Releases checkpoints on every node that received checkpoint definitions. The run id is the
     * job id, not the attempt id, so checkpoints survive retries until this call.
     */
    private def releaseCheckpoints(): Unit =
      checkpointNodes.values.asScala.foreach { n =>
        remote.action(
          url(n), "release_checkpoints",
          Json.obj()
            .put("union_id", members.unionId)
            .put("checkpoint_run_id", id),
          Some(identity(n)), timeoutSeconds = 40, path = proxyPath)
      }

    /**
     * The state change happens under the lock and only once. Remote rollback and checkpoint
     * release run on the cleanup pool, and `cancel.fail` wakes threads blocked on the job's token
     * or output queue.
     */
    def stop(reason: String, message: Option[String] = None): Unit = {
      var changed = false
      try {
        synchronized {
          if (!terminal) {
            changed = true
            state = reason
            finished = Json.now
            historyRecord.update(reason, dashboardSnapshot, message)
            event("state")
          }
        }
      } finally if (changed) {
        // History is updated again after rollback, so the record includes the node states that the
        // cancel calls returned.
        cleanup.execute { () =>
          try {
            try rollback()
            finally historyRecord.update(reason, dashboardSnapshot, message)
            releaseCheckpoints()
          } catch {
            case scala.util.control.NonFatal(e) =>
              LoggerFactory.getLogger(getClass)
                .error(s"Attempt cleanup failed: job_id=$id", e)
          }
        }
        cancel.fail(new CancellationException(reason))
      }
    }

    /**
     * Builds the sub-job definition sent to node `n` for the current attempt, using the remaining
     * time as its timeout. Fusion is allowed only when there are no checkpoints and the planner
     * can group steps by node.
     */
    private def definition(n: JsonNode): JsonNode = {
      val body = Json.obj()
        .put("name", plan.name)
        .put("union_id", members.unionId)
        .put("execution_id", attemptId)
        .put("timeout_seconds", cancel.remainingSeconds)
        .put(
          "allow_fusion",
          policy.checkpoints.isEmpty &&
            xstream.engine.Jobs.canGroupByNode(
              plan,
              placements.map {
                case (task, node) => task -> identity(node)
              }))
      body.set("resources", policy.resources.json)
      val steps = body.putArray("steps")
      val required = body.putArray("required_operators")
      plan.requiredOperators.toVector.sorted.foreach(required.add)
      // Checkpoints of active steps on this node; if there are any, the node is recorded for
      // `releaseCheckpoints`, and reused steps are listed.
      val localCheckpoints = policy.checkpoints.filter {
        case (task, _) =>
          activeTasks.exists(_.id == task) &&
            identity(placements(task)) == identity(n)
      }
      if (localCheckpoints.nonEmpty) {
        checkpointNodes.put(identity(n), n)
        body.put("checkpoint_run_id", id)
        val cp = body.putObject("checkpoints")
        localCheckpoints.toVector.sorted.groupBy(_._1).foreach {
          case (task, ports) =>
            val values = cp.putArray(task)
            ports.foreach(p => values.add(p._2))
        }
        val reuse = body.putArray("reuse_steps")
        activeTasks.filter(t =>
          identity(placements(t.id)) == identity(n) && reused(t.id)).foreach(
            t => reuse.add(t.id))
      }
      activeTasks.filter(t =>
        identity(placements(t.id)) == identity(n)).foreach { t =>
        val j = steps.addObject()
          .put("id", t.id)
          .put("operator", t.operator)
        t.title.foreach(j.put("title", _))
        t.description.foreach(j.put("description", _))
        xstream.engine.Jobs.readBinding(t).foreach { b =>
          val uri = b.uri.get
          if (DacpUri.origin(uri) == settings.publicUrl) {
            j.putObject("read_source")
              .put("origin", settings.publicUrl)
              .put("producer_identity", members.tls.identity)
          }
        }
        j.set("params", Json.mapper.valueToTree(t.params))
        // Reused steps get no inputs, since their output comes from the checkpoint. A same-node
        // parent is written as "task:port". Data from another node carries that node's URL and
        // identity, and URIs from unknown origins are attributed to this union.
        val inputs = j.putObject("inputs")
        (if (reused(t.id)) Map.empty[String, InputBinding] else t.inputs)
          .foreach { case (port, b) =>
            if (
                b.task.exists(parent =>
                  identity(placements(parent)) == identity(n))
            ) {
              inputs.put(port, b.task.get + ":" + b.port)
            } else {
              val v = inputs.putObject(port)
              b.uri match {
                case Some(u) =>
                  v.put("uri", u).put("view", b.view)
                  val s = DacpUri.origin(u)
                  if (s != n.path("data_origin").asText) {
                    val source = known.get(DacpUri.origin(u))
                    v.put(
                        "origin",
                        source.map(url).getOrElse(settings.publicUrl)
                      )
                      .put(
                        "producer_identity",
                        source.map(identity)
                          .getOrElse(members.tls.identity)
                      )
                  }
                case None =>
                  val parent = b.task.get
                  v.put("task", parent).put("port", b.port)
                  if (
                      identity(placements(parent)) !=
                        identity(n)
                  ) {
                    v.put(
                        "origin", url(placements(parent))
                      )
                      .put(
                        "producer_identity",
                        identity(placements(parent))
                      )
                  }
              }
            }
          }
        // Output routes are sent for ports consumed on another node or exposed as plan outputs;
        // same-node consumers need no route.
        val routes = consumers.filter {
          case ((task, port), who) =>
            task == t.id && (plan.outputs.values.toSet
              .contains((task, port)) || who != identity(n))
        }
        if (routes.nonEmpty) {
          val out = j.putObject("output_routes")
          routes.foreach { case ((_, port), who) =>
            out.putObject(port).put("consumer_identity", who)
          }
        }
      }
      body
    }

    /**
     * Returns true only when every node has free capacity for its share of active tasks in both
     * its own and its union pool; for example capacity 8 with 6 reserved cannot take 3. Unapproved
     * or expired membership and oversized sub-jobs throw, since waiting cannot fix them. `forall`
     * stops at the first node without room.
     */
    private def capacity(): Boolean = nodes.forall { n =>
      cancel.checkState()
      val m = request(
        n, "membership", unionBody)
      if (
          m.path("state").asText != "approved" ||
            m.path("expires_at_ms").asLong <= Json.now
      ) throw new UnionFailure(
        FlightStatusCode.UNAUTHORIZED, "member is not approved")
      val wanted = activeTasks.count(t =>
        identity(placements(t.id)) == identity(n))
      require(
        wanted <= m.path("max_concurrent_tasks").asInt,
        "subjob exceeds its authorized task capacity")
      val s = request(
        n, "node_status", unionBody)
      require(wanted <= s.path("capacity").asInt,
        "subjob exceeds node capacity")
      // A false result makes `attempt` sleep one poll interval and try again.
      s.path("capacity").asInt - s.path("reserved_tasks").asInt >=
        wanted && s.path("union_capacity").asInt -
        s.path("union_reserved_tasks").asInt >= wanted
    }

    /**
     * Reads one output port from its node and checks the frame order start, data, end, complete.
     * With `publish` the frames are renamed to the plan output label and queued on `output`; bytes
     * are recorded per node and attempt.
     */
    private def pull(
        label: String, task: String, port: String,
        publish: Boolean, token: StreamCancel): Unit = {
      val n = placements(task)
      val body = Json.obj()
        .put("execution_id", attemptId)
        .put("task", task)
        .put("port", port)
      val in = token.add(
        remote.stream(
          url(n), "output", body, Some(identity(n)),
          timeout, proxyPath))
      try {
        var complete = false
        var ended = false
        var started = false
        while (!complete) {
          token.active
          val f = OperatorFrames.decode(in.next.getOrElse(
            throw new IllegalArgumentException("truncated result")))
          xstream.execution.StreamProtocol.header(f)
            .path("type").asText match {
            case "start" =>
              require(!started && !ended, "duplicate result start")
              started = true
              if (publish)
                output.put(xstream.execution.StreamProtocol
                  .rename(f, label, task))
            case "data" =>
              require(started && !ended, "data outside result")
              resultTraffic.record(
                identity(n), attemptId, task, port, f.data.length,
                Json.now)
              if (publish)
                output.put(xstream.execution.StreamProtocol
                  .rename(f, label, task))
            case "end" =>
              require(started && !ended, "invalid result end")
              ended = true
              if (publish)
                output.put(xstream.execution.StreamProtocol
                  .rename(f, label, task))
            case "complete" =>
              require(ended, "result missing end")
              require(in.next.isEmpty, "events after completion")
              complete = true
            case "error" =>
              throw new IllegalArgumentException("node execution failed")
            case _ => throw new IllegalArgumentException("invalid result frame")
          }
        }
      } finally in.close()
    }

    /**
     * Runs one attempt: wait for capacity, prepare every node, start them, stream the outputs,
     * wait until all are ready to commit, then commit or stage. The attempt token's timeout is
     * paused from creation and restarted with the job's remaining time once preparation ends.
     */
    private def attempt(): Unit = {
      attemptStarted = false
      attemptStartedAt = Json.now
      // The attempt token is registered with the job token, so cancelling the job also cancels
      // this attempt's threads.
      val token = cancel.add(new StreamCancel(
        timeoutSeconds = timeout))
      token.pauseTimeout()
      val polling = new AtomicBoolean(true)
      var poll: Thread = null
      try {
      change("waiting_resources")
      while (!capacity()) {
        cancel.checkState()
        Thread.sleep(settings.pollMs)
      }
      // The job timeout is paused during preparation, which has its own limit,
      // `preparationTimeout`.
      cancel.pauseTimeout()
      val preparation = cancel.add(new StreamCancel(
        () => { cancel.checkState(); false },
        settings.preparationTimeout))
      preparationCancel = Some(preparation)
      preparationStartedAt = Json.now
      change("preparing")
      try {
      // A node is added to `prepared` before its request, so `rollback` cleans it up even if the
      // prepare call fails partway.
      nodes.foreach { n => synchronized {
        preparation.active
        prepared.put(identity(n), n)
        val sub = definition(n)
        val status = request(
          n, "prepare",
          Json.obj().put("job_yaml", YamlDocument.dump(sub)))
        status.asInstanceOf[ObjectNode]
          .put("observed_at_ms", Json.now)
        nodeStates.put(identity(n), status)
        dispatchedDefinitions.put(identity(n), sub)
      }}
      // Polls until every node reports "prepared"; a node reporting failed, cancelled or expired
      // ends the attempt.
      while (!nodes.forall { n =>
        Option(nodeStates.get(identity(n))).exists(
          _.path("state").asText == "prepared")
      }) {
        preparation.active
        nodes.foreach { n =>
          val status = request(
            n, "execution_status", executionBody)
          status.asInstanceOf[ObjectNode]
            .put("observed_at_ms", Json.now)
          nodeStates.put(identity(n), status)
          if (
              Set("failed", "cancelled", "expired")(
                status.path("state").asText)
          ) {
            throw new UnionFailure(
              FlightStatusCode.ALREADY_EXISTS,
              "node environment preparation failed")
          }
        }
        event("progress")
        if (
            !nodes.forall(n =>
              nodeStates.get(identity(n)).path("state").asText ==
                "prepared")
        ) Thread.sleep(settings.pollMs)
      }
      preparation.active
      } finally {
        preparationDuration += Json.now - preparationStartedAt
        preparationCancel = None
        preparation.close()
      }
      // The job timeout resumes only for the running phase, and `attemptStarted` marks from here
      // that failures may be retried.
      cancel.resumeTimeout()
      token.restartTimeout(cancel.remainingSeconds)
      runningSince = Json.now
      if (executionStartedAt == 0L) executionStartedAt = runningSince
      attemptStarted = true
      nodes.foreach { n =>
        cancel.checkState()
        request(
          n, "start", executionBody)
      }
      change("running")
      // The poll thread stops the attempt when a node reports failure. Other polling errors keep
      // the last known state and only mark it with an observation error; after polling is switched
      // off, they are ignored.
      poll = StreamProtocol.thread(token, () => {
        while (polling.get && !terminal) {
          nodes.foreach { n =>
            token.active
            cancel.checkState()
            try {
              val status = request(
                n, "execution_status", executionBody)
              status.asInstanceOf[ObjectNode]
                .put("observed_at_ms", Json.now)
              nodeStates.put(identity(n), status)
              if (
                  Set("failed", "cancelled", "expired")(
                    status.path("state").asText)
              ) {
                throw new UnionFailure(
                  FlightStatusCode.ALREADY_EXISTS,
                  "node execution failed")
              }
            } catch {
              case e: UnionFailure => throw e
              case scala.util.control.NonFatal(_)
                  if polling.get =>
                nodeStates.compute(identity(n), (_, last) => {
                  val retained =
                    Option(last).map(_.deepCopy[ObjectNode])
                      .getOrElse(
                        Json.obj()
                          .put("state", "unknown")
                          .put("observed_at_ms", 0))
                  retained
                    .put("observation_error", true)
                    .put(
                      "observation_failed_at_ms", Json.now)
                })
              case scala.util.control.NonFatal(_) => ()
            }
          }
          event("progress")
          Thread.sleep(settings.pollMs)
        }
      })
      // One thread per plan output. The loop below joins them while checking both tokens every 100
      // ms, so cancellation is seen.
      val pulls = plan.outputs.toVector.map { case (label, (task, port)) =>
        StreamProtocol.thread(
          token, () => pull(label, task, port, true, token))
      }
      pulls.foreach { t =>
        while (t.isAlive) {
          token.active
          cancel.checkState()
          t.join(100)
        }
      }
      // Output streams can finish before nodes have finished their sinks, so the attempt waits
      // until every node is ready to commit or has succeeded.
      while (
          !nodes.forall(n =>
            Option(nodeStates.get(identity(n))).exists(value =>
              Set("ready_to_commit", "succeeded")(
                value.path("state").asText)))
      ) {
        token.active
        cancel.checkState()
        Thread.sleep(100)
      }
      token.active
      cancel.checkState()
      // A nested job registers a participant so the parent transaction decides commit or discard;
      // a top-level job commits immediately.
      deferred match {
        case Some(parent) =>
          parent.register(new SinkParticipant {
            val id = "nested-" + Execution.this.id
            def onComplete(): Unit = commitNodes()
            def onDiscard(cause: Throwable): Unit = {
              stop("cancelled")
              rollback()
            }
            def close(): Unit = ()
          })
          change("ready_to_commit")
        case None => commitNodes()
      }
      } catch {
        // `token.cause` maps the error to the cancellation or timeout that caused it, if there was
        // one.
        case scala.util.control.NonFatal(e) => throw token.cause(e)
      } finally {
        if (runningSince > 0L) {
          executionDuration += Json.now - runningSince
          runningSince = 0L
        }
        polling.set(false)
        token.close()
        // Waits at most ten seconds for the poll thread, and never joins the current thread.
        if (poll != null && poll != Thread.currentThread()) poll.join(10000)
      }
    }

    /**
     * True only for nested jobs waiting for the parent transaction.
     */
    def staged: Boolean = state == "ready_to_commit"

    /**
     * Commits nodes in identity order, and each must confirm "succeeded". Nested jobs are marked
     * succeeded here, because the end of `start` only marks top-level jobs.
     */
    private def commitNodes(): Unit = {
      cancel.checkState()
      sinkCommitStarted = true
      change("committing")
      nodes.sortBy(identity).foreach { n =>
        cancel.checkState()
        val committed = request(
          n, "complete_execution", executionBody)
        require(
          committed.path("state").asText == "succeeded",
          "node did not confirm Sink commit")
        nodeStates.put(identity(n), committed)
      }
      // Only deferred (nested) jobs release checkpoints here; top-level jobs release them at the
      // end of `start`.
      if (deferred.nonEmpty) {
        releaseCheckpoints()
        synchronized {
          if (!terminal) {
            state = "succeeded"
            finished = Json.now
            event("state")
          }
        }
      }
    }

    /**
     * A cancelled job records no failure. A node-reported failure, taken from the first node in
     * identity order, replaces any earlier one; otherwise an existing failure is kept, or a
     * summary is built with the phase: preparation, commit or execution.
     */
    private def captureFailure(t: Throwable): Unit = synchronized {
      if (state == "cancelled") return
      val failed = nodeStates.asScala.toVector.sortBy(_._1).find(
        _._2.path("failure").isObject)
      if (failure.isEmpty || failed.nonEmpty) {
        val f = failed.map { case (node, status) =>
          ExecutionFailure.publicCopy(status.path("failure"))
            .put("node", node)
        }.getOrElse(ExecutionFailure.summary(
          t,
          if (!attemptStarted) "preparation"
          else if (sinkCommitStarted) "commit"
          else "execution",
          id,
          attemptId))
        failure = Some(f)
      }
    }

    /**
     * Appends an attempt record with node states minus their port details and a message cut to
     * 2048 characters, then emits an "attempt" event.
     */
    private def recordAttempt(
        result: String,
        error: Option[Throwable] = None): Unit = synchronized {
      val n = Json.obj()
        .put("attempt_id", attemptId)
        .put("retry_index", retryCount)
        .put("state", result)
        .put("started_at_ms", attemptStartedAt)
        .put("finished_at_ms", Json.now)
      error.foreach { t =>
        captureFailure(t)
        n.put(
          "message",
          Option(t.getMessage).getOrElse(t.getClass.getSimpleName)
            .take(2048))
        failure.foreach(f => n.set[JsonNode]("failure", f))
      }
      val ns = n.putObject("nodes")
      nodeStates.asScala.foreach { case (k, v) =>
        val n = v.deepCopy[ObjectNode]
        n.remove("ports")
        ns.set[JsonNode](k, n)
      }
      attempts += n
      event("attempt")
    }

    /**
     * Decides whether a failed attempt may be retried. Authorisation, argument, not-found and
     * unimplemented errors are final; a Flight TIMED_OUT is also final, but a `UnionFailure` with
     * that code is not.
     */
    private def retryable(t: Throwable): Boolean = {
      val allowed = t match {
        case _: CancellationException | _:
          java.util.concurrent.TimeoutException => false
        case u: UnionFailure =>
          !Set(
            FlightStatusCode.UNAUTHORIZED,
            FlightStatusCode.UNAUTHENTICATED,
            FlightStatusCode.INVALID_ARGUMENT,
            FlightStatusCode.NOT_FOUND,
            FlightStatusCode.UNIMPLEMENTED)(u.code)
        case f: org.apache.arrow.flight.FlightRuntimeException =>
          !Set(
            FlightStatusCode.UNAUTHORIZED,
            FlightStatusCode.UNAUTHENTICATED,
            FlightStatusCode.INVALID_ARGUMENT,
            FlightStatusCode.NOT_FOUND,
            FlightStatusCode.UNIMPLEMENTED,
            FlightStatusCode.TIMED_OUT)(f.status.code)
        case _ => true
      }
      // Retries also require that the attempt reached the running phase, no commit has begun, the
      // job is not terminal and retries remain: with `maxRetries` 2, retry counts 0 and 1 retry
      // and 2 stops.
      allowed && !sinkCommitStarted &&
        !t.isInstanceOf[SinkDiscardException] &&
        !t.isInstanceOf[SinkCommitException] &&
        attemptStarted && !terminal && retryCount < policy.maxRetries
    }

    /**
     * Runs the retry loop on a thread bound to the job token. Any unrecoverable error stops the
     * job as expired if it was caused by a timeout, otherwise as failed.
     */
    def start(): Unit = {
      event("submitted")
      StreamProtocol.thread(cancel, () => {
        try {
          var done = false
          while (!done) {
            try {
              attempt()
              recordAttempt(
                if (deferred.nonEmpty) "staged" else "succeeded")
              done = true
            } catch {
              case scala.util.control.NonFatal(e) =>
                // After a failure, node statuses are refreshed with a two-second timeout until one
                // reports a failure object, so the recorded failure names the node when possible.
                nodes.iterator.takeWhile(_ =>
                  !nodeStates.values.asScala
                    .exists(_.path("failure").isObject
                    )).foreach { n =>
                  try nodeStates.put(
                    identity(n),
                    remote.action(
                      url(n), "execution_status",
                      executionBody,
                      Some(identity(n)),
                      timeoutSeconds = 2,
                      path = proxyPath))
                  catch {
                    case scala.util.control.NonFatal(_) => ()
                  }
                }
                recordAttempt("failed", Some(e))
                cancel.checkState()
                if (!retryable(e)) throw e
                // Before retrying, each node is probed; an authorisation failure ends the job, and
                // other errors are ignored.
                nodes.foreach { n =>
                  try request(
                    n, "execution_status",
                    executionBody)
                  catch {
                    case u: UnionFailure if
                        Set(FlightStatusCode.UNAUTHORIZED,
                          FlightStatusCode.UNAUTHENTICATED
                        )(u.code) =>
                      throw u
                    case scala.util.control.NonFatal(_) => ()
                  }
                }
                // Rollback must confirm cleanup on every prepared node before any new attempt, and
                // it records committed checkpoints for reuse.
                rollback()
                cancel.checkState()
                val previousAttempt = attemptId
                val nextAttempt = Json.uuid()
                val notice = Json.obj()
                  .put("type", "attempt_failed")
                  .put("port", "")
                  .put("attempt_id", previousAttempt)
                  .put("next_attempt_id", nextAttempt)
                  .put("retry_count", retryCount + 1)
                  .put(
                    "message",
                    Option(e.getMessage)
                      .getOrElse("execution failed")
                      .take(2048))
                // Clients see an `attempt_failed` frame with both attempt ids, telling them to
                // discard partial output before the retry's frames arrive.
                output.put(xstream.execution.OperatorFrame(
                  Json.mapper.writeValueAsBytes(notice)))
                failure = None
                prepared.clear()
                dispatchedDefinitions.clear()
                nodeStates.clear()
                retryCount += 1
                attemptId = nextAttempt
                change("retrying")
                Thread.sleep(settings.pollMs)
            }
          }
          // On success the output ends with a "complete" frame. Top-level jobs release checkpoints
          // and become succeeded here; nested jobs are finished by `commitNodes`.
          cancel.checkState()
          if (deferred.isEmpty) releaseCheckpoints()
          output.put(
            xstream.execution.StreamProtocol.frame("complete"))
          output.end()
          synchronized {
            if (!terminal && deferred.isEmpty) {
              state = "succeeded"
              finished = Json.now
              event("state")
            }
          }
        } catch {
          case scala.util.control.NonFatal(e) =>
            LoggerFactory.getLogger(getClass).error(
              "Job failed: operation=job.execute " +
                s"request_id=$id job_id=$id execution_id=$attemptId",
              e)
            captureFailure(e)
            stop(
              if (cancel.cause(e)
                  .isInstanceOf[java.util.concurrent.TimeoutException]) {
                "expired"
              } else "failed",
              Some(s"Job execution failed; request_id=$id"))
        }
      })
    }

    /**
     * Checked under the lock, so the cursor is compared with a consistent sequence.
     */
    def validateCursor(after: Long): Unit = synchronized {
      require(after >= 0 && after <= sequence, "invalid event cursor")
    }

    /**
     * Streams events after `cursor` until the job is terminal and every event has been sent.
     * Snapshots pass through `publicStatus`; between batches the reader waits up to one second or
     * until `event` notifies.
     */
    def events(after: Long, sink: Rpc.Sink): Unit = {
      var cursor = after
      var done = false
      while (!done) {
        sink.active
        val batch = synchronized {
          require(
            cursor <= sequence,
            "event cursor exceeds current sequence")
          // If events after the cursor were evicted, a single "gap" event with the current
          // snapshot is sent and the cursor jumps to the current sequence; for example, with the
          // ring starting at 50, a cursor of 48 gets a gap while 49 continues normally.
          if (ring.nonEmpty && cursor < ring.head.path("sequence").asLong - 1) {
            val gap = Json.obj()
              .put("type", "gap")
              .put("sequence", sequence)
            gap.set("snapshot", snapshot)
            Vector(gap)
          } else {
            ring.filter(_.path("sequence").asLong > cursor).toVector
          }
        }
        batch.foreach { n =>
          val safe = n.deepCopy[ObjectNode]
          if (safe.has("snapshot")) {
            safe.set("snapshot", publicStatus(safe.path("snapshot")))
          }
          sink.event(safe)
          cursor = n.path("sequence").asLong
        }
        // Ends once terminal and caught up; otherwise it waits under the same lock that `event`
        // notifies on.
        done = synchronized {
          if (terminal && cursor >= sequence) true
          else {
            wait(1000)
            false
          }
        }
      }
    }

    /**
     * Called every 100 ms by the timer. It cancels the job when a member hosting its steps or
     * owning its input sources has left the configuration, or was last observed revoked, rejected
     * or expired.
     */
    def check(): Unit = {
      val sources = activeTasks
        .flatMap(_.inputs.values.flatMap(_.uri)).flatMap(u =>
          known.get(DacpUri.origin(u)))
      val required = (nodes ++ sources)
        .groupBy(identity).values.map(_.head).toVector
      if (
          !terminal &&
            !required.forall(n =>
              members.all.exists(_.path("identity").asText ==
                n.path("identity").asText))
      ) stop("cancelled")
      // Uses the poll task's last observation, so a member's state change takes effect within one
      // poll interval plus one check.
      if (
          !terminal &&
            required.exists(n =>
              Option(observed.get(n.path("identity").asText)).exists(v =>
                Set("revoked", "rejected", "expired")(
                  v.path("state").asText)))
      ) stop("cancelled")
      // Running the token checks here turns an elapsed job or preparation timeout into "expired",
      // even while the attempt thread is blocked.
      if (!terminal) {
        try {
          cancel.checkState()
          preparationCancel.foreach(_.checkState())
        } catch {
          case scala.util.control.NonFatal(e) =>
            stop(
              if (cancel.cause(e)
                  .isInstanceOf[java.util.concurrent.TimeoutException]) {
                "expired"
              }
              else "failed")
        }
      }
    }

    /**
     * Closes the job token when a retained job is removed or the coordinator closes.
     */
    def release(): Unit = cancel.close()
  }
}
