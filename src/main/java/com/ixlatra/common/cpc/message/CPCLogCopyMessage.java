/*
 * Secure peer request message carrying a file name, a log timestamp, a byte array and an int
 * limit. The constructor and fromObject set all four, and the getters return them as held.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerRequestMessage;

public class CPCLogCopyMessage extends PeerRequestMessage implements ISecureMessage, ICPCLogCopyMessage {
    private static final long serialVersionUID = 8400390713008225061L;

    private String filename;
    private long logTimestamp;
    /**
     * Held by reference: the constructor, fromObject and getData never copy it, so later changes
     * to the caller's array show up in this message.
     */
    private byte data[];
    private int limit;

    public CPCLogCopyMessage() {
    }

    public CPCLogCopyMessage(String filename, long logTimestamp, byte data[], int limit) {
        this.filename = filename;
        this.logTimestamp = logTimestamp;
        this.data = data;
        this.limit = limit;
    }

    @Override
    public void fromObject(Object o) {
        // Copies the other message's array reference, so both messages then share one array.
        final CPCLogCopyMessage msg = (CPCLogCopyMessage) o;
        this.filename = msg.filename;
        this.logTimestamp = msg.logTimestamp;
        this.data = msg.data;
        this.limit = msg.limit;
    }

    public String getFilename() {
        return this.filename;
    }

    public long getLogTimestamp() {
        return this.logTimestamp;
    }

    public byte[] getData() {
        return this.data;
    }

    public int getLimit() {
        return this.limit;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
