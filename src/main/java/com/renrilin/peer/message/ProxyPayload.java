/*
 * A message holding nothing but a short id, for use as the content of a proxy message.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.message.Message;

/**
 * The short id a PeerProxyPayloadMessage carries in place of a whole message.
 */
public class ProxyPayload extends Message {

    private static final long serialVersionUID = 4950472183524771395L;

    /**
     * Final and set only by the constructor, so a payload's id never changes after creation.
     */
    private final short payloadId;

    public ProxyPayload(short payloadId) {
        this.payloadId = payloadId;
    }

    public short getPayloadId() {
        return payloadId;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
