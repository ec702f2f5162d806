package com.renrilin.backup.manifest.file;

import java.io.IOException;

/**
 * The exception thrown when the file manifest entry should be gracefully ignored for whatever reason.
 */
@SuppressWarnings("serial")
public final class FileManifestEntryRemovedException extends IOException {

    FileManifestEntryRemovedException(String s, Throwable cause) {
        super(s);
        // The message-only constructor leaves the cause unset, so initCause can still be called
        // once here.
        super.initCause(cause);
    }

    FileManifestEntryRemovedException(String s) {
        super(s);
    }
}
