package xstream.data

import scala.jdk.CollectionConverters.*

/** A typed view of an item; S is the selection a reader passes. */
trait DataViewType[S]:
  def name: String

/** Reads a selection of a view into an output. */
trait DataView[S]:
  def read(selection: S, out: ViewOutput, context: ViewContext): Unit

/** Where a view's Arrow batches go (ArrowViewWire.consume writes to it). */
trait ViewOutput extends BatchReceiver

trait ViewContext:
  /** Throws once the read must stop. */
  def check(): Unit

/** A plugin (ServiceLoader) codec for the view type named `id`. */
trait DataViewSupport:
  def id: String
  def remoteView[S](kind: DataViewType[S])(fetch: (S, ViewOutput, ViewContext) => Unit): Option[DataView[S]] =
    Some((selection, out, context) => fetch(selection, out, context))

object DataViewSupports:
  /** View codecs come only from plugins: None when no plugin handles this view type. */
  def forType[S](plugins: PluginEnvironment, kind: DataViewType[S]): Option[DataViewSupport] =
    plugins.providers(classOf[DataViewSupport]).find(_.id == kind.name)
