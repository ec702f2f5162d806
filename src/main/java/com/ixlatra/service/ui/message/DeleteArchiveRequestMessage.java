/*
 * Names the archive to delete by a Properties set of its details; fromObject takes the other
 * message's Properties reference, so both messages share it.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;
import java.util.Properties;

/**
 * Deletes a backup archive (given by its details).
 */
public class DeleteArchiveRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 7407052384344276240L;

    private Properties archive;

    public DeleteArchiveRequestMessage() {
    }

    public DeleteArchiveRequestMessage(Properties archive) {
        this.archive = archive;
    }

    public Properties getArchive() {
        return this.archive;
    }

    @Override
    public void fromObject(Object o) {
        final DeleteArchiveRequestMessage msg = (DeleteArchiveRequestMessage) o;
        this.archive = msg.archive;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Prints every property of the archive through Properties.toString, so the line holds all
        // the details.
        return super.toString() + "[ archive=" + this.archive + " ]";
    }
}
