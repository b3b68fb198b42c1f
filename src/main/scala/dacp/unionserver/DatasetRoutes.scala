package dacp.unionserver

import com.fasterxml.jackson.databind.JsonNode
import dacp.union.{Credentials, Json}

import java.nio.file.{Files, Path}
import scala.jdk.CollectionConverters.*

/**
 * Public dataset names `ds-…` for (member identity, local name) pairs, persisted in
 * directory/routes.json. A name is a hash of the pair, so it is the same every time.
 */
final class DatasetRoutes(directory: Path) extends AutoCloseable:
  private val file = directory.resolve("routes.json")
  private var routes: Map[String, (String, String)] = Json.locked(directory, () =>
    if !Files.exists(file) then Map.empty
    else Json.read(file).path("routes").elements.asScala.map(r =>
      Json.text(r, "name") -> (Json.text(r, "member"), r.path("local_name").asText)
    ).toMap
  )

  private def update(next: Map[String, (String, String)]): Unit =
    if next != routes then
      val n = Json.obj()
      val rows = n.putArray("routes")
      next.toVector.sortBy(_._1).foreach { case (name, (member, local)) =>
        rows.addObject().put("name", name).put("member", member).put("local_name", local)
      }
      Json.locked(directory, () => Json.write(file, n))
      routes = next

  def assign(member: String, local: String): String = synchronized {
    val name = "ds-" + Credentials.hash(member + "\n" + local).take(32)
    update(routes + (name -> (member, local)))
    name
  }

  def resolve(name: String): Option[JsonNode] = synchronized {
    routes.get(name).map((member, local) => Json.obj().put("name", name).put("member", member).put("local_name", local))
  }

  /** Drops the member's routes to datasets it no longer lists; its "" route stays. */
  def reconcile(member: String, names: Set[String]): Unit = synchronized {
    update(routes.filterNot { case (_, (m, local)) => m == member && local.nonEmpty && !names(local) })
  }

  def retainMembers(ids: Set[String]): Unit = synchronized {
    update(routes.filter { case (_, (m, _)) => ids(m) })
  }

  def close(): Unit = ()
end DatasetRoutes
