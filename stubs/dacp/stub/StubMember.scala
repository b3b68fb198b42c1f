// Stand-in: a DACP member node, which is another program. It serves a directory of datasets and runs
// the stand-in operators through the project's own Endpoint, Producer and UnionWorker.
package dacp.stub

import com.fasterxml.jackson.databind.JsonNode
import dacp.{Config, DacpUri, NodeUnionSettings, Producer, S3Settings, UnionWorker}
import dacp.union.{Credentials, Endpoint, Json, Rpc}
import org.apache.arrow.flight.{Action, FlightProducer, Result}
import org.apache.arrow.memory.RootAllocator
import xstream.connector.dacp.wire.Tls
import xstream.execution.{ExecutionStoreDefinition, InferenceResult, StreamDescriptor, StructureInference}

import java.net.URI
import java.nio.file.Path
import scala.util.control.NonFatal

/** Settings YAML: host, port, public_url, tls_cert, tls_key, tls_ca, state_directory, data_directory, capacity. */
final class StubMember(file: Path) extends AutoCloseable:
  private val n = Json.yaml(file)
  Json.fields(n, Set("host", "port", "public_url", "tls_cert", "tls_key", "tls_ca", "state_directory", "data_directory", "capacity"))
  private def path(k: String) = Path.of(Json.text(n, k))
  val tls: Tls = Tls(path("tls_cert"), path("tls_key"), path("tls_ca"))
  private val state = path("state_directory")
  private val allocator = RootAllocator()
  private val credentials = Credentials(state.resolve("credentials"))
  val config: Config = Config(
    Json.text(n, "host"), Json.number(n, "port", 1, 65535).toInt, URI(Json.origin(Json.text(n, "public_url"))).getHost,
    Map.empty, tls.cert, tls.key, tls.ca,
    maxConcurrentTasks = Json.number(n, "capacity", 1, 1024).toInt,
    union = Some(NodeUnionSettings(state.resolve("union"), 1800, 300, 1800)),
    executionStore = Some(ExecutionStoreDefinition("file", Map("directory" -> state.resolve("executions").toString))),
    checkpointStore = None,
    proxies = Some(DirectoryCatalog(path("data_directory"))),
    plugins = None,
    accessLog = Some(state.resolve("access")),
    s3 = S3Settings(),
    credentialsDir = Some(credentials.directory),
    credentials = Some(credentials)
  )
  private val worker = UnionWorker(config, config.union.get, allocator, Some(StubOperators(config, allocator).run))
  private val producer = new Producer(config, allocator, Some(worker)):
    override def doAction(ctx: FlightProducer.CallContext, a: Action, out: FlightProducer.StreamListener[Result]): Unit =
      if a.getType != "dacp.infer" then super.doAction(ctx, a, out)
      else
        try
          out.onNext(Result(Json.mapper.writeValueAsBytes(StructureInference.json(StubMember.infer(Json.mapper.readTree(a.getBody))))))
          out.onCompleted()
        catch case NonFatal(e) => out.onError(Rpc.failure(e))
  private val endpoint = Endpoint(config.host, config.port, tls, allocator, producer, Some(credentials))

  def start(): this.type =
    endpoint.start()
    worker.start()
    this

  def close(): Unit =
    worker.close()
    endpoint.close()
    config.close()
    allocator.close()

object StubMember:
  /** `item_source@1.0` gives its item's bytes in the format its file extension names; `concat@1.0` gives bytes. */
  def infer(task: JsonNode): InferenceResult = Json.text(task, "operator") match
    case "item_source@1.0" =>
      val name = DacpUri.parse(task.path("params").path("uri").asText).getPath.split('/').last
      InferenceResult(Map("out" -> StreamDescriptor("bytes", if name.contains('.') then name.substring(name.lastIndexOf('.') + 1) else "bytes")))
    case "concat@1.0" => InferenceResult(Map("out" -> StreamDescriptor("bytes", "bytes")))
    case other => throw IllegalArgumentException(s"unknown operator $other")

  def main(args: Array[String]): Unit =
    require(args.length == 1, "usage: stub-member MEMBER.yaml")
    val member = StubMember(Path.of(args(0))).start()
    Runtime.getRuntime.addShutdownHook(Thread(() => member.close()))
    println(s"stand-in member listening on ${member.config.host}:${member.config.port}; identity ${member.tls.identity}")
    Thread.currentThread.join()
