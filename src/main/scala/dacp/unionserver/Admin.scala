/*
 * Parses the admin tool's arguments. Help requests print the shared and local usage, and other
 * recognized shared commands go to dacp.Admin. For "identity" or "members" plus a config path, it
 * loads Settings and prints pretty JSON.
 */
package dacp.unionserver

import dacp.union.Json

import java.nio.file.Path

object Admin:
  private val usage = """union-admin identity CONFIG
union-admin members CONFIG"""

  def main(args: Array[String]): Unit =
    args.toList match
      case Nil | List("--help") =>
        dacp.Admin.run("union-admin", Array("--help"))
        println(usage)
      case List("identity", "--help") | List("members", "--help") => println(usage)
      case command :: _ if dacp.Admin.commands(command) => dacp.Admin.run("union-admin", args)
      case List(operation @ ("identity" | "members"), config) =>
        val settings = Settings.load(Path.of(config))
        // The outer finally closes the settings credentials whether the operation succeeds or
        // throws; for members, the inner finally closes Members first.
        try
          if operation == "identity" then
            println(
              Json
                .obj()
                .put("union_id", UnionIdentity.load(settings))
                .put("scheduler_identity", settings.tls.identity)
                .toPrettyString
            )
          else
            val members = Members(settings)
            try members.all.foreach(member => println(members.inspect(member).toPrettyString))
            finally members.close()
        finally settings.credentials.close()
      case _ => throw IllegalArgumentException(usage)
