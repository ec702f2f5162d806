/*
 * Answers a LoginRequestMessage; success and errors come from the base, and the Properties object
 * carries the extra values the authority returns.
 */
package com.ixlatra.service.ui.message;

import java.util.Properties;

/**
 * The answer to LoginRequestMessage; its errors tell why the login failed, and its properties carry what the
 * authority adds (e.g. the address of the master authority of a cluster).
 */
public class LoginResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -2654037544495019348L;

    /**
     * Starts as an empty Properties, so a new response's getProperties is never null and callers
     * fill it through the returned object.
     */
    private Properties properties = new Properties();

    public Properties getProperties() {
        return this.properties;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final LoginResponseMessage msg = (LoginResponseMessage) o;
        this.properties = msg.properties;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ properties=" + this.properties + " ]";
    }
}
