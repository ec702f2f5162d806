/*
 * Response message carrying a config generation time and, optionally, the config XML. Only the
 * two-argument constructor sets the XML, so it stays null otherwise. fromObject copies both fields
 * after the superclass state, and toString prints the XML only at the FINEST log level.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.utils.LangUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CPCConfigResponseMessage extends CPCResponseMessage {
    private static final long serialVersionUID = 2847599537045235066L;

    private static final Logger log = Logger.getLogger(CPCConfigResponseMessage.class.getName());

    /**
     * The date that the config was generated.
     */
    private long configDate;

    private String configXml;

    public CPCConfigResponseMessage() {
    }

    public CPCConfigResponseMessage(long configDate) {
        this.configDate = configDate;
    }

    public CPCConfigResponseMessage(long configDate, String configXml) {
        this.configDate = configDate;
        this.configXml = configXml;
    }

    public long getConfigDate() {
        return this.configDate;
    }

    public String getConfigXml() {
        return this.configXml;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final CPCConfigResponseMessage msg = (CPCConfigResponseMessage) o;
        this.configDate = msg.configDate;
        this.configXml = msg.configXml;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(this.getClass())).append("@").append(this.hashCode()).append("[ ");
        buffer.append("configDate=").append(this.configDate);
        // By default only whether XML is present is printed, as true or false. The full text is
        // added only when this class's logger accepts FINEST, a check made on every call.
        buffer.append(", includesXml=").append(this.configXml != null);
        if (log.isLoggable(Level.FINEST)) {
            buffer.append(", configXml=").append(this.configXml);
        }
        buffer.append(" ]");
        return buffer.toString();
    }

}
