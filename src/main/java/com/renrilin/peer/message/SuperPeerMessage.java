/*
 * An abstract PeerMessage subtype with no members of its own beyond a fixed serialization version.
 */
package com.renrilin.peer.message;

/**
 * Base of the messages super peers exchange to route traffic for the client peers connected to
 * them.
 */
public abstract class SuperPeerMessage extends PeerMessage {

    private static final long serialVersionUID = -3733264920361770145L;
}
