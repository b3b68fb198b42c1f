/*
 * Reads and writes YAML through Jackson's tree model, so YAML settings and job documents are
 * handled as the same JsonNode values as JSON.
 */
package dacp.union

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.{YAMLFactory, YAMLGenerator}

object YamlDocument:
  /**
   * Dumped text starts without the document-start marker.
   */
  private val mapper = ObjectMapper(YAMLFactory().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER))

  /** An empty document reads as an empty mapping. */
  def parse(text: String): JsonNode =
    Option(mapper.readTree(text)).filterNot(_.isMissingNode).getOrElse(Json.obj())

  def dump(node: JsonNode): String = mapper.writeValueAsString(node)
