/*
 * Chooses one class loader for service lookup. With a plugin directory, it is a URLClassLoader
 * over that directory's .jar files, whose parent is this class's loader. Without one, it is this
 * class's own loader. ServiceLoader finds providers through it, and close releases the URL loader.
 */
package xstream.data

import java.net.URLClassLoader
import java.nio.file.{Files, Path}
import java.util.ServiceLoader
import scala.jdk.CollectionConverters.*

/** Service providers from the built-ins and from the jars of an optional plugin directory. */
final class PluginEnvironment(pluginDirectory: Option[Path]) extends AutoCloseable:
  private val urls = pluginDirectory.map { dir =>
    val files = Files.list(dir)
    // The jar list is sorted, so the loader searches jars in name order; the directory stream is
    // closed even if listing fails.
    try files.iterator.asScala.filter(_.toString.endsWith(".jar")).toVector.sorted.map(_.toUri.toURL)
    finally files.close()
  }
  private val urlLoader = urls.map(u => URLClassLoader(u.toArray, getClass.getClassLoader))
  private val loader: ClassLoader = urlLoader.getOrElse(getClass.getClassLoader)

  private[data] def providers[T](cls: Class[T]): Vector[T] =
    // Each call makes a new ServiceLoader, so providers are instantiated again on every lookup.
    ServiceLoader.load(cls, loader).iterator.asScala.toVector

  /** The provider whose public `id` method returns id. */
  def byId[T](cls: Class[T], id: String): T =
    // The id is found by reflection because T declares no id member. Providers without a public
    // id() returning String are skipped, and the first match in loader order wins.
    providers(cls).find { p =>
      try
        val m = p.getClass.getMethod("id")
        m.getReturnType == classOf[String] && m.invoke(p) == id
      catch case _: NoSuchMethodException => false
    }.getOrElse(throw IllegalArgumentException(s"unknown plugin: $id"))

  def close(): Unit = urlLoader.foreach(_.close())
