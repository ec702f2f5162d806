/*
 * Tells the destination about a new data key by sending only an IDigestValue checksum of it, never
 * the key itself. The value is fixed at construction and only read afterwards.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupClientMessage;
import com.renrilin.hash.IDigestValue;

/**
 * The backup client tells the destination that its data key changed; it carries the checksum of the new key.
 */
public final class DataKeyChangedMessage extends ABackupMessage implements IBackupClientMessage {

    /** Also the remote id of the message. */
    private static final long serialVersionUID = 1955402163806279715L;

    private IDigestValue dataKeyChecksum;

    /** Required for deserialization. */
    public DataKeyChangedMessage() {
    }

    /**
     * The checksum is kept by reference, so the caller should not change it while the message is
     * pending.
     */
    public DataKeyChangedMessage(IDigestValue dataKeyChecksum) {
        this.dataKeyChecksum = dataKeyChecksum;
    }

    public IDigestValue getDataKeyChecksum() {
        return dataKeyChecksum;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Prints the checksum through its own toString, or "null" when none was given.
        return super.toString() + "dataKeyChecksum=" + dataKeyChecksum;
    }
}
