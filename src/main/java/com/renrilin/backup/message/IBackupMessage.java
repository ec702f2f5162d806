package com.renrilin.backup.message;

import com.renrilin.messaging.IMessage;

/**
 * A message between the two sides of a backup pair.
 */
public interface IBackupMessage extends IMessage {

    /**
     * @return about how many bytes of memory the message takes, for the send queue's accounting
     */
    int getMessageSizeEstimate();
}
