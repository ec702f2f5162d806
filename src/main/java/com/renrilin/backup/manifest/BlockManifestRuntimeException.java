/*
 * Unchecked block manifest error whose message is formatted with log4j.
 */
package com.renrilin.backup.manifest;

import com.renrilin.exception.DebugRuntimeException;
import org.apache.logging.log4j.message.ParameterizedMessage;

/**
 * A block manifest found itself in a state it cannot go on from. The message may hold "{}" places, filled from the
 * arguments in order, as in the log calls.
 */
public class BlockManifestRuntimeException extends DebugRuntimeException {

    private static final long serialVersionUID = 1L;

    public BlockManifestRuntimeException(String message, Object... args) {
        // The formatted text becomes the message, and the raw arguments also go to
        // DebugRuntimeException; ("block {} of {}", 5, 9) gives "block 5 of 9".
        super(ParameterizedMessage.format(message, args), args);
    }
}
