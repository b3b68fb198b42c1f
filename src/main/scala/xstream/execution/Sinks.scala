package xstream.execution

import scala.util.control.NonFatal

/** A sink that stages its writes until the owning transaction commits or discards them. */
trait SinkParticipant extends AutoCloseable:
  def id: String
  def onComplete(): Unit
  def onDiscard(cause: Throwable): Unit

class SinkCommitException(message: String, cause: Throwable = null) extends RuntimeException(message, cause)
class SinkDiscardException(message: String, cause: Throwable = null) extends RuntimeException(message, cause)

/** Commits or discards every registered participant once, then closes them. */
final class SinkTransactions:
  private var participants = Vector.empty[SinkParticipant]

  def register(p: SinkParticipant): Unit = synchronized { participants :+= p }

  private def take(): Vector[SinkParticipant] = synchronized {
    val all = participants
    participants = Vector.empty
    all
  }

  def commit(): Unit =
    val all = take()
    try all.foreach { p =>
      try p.onComplete()
      catch case NonFatal(e) => throw SinkCommitException(s"sink ${p.id} failed to commit", e)
    }
    finally all.foreach(close)

  /** Every participant is asked to discard; failures are folded into one SinkDiscardException. */
  def discard(cause: Throwable): Unit =
    val all = take()
    var failure: SinkDiscardException = null
    all.foreach { p =>
      try p.onDiscard(cause)
      catch
        case NonFatal(e) =>
          if failure == null then failure = SinkDiscardException(s"sink ${p.id} failed to discard", e)
          else failure.addSuppressed(e)
    }
    all.foreach(close)
    if failure != null then throw failure

  private def close(p: SinkParticipant): Unit =
    try p.close()
    catch case NonFatal(_) => ()
