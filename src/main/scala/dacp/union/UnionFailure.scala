package dacp.union

import org.apache.arrow.flight.FlightStatusCode

/** A failure whose status code and message are safe to return to a client. */
final class UnionFailure(val code: FlightStatusCode, message: String) extends RuntimeException(message)
