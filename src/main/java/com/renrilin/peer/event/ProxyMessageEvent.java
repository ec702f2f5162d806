/*
 * Carries a received PeerProxyMessage, targeted at the peer found from the message's session.
 */
package com.renrilin.peer.event;

import com.renrilin.peer.message.PeerProxyMessage;

/**
 * A super peer received a message another super peer sent on behalf of one of its clients.
 */
public class ProxyMessageEvent extends PeerEvent {

    private static final long serialVersionUID = -6698924360278806561L;

    /**
     * Transient, so a deserialized event returns null here.
     */
    private final transient PeerProxyMessage message;

    public ProxyMessageEvent(Object source, PeerProxyMessage message) {
        super(source, message.getRemotePeer());
        this.message = message;
    }

    public PeerProxyMessage getMessage() {
        return message;
    }
}
