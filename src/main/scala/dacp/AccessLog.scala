/*
 * Writes one JSON line per call to an append-only access.jsonl file under an optional directory. A
 * caller takes an AccessEntry from begin, may add a job id, a new operation name or a failure, and
 * calls finish. finish builds the JSON object and passes the text to the log's synchronized write,
 * which opens the file on the first line it writes. The AccessLogging wrappers call finish when a
 * Flight listener completes or errors, so the line is written when the call ends. Once close has
 * run, later lines are dropped.
 */
package dacp

import dacp.union.Json
import org.apache.arrow.flight.{FlightProducer, Result}
import org.apache.arrow.memory.ArrowBuf
import org.apache.arrow.vector.VectorSchemaRoot
import org.apache.arrow.vector.dictionary.DictionaryProvider
import org.apache.arrow.vector.ipc.message.IpcOption

import java.io.Writer
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, StandardOpenOption}
import java.util.concurrent.atomic.AtomicBoolean
import scala.util.control.NonFatal

/** JSON lines appended to directory/access.jsonl; without a directory nothing is written. */
final class AccessLog(directory: Option[Path]) extends AutoCloseable:
  /**
   * Created on the first write rather than in the constructor, so a node that never logs never
   * creates the directory or the file.
   */
  private var out: Option[Writer] = None
  /**
   * Set by close and read by write under the same lock, so no write can reopen the file after
   * close.
   */
  private var closed = false

  def begin(operation: String): AccessEntry = AccessEntry(this, operation)

  private[dacp] def write(line: String): Unit = synchronized {
    // With no directory, or after close, the block never runs and the line is dropped.
    directory.filter(_ => !closed).foreach { d =>
      try
        if out.isEmpty then
          Files.createDirectories(d)
          out = Some(Files.newBufferedWriter(d.resolve("access.jsonl"), UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.APPEND))
        out.get.write(line + "\n")
        out.get.flush()
      catch case NonFatal(e) =>
        // A failed open or write only logs a warning and never reaches the call being recorded; if
        // the open failed, out stays None and the next line tries again.
        org.slf4j.LoggerFactory.getLogger(getClass).warn("access log write failed", e)
    }
  }

  def close(): Unit = synchronized {
    closed = true
    // out is reset even when close throws, so a second close finds nothing to close.
    try out.foreach(_.close()) finally out = None
  }
end AccessLog

/** One call's record; finish writes it once. */
final class AccessEntry(log: AccessLog, private var name: String):
  /**
   * Monotonic clock, used only for duration_ms; the wall-clock start is kept separately in at.
   */
  private val started = System.nanoTime
  private val at = Json.now
  private var jobId: Option[String] = None
  private var failed: Option[Throwable] = None
  /**
   * Makes finish run at most once: whichever of onError, onCompleted or a direct call comes first
   * writes the line, and later calls return without writing.
   */
  private val finished = AtomicBoolean()

  /**
   * A null or empty id is ignored and leaves any earlier id in place.
   */
  def job(id: String): Unit = synchronized { if id != null && id.nonEmpty then jobId = Some(id) }
  def operation(value: String): Unit = synchronized { name = value }
  /**
   * Only the first recorded failure is kept; a null leaves the slot empty, so a later non-null
   * failure can still be stored.
   */
  def failure(e: Throwable): Unit = synchronized { if failed.isEmpty then failed = Option(e) }

  def finish(outcome: String): Unit = if finished.compareAndSet(false, true) then
    // The fields are read under the entry's lock so that concurrent job, operation or failure
    // calls cannot interleave with building the object; the file write happens outside this lock.
    val n = synchronized {
      val n = Json.obj().put("at_ms", at).put("operation", name)
      jobId.foreach(n.put("job_id", _))
      n.put("outcome", outcome)
      failed.foreach(e => n.put("failure", e.getClass.getName))
      // Integer division truncates: a start at 5_000_000_000 ns and an end at 5_250_999_999 ns
      // give 250.
      n.put("duration_ms", (System.nanoTime - started) / 1_000_000)
    }
    log.write(Json.mapper.writeValueAsString(n))
end AccessEntry

object AccessOperations:
  /** An action type's operation name: `dacp.union.submit` is `union.submit`. */
  def action(kind: String): String = kind.stripPrefix("dacp.")

/** Listener wrappers that finish the entry when the call completes or fails. */
object AccessLogging:
  /**
   * onNext passes through unchanged; the terminal calls record the outcome before delegating, so
   * the line is written even if the wrapped listener then throws.
   */
  def results(entry: AccessEntry, l: FlightProducer.StreamListener[Result]): FlightProducer.StreamListener[Result] =
    new FlightProducer.StreamListener[Result]:
      def onNext(r: Result): Unit = l.onNext(r)
      def onError(t: Throwable): Unit =
        entry.finish("failed")
        l.onError(t)
      def onCompleted(): Unit =
        entry.finish("completed")
        l.onCompleted()

  def stream(entry: AccessEntry, l: FlightProducer.ServerStreamListener): FlightProducer.ServerStreamListener =
    new FlightProducer.ServerStreamListener:
      def isCancelled: Boolean = l.isCancelled
      def setOnCancelHandler(r: Runnable): Unit = l.setOnCancelHandler(r)
      def isReady: Boolean = l.isReady
      override def setOnReadyHandler(r: Runnable): Unit = l.setOnReadyHandler(r)
      override def setUseZeroCopy(b: Boolean): Unit = l.setUseZeroCopy(b)
      override def start(root: VectorSchemaRoot): Unit = l.start(root)
      override def start(root: VectorSchemaRoot, d: DictionaryProvider): Unit = l.start(root, d)
      def start(root: VectorSchemaRoot, d: DictionaryProvider, o: IpcOption): Unit = l.start(root, d, o)
      def putNext(): Unit = l.putNext()
      def putNext(metadata: ArrowBuf): Unit = l.putNext(metadata)
      def putMetadata(metadata: ArrowBuf): Unit = l.putMetadata(metadata)
      // Every other method only delegates; error and completed finish the entry first, then
      // forward the call.
      def error(t: Throwable): Unit =
        entry.finish("failed")
        l.error(t)
      def completed(): Unit =
        entry.finish("completed")
        l.completed()
