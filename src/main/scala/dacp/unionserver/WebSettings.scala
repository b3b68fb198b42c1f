package dacp.unionserver

final case class WebSettings(
    host: String = "127.0.0.1",
    port: Int = 19880,
) {
  // Construction throws IllegalArgumentException for an empty host or a port outside 1 to 65535.
  require(host.nonEmpty && port > 0 && port <= 65535, "invalid web listener")
}
