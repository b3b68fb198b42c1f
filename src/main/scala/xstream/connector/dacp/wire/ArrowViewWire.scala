package xstream.connector.dacp.wire

import org.apache.arrow.flight.FlightStream
import org.apache.arrow.vector.ipc.message.IpcOption
import xstream.data.ViewOutput

/** Moves the Arrow batches of a Flight stream of a view into the view's output. */
object ArrowViewWire:
  /** `check` runs before the stream starts and before every batch, so a stop is seen between batches. */
  def consume(stream: FlightStream, view: String, out: ViewOutput, check: () => Unit): Unit =
    check()
    val root = stream.getRoot
    val dictionaries = stream.getDictionaryProvider
    out.start(
      root,
      if dictionaries == null || dictionaries.getDictionaryIds.isEmpty then null else dictionaries,
      IpcOption.DEFAULT
    )
    while { check(); stream.next() } do out.putNext()
    out.completed()
