/*
 * Holds the state for one restore: the backup entity, a manifest opened from the manager at
 * construction, the restore queue, a stack of deferred restore metadata and a block restore tool
 * created here. Metadata items are pushed through addDeferredRestoreMetadata, which may return a
 * list of items from the stack, and are later drained with getAllDeferredRestoreMetadata. close()
 * hands the manifest back to its manager, closes the tool and empties the stack. The open flag
 * keeps a second close from closing the manifest again.
 */
package com.renrilin.backup.handler;

import com.renrilin.backup.BackupEntityV1;
import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.handler.restoretool.RestoreToolProxy;
import com.renrilin.backup.manifest.AgentManifest;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.restore.RestoreQueue;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.metadata.ResourceFile;

import java.util.List;

// envTime is useful for debugging: it records when this environment was created.

/**
 * The RestoreEnvV1 holds the restore state that is required to perform
 * a restore of blocks.
 *
 */
public final class RestoreEnvV1 {
    private final long envTime;

    private final BackupEntityV1 backupEntity;
    private final ManifestManager manifestMgr;
    private final AgentManifest manifest;
    private final RestoreQueue restoreQueue;
    private final DeferredRestoreMetadataStack deferredRestoreMetadata;
    private final BlockRestoreTool blockRestoreTool;
    /**
     * True from construction until the first close.
     */
    private boolean open;
    /**
     * Null until setRestoreToolProxy is called, and reset to null by close.
     */
    private RestoreToolProxy restoreToolProxy;

    public RestoreEnvV1(BackupEntityV1 backupEntity, ManifestManager manifestMgr, RestoreQueue restoreQueue) {
        this.envTime = System.currentTimeMillis();
        this.deferredRestoreMetadata = new DeferredRestoreMetadataStack();
        this.blockRestoreTool = new BlockRestoreTool();

        this.backupEntity = backupEntity;
        this.manifestMgr = manifestMgr;
        // Opened once per environment and closed in close() through the same manager.
        this.manifest = this.manifestMgr.openManifest();
        this.restoreQueue = restoreQueue;
        this.open = true;
    }

    public IBackupEntity getBackupEntity() {
        return this.backupEntity;
    }

    public AgentManifest getManifest() {
        return this.manifest;
    }

    public RestoreQueue getRestoreQueue() {
        return this.restoreQueue;
    }

    public BlockRestoreTool getBlockRestoreTool() {
        return blockRestoreTool;
    }

    public RestoreToolProxy getRestoreToolProxy() {
        return this.restoreToolProxy;
    }

    public void setRestoreToolProxy(RestoreToolProxy restoreToolProxy) {
        this.restoreToolProxy = restoreToolProxy;
    }

    public List<MetadataItem> addDeferredRestoreMetadata(MetadataItem item) {
        List<MetadataItem> toApply = deferredRestoreMetadata.add(item);
        return toApply;
    }

    public MetadataItem getLastDeferredRestoreMetadata(ResourceFile lastOutputFile) {
        return deferredRestoreMetadata.getLast(lastOutputFile);
    }

    public List<MetadataItem> getAllDeferredRestoreMetadata() {
        return deferredRestoreMetadata.getAllAndClear();
    }

    /**
     * Only closing the manifest depends on open; closeFilesIfUnused, closing the tool and clearing
     * the stack run on every call.
     */
    public final void close() {
        if (open) {
            manifestMgr.closeManifest(manifest);
        }
        manifestMgr.closeFilesIfUnused();

        blockRestoreTool.close();
        deferredRestoreMetadata.clear();
        open = false;
        restoreToolProxy = null;
    }

    @Override
    public final String toString() {
        final StringBuilder buffer = new StringBuilder();

        buffer.append(getClass().getSimpleName()).append("[");

        buffer.append("envTime = ").append(envTime);

        // The size is printed only when deferred items are waiting, for example
        // "RestoreEnvV1[envTime = 42, deferredRestoreMetadata.size = 3]", otherwise just
        // "RestoreEnvV1[envTime = 42]".
        int defSize = deferredRestoreMetadata.size();
        if (defSize > 0) {
            buffer.append(", deferredRestoreMetadata.size = ").append(defSize);
        }
        buffer.append("]");

        return buffer.toString();
    }
}
