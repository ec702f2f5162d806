/*
 * Reports the outcome of a clear request as a single flag set at construction. The no-argument
 * constructor leaves the flag false, Java's default, until it is filled in.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupServerMessage;

/**
 * The destination tells the backup client whether clearing the archive worked.
 */
public final class ClearManifestResultMessage extends ABackupMessage implements IBackupServerMessage {

    /** Also the remote id of the message. */
    private static final long serialVersionUID = -7791853028541162907L;

    private boolean ok;

    /** Required for deserialization. */
    public ClearManifestResultMessage() {
    }

    /**
     * True means the clear worked, and false covers any failure, with no detail carried.
     */
    public ClearManifestResultMessage(boolean ok) {
        this.ok = ok;
    }

    public boolean isOk() {
        return ok;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Appends the flag directly to the superclass text.
        return super.toString() + "ok=" + ok;
    }
}
