/*
 * Defines a peer message with no fields of its own, tagged with several message interfaces;
 * getRemoteId returns the serialVersionUID constant, and toString wraps the superclass text.
 */
package com.ixlatra.common.peer.message;

import com.ixlatra.common.cpc.message.ICPCMessage;
import com.renrilin.peer.message.IPeerMessage;
import com.renrilin.peer.message.PeerMessage;

public class SourceBackupConnectedMessage extends PeerMessage implements IPeerBackupSetupMessage, ICPCMessage, IPeerMessage {

    private static final long serialVersionUID = 3347709580919004792L;

    @Override
    public long getRemoteId() {
        // The serialization constant doubles as the remote id, so editing it changes both at once.
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("SourceBackupConnectedMessage["); //$NON-NLS-1$
        buffer.append(", super=" + super.toString()); //$NON-NLS-1$
        buffer.append("]"); //$NON-NLS-1$
        return buffer.toString();
    }

}
