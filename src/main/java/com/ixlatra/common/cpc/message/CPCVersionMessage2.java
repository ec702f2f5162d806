/*
 * Version handshake message: the constructor sets the version, and setProperty adds extra
 * key-value pairs before sending. Properties starts empty, so getProperties never returns null,
 * and toString shows only the version.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.peer.message.PeerMessage;
import java.util.Properties;

/**
 * Opens the talk with the authority: this computer's version, with its minimum version and OS and Java properties.
 */
public class CPCVersionMessage2 extends PeerMessage implements ICPCMessage {

    private static final long serialVersionUID = 8868557924229286361L;

    private long version;

    private Properties properties = new Properties();

    public CPCVersionMessage2() {
    }

    public CPCVersionMessage2(long version) {
        this.version = version;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public long getVersion() {
        return this.version;
    }

    public Properties getProperties() {
        return this.properties;
    }

    /**
     * Properties.setProperty replaces any earlier value for the key and throws
     * NullPointerException on a null key or value.
     */
    public void setProperty(String key, String value) {
        this.properties.setProperty(key, value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + "version=" + this.version + "]";
    }
}
