/*
 * Returns the web login key in one field set by the service; fromObject copies the key along with
 * the superclass fields, and the serial version constant is the remote id.
 */
package com.ixlatra.service.ui.message;

/**
 * The answer to WebLoginKeyRequestMessage: the key with which the user's browser logs in to the authority's website.
 */
public class WebLoginKeyResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 6651715709859954550L;

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        this.key = ((WebLoginKeyResponseMessage) o).key;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Hides a set key behind **** so it never appears in logs, and prints null when there is
        // none.
        return super.toString() + "[ key=" + (key == null ? null : "****") + " ]";
    }
}
