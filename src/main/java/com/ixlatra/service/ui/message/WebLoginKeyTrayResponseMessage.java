/*
 * Holds a web login key in the field value; it works like WebLoginKeyResponseMessage, copying
 * value in fromObject and using the serial version constant as remote id.
 */
package com.ixlatra.service.ui.message;

/**
 * The web login key asked for from the tray, as WebLoginKeyResponseMessage carries it for the desktop.
 */
public class WebLoginKeyTrayResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 1171512022266184216L;

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        this.value = ((WebLoginKeyTrayResponseMessage) o).value;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Prints **** instead of a set value and null otherwise.
        return super.toString() + "[ value=" + (value == null ? null : "****") + " ]";
    }
}
