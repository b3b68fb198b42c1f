package xstream.execution

import com.fasterxml.jackson.core.JacksonException
import com.fasterxml.jackson.databind.JsonNode
import dacp.union.YamlDocument
import org.apache.arrow.vector.types.pojo.Schema

import java.nio.charset.StandardCharsets

/** What flows on one port: `bytes` or `records` (with an Arrow schema), in a format. */
final case class StreamDescriptor(representation: String, format: String, schema: Option[Schema] = None)

final case class InferenceResult(outputs: Map[String, StreamDescriptor])

object StructureInference:
  val MaxBytes: Int = 1 << 20

  def json(r: InferenceResult): JsonNode = throw UnsupportedOperationException("structure inference")

  def ports(n: JsonNode): Map[String, StreamDescriptor] = throw UnsupportedOperationException("structure inference")

  def result(n: JsonNode): InferenceResult = throw UnsupportedOperationException("structure inference")

object RemoteJobPolicy:
  /** A job YAML received from a remote caller: at most 1 MiB and a non-empty mapping. */
  def validateYaml(yaml: String): Unit =
    require(yaml != null && yaml.getBytes(StandardCharsets.UTF_8).length <= StructureInference.MaxBytes, "job YAML exceeds 1 MiB")
    val n =
      try YamlDocument.parse(yaml)
      catch case e: JacksonException => throw IllegalArgumentException("invalid job YAML", e)
    require(n.isObject && n.size > 0, "job YAML must be a non-empty mapping")
