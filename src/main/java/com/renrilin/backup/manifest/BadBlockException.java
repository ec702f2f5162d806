/*
 * Checked IOException for a rejected block that carries only a message; its static logger is
 * public for other classes to share.
 */
package com.renrilin.backup.manifest;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;

public final class BadBlockException extends IOException {
    public BadBlockException(final String msg) {
        super(msg);
    }

    private static final long serialVersionUID = 1897575992447783421L;
    public static final Logger log = LoggerFactory.getLogger(BadBlockException.class);
}
