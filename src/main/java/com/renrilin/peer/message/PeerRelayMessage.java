/*
 * A super-peer message that wraps a message with the guid of the sending super peer and of the
 * client to receive it. Unlike PeerProxyMessage, its fields are private and its remote id is fixed
 * by this class.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.IMessage;

/**
 * A message from the super peer sourceId, to be handed on to the client targetId by the super
 * peer it is connected to.
 */
public class PeerRelayMessage extends SuperPeerMessage {

    private static final long serialVersionUID = 2616359001893390418L;

    private long targetId;

    private long sourceId;

    private IMessage message;

    /**
     * Leaves both ids at 0 and the message null.
     */
    public PeerRelayMessage() {
    }

    public PeerRelayMessage(long targetId, long sourceId, IMessage message) {
        this.targetId = targetId;
        this.sourceId = sourceId;
        this.message = message;
    }

    public long getTargetId() {
        return targetId;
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
        return super.toString() + "targetId=" + targetId + ", sourceId=" + sourceId + ", message=" + message;
    }
}
