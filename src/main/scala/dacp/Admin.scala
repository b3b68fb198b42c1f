/*
 * Runs the two token admin commands, issue-token and revoke-token, against a Credentials store
 * opened on the directory given as the first argument, and prints the result. The store is closed
 * in a finally block after each command. Arguments that match no pattern throw with the full usage
 * text as the message.
 */
package dacp

import dacp.union.Credentials

import java.nio.file.Path

/** The admin commands shared by DACP programs: tokens in a credential directory. */
object Admin:
  private val usages = Map(
    "issue-token" -> "issue-token CREDENTIAL_DIRECTORY SUBJECT PERMISSION[,PERMISSION...]",
    "revoke-token" -> "revoke-token CREDENTIAL_DIRECTORY SUBJECT"
  )
  val commands: Set[String] = usages.keySet

  /**
   * Usage lines are sorted and prefixed with the program name, so issue-token is listed before
   * revoke-token.
   */
  private def help(name: String) = usages.values.toVector.sorted.map(u => s"$name $u").mkString("\n")

  def run(name: String, args: Array[String]): Unit =
    def store(dir: String) = Credentials(Path.of(dir))
    args.toList match
      case List("--help") => println(help(name))
      case List(command, "--help") if commands(command) => println(s"$name ${usages(command)}")
      case List("issue-token", dir, subject, permissions) =>
        val credentials = store(dir)
        // The permission list is split on commas, trimmed, and stripped of empties: "read,
        // write,," becomes Set(read, write).
        try println(credentials.issue(subject, permissions.split(",").map(_.trim).filter(_.nonEmpty).toSet))
        finally credentials.close()
      case List("revoke-token", dir, subject) =>
        val credentials = store(dir)
        try println(s"revoked ${credentials.revoke(subject)} token(s) of $subject")
        finally credentials.close()
      case _ => throw IllegalArgumentException(help(name))
