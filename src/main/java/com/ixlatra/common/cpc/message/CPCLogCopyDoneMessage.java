/*
 * Secure peer request message carrying a file name, a log timestamp and two optional values,
 * extractName and ticket. It implements the same ICPCLogCopyMessage interface as
 * CPCLogCopyMessage, which instead carries a byte array and a limit. Values come from the
 * four-argument constructor or from fromObject.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerRequestMessage;

public class CPCLogCopyDoneMessage extends PeerRequestMessage implements ISecureMessage, ICPCLogCopyMessage {
    private static final long serialVersionUID = -299693391553431809L;

    private long logTimestamp;
    private String filename;
    private String extractName;
    /**
     * A boxed Long so it can be null. toString omits it then, as it does a null extractName.
     */
    private Long ticket;

    public CPCLogCopyDoneMessage() {
    }

    /**
     * Parameter order (filename, logTimestamp, extractName, ticket) differs from field order. Each
     * argument is simply assigned to its field.
     */
    public CPCLogCopyDoneMessage(String filename, long logTimestamp, String extractName, Long ticket) {
        this.logTimestamp = logTimestamp;
        this.filename = filename;
        this.extractName = extractName;
        this.ticket = ticket;
    }

    @Override
    public void fromObject(Object o) {
        // Copies all four fields from the other message; superclass state is not copied, and
        // another type fails at the cast.
        final CPCLogCopyDoneMessage msg = (CPCLogCopyDoneMessage) o;
        this.logTimestamp = msg.logTimestamp;
        this.filename = msg.filename;
        this.extractName = msg.extractName;
        this.ticket = msg.ticket;
    }

    public long getLogTimestamp() {
        return this.logTimestamp;
    }

    public String getFilename() {
        return this.filename;
    }

    public String getExtractName() {
        return this.extractName;
    }

    public Long getTicket() {
        return this.ticket;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append(", filename=").append(this.filename);
        buffer.append(", logTimestamp=").append(this.logTimestamp);
        if (this.extractName != null) {
            buffer.append(", extractName=").append(this.extractName);
        }
        if (this.ticket != null) {
            buffer.append(", ticket=").append(this.ticket);
        }
        buffer.append(" ]");
        return buffer.toString();
    }
}
