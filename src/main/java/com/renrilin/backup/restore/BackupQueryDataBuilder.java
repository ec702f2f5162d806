/*
 * Collects the source, target and file of a query, plus optional overrides of timestamp and
 * include-deletes, and build creates a BackupQueryData with fixed defaults for the backup set,
 * batch and interrupt. Each build call makes a new object from the current field values.
 */
package com.renrilin.backup.restore;

import com.renrilin.io.path.FileId;

/**
 * Builds a BackupQueryData: the source, target and file are given; the rest starts at the defaults of
 * BackupQueryData (most recent version, deleted files left out, no backup set, no batch).
 */
public class BackupQueryDataBuilder {

    private final long sourceId;
    private final long targetId;
    private final FileId fileId;
    private long timestamp = BackupQueryData.MOST_RECENT_VERSION_TIMESTAMP;
    private boolean includeDeletes = BackupQueryData.DEFAULT_INCLUDE_DELETES;

    /**
     * The constructor is package-private, so builders are created only from within
     * com.renrilin.backup.restore.
     */
    BackupQueryDataBuilder(long sourceId, long targetId, FileId fileId) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.fileId = fileId;
    }

    public BackupQueryDataBuilder timestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public BackupQueryDataBuilder includeDeletes(boolean includeDeletes) {
        this.includeDeletes = includeDeletes;
        return this;
    }

    public BackupQueryData build() {
        // The backup set id, batch last file id, batch size and interrupt always take
        // BackupQueryData's defaults, because the builder has no setters for them.
        return new BackupQueryData(sourceId, targetId, fileId, BackupQueryData.DEFAULT_BACKUP_SET_ID, timestamp,
                includeDeletes, BackupQueryData.DEFAULT_BATCH_LAST_FILE_ID, BackupQueryData.DEFAULT_BATCH_SIZE,
                BackupQueryData.DEFAULT_INTERRUPT);
    }
}
