/*
 * Base for sync messages stored as an object array, with slot 0 reserved for the sync timestamp
 * and any other values in later slots. It sums a size estimate over every slot, the timestamp
 * included.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.message.IBackupMessage;
import com.renrilin.messaging.MessageSizeEstimator;
import com.renrilin.messaging.message.ObjectArrayMessage;

/**
 * A message of the manifest sync between a backup client and its destination. Slot 0 of its objects is the
 * timestamp of the sync it belongs to; the receiver drops a message of another sync.
 */
public abstract class ABackupSyncMessage extends ObjectArrayMessage implements IBackupMessage {

    private static final long serialVersionUID = 1L;

    private static final int SYNC_TIMESTAMP = 0;

    public ABackupSyncMessage() {
    }

    public ABackupSyncMessage(Object[] objects) {
        super(objects);
    }

    public long getSyncTimestamp() {
        // Unboxes slot 0, so a null or non-Long value there throws instead of returning a time.
        return (Long) get(SYNC_TIMESTAMP);
    }

    @Override
    public int getMessageSizeEstimate() {
        // 16 is a fixed allowance for the message, and each object adds what MessageSizeEstimator
        // counts for it.
        int size = 16;
        final Object[] objects = getObjectArray();
        // When the array is null, as it can be after the no-argument constructor, the estimate is
        // just 16.
        if (objects != null) {
            for (Object object : objects) {
                size += MessageSizeEstimator.sizeOf(object);
            }
        }
        return size;
    }
}
