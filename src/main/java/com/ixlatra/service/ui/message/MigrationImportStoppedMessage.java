/*
 * Signals the end of the settings import, with the AMigrationMessage base holding the error when
 * it failed; it is the closing counterpart of MigrationImportStartedMessage.
 */
package com.ixlatra.service.ui.message;

/**
 * The import of the user's settings has ended (the error tells why it failed).
 */
public class MigrationImportStoppedMessage extends AMigrationMessage {

    private static final long serialVersionUID = -6079231556148204712L;

    public MigrationImportStoppedMessage() {
    }

    public MigrationImportStoppedMessage(Enum<?> error) {
        super(error);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
