// Stand-in: a local certificate authority for tests and local runs. Real deployments bring their own
// PKI; this only makes a CA and one client/server certificate per name, as PEM files.
package dacp.stub

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.{BasicConstraints, Extension, GeneralName, GeneralNames}
import org.bouncycastle.cert.jcajce.{JcaX509CertificateConverter, JcaX509v3CertificateBuilder}
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.{JcaPEMKeyConverter, JcaPEMWriter, JcaPKCS8Generator}
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import xstream.connector.dacp.wire.Tls

import java.math.BigInteger
import java.nio.file.{Files, Path}
import java.security.{KeyPair, KeyPairGenerator, PrivateKey}
import java.security.cert.X509Certificate
import java.util.Date

object Certificates:
  /** Writes ca.pem (and ca-key.pem) once, then NAME.pem and NAME-key.pem for each name; prints each identity. */
  def main(args: Array[String]): Unit =
    require(args.length >= 2, "usage: certificates DIRECTORY NAME...")
    val dir = Path.of(args(0))
    args.drop(1).foreach(name => println(s"$name ${make(dir, name).identity}"))

  def make(dir: Path, name: String): Tls =
    Files.createDirectories(dir)
    val caCert = dir.resolve("ca.pem")
    val caKey = dir.resolve("ca-key.pem")
    if !Files.exists(caCert) then
      val keys = pair()
      write(caKey, keys.getPrivate)
      write(caCert, sign("dacp-local-ca", keys, keys.getPrivate, "dacp-local-ca", ca = true))
    val parser = PEMParser(Files.newBufferedReader(caKey))
    val issuer = try JcaPEMKeyConverter().getPrivateKey(parser.readObject().asInstanceOf[PrivateKeyInfo]) finally parser.close()
    val keys = pair()
    write(dir.resolve(s"$name-key.pem"), keys.getPrivate)
    write(dir.resolve(s"$name.pem"), sign(name, keys, issuer, "dacp-local-ca", ca = false))
    Tls(dir.resolve(s"$name.pem"), dir.resolve(s"$name-key.pem"), caCert)

  private def pair(): KeyPair =
    val g = KeyPairGenerator.getInstance("EC")
    g.initialize(256)
    g.generateKeyPair()

  private def sign(subject: String, keys: KeyPair, issuerKey: PrivateKey, issuer: String, ca: Boolean): X509Certificate =
    val now = System.currentTimeMillis
    val b = JcaX509v3CertificateBuilder(X500Name(s"CN=$issuer"), BigInteger.valueOf(now * 1000 + (math.random() * 1000).toLong),
      Date(now - 60_000), Date(now + 3650L * 86_400_000), X500Name(s"CN=$subject"), keys.getPublic)
    b.addExtension(Extension.basicConstraints, true, BasicConstraints(ca))
    if !ca then
      b.addExtension(Extension.subjectAlternativeName, false, GeneralNames(Array(
        GeneralName(GeneralName.dNSName, "localhost"), GeneralName(GeneralName.iPAddress, "127.0.0.1"))))
    JcaX509CertificateConverter().getCertificate(b.build(JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)))

  private def write(path: Path, value: Object): Unit =
    val w = JcaPEMWriter(Files.newBufferedWriter(path))
    try w.writeObject(value match
        case k: PrivateKey => JcaPKCS8Generator(k, null)
        case other => other)
    finally w.close()
