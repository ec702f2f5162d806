/*
 * Client report that a backup stopped, with an optional stop code and two timestamps. The byte
 * form is 20 bytes: the code's ordinal as an int, then the two timestamps as longs. The timestamps
 * are converted with LongUtil.toAge against the sender's current time and restored with
 * LongUtil.fromAge against the receiver's.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.lang.LongUtil;
import com.renrilin.messaging.MessageSizeEstimator;
import com.renrilin.messaging.mde.MessageGroup;
import com.renrilin.messaging.mde.MessageGroupType;

import java.nio.ByteBuffer;

@MessageGroup(MessageGroupType.BACKUP)
public final class BackupStoppedMessage extends ABackupMessage implements ISecureBackupClientMessage {

    private static final long serialVersionUID = -2653698742525123897L;

    private BackupStopCode stopReasonCode;
    private long lastBackupTimestamp;
    private long lastCompletedBackupTimestamp;

    public BackupStoppedMessage() {
    }

    public BackupStoppedMessage(final BackupStopCode stopReasonCode,
                                final long lastBackupTimestamp,
                                final long lastCompletedBackupTimestamp) {
        this.stopReasonCode = stopReasonCode;
        this.lastBackupTimestamp = lastBackupTimestamp;
        this.lastCompletedBackupTimestamp = lastCompletedBackupTimestamp;
    }

    public BackupStopCode getStopReasonCode() {
        return stopReasonCode;
    }

    /**
     * Completion is encoded only by the absence of a stop code.
     */
    public boolean isCompleted() {
        return stopReasonCode == null;
    }

    public long getLastBackupTimestamp() {
        return lastBackupTimestamp;
    }

    public long getLastCompletedBackupTimestamp() {
        return lastCompletedBackupTimestamp;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        final ByteBuffer buf = ByteBuffer.wrap(bytes);
        final int ordinal = buf.getInt();
        // The ordinal indexes values() directly, so both sides need the same enum order; an
        // out-of-range value throws ArrayIndexOutOfBoundsException.
        stopReasonCode = BackupStopCode.values()[ordinal];
        // One clock reading serves both timestamps, so they are rebuilt against the same
        // reference.
        final long now = System.currentTimeMillis();
        lastBackupTimestamp = LongUtil.fromAge(now, buf.getLong());
        lastCompletedBackupTimestamp = LongUtil.fromAge(now, buf.getLong());
    }

    @Override
    public byte[] toBytes() {

        // 4 bytes for the ordinal plus 2 * 8 for the timestamps gives 20 bytes.
        final ByteBuffer buf = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE
                + (2 * (Long.SIZE / Byte.SIZE)));
        buf.putInt(stopReasonCode.ordinal());
        // The same now is used for both ages, matching the single reading in fromBytes.
        final long now = System.currentTimeMillis();
        buf.putLong(LongUtil.toAge(now, lastBackupTimestamp));
        buf.putLong(LongUtil.toAge(now, lastCompletedBackupTimestamp));
        buf.flip();

        return buf.array();

    }

    @Override
    public int getMessageSizeEstimate() {
        // The estimate is 16 plus the estimator's size for each of the three fields.
        return 16 + MessageSizeEstimator.sizeOf(stopReasonCode)
                + MessageSizeEstimator.sizeOf(lastBackupTimestamp)
                + MessageSizeEstimator.sizeOf(lastCompletedBackupTimestamp);
    }

}
