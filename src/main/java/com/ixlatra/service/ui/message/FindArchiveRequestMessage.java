/*
 * Carries one location string; fromObject copies it from another instance of this class, and
 * toString prints it.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Looks for backup archives at a location.
 */
public class FindArchiveRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 7816072895495289248L;

    private String location;

    public FindArchiveRequestMessage() {
    }

    public FindArchiveRequestMessage(String location) {
        this.location = location;
    }

    public String getLocation() {
        return this.location;
    }

    @Override
    public void fromObject(Object o) {
        // The cast throws ClassCastException for any other type, and super.fromObject is not
        // called, so only location is taken.
        final FindArchiveRequestMessage msg = (FindArchiveRequestMessage) o;
        this.location = msg.location;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ location=" + this.location + " ]";
    }
}
