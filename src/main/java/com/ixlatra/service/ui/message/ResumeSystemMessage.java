/*
 * A plain message with no payload asking to resume paused backups. Its type alone carries the
 * meaning.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * Resumes the paused backups.
 */
public class ResumeSystemMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = 315791297245517361L;

    public ResumeSystemMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
