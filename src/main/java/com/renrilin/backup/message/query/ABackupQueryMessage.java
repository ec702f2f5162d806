/*
 * Keeps the query data in slot 0 of an object array, so every query and its result read it the
 * same way. The result messages shown put their answer in slot 1.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.messaging.message.ObjectArrayMessage;

/**
 * Base of the browse, versions, contents and search messages and their results: an object array whose first slot
 * holds the query data.
 */
public abstract class ABackupQueryMessage extends ObjectArrayMessage {

    private static final long serialVersionUID = 1L;

    private static final int BACKUP_QUERY_DATA_INDEX = 0;

    public ABackupQueryMessage() {
        super();
    }

    /**
     * @param objects the query data first, then what the message adds
     */
    public ABackupQueryMessage(Object[] objects) {
        super(objects);
    }

    /**
     * The cast throws if slot 0 holds something other than BackupQueryData.
     */
    public BackupQueryData getBackupQueryData() {
        return (BackupQueryData) super.get(BACKUP_QUERY_DATA_INDEX);
    }

    public int getMessageSizeEstimate() {
        // Adds ObjectArrayMessage's length() to a fixed 16, and what length() counts is defined
        // there.
        return 16 + length();
    }
}
