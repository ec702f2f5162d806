/*
 * Carries the raw bytes of the history log file back to the requester; the array is kept as
 * passed, not copied, and fromObject takes the base fields before it.
 */
package com.ixlatra.service.ui.message;

/**
 * The bytes of the history log file, the answer to GetHistoryLogMessage.
 */
public class GetHistoryLogResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -5871725794009595945L;

    private byte[] historyBytes;

    public GetHistoryLogResponseMessage() {
    }

    public GetHistoryLogResponseMessage(byte[] historyBytes) {
        this.historyBytes = historyBytes;
    }

    public byte[] getHistoryBytes() {
        return this.historyBytes;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final GetHistoryLogResponseMessage msg = (GetHistoryLogResponseMessage) o;
        this.historyBytes = msg.historyBytes;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Prints only the length, e.g. "2048 bytes", or null when there is no array, so the log
        // contents never reach the text.
        return super.toString() +
                "[ historyBytes=" + (this.historyBytes != null ? this.historyBytes.length + " bytes" : null)
                + " ]";
    }
}
