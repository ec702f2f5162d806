package com.renrilin.peer.message;

/**
 * Errors of the peer layer carried in a PeerResponseMessage.
 */
public enum PeerError {
    /**
     * An error the receiving side could not rebuild.
     */
    UNKNOWN_ERROR
}
