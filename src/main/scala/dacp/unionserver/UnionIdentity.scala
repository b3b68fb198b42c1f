/*
 * Loads the union's persistent identifier, creating it on first start.
 */
package dacp.unionserver

import dacp.union.Json

import java.nio.file.Files

object UnionIdentity:
  def load(settings: Settings): String =
    // This runs under the state-directory lock. A missing union.json is written with a fresh UUID
    // and this scheduler's TLS identity.
    Json.locked(
      settings.state,
      () =>
        val p = settings.state.resolve("union.json")
        val n = if Files.exists(p) then Json.read(p)
        else
          val v = Json.obj
            .put("union_id", Json.uuid)
            .put("scheduler_identity", settings.tls.identity)
          Json.write(p, v)
          v
        Json.id(Json.text(n, "union_id"))
    )
