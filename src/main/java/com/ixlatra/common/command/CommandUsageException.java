/*
 * Checked, so it passes through execute's throws Exception; the message form lets a command pass
 * on a parse failure's text.
 */
package com.ixlatra.common.command;

/**
 * Thrown by a command given wrong arguments; the executor turns it into a usage error.
 */
public class CommandUsageException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommandUsageException() {
    }

    public CommandUsageException(String message) {
        super(message);
    }
}
