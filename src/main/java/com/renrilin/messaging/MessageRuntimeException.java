/*
 * Unchecked counterpart of MessageException that always carries a message and a cause;
 * NettyTimeoutException extends it.
 */
package com.renrilin.messaging;

/**
 * A messaging failure that callers do not have to declare.
 */
public class MessageRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MessageRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
