/*
 * Carries the configuration XML back to the desktop after an update request; fromObject copies it
 * from another instance of this class, and the serial version constant doubles as the remote id.
 */
package com.ixlatra.service.ui.message;

/**
 * The answer to UpdateConfigRequestMessage: the configuration as XML after the update.
 */
public class UpdateConfigResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 7884392708982794679L;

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
        // The cast throws ClassCastException when o is any other type, so only a message of this
        // class can be copied.
        final UpdateConfigResponseMessage msg = (UpdateConfigResponseMessage) o;
        this.configXml = msg.configXml;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ configXml=" + this.configXml + " ]";
    }
}
