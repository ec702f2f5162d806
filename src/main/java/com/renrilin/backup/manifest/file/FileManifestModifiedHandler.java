package com.renrilin.backup.manifest.file;

import com.renrilin.backup.manifest.AgentManifest;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.target.ITargetArchiveProperties;
import com.renrilin.backup.manifest.target.TargetArchiveProperties;
import com.renrilin.backup.manifest.target.TargetManifestManager;
import com.renrilin.exception.DebugException;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;

/**
 * An implementation of IFileManifestHandler that reacts to file manifest changes and problems
 * for the owner of the manifest data files.
 */
class FileManifestModifiedHandler implements IFileManifestHandler {

    private static final Logger log = LoggerFactory.getLogger(FileManifestModifiedHandler.class);
    private final ManifestDataFiles manifestDataFiles;

    public FileManifestModifiedHandler(ManifestDataFiles manifestDataFiles) {
        this.manifestDataFiles = manifestDataFiles;
    }

    /**
     * Removes the backup file of the removed entry when not on source.
     */
    @Override
    public void fileManifestEntryRemoved(final FileId fileId, AgentManifest.RemoveBackupFileReason reason) {
        // On source, we have no storage to truncate.
        if (!manifestDataFiles.getOwner().isSourceManifest()) {
            log.info(manifestDataFiles.msg("Truncating file because FMF entry was removed. fileId=" + fileId));
            try {
                // Failure is only logged and is not passed back to the caller.
                manifestDataFiles.getOwner().removeBackupFile(fileId, reason);
            } catch (IOException e) {
                DebugException d =
                        new DebugException("Problem truncating backup file - fileId=" + fileId + ", " + e, e);
                log.warn(d.getMessage(), d);
            }
        }
    }

    /**
     * Clears the TX Log and, when not on source, flags the archive properties to replace the manifest.
     */
    @Override
    public void fileManifestCleared() {
        log.debug(manifestDataFiles.msg("Handled file manifest cleared.  Clearing TX Log."));
        try {
            // A failed clear is only logged and doesn't prevent the properties update below.
            manifestDataFiles.getTransactionLog().clear();
        } catch (IOException e) {
            DebugException d = new DebugException("Problem clearing TX Log. " + e, e);
            log.warn(d.getMessage(), d);
        }
        if (!manifestDataFiles.getOwner().isSourceManifest()) {
            BackupArchiveProperties props = manifestDataFiles.getOwner().getPropertiesWithoutInitializing();
            if (props != null) {
                // The cast relies on non-source owners holding target archive properties. The
                // replace flag is stored right away.
                try {
                    ((ITargetArchiveProperties) props).setReplaceManifest(true).store();
                } catch (RuntimeException e) {
                    log.warn("Problem storing props: backupId={}", manifestDataFiles.getOwner().getBackupId(), e);
                }
            }
        }
    }

    /**
     * Always throws: IndexingRequiredException when indexingRequired is set, otherwise
     * CorruptFileManifestException. The recovery step runs first so it takes effect even though
     * the caller fails.
     */
    private void handleProblem(String problem, boolean indexingRequired) throws IOException {
        IManifestDataFilesOwner manifestManager = manifestDataFiles.getOwner();

        /* On source, clearing our TX Log triggers a sync.
         * On the target, maintenance is queued.
         */
        if (manifestManager.isSourceManifest()) {
            log.warn("{} - Clearing TXLog to trigger sync.", problem);
            // If this clear throws, its IOException propagates in place of the problem exception.
            manifestDataFiles.getTransactionLog().clear();
            if (indexingRequired) {
                throw new IndexingRequiredException(problem + " - cannot use archive until sync runs");
            }
            throw new CorruptFileManifestException(problem + " - cannot use archive until sync runs");
        } else {
            // The cast fails unless a non-source owner is a TargetManifestManager.
            TargetManifestManager targetManifestManager = (TargetManifestManager) manifestManager;
            TargetArchiveProperties props = targetManifestManager.getProperties();
            props.setMaintenanceRequired(true);
            props.setReduceState(BackupArchiveProperties.ReduceState.QUEUED);
            // Stored before throwing so the queued maintenance survives the failure.
            props.store();
            if (indexingRequired) {
                throw new IndexingRequiredException(problem + " - cannot use archive until maintenance runs");
            }
            throw new CorruptFileManifestException(problem + " - cannot use archive until maintenance runs");
        }
    }

    /**
     * Notification we've encountered an unrecoverable corruption in our FMF.
     */
    @Override
    public void fileManifestCorrupted() throws IOException {
        handleProblem("FMF CORRUPTED", false);
    }

    /**
     * Notification that our FMF requires indexing.
     */
    @Override
    public void fileManifestIndexingRequired() throws IOException {
        handleProblem("FMF INDEXING REQUIRED", true);
    }
}
