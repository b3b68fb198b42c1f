package dacp

import org.apache.arrow.memory.BufferAllocator

/** Compile-only stand-in: the S3 gateway arrives with its issue. */
final class S3Service(config: Config, flightPort: Int, allocator: BufferAllocator) extends AutoCloseable:
  private def pending = throw UnsupportedOperationException("S3Service arrives with its issue")
  def start(): Unit = pending
  def port: Int = pending
  def close(): Unit = ()
