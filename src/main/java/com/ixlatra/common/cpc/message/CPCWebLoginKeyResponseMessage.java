/*
 * Answer carrying one key string, set by the constructor. fromObject copies the base response
 * state and then the key; a no-arg instance holds null until then.
 */
package com.ixlatra.common.cpc.message;

/**
 * The authority's answer to a CPCWebLoginKeyRequestMessage: the key.
 */
public class CPCWebLoginKeyResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = 5723092327451225645L;

    private String key;

    public CPCWebLoginKeyResponseMessage() {
    }

    public CPCWebLoginKeyResponseMessage(String key) {
        this.key = key;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public String getKey() {
        return this.key;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final CPCWebLoginKeyResponseMessage msg = (CPCWebLoginKeyResponseMessage) o;
        this.key = msg.key;
    }
}
