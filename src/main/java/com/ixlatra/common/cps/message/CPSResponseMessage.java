/*
 * Base for secure peer response messages that gives them a one-line debug form: class name,
 * identity hash, remote id, session id and remote guid when known, and the error list when the
 * response did not succeed.
 */
package com.ixlatra.common.cps.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerResponseMessage;

public abstract class CPSResponseMessage extends PeerResponseMessage implements ISecureMessage {
    private static final long serialVersionUID = -820155969112183649L;

    public CPSResponseMessage() {
        super();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(hashCode()).append("[");
        buffer.append("remoteId=").append(getRemoteId());
        // The remote guid is added only when both a session and a remote peer are present, so a
        // response without a session shows just its remote id.
        if (getSession() != null) {
            buffer.append(", session=").append(getSession().getSessionId());
            if (getRemotePeer() != null) {
                buffer.append(", remoteGuid=").append(getRemoteGuid());
            }
        }
        if (!isSuccess()) {
            StringBuffer ebuffer = new StringBuffer();
            // Errors are joined with commas; a failed response with errors A and B ends with
            // "errors=[A, B]".
            for (Enum e : errorSet()) {
                if (ebuffer.length() > 0) {
                    ebuffer.append(", ");
                }
                ebuffer.append(e.toString());
            }
            buffer.append(", errors=[").append(ebuffer).append("]");
        }
        buffer.append("] ");
        return buffer.toString();
    }

}
