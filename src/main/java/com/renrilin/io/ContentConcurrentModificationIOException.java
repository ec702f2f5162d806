/*
 * An IOException subtype for a file whose content changed while it was read, so a caller can tell
 * this case apart from other read failures and handle it on its own.
 */
package com.renrilin.io;

import java.io.IOException;

/**
 * A file's content changed while it was being read for backup; the backup queue skips the file and retries it later.
 */
public class ContentConcurrentModificationIOException extends IOException {

    private static final long serialVersionUID = 1L;

    public ContentConcurrentModificationIOException(String message) {
        super(message);
    }

    public ContentConcurrentModificationIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
