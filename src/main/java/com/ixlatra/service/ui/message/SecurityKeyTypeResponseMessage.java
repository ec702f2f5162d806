/*
 * The service's answer about the data key, with four fields: the protection type, a flag for
 * whether the service holds a key, the DataKey itself and a SecureDataKey. The constructor and
 * fromObject set all four together. fromObject copies the inherited response state first.
 * Receivers must check dataKey for null before use, since the service may hold a key it does not
 * send.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecurityKeyType;

/**
 * The answer to SecurityKeyTypeRequestMessage: how the data key is protected, whether the service holds it, the data
 * key itself (null under a private password, which the desktop must ask) and, under a private password, the secure
 * data key that password opens (the desktop's RestoreDataPasswordPrompt decrypts it).
 */
public class SecurityKeyTypeResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 8552469499979626675L;

    private SecurityKeyType type;
    /**
     * Kept apart from dataKey, so the message can report that a key exists while dataKey itself is
     * null.
     */
    private boolean dataKeyExists;
    /**
     * Null when the desktop has to ask for the password. In that case the receiver opens
     * secureDataKey instead.
     */
    private DataKey dataKey;
    private SecureDataKey secureDataKey;

    public SecurityKeyTypeResponseMessage() {
    }

    public SecurityKeyTypeResponseMessage(SecurityKeyType type, boolean dataKeyExists, DataKey dataKey, SecureDataKey secureDataKey) {
        this.type = type;
        this.dataKeyExists = dataKeyExists;
        this.dataKey = dataKey;
        this.secureDataKey = secureDataKey;
    }

    public SecurityKeyType getType() {
        return type;
    }

    public boolean isDataKeyExists() {
        return dataKeyExists;
    }

    public DataKey getDataKey() {
        return dataKey;
    }

    public SecureDataKey getSecureDataKey() {
        return secureDataKey;
    }

    @Override
    public void fromObject(Object o) {
        // The inherited response state is copied before the four key fields.
        super.fromObject(o);
        final SecurityKeyTypeResponseMessage msg = (SecurityKeyTypeResponseMessage) o;
        this.type = msg.type;
        this.dataKeyExists = msg.dataKeyExists;
        this.dataKey = msg.dataKey;
        this.secureDataKey = msg.secureDataKey;
    }

    @Override
    public long getRemoteId() {
        // The remote id is the serialVersionUID.
        return serialVersionUID;
    }
}
