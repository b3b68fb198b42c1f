/*
 * Holds one member's URL and credential file path, and passes the URL to origin during
 * construction.
 */
package dacp.unionserver

import dacp.union.Json._
import java.nio.file.Path

final case class MemberSettings(
    url: String,
    credentialFile: Path,
) {
  origin(url)
}
