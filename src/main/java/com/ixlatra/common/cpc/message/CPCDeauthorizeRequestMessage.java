/*
 * Request message carrying an optional replacement guid and a deactivate flag. The no-argument
 * constructor leaves newGuid null and deactivate false until fromObject copies both from another
 * instance.
 */
package com.ixlatra.common.cpc.message;

public class CPCDeauthorizeRequestMessage extends CPCRequestMessage {
    private static final long serialVersionUID = -7836824256260915947L;

    /**
     * A boxed Long, so it may be null, which getNewGuid and toString pass through unchanged.
     */
    private Long newGuid;
    private boolean deactivate;

    public CPCDeauthorizeRequestMessage() {
    }

    public CPCDeauthorizeRequestMessage(Long newGuid, boolean deactivate) {
        this.newGuid = newGuid;
        this.deactivate = deactivate;
    }

    public Long getNewGuid() {
        return this.newGuid;
    }

    public boolean isDeactivate() {
        return this.deactivate;
    }

    @Override
    public void fromObject(Object o) {
        // Casts, then copies both fields; superclass state is not copied here, and another type
        // fails with ClassCastException.
        final CPCDeauthorizeRequestMessage msg = (CPCDeauthorizeRequestMessage) o;
        this.newGuid = msg.newGuid;
        this.deactivate = msg.deactivate;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append(", newGuid=").append(this.newGuid);
        buffer.append(", deactivate=").append(this.deactivate);
        buffer.append(" ]");
        return buffer.toString();
    }

}
