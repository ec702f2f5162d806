/*
 * A ControlException subclass with a message only; throwing it ends the work that checks its
 * queue's control.
 */
package com.renrilin.backup.exception;

import com.renrilin.io.ControlException;

/**
 * Thrown from a queue's control check (and from the work it controls) when the backup or restore queue has been
 * stopped, so that the work in progress ends.
 */
public class QueueNotRunning extends ControlException {

    private static final long serialVersionUID = 1L;

    public QueueNotRunning(String message) {
        super(message);
    }
}
