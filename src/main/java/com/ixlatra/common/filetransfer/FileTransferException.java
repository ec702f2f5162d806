/*
 * Carries the failed path and the set of enum codes telling why; the one-code constructor wraps
 * its code in an unmodifiable singleton set, and the message text joins the path and the set.
 */
package com.ixlatra.common.filetransfer;

import java.util.Collections;
import java.util.Set;

/**
 * A file transfer failed for the path, with the errors that tell why.
 */
public class FileTransferException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String path;

    /**
     * Raw Enum, so codes of any enum type fit; a set passed in is stored as given.
     */
    private final Set<Enum> errors;

    public FileTransferException(String path, FileTransferErrorCode error) {
        this(path, Collections.<Enum> singleton(error));
    }

    public FileTransferException(String path, Set<Enum> errors) {
        super("File transfer failed for " + path + ", errors=" + errors);
        this.path = path;
        this.errors = errors;
    }

    public String getPath() {
        return path;
    }

    public Set<Enum> getErrors() {
        return errors;
    }
}
