/*
 * Lets callers tell a missing or closed session apart from other send failures.
 */
package com.renrilin.peer.exception;

/**
 * The remote peer has no open session, so nothing can be sent to it.
 */
public class PeerUnavailableException extends PeerException {

    private static final long serialVersionUID = 4468157318846542807L;

    public PeerUnavailableException(String message) {
        super(message);
    }
}
