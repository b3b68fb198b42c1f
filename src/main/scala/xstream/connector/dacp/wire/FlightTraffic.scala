/*
 * Keeps concurrent counters keyed by origin. call and received add to per-origin AtomicLongs made
 * on first use, and calls and bytes read them, giving 0 for an origin never counted.
 */
package xstream.connector.dacp.wire

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** Per-origin counters of the Flight calls made and the payload bytes received. */
final class FlightTraffic:
  private val callCounts = ConcurrentHashMap[String, AtomicLong]()
  private val byteCounts = ConcurrentHashMap[String, AtomicLong]()

  /**
   * computeIfAbsent creates only one counter per origin, even when two threads count its first
   * call together.
   */
  def call(origin: String): Unit = callCounts.computeIfAbsent(origin, _ => AtomicLong()).incrementAndGet()
  def received(origin: String, bytes: Long): Unit = byteCounts.computeIfAbsent(origin, _ => AtomicLong()).addAndGet(bytes)
  def calls(origin: String): Long = Option(callCounts.get(origin)).fold(0L)(_.get)
  def bytes(origin: String): Long = Option(byteCounts.get(origin)).fold(0L)(_.get)
