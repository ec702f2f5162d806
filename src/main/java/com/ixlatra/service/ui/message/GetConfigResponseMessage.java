/*
 * Carries the service's configuration as one XML string; the sender fills it through setConfigXml,
 * and fromObject takes the base fields first and then the string.
 */
package com.ixlatra.service.ui.message;

/**
 * The service's configuration as XML, the answer to GetConfigRequestMessage and sent after each config change.
 */
public class GetConfigResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 4967610690723934027L;

    private String configXml;

    public String getConfigXml() {
        return this.configXml;
    }

    public void setConfigXml(String configXml) {
        this.configXml = configXml;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final GetConfigResponseMessage msg = (GetConfigResponseMessage) o;
        this.configXml = msg.configXml;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // The whole XML goes into the text, so log lines holding it grow with the configuration.
        return super.toString() + "[ configXml=" + this.configXml + " ]";
    }
}
