/*
 * Holds a node's startup settings in one Config: listen and advertised addresses, TLS files,
 * dataset paths, task capacity, optional union, store, catalog and plugin settings, S3 settings
 * and credentials. The companion apply takes the access log as an optional directory and builds
 * the AccessLog itself, so the Config owns that log and close releases it.
 */
package dacp

import dacp.union.Credentials
import xstream.data.{DataCatalog, PluginEnvironment}
import xstream.execution.{CheckpointStoreDefinition, ExecutionStoreDefinition}

import java.nio.file.Path

/**
 * Used by UnionWorker: directory holds the file store of membership grants; timeoutSeconds is a
 * run's default timeout and caps remote input streams; retentionSeconds is how long a finished run
 * stays known; preparationTimeoutSeconds is how long a prepared run may wait for start.
 */
final case class NodeUnionSettings(
    directory: Path,
    timeoutSeconds: Long,
    retentionSeconds: Long,
    preparationTimeoutSeconds: Long
)

final case class Config(
    host: String,
    port: Int,
    advertisedHost: String,
    datasets: Map[String, Path],
    cert: Path,
    key: Path,
    ca: Path,
    maxConcurrentTasks: Int,
    union: Option[NodeUnionSettings],
    executionStore: Option[ExecutionStoreDefinition],
    checkpointStore: Option[CheckpointStoreDefinition],
    proxies: Option[DataCatalog],
    plugins: Option[PluginEnvironment],
    accessLog: AccessLog,
    s3: S3Settings,
    credentialsDir: Option[Path],
    credentials: Option[Credentials]
):
  /**
   * Of all the fields, only the access log is closed here.
   */
  def close(): Unit = accessLog.close()

object Config:
  /** Builds the access log from its directory (None: no log). */
  def apply(
      host: String,
      port: Int,
      advertisedHost: String,
      datasets: Map[String, Path],
      cert: Path,
      key: Path,
      ca: Path,
      maxConcurrentTasks: Int,
      union: Option[NodeUnionSettings],
      executionStore: Option[ExecutionStoreDefinition],
      checkpointStore: Option[CheckpointStoreDefinition],
      proxies: Option[DataCatalog],
      plugins: Option[PluginEnvironment],
      accessLog: Option[Path],
      s3: S3Settings,
      credentialsDir: Option[Path],
      credentials: Option[Credentials]
  ): Config =
    // Identical to the constructor except that the access log directory is turned into an
    // AccessLog; None gives a log that writes nothing.
    new Config(host, port, advertisedHost, datasets, cert, key, ca, maxConcurrentTasks, union, executionStore,
      checkpointStore, proxies, plugins, AccessLog(accessLog), s3, credentialsDir, credentials)

/** The mapper used for view selections. */
object Data:
  /**
   * The same Jackson mapper instance as dacp.union.Json, so view selections are read and written
   * the same way as the rest of the protocol.
   */
  val mapper = dacp.union.Json.mapper
