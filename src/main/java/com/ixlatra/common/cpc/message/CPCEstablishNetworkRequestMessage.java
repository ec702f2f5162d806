/*
 * A request message carrying one source guid, read through getSrcGuid and copied by fromObject.
 */
package com.ixlatra.common.cpc.message;

/**
 * Asks the authority to join an imported computer (the source guid) to the user's network.
 */
public class CPCEstablishNetworkRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 8229940441370718377L;

    /**
     * A primitive long, so the empty constructor leaves it at 0 until fromObject copies a value
     * in.
     */
    private long srcGuid;

    public CPCEstablishNetworkRequestMessage() {
    }

    public CPCEstablishNetworkRequestMessage(long srcGuid) {
        this.srcGuid = srcGuid;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public long getSrcGuid() {
        return this.srcGuid;
    }

    @Override
    public void fromObject(Object o) {
        // The cast throws ClassCastException if o is not this class.
        final CPCEstablishNetworkRequestMessage msg = (CPCEstablishNetworkRequestMessage) o;
        this.srcGuid = msg.srcGuid;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + "srcGuid=" + this.srcGuid + "]";
    }
}
