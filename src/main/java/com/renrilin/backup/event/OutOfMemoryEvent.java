/*
 * Wraps a caught OutOfMemoryError, a message and the object that caught it into one event, so the
 * error can travel through the backup publisher instead of being thrown up the worker's stack.
 */
package com.renrilin.backup.event;

/**
 * Sent by a backup worker that caught an OutOfMemoryError; the service logs it and restarts.
 */
public class OutOfMemoryEvent implements IBackupEvent {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so serialization drops the source: a deserialized copy returns null from
     * getSource, while the error and the message are written with the event.
     */
    private final transient Object source;
    private final OutOfMemoryError outOfMemoryError;
    private final String message;

    public OutOfMemoryEvent(Object source, OutOfMemoryError outOfMemoryError, String message) {
        this.source = source;
        this.outOfMemoryError = outOfMemoryError;
        this.message = message;
    }

    @Override
    public Object getSource() {
        return source;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    public OutOfMemoryError getOutOfMemoryError() {
        return outOfMemoryError;
    }

    public String getMessage() {
        return message;
    }
}
