/*
 * Signals the end of a migration restore, with the AMigrationMessage base holding the error when
 * it failed or was canceled.
 */
package com.ixlatra.service.ui.message;

/**
 * The restore of a migration has ended (the error tells why it failed or was canceled).
 */
public class MigrationRestoreStoppedMessage extends AMigrationMessage {

    private static final long serialVersionUID = 2293614708530196713L;

    public MigrationRestoreStoppedMessage() {
    }

    public MigrationRestoreStoppedMessage(Enum<?> error) {
        super(error);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
