/*
 * Holds the planning provider name, beam width and free-form provider settings, checked on
 * construction and read from an optional configuration node.
 */
package dacp.unionserver

import com.fasterxml.jackson.databind.JsonNode
import dacp.union.Json

import scala.jdk.CollectionConverters.*

final case class PlanningSettings(
    provider: String = "cost",
    beamWidth: Int = 32,
    settings: Map[String, Object] = Map.empty
):
  // The provider must start with a lowercase letter followed by lowercase letters, digits or
  // hyphens, so "cost" passes and "Cost" fails.
  require(
    provider.matches("[a-z][a-z0-9-]*") && beamWidth >= 1 && beamWidth <= 256,
    "invalid planning provider or beam_width"
  )

object PlanningSettings:
  def read(n: JsonNode): PlanningSettings =
    // An absent planning section gives the defaults.
    if n.isMissingNode then PlanningSettings()
    else
      Json.fields(n, Set.empty, Set("provider", "beam_width", "settings"))
      require(!n.has("settings") || n.path("settings").isObject, "planning.settings must be a mapping")
      PlanningSettings(
        provider = if n.has("provider") then Json.text(n, "provider") else "cost",
        beamWidth = if n.has("beam_width") then Json.number(n, "beam_width", 1, 256).toInt else 32,
        settings =
          if n.has("settings") then
            Json.mapper.convertValue(n.path("settings"), classOf[java.util.LinkedHashMap[String, Object]]).asScala.toMap
          else Map.empty
      )
end PlanningSettings
