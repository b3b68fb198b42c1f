// Stand-in: a DACP client program, enough to call a Union by hand from the README.
package dacp.stub

import dacp.collaboration.CollaborationClient
import dacp.protocol.Metadata
import dacp.union.Json
import org.apache.arrow.flight.{Action, FlightDescriptor, Ticket}
import org.apache.arrow.vector.VarBinaryVector
import xstream.connector.dacp.wire.Tls
import xstream.execution.{OperatorFrames, StreamProtocol}

import java.nio.file.{Files, Path}
import scala.jdk.CollectionConverters.*

/**
 * `CERT_DIR NAME URL action TYPE [JSON]`, `... submit JOB.yaml [POLICY.yaml]`, `... infer-job JOB.yaml`, `... read DATASET ITEM` (item bytes) or
 * `... results JOB_ID` (result bytes) or `... ticket JSON` (each row of a JSON-rows ticket, one a line). A bearer token is sent when DACP_TOKEN is set.
 */
object StubClient:
  def main(args: Array[String]): Unit =
    val dir = Path.of(args(0))
    val remote = CollaborationClient(Tls(dir.resolve(s"${args(1)}.pem"), dir.resolve(s"${args(1)}-key.pem"), dir.resolve("ca.pem")), None, _ => sys.env.get("DACP_TOKEN"))
    val flight = remote.dataClient(args(2), None)
    def rows(ticket: Ticket) =
      val stream = flight.getStream(ticket)
      try Iterator.continually(stream.next()).takeWhile(identity).flatMap { _ =>
          val v = stream.getRoot.getVector(0).asInstanceOf[VarBinaryVector]
          (0 until stream.getRoot.getRowCount).map(v.get)
        }.toVector
      finally stream.close()
    try args.drop(3).toList match
      case "action" :: kind :: body =>
        flight.doAction(Action(kind, body.headOption.getOrElse("{}").getBytes)).asScala.foreach { r =>
          if kind == "dacp.catalog" then println(Metadata.Catalog.parseFrom(r.getBody))
          else println(Json.mapper.readTree(r.getBody).toPrettyString)
        }
      case "submit" :: job :: policy =>
        val body = Json.obj().put("job_yaml", Files.readString(Path.of(job)))
        policy.foreach(p => body.put("execution_policy_yaml", Files.readString(Path.of(p))))
        println(remote.action(args(2), "submit", body, None, 60).toPrettyString)
      case List("infer-job", job) =>
        val body = Json.obj().put("job_yaml", Files.readString(Path.of(job)))
        flight.doAction(Action("dacp.infer_job", Json.mapper.writeValueAsBytes(body))).asScala
          .foreach(r => println(Json.mapper.readTree(r.getBody).toPrettyString))
      case List("read", dataset, item) =>
        val info = flight.getInfo(FlightDescriptor.path("datasets", dataset, item))
        rows(info.getEndpoints.get(0).getTicket).foreach(System.out.write)
      case List("results", job) =>
        val ticket = Json.obj().put("type", "dacp.union.results").put("job_id", job)
        rows(Ticket(Json.mapper.writeValueAsBytes(ticket))).map(OperatorFrames.decode)
          .filter(f => StreamProtocol.header(f).path("type").asText == "data").foreach(f => System.out.write(f.data))
      case List("ticket", json) => rows(Ticket(json.getBytes)).foreach(r => println(String(r, "UTF-8")))
      case _ => throw IllegalArgumentException("usage: CERT_DIR NAME URL action TYPE [JSON] | submit JOB.yaml [POLICY.yaml] | infer-job JOB.yaml | read DATASET ITEM | results JOB_ID | ticket JSON")
    finally
      System.out.flush()
      remote.close()
