/*
 * Holds two flags for a file manifest. The reindex flag lives only in a volatile field. The
 * repair-needed flag is read from and written through the archive properties, which are stored on
 * every set.
 */
package com.renrilin.backup.manifest.file;

import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;

public class FileManifestState {

  private static final Logger log = LoggerFactory.getLogger(FileManifestState.class);

  private final BackupArchiveProperties props;
  private volatile boolean reindex; // Not persistent

  public FileManifestState(BackupArchiveProperties props) {
    this.props = props;
  }

  public void setReindex(boolean reindex) {
    this.reindex = reindex;
  }

  public boolean getReindex() {
    return this.reindex;
  }

  /**
   * A RuntimeException from store is logged and swallowed, so setRepair returns normally even when
   * storing fails.
   */
  public void setRepair(boolean repair) {
    this.props.setFmfRepairNeeded(repair);
    try {
      this.props.store();
    } catch (RuntimeException ex) {
      log.error("Error storing props: {}", ex.getMessage());
    }
  }

  public boolean getRepair() {
    return this.props.isFmfRepairNeeded();
  }
}
