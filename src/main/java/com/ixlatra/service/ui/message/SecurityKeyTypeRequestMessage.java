/*
 * A request carrying a SecurityKeyType with an optional password and an optional DataKey. It is
 * answered with SecurityKeyTypeResponseMessage. The constructor and fromObject set all three
 * fields together. toString masks both secrets so they never reach its text.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks the service how the data key is protected (UIController answers with SecurityKeyTypeResponseMessage). It
 * carries a new type with its password or custom key, as Services.updateDataPassword sends it; the service
 * answers with the type it holds and changes none (its `key` command changes the type).
 */
public class SecurityKeyTypeRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 5586961108000319789L;

    /**
     * Any of the three fields may be null, and a default-built message has all three null.
     */
    private SecurityKeyType type;
    private String password;
    private DataKey key;

    public SecurityKeyTypeRequestMessage() {
    }

    public SecurityKeyTypeRequestMessage(SecurityKeyType type, String password, DataKey key) {
        this.type = type;
        this.password = password;
        this.key = key;
    }

    public SecurityKeyType getType() {
        return this.type;
    }

    public String getPassword() {
        return this.password;
    }

    public DataKey getKey() {
        return this.key;
    }

    @Override
    public void fromObject(Object o) {
        // Copies the other request's type, password and key as the same references. An argument of
        // another type fails the cast.
        final SecurityKeyTypeRequestMessage msg = (SecurityKeyTypeRequestMessage) o;
        this.type = msg.type;
        this.password = msg.password;
        this.key = msg.key;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // The password and key are replaced by *** whenever they are set. Only a null one is
        // shown, as the word null. For example, a request with a password and no key prints
        // password=*** and key=null.
        return super.toString() + "[ type=" + this.type + ", password=" + (this.password == null ? "null" : "***")
                + ", key=" + (this.key == null ? "null" : "***") + " ]";
    }
}
