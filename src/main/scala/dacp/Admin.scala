package dacp

/** Compile-only stand-in: the shared admin commands arrive with their issue. */
object Admin:
  val commands: Set[String] = Set.empty
  def run(name: String, args: Array[String]): Unit =
    throw UnsupportedOperationException("Admin arrives with its issue")
