/*
 * Reads the datasets of two members through the Union under generated ds- names. The test checks
 * that the catalog and listFlights agree, that each name streams the right member's item, that an
 * unknown name is NOT_FOUND and that names survive a restart.
 */
package dacp.unionserver

import dacp.protocol.Metadata
import org.apache.arrow.flight.{Action, Criteria, FlightDescriptor, FlightRuntimeException, FlightStatusCode}
import org.apache.arrow.vector.VarBinaryVector

import java.io.ByteArrayOutputStream
import scala.jdk.CollectionConverters.*

class DatasetsTest extends munit.FunSuite {
  private val fixture = UnionFixture()
  override def afterAll(): Unit = fixture.close()

  /**
   * Each catalog result body is a protobuf Catalog whose entry names are flattened and sorted.
   */
  private def names() = fixture.flight.doAction(Action("dacp.catalog")).asScala
    .flatMap(r => Metadata.Catalog.parseFrom(r.getBody).getEntriesList.asScala.map(_.getName)).toVector.sorted

  /**
   * Fetches the flight info for `/item.txt` in the dataset and streams its first endpoint,
   * concatenating every binary cell of the first column in order.
   */
  private def read(name: String): String = {
    val info = fixture.flight.getInfo(FlightDescriptor.path("datasets", name, "/item.txt"))
    val stream = fixture.flight.getStream(info.getEndpoints.get(0).getTicket)
    val out = ByteArrayOutputStream()
    try while (stream.next()) {
      val v = stream.getRoot.getVector(0).asInstanceOf[VarBinaryVector]
      (0 until v.getValueCount).foreach(i => out.write(v.get(i)))
    } finally stream.close()
    out.toString("UTF-8")
  }

  test("members' items read through the Union under stable ds- names; unknown names are NOT_FOUND") {
    val before = names()
    assertEquals(before.size, 2)
    assert(before.forall(_.matches("ds-[0-9a-f]{32}")), before)
    // Element 1 of each listed descriptor path is the ds- name, so the listing must match the
    // catalog exactly.
    assertEquals(fixture.flight.listFlights(Criteria.ALL).asScala.map(_.getDescriptor.getPath.get(1)).toVector.sorted, before)
    assertEquals(before.map(read).toSet, Set(fixture.item(1), fixture.item(2)))
    val e = intercept[FlightRuntimeException](fixture.flight.getInfo(FlightDescriptor.path("datasets", "ds-" + "0" * 32, "/item.txt")))
    assertEquals(e.status.code, FlightStatusCode.NOT_FOUND)
    // The same names after a restart show that the names are stored, not regenerated.
    fixture.restart()
    assertEquals(names(), before)
  }
}
