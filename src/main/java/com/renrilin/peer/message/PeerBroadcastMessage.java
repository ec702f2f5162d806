/*
 * A super-peer message that wraps another message together with the guid of the super peer that
 * first sent it. A receiver sees the original sender through getSourceId, which may differ from
 * the remote peer the message arrived from.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.IMessage;

/**
 * A message the super peer sourceId sends to every other super peer.
 */
public class PeerBroadcastMessage extends SuperPeerMessage {

    private static final long serialVersionUID = 6263808139474536170L;

    private long sourceId;

    /**
     * Any IMessage can be wrapped; it is sent as part of this message.
     */
    private IMessage message;

    public PeerBroadcastMessage() {
    }

    public PeerBroadcastMessage(long sourceId, IMessage message) {
        this.sourceId = sourceId;
        this.message = message;
    }

    public long getSourceId() {
        return sourceId;
    }

    public IMessage getMessage() {
        return message;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // The fields are appended straight after the superclass's text.
        return super.toString() + "sourceId=" + sourceId + ", message=" + message;
    }
}
