package com.renrilin.messaging.mde;

/**
 * Thrown in cases when we attempt MDE operations that only make sense if the
 * MDE is running. This runtime exception captures the internal state of the MDE
 * so that it can be translated into some other application specific exception
 * if necessary.
 */
public class MdeNotRunningException extends IllegalStateException {

    private static final long serialVersionUID = 1L;
    /**
     * The run state seen when the operation was refused, kept so callers can branch on it.
     */
    private final MdeState.RunState state;

    public MdeNotRunningException(String message, MdeState.RunState state) {
        super(message);
        this.state = state;
    }

    public MdeState.RunState getState() {
        return state;
    }
}
