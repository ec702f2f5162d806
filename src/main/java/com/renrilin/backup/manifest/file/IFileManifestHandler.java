package com.renrilin.backup.manifest.file;

import com.renrilin.backup.manifest.AgentManifest;
import com.renrilin.io.path.FileId;

import java.io.IOException;

/**
 * Callbacks to the manifest's owner. Corruption and indexing notices may throw IOException.
 */
interface IFileManifestHandler {

  /**
   * callback for when the file manifest has been cleared
   */
  void fileManifestCleared();

  /**
   * callback for when an entry has been removed from the file manifest
   */
  void fileManifestEntryRemoved(FileId fileId, AgentManifest.RemoveBackupFileReason reason);

  /**
   * callback when the file manifest needs to be repaired
   */
  void fileManifestCorrupted() throws IOException;

  /**
   * callback when indexing is required
   */
  void fileManifestIndexingRequired() throws IOException;

}
