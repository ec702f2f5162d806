/*
 * A super-peer message that forwards a message on behalf of another peer, naming both ends by
 * guid. Its fields are protected so subclasses can fill them, and getRemoteId reads the runtime
 * class's own serialVersionUID instead of a fixed constant. A subclass therefore travels as a
 * distinct message type without overriding anything.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.IMessage;

import java.io.ObjectStreamClass;

/**
 * A message for the client targetId, sent by the super peer sourceId on its behalf. The receiving
 * super peer publishes it to its joined peer instead of delivering it.
 */
public class PeerProxyMessage extends SuperPeerMessage {

    private static final long serialVersionUID = -8833950183813446632L;

    protected long targetId;

    protected long sourceId;

    /**
     * The forwarded message itself, which may be a ProxyPayload standing in for a full message.
     */
    protected IMessage message;

    public PeerProxyMessage() {
    }

    public PeerProxyMessage(long targetId, long sourceId, IMessage message) {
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

    /**
     * The serialVersionUID of the message's own class, so a subclass such as
     * PeerProxyPayloadMessage travels under an id of its own.
     */
    public long getRemoteId() {
        // ObjectStreamClass.lookup describes the runtime class, so a PeerProxyMessage reports
        // -8833950183813446632 and each subclass reports its own declared value.
        return ObjectStreamClass.lookup(getClass()).getSerialVersionUID();
    }

    @Override
    public String toString() {
        return super.toString() + "targetId=" + targetId + ", sourceId=" + sourceId + ", message=" + message;
    }
}
