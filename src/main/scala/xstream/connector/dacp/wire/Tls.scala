package xstream.connector.dacp.wire

import java.nio.file.{Files, Path}
import java.security.{KeyStore, MessageDigest}
import java.security.cert.{Certificate, CertificateFactory, X509Certificate}
import javax.net.ssl.{TrustManagerFactory, X509ExtendedTrustManager}
import scala.jdk.CollectionConverters.*

/** PEM files of this node's certificate, its PKCS#8 private key and the CA that signs every peer. */
final case class Tls(cert: Path, key: Path, ca: Path):
  /** SHA-256 (lower-case hex) of this certificate's DER encoding. */
  lazy val identity: String = Tls.identity(Tls.certificates(cert).head)

object Tls:
  def identity(c: Certificate): String =
    MessageDigest.getInstance("SHA-256").digest(c.getEncoded).map(b => f"${b & 0xff}%02x").mkString

  def certificates(pem: Path): Vector[X509Certificate] =
    val in = Files.newInputStream(pem)
    try
      val all = CertificateFactory.getInstance("X.509").generateCertificates(in).asScala.toVector
      require(all.nonEmpty, s"no certificate in $pem")
      all.map(_.asInstanceOf[X509Certificate])
    finally in.close()

  /** The platform PKIX trust manager over the CA file alone (its plain checks do no host name verification). */
  def trust(ca: Path): X509ExtendedTrustManager =
    val store = KeyStore.getInstance(KeyStore.getDefaultType)
    store.load(null, null)
    certificates(ca).zipWithIndex.foreach((c, i) => store.setCertificateEntry(s"ca-$i", c))
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    factory.init(store)
    factory.getTrustManagers.collectFirst { case t: X509ExtendedTrustManager => t }.get
