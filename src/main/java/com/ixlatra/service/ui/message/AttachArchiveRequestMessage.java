/*
 * Pairs the archive's details, held as a Properties object, with the child guid as a boxed Long
 * that may therefore be null; fromObject copies both references from another instance.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

import java.util.Properties;

/**
 * Asks the service to attach an archive found on a drive (its details as FindArchive read them) as the archive of
 * the given computer.
 */
public class AttachArchiveRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 5290918339687331825L;

    private Properties details;

    /**
     * A Long rather than a long, so null is a possible value, and unboxing a null to long throws
     * NullPointerException.
     */
    private Long childGuid;

    public AttachArchiveRequestMessage() {
    }

    public AttachArchiveRequestMessage(Properties details, Long childGuid) {
        this.details = details;
        this.childGuid = childGuid;
    }

    public Properties getDetails() {
        return details;
    }

    public Long getChildGuid() {
        return childGuid;
    }

    @Override
    public void fromObject(Object o) {
        final AttachArchiveRequestMessage msg = (AttachArchiveRequestMessage) o;
        this.details = msg.details;
        this.childGuid = msg.childGuid;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
