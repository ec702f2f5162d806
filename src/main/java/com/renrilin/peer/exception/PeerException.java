/*
 * The checked base for peer-layer failures; a cause may be attached.
 */
package com.renrilin.peer.exception;

/**
 * A peer operation failed: listening, connecting or sending to a remote peer.
 */
public class PeerException extends Exception {

    private static final long serialVersionUID = -2215869409312345141L;

    public PeerException(String message) {
        super(message);
    }

    public PeerException(String message, Throwable cause) {
        super(message, cause);
    }
}
