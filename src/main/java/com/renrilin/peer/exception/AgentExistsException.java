/*
 * Thrown when an agent is registered twice with the same peer.
 */
package com.renrilin.peer.exception;

/**
 * The agent is already registered with the peer.
 */
public class AgentExistsException extends Exception {

    private static final long serialVersionUID = -6541839367010285913L;

    public AgentExistsException(String message) {
        super(message);
    }
}
