/*
 * Request carrying a config date and XML, both set only by the constructor and copied by
 * fromObject. toString reports whether XML is present instead of printing it, so a null XML shows
 * includesXml=false.
 */
package com.ixlatra.common.cpc.message;

/**
 * Stores this computer's config (its XML and date) at the authority; the answer is a CPCConfigResponseMessage.
 */
public class CPCStoreConfigMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 3349586216390327018L;

    private Long configDate;

    private String configXml;

    public CPCStoreConfigMessage() {
    }

    public CPCStoreConfigMessage(Long configDate, String configXml) {
        this.configDate = configDate;
        this.configXml = configXml;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    public Long getConfigDate() {
        return this.configDate;
    }

    public String getConfigXml() {
        return this.configXml;
    }

    @Override
    public void fromObject(Object o) {
        // Only the date and XML are copied; the base request state is left alone.
        final CPCStoreConfigMessage msg = (CPCStoreConfigMessage) o;
        this.configDate = msg.configDate;
        this.configXml = msg.configXml;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[configDate=" + this.configDate + ", includesXml=" + (this.configXml != null) + "]";
    }
}
