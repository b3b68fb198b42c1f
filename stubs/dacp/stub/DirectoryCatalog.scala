// Stand-in: the dataset store of a DACP member node. One folder a dataset, one file an item, offered
// in view `bytes` as rows of at most 1 MiB each. A folder whose name starts with '.' is served but not
// published: `dacp.catalog` does not list it.
package dacp.stub

import org.apache.arrow.memory.BufferAllocator
import org.apache.arrow.vector.{VarBinaryVector, VectorSchemaRoot}
import xstream.data.*

import java.io.FileNotFoundException
import java.nio.file.{Files, Path}
import scala.jdk.CollectionConverters.*

final class DirectoryCatalog(root: Path) extends DataCatalog:
  def list(): Seq[DatasetInfo] =
    Files.list(root).iterator.asScala.filter(Files.isDirectory(_)).map(p => DatasetInfo(p.getFileName.toString)).filterNot(_.name.startsWith(".")).toVector.sortBy(_.name)

  def open(name: String): PublishedDataset =
    val dir = root.resolve(name).normalize
    if name.contains("/") || !dir.startsWith(root) || !Files.isDirectory(dir) then throw FileNotFoundException("dataset not found")
    new PublishedDataset:
      def open(check: () => Unit): DatasetAccess = new BatchDatasetAccess:
        private def file(path: String) =
          val f = dir.resolve(LogicalPath.validate(path).stripPrefix("/")).normalize
          if !f.startsWith(dir) || !Files.isRegularFile(f) then throw FileNotFoundException("item not found")
          f
        def describe(path: String): Item =
          val f = file(path)
          val name = f.getFileName.toString
          Item(path, if name.contains('.') then name.substring(name.lastIndexOf('.') + 1) else "bytes", Some(PluginSchemas.bytes),
            lastModifiedTimeMs = Some(Files.getLastModifiedTime(f).toMillis), totalSizeBytes = Some(Files.size(f)),
            views = Some(Vector("bytes")))
        def list(): Seq[Item] = list("/")
        def list(path: String): Seq[Item] =
          require(path == "/", "items are flat")
          Files.list(dir).iterator.asScala.filter(Files.isRegularFile(_)).map(f => describe("/" + f.getFileName)).toVector.sortBy(_.path)
        def count(path: String): Option[Long] = None
        def read(path: String, view: String, allocator: BufferAllocator, out: BatchReceiver, ready: () => Unit): Unit =
          require(view == "bytes", "unsupported view")
          val in = Files.newInputStream(file(path))
          val batch = VectorSchemaRoot.create(PluginSchemas.bytes, allocator)
          try
            out.start(batch)
            var chunk = in.readNBytes(1 << 20)
            while chunk.nonEmpty do
              ready(); check()
              batch.getVector(0).asInstanceOf[VarBinaryVector].setSafe(0, chunk)
              batch.setRowCount(1)
              out.putNext()
              chunk = in.readNBytes(1 << 20)
            out.completed()
          finally
            batch.close()
            in.close()
