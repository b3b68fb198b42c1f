package xstream.execution

import com.fasterxml.jackson.core.JacksonException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import dacp.union.{Json, YamlDocument}
import org.apache.arrow.vector.types.pojo.Schema

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.Base64
import scala.jdk.CollectionConverters.*

/** What flows on one port: `bytes` or `records` (with an Arrow schema), in a format. */
final case class StreamDescriptor(representation: String, format: String, schema: Option[Schema] = None)

final case class InferenceResult(outputs: Map[String, StreamDescriptor])

object StructureInference:
  val MaxBytes: Int = 1 << 20

  /** `{port: {representation, format, schema?}}`, the schema as base64 of its serialized message. */
  def descriptors(ports: Map[String, StreamDescriptor]): ObjectNode =
    val n = Json.obj()
    ports.toVector.sortBy(_._1).foreach { (port, d) =>
      val v = n.putObject(port).put("representation", d.representation).put("format", d.format)
      d.schema.foreach(s => v.put("schema", Base64.getEncoder.encodeToString(s.serializeAsMessage)))
    }
    n

  def json(r: InferenceResult): JsonNode =
    val n = Json.obj()
    n.set("outputs", descriptors(r.outputs))
    n

  /** Reads a port-to-descriptor mapping; a missing one is empty. */
  def ports(n: JsonNode): Map[String, StreamDescriptor] =
    if n.isMissingNode then Map.empty
    else
      require(n.isObject && n.size <= 1024, "ports must be a mapping")
      n.fields.asScala.map { e =>
        val d = e.getValue
        Json.fields(d, Set("representation", "format"), Set("schema"))
        val kind = Json.text(d, "representation")
        require(kind == "bytes" || kind == "records" && d.has("schema"), "invalid stream representation")
        e.getKey -> StreamDescriptor(kind, Json.text(d, "format"),
          Option(d.get("schema")).map(s => Schema.deserializeMessage(ByteBuffer.wrap(Base64.getDecoder.decode(s.asText)))))
      }.toMap

  def result(n: JsonNode): InferenceResult =
    Json.fields(n, Set("outputs"))
    InferenceResult(ports(n.path("outputs")))

object RemoteJobPolicy:
  /** A job YAML received from a remote caller: at most 1 MiB and a non-empty mapping. */
  def validateYaml(yaml: String): Unit =
    require(yaml != null && yaml.getBytes(StandardCharsets.UTF_8).length <= StructureInference.MaxBytes, "job YAML exceeds 1 MiB")
    val n =
      try YamlDocument.parse(yaml)
      catch case e: JacksonException => throw IllegalArgumentException("invalid job YAML", e)
    require(n.isObject && n.size > 0, "job YAML must be a non-empty mapping")
