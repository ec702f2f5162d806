/*
 * Carries an optional BackupNotReadyCode as a four-byte payload that both the ready and the
 * not-ready messages use. toBytes writes the code's enum ordinal, or -1 when no code is set, and
 * fromBytes reads that value back. Subclasses add protobuf forms but keep this field.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.messaging.MessageSizeEstimator;

import java.nio.ByteBuffer;

public abstract class ABackupReadyMessage extends ABackupMessage {
    private static final long serialVersionUID = 4024796264001100659L;

    /**
     * used to signal that there is no <code>BackupNotReadyCode</code> defined
     */
    private static final int NULL_INDICATOR = -1;

    protected BackupNotReadyCode notReadyCode;

    public ABackupReadyMessage() {
    }

    public ABackupReadyMessage(final BackupNotReadyCode notReadyCode) {
        this.notReadyCode = notReadyCode;
    }

    /**
     * @return the notReadyCode or null if none set
     */
    public BackupNotReadyCode getNotReadyCode() {
        return this.notReadyCode;
    }

    @Override
    public void fromBytes(final byte[] bytes) {
        final ByteBuffer buf = ByteBuffer.wrap(bytes);

        // A value of -1 leaves notReadyCode as it was, so a new instance keeps null. Any other
        // value goes through fromOrdinal, which ties this byte form to the enum's declaration
        // order.
        final int ordinal = buf.getInt();
        if (ordinal != NULL_INDICATOR) {
            this.notReadyCode = BackupNotReadyCode.fromOrdinal(ordinal);
        }
    }

    @Override
    public byte[] toBytes() {
        final ByteBuffer buf = ByteBuffer.allocate(4);

        int ordinal;
        if (this.notReadyCode != null) {
            ordinal = this.notReadyCode.ordinal();
        } else {
            ordinal = NULL_INDICATOR;
        }
        buf.putInt(ordinal);
        return buf.array();
    }

    @Override
    public int getMessageSizeEstimate() {
        return 16 + (MessageSizeEstimator.sizeOf(this.notReadyCode));
    }
}
