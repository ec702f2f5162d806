/*
 * Supplies what the manifest data files need from their owner: file paths, archive properties, the
 * backup id, backup-file removal with a reason, and a source-manifest flag.
 */
package com.renrilin.backup.manifest.file;

import com.renrilin.backup.BackupId;
import com.renrilin.backup.manifest.AgentManifest;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.io.path.FileId;

import java.io.IOException;

public interface IManifestDataFilesOwner {

  String getTransactionLogPath();

  String getFileManifestPath();

  String getHistoryDataFilePath();

  BackupArchiveProperties getPropertiesWithoutInitializing();

  BackupId getBackupId();

  void removeBackupFile(FileId fileId, AgentManifest.RemoveBackupFileReason reason)
      throws IOException;

  boolean isSourceManifest();
}
