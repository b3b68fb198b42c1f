/*
 * Pairs a target string with a reason string, with no checks on either.
 */
package dacp.unionserver

final case class StepPlacement(target: String, reason: String)
