package dacp

import org.apache.arrow.flight.*
import org.apache.arrow.memory.BufferAllocator

/** Compile-only stand-in: the standard Flight surface arrives with its issue. */
class Producer(config: Config, allocator: BufferAllocator, worker: Option[UnionWorker] = None) extends NoOpFlightProducer:
  private def pending = throw UnsupportedOperationException("Producer arrives with its issue")
  override def listFlights(ctx: FlightProducer.CallContext, c: Criteria, out: FlightProducer.StreamListener[FlightInfo]): Unit = pending
  override def getFlightInfo(ctx: FlightProducer.CallContext, d: FlightDescriptor): FlightInfo = pending
  override def doAction(ctx: FlightProducer.CallContext, a: Action, out: FlightProducer.StreamListener[Result]): Unit = pending
  override def getStream(ctx: FlightProducer.CallContext, t: Ticket, out: FlightProducer.ServerStreamListener): Unit = pending
