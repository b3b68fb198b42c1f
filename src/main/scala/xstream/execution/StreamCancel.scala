package xstream.execution

import java.util.concurrent.{CancellationException, ScheduledFuture, ScheduledThreadPoolExecutor, TimeUnit, TimeoutException}
import scala.util.control.NonFatal

/**
 * A cancellation token. It fails on `fail`, on its timeout (TimeoutException) or when `check`
 * returns true or throws; closing it cancels it. Registered closeables are closed when it fails,
 * times out or closes. A timeout of 0 or less means none.
 */
final class StreamCancel(check: () => Boolean = () => false, timeoutSeconds: Long = 0L) extends AutoCloseable:
  private var failure: Throwable = null
  private var closed = false
  private var deadline = 0L // System.nanoTime of the timeout, when running
  private var paused = 0L // remaining nanos while paused, 0 when not paused
  private var timer: Option[ScheduledFuture[?]] = None
  private var closeables = List.empty[AutoCloseable]

  if timeoutSeconds > 0 then restartTimeout(timeoutSeconds)

  def active(): Unit = checkState()

  /** Throws the recorded cause, a CancellationException once closed, or what the check hook reports. */
  def checkState(): Unit =
    synchronized {
      if failure != null then throw failure
      if closed then throw CancellationException("stream closed")
    }
    val cancelled =
      try check()
      catch
        case e: Throwable =>
          fail(e)
          throw cause(e)
    if cancelled then
      fail(CancellationException("stream cancelled"))
      throw cause(CancellationException("stream cancelled"))

  /** Whole seconds left (at least 1); Long.MaxValue without a timeout. */
  def remainingSeconds: Long = synchronized {
    if paused == 0L && deadline == 0L then Long.MaxValue
    else
      val nanos = if paused > 0 then paused else deadline - System.nanoTime
      math.max(1L, (nanos + 999_999_999L) / 1_000_000_000L)
  }

  def add[T <: AutoCloseable](c: T): T =
    val open = synchronized {
      if failure == null && !closed then closeables ::= c
      failure == null && !closed
    }
    if !open then quietly(c)
    c

  def pauseTimeout(): Unit = synchronized {
    if deadline != 0L && paused == 0L then
      paused = math.max(1L, deadline - System.nanoTime)
      deadline = 0L
      timer.foreach(_.cancel(false))
  }

  def resumeTimeout(): Unit = synchronized {
    if paused > 0 then schedule(paused)
  }

  def restartTimeout(seconds: Long): Unit = synchronized {
    schedule(TimeUnit.SECONDS.toNanos(seconds))
  }

  private def schedule(nanos: Long): Unit =
    timer.foreach(_.cancel(false))
    timer = None
    if failure != null || closed then return
    paused = 0L
    deadline = System.nanoTime + nanos
    timer = Some(StreamCancel.timers.schedule((() => expire()): Runnable, nanos, TimeUnit.NANOSECONDS))

  private def expire(): Unit =
    val due = synchronized(paused == 0L && deadline != 0L && System.nanoTime - deadline >= 0)
    if due then fail(TimeoutException("stream timed out"))

  /** Records the first failure and closes everything registered. */
  def fail(e: Throwable): Unit =
    synchronized {
      if failure == null && !closed then failure = e
    }
    release()

  def cause(e: Throwable): Throwable = synchronized(Option(failure).getOrElse(e))

  def close(): Unit =
    synchronized { closed = true }
    release()

  private def release(): Unit =
    val pending = synchronized {
      timer.foreach(_.cancel(false))
      timer = None
      val all = closeables
      closeables = Nil
      all
    }
    pending.foreach(quietly)

  private def quietly(c: AutoCloseable): Unit =
    try c.close()
    catch case NonFatal(_) => ()

object StreamCancel:
  private val timers = ScheduledThreadPoolExecutor(1, { r =>
    val t = Thread(r, "stream-cancel-timer")
    t.setDaemon(true)
    t
  })
  timers.setRemoveOnCancelPolicy(true)
