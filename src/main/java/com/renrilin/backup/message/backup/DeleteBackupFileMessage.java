/*
 * Reports a deletion with one SecureFileVersion, which ASecureFileVersionMessage holds. Because
 * the class implements ISecureBackupClientMessage, it is limited to secured sessions. It adds no
 * fields beyond the constructor argument.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.message.ASecureFileVersionMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;

/**
 * Tells the destination that a file was deleted at the source: the file version carries the deleted version.
 */
public final class DeleteBackupFileMessage extends ASecureFileVersionMessage implements ISecureBackupClientMessage {

    /** Also the remote id of the message. */
    private static final long serialVersionUID = 3395236242653588103L;

    /** Required for deserialization. */
    public DeleteBackupFileMessage() {
    }

    /**
     * The version is passed on unchanged to the superclass.
     */
    public DeleteBackupFileMessage(SecureFileVersion fileVersion) {
        super(fileVersion);
    }

    /**
     * Returns the static constant, so this id is the same for every deletion message.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
