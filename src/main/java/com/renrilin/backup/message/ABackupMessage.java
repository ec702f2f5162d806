/*
 * A common supertype that joins Message with IBackupMessage; it adds nothing beyond its
 * serialVersionUID.
 */
package com.renrilin.backup.message;

import com.renrilin.messaging.message.Message;

/**
 * Base of the backup messages that write their own bytes.
 */
public abstract class ABackupMessage extends Message implements IBackupMessage {

    private static final long serialVersionUID = 1L;
}
