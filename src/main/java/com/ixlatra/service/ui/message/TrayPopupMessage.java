/*
 * Asks the tray to show one of the popups named in the Popup enum.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * Asks the tray to show one of its popups, e.g. that the service still runs after the desktop closed.
 */
public class TrayPopupMessage extends Message implements ITrayMessage {

    private static final long serialVersionUID = -7002950181233436125L;

    /**
     * STILL_RUNNING is the only constant, so a new popup needs a new constant here.
     */
    public enum Popup {
        STILL_RUNNING
    }

    /**
     * Null in a default-built message, and toString then prints null.
     */
    private Popup popup;

    public TrayPopupMessage() {
    }

    public TrayPopupMessage(Popup popup) {
        this.popup = popup;
    }

    public Popup getPopup() {
        return this.popup;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ popup=" + this.popup + " ]";
    }
}
