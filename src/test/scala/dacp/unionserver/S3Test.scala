/*
 * Enables the Union's S3 endpoint on a free port, with a fixed access key and a secret read from a
 * file. It then calls the endpoint with the curl command line, signing requests with AWS SigV4 for
 * region us-east-1.
 */
package dacp.unionserver

import java.net.ServerSocket
import java.nio.file.Files
import scala.sys.process.*

class S3Test extends munit.FunSuite {
  /**
   * The file ends with a newline, while requests sign with the password s3cret, so the test
   * expects the trailing newline to be ignored when the key is read.
   */
  private val secret = Files.writeString(Files.createTempDirectory("s3").resolve("secret"), "s3cret\n")
  private val port = { val s = ServerSocket(0); try s.getLocalPort finally s.close() }
  private val fixture = UnionFixture(extra = s"""s3:
  enabled: true
  host: 127.0.0.1
  port: $port
  region: us-east-1
  access_key_id: AKTEST
  secret_key_file: $secret
""")
  override def afterAll(): Unit = fixture.close()

  /** The response body (or what `args` writes to stdout, after the body went to a file). */
  private def curl(path: String, user: Option[String] = Some("AKTEST:s3cret"), args: Seq[String] = Nil): String = {
    val body = Files.createTempFile("s3", ".body")
    val printed = (Seq("curl", "-s", "-o", body.toString) ++ user.toSeq.flatMap(u => Seq("--aws-sigv4", "aws:amz:us-east-1:s3", "--user", u)) ++
      args :+ s"http://127.0.0.1:$port$path").!!
    // With no extra args the body file is the answer. With args such as -w %{http_code}, what curl
    // prints (here the status code) is returned instead.
    if (args.isEmpty) Files.readString(body) else printed.trim
  }

  test("signed requests list the datasets and their items and download exact bytes; others get 403") {
    // Bucket names are matched as ds- followed by 32 hex digits, and the two members give two
    // buckets.
    val buckets = "<Name>(ds-[0-9a-f]{32})</Name>".r.findAllMatchIn(curl("/")).map(_.group(1)).toVector
    assertEquals(buckets.size, 2)
    assert(buckets.forall(b => curl(s"/$b?list-type=2&prefix=item").contains("<Key>item.txt</Key>")))
    assertEquals(buckets.map(b => curl(s"/$b/item.txt")).toSet, Set(fixture.item(1), fixture.item(2)))
    assert(curl(s"/${buckets(0)}/missing.txt").contains("NoSuchKey"))
    val status = Seq("-w", "%{http_code}")
    // An unsigned request and a request signed with the wrong secret must both get 403.
    assertEquals(curl("/", None, status), "403")
    assertEquals(curl(s"/${buckets(0)}/item.txt", Some("AKTEST:wrong"), status), "403")
  }
}
