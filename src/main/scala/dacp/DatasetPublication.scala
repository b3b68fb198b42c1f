package dacp

import org.apache.arrow.memory.BufferAllocator
import xstream.engine.Task

/** Compile-only stand-in: publication checks arrive with their issue. */
object DatasetPublication:
  private def pending = throw UnsupportedOperationException("DatasetPublication arrives with its issue")
  def requireTask(config: Config, allocator: BufferAllocator, task: Task): Unit = pending
  def requireUri(config: Config, allocator: BufferAllocator, uri: String, trusted: Boolean): Unit = pending
  def trustedUnion: Boolean = pending
