/*
 * Carries one java.util.logging.LogRecord from a UI client together with the client's app code.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

import java.util.logging.LogRecord;

/**
 * A log record sent by a UI client, with the client's app code, to be logged by the server.
 */
public class LogMessage extends Message {

    private static final long serialVersionUID = -6724124349278416559L;

    private String appCode;

    private LogRecord logRecord;

    public LogMessage() {
    }

    public LogMessage(String appCode, LogRecord logRecord) {
        this.appCode = appCode;
        this.logRecord = logRecord;
    }

    public String getAppCode() {
        return appCode;
    }

    public LogRecord getLogRecord() {
        return logRecord;
    }

    /**
     * It implements neither IServiceMessage nor ITrayMessage, so it is not one of the marked
     * session messages; its remote id is the serialVersionUID constant.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }
}
