/*
 * Has only the implicit no-argument constructor, so it carries no message or cause.
 */
package com.renrilin.peer.exception;

/**
 * An agent failed while being taken off an ending peer session.
 */
public class AgentTearDownException extends Exception {

    private static final long serialVersionUID = -1270583530826211412L;
}
