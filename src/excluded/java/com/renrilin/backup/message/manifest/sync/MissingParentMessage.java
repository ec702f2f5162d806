/*
 * Pairs a child file id with a private key in a two-slot object array. It is typed both as a
 * source sync message and as a secure message.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.io.path.FileId;
import com.renrilin.messaging.message.ObjectArrayMessage;
import com.renrilin.messaging.security.ISecureMessage;

public final class MissingParentMessage extends ObjectArrayMessage implements IBackupSourceSyncMessage,
                ISecureMessage {

    private static final long serialVersionUID = 253561661802961823L;

    private static int CHILD_FILE_ID_INDEX = 0;
    private static int PRIVATE_KEY_INDEX = 1;

    public MissingParentMessage() {}

    public MissingParentMessage(FileId childFileId, byte[] privateKey) {
        // Slot 0 holds the file id and slot 1 the key, matching the two index constants that the
        // getters read.
        super(new Object[] { childFileId, privateKey });
    }

    public FileId getChildFileId() {
        return (FileId) super.get(CHILD_FILE_ID_INDEX);
    }

    public byte[] getPrivateKey() {
        return (byte[]) super.get(PRIVATE_KEY_INDEX);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
