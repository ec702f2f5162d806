/*
 * Base of the migration messages: it adds only an error of any enum type, where null means the
 * step went well.
 */
package com.ixlatra.service.ui.message;

/**
 * The state of a migration of a Windows user's settings (import or restore), told to the UIs; the error is null when
 * the step went well.
 */
public abstract class AMigrationMessage extends AbstractServiceMessage {

    private static final long serialVersionUID = 1L;

    /**
     * Any enum, so each subclass can use its own error kinds.
     */
    private Enum<?> error;

    public AMigrationMessage() {
    }

    public AMigrationMessage(Enum<?> error) {
        this.error = error;
    }

    public Enum<?> getError() {
        return this.error;
    }

    @Override
    public String toString() {
        // Appends the error, or null for a success, to the base message's text.
        return super.toString() + "[ error=" + this.error + " ]";
    }
}
