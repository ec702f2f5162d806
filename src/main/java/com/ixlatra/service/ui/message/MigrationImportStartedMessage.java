/*
 * Signals that the settings import has begun; it carries nothing beyond the error held by the
 * AMigrationMessage base.
 */
package com.ixlatra.service.ui.message;

/**
 * The import of the user's settings has started.
 */
public class MigrationImportStartedMessage extends AMigrationMessage {

    private static final long serialVersionUID = 4417905632710824951L;

    public MigrationImportStartedMessage() {
    }

    public MigrationImportStartedMessage(Enum<?> error) {
        super(error);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
