/*
 * Looks up a configured member by its certificate identity and asks that member for its catalog
 * through a dacp.catalog action, returning None when no member has that identity.
 */
package dacp.unionserver

import dacp.protocol.Metadata
import dacp.union.Rpc
import org.apache.arrow.flight.{Action, CallOptions}

import java.util.concurrent.TimeUnit
import scala.jdk.CollectionConverters.*

/** A configured member's `dacp.catalog` entries, asked of the member directly. */
final class MemberDatasets(members: Members):
  def entries(identity: String): Option[Seq[Metadata.CatalogEntry]] =
    // This form never interrupts the call and starts the hop path with this Union's own id.
    entries(identity, () => (), Vector(members.unionId))

  def entries(identity: String, check: () => Unit, hopPath: Vector[String]): Option[Seq[Metadata.CatalogEntry]] =
    members.all.find(_.path("identity").asText == identity).map { member =>
      check()
      val client = members.remote.dataClient(member.path("url").asText, Some(identity))
      // The hop path travels as a request header, and the call waits at most 30 seconds.
      val results = client.doAction(
        Action("dacp.catalog", Array.emptyByteArray),
        CallOptions.timeout(30, TimeUnit.SECONDS),
        Rpc.hopOptions(hopPath)
      )
      // Each result body is decoded as a protobuf Catalog and all entries are joined in order;
      // check runs again before each result, so a stop takes effect between results.
      results.asScala.flatMap { r =>
        check()
        Metadata.Catalog.parseFrom(r.getBody).getEntriesList.asScala
      }.toVector
    }
