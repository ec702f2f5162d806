/*
 * Wraps the failure that kept an agent from starting on a session.
 */
package com.renrilin.peer.exception;

/**
 * An agent could not set itself up on a new peer session.
 */
public class AgentStartUpException extends Exception {

    private static final long serialVersionUID = 2939415000823472650L;

    public AgentStartUpException(String message, Throwable cause) {
        super(message, cause);
    }
}
