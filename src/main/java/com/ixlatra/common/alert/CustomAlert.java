/*
 * Only title and message reach AAlert; the guid is built once in the constructor for getGuid, and
 * expireTime is only stored here.
 */
package com.ixlatra.common.alert;

/**
 * An alert with its own title and message (from the authority or typed with `alert.add`), kept until its expiry
 * time; its guid is the class name, "|", and the guid it was given.
 */
public class CustomAlert extends AAlert {

    private static final long serialVersionUID = 1L;

    private final String guid;

    private final long expireTime;

    public CustomAlert(String guid, String title, String message, long expireTime) {
        super(title, message);
        // getName gives the fully qualified name, so guid "x" yields
        // "com.ixlatra.common.alert.CustomAlert|x"; a null guid yields a "|null" ending.
        this.guid = CustomAlert.class.getName() + "|" + guid;
        this.expireTime = expireTime;
    }

    @Override
    public String getGuid() {
        return this.guid;
    }

    public long getExpireTime() {
        return this.expireTime;
    }
}
