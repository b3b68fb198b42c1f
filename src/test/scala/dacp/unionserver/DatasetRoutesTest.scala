/*
 * Checks that dataset routes survive reopening the same directory, and that reconcile and
 * retainMembers prune them by member.
 */
package dacp.unionserver

import java.nio.file.Files

class DatasetRoutesTest extends munit.FunSuite:
  test("routes persist, reconcile and follow members") {
    val dir = Files.createTempDirectory("routes")
    val first = DatasetRoutes(dir)
    val name = first.assign("m1", "sales")
    val other = first.assign("m1", "stock")
    // An empty local name still gets its own route, and reconcile keeps it.
    val node = first.assign("m1", "")
    val kept = first.assign("m2", "sales")
    assert(name.matches("ds-[0-9a-f]{32}"))
    assertNotEquals(name, kept)
    first.close()
    val routes = DatasetRoutes(dir)
    // A new instance on the same directory returns the name already assigned, which shows that
    // routes persist.
    assertEquals(routes.assign("m1", "sales"), name)
    val row = routes.resolve(name).get
    assertEquals((row.path("member").asText, row.path("local_name").asText), ("m1", "sales"))
    // m1 now reports only "sales", so the "stock" route goes, while m1's empty-name route and m2's
    // route stay.
    routes.reconcile("m1", Set("sales"))
    assert(routes.resolve(other).isEmpty)
    assert(routes.resolve(node).nonEmpty && routes.resolve(kept).nonEmpty)
    // Keeping only m2 drops every route of m1.
    routes.retainMembers(Set("m2"))
    assert(routes.resolve(name).isEmpty && routes.resolve(node).isEmpty)
    assert(DatasetRoutes(dir).resolve(kept).nonEmpty)
  }
