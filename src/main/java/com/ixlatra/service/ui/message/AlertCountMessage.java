/*
 * Extends ResponseMessage and implements both IServiceMessage and ITrayMessage, so one instance
 * can be typed as either; it carries a single int count, 0 by default.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.ResponseMessage;

/**
 * The number of new alerts to show (the service sends 1 while a new alert waits for the desktop, else 0); it goes
 * to the desktop and to the tray.
 */
public class AlertCountMessage extends ResponseMessage implements IServiceMessage, ITrayMessage {

    private static final long serialVersionUID = -2855131871506316903L;

    private int count;

    public AlertCountMessage() {
    }

    public AlertCountMessage(int count) {
        this.count = count;
    }

    public int getCount() {
        return this.count;
    }

    @Override
    public void fromObject(Object o) {
        // Copies only count and does not call super.fromObject; a non-AlertCountMessage argument
        // throws ClassCastException.
        this.count = ((AlertCountMessage) o).count;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ count=" + this.count + " ]";
    }
}
