/*
 * Defines a peer message with no fields of its own, whose getRemoteId returns its
 * serialVersionUID, so one constant serves both serialization and remote identification.
 */
package com.ixlatra.common.peer.message;

import com.renrilin.peer.message.PeerMessage;

public class TargetBackupConnectedMessage extends PeerMessage implements IPeerBackupSetupMessage {

    private static final long serialVersionUID = 1986413474452326304L;

    @Override
    public long getRemoteId() {
        // Editing this constant alters both the serialized form and the id reported here.
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("TargetBackupConnectedMessage["); //$NON-NLS-1$
        buffer.append(", super=" + super.toString()); //$NON-NLS-1$
        buffer.append("]"); //$NON-NLS-1$
        return buffer.toString();
    }

}
