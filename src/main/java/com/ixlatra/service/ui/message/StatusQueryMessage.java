/*
 * The first message a desktop or tray sends, carrying an app code, the user name and the user's
 * home directory. The service answers it with its status; for the tray, that answer is a
 * StatusTrayMessage.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * The first message of a desktop or tray: who it is; answered by the status.
 */
public class StatusQueryMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = -1491785620595278721L;

    /**
     * All three strings are stored as given with no check, so any of them may be null.
     */
    private String appCode;
    private String userName;
    private String userHome;

    public StatusQueryMessage() {
    }

    public StatusQueryMessage(String appCode, String userName, String userHome) {
        this.appCode = appCode;
        this.userName = userName;
        this.userHome = userHome;
    }

    public String getAppCode() {
        return this.appCode;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getUserHome() {
        return this.userHome;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // All three values appear in the text, including the home directory path.
        return super.toString() + "[ appCode=" + this.appCode + ", userName=" + this.userName + ", userHome=" + this.userHome + " ]";
    }
}
