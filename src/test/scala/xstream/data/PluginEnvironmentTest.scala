/*
 * Checks that PluginEnvironment(None) resolves the built-in cost optimizer by id and rejects an
 * unknown id. It also checks that LogicalPath.validate keeps an absolute path but rejects one that
 * climbs with `..`.
 */
package xstream.data

import dacp.union.PhysicalPlanOptimizer
import dacp.unionserver.CostOptimizer

class PluginEnvironmentTest extends munit.FunSuite:
  test("built-in plugins resolve by id") {
    val plugins = PluginEnvironment(None)
    try
      assert(plugins.byId(classOf[PhysicalPlanOptimizer], "cost").isInstanceOf[CostOptimizer])
      intercept[IllegalArgumentException](plugins.byId(classOf[PhysicalPlanOptimizer], "nope"))
    finally plugins.close()
  }

  test("logical paths") {
    assertEquals(LogicalPath.validate("/a/b"), "/a/b")
    intercept[IllegalArgumentException](LogicalPath.validate("../x"))
  }
