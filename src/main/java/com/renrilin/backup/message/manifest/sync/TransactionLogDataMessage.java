/*
 * Carries one chunk of transaction log bytes and a done flag in the object array held by the base
 * class. Each getter casts its slot back to the type the constructor stored there.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.messaging.message.ObjectArrayMessage;

public final class TransactionLogDataMessage extends ObjectArrayMessage implements IBackupServerSyncMessage {

    private static final long serialVersionUID = 9090611601656987054L;

    /**
     * These indices must match the order of the constructor's array: byte data first, then the
     * flag.
     */
    private static int DATA_INDEX = 0;
    private static int DONE_INDEX = 1;

    public TransactionLogDataMessage() {}

    /**
     * One piece of transaction log bytes, with the done flag boxed as a Boolean in slot 1.
     */
    public TransactionLogDataMessage(byte[] data, boolean done) {
        super(new Object[] { data, new Boolean(done) });
    }

    public byte[] getData() {
        return (byte[]) super.get(DATA_INDEX);
    }

    public boolean isDone() {
        // The Boolean cast relies on the constructor having boxed the flag into slot 1.
        return ((Boolean) super.get(DONE_INDEX)).booleanValue();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
