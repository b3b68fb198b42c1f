package dacp.unionserver

import java.nio.file.Path

/** Starts a Union from its settings YAML and keeps it up until the process is stopped. */
object UnionServer:
  def main(args: Array[String]): Unit =
    require(args.length == 1, "usage: union-server SETTINGS.yaml")
    val coordinator = Coordinator(Settings.load(Path.of(args(0))))
    Runtime.getRuntime.addShutdownHook(Thread(() => coordinator.close()))
    coordinator.start()
    Thread.currentThread.join()
