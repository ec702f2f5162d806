/*
 * Carries a batch of path data with a completion flag and a source id as one message. The values
 * sit by position in the inherited object array and are read back by index through typed getters.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.manifest.BackupFilePathData;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.MessageSizeEstimator;
import com.renrilin.messaging.message.ObjectArrayMessage;

import java.util.Collection;

public final class RelatedPathsDataMessage extends ObjectArrayMessage implements ISecureBackupServerMessage,
        IPriorityMessage {

    private static final long serialVersionUID = -1055844579197947158L;
    /**
     * These indices must match the order the constructor builds the array: data, done and sourceId
     * at 0, 1 and 2.
     */
    private static final int DATA = 0;
    private static final int DONE = 1;
    private static final int SOURCE_ID = 2;

    public RelatedPathsDataMessage() {
    }

    public RelatedPathsDataMessage(Collection<BackupFilePathData> data, boolean done, long sourceId) {
        super(new Object[]{data, done, sourceId});
    }

    /**
     * The remote id is the serialization version constant, so changing one changes the other.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }

    public Collection<BackupFilePathData> getData() {
        return (Collection) super.get(DATA);
    }

    public boolean isDone() {
        return (Boolean) super.get(DONE);
    }

    public long getSourceId() {
        return (Long) super.get(SOURCE_ID);
    }

    @Override
    public int getMessageSizeEstimate() {
        // With no array, only the 16-unit base is counted and no getter runs.
        if (this.getObjectArray() == null) {
            return 16;
        }
        return 16 + MessageSizeEstimator.sizeOf(this.getData())
                + MessageSizeEstimator.sizeOf(this.isDone()) + MessageSizeEstimator.sizeOf(this.getSourceId());
    }
}
