/*
 * Plugs a UIClient into java.util.logging. publish passes each loggable record to client.log under
 * a per-thread flag that blocks recursion, while flush and close do nothing.
 */
package com.renrilin.messaging.ui;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Forwards the log records of the categories a UIClient asked for to its server. A record logged while one is being
 * forwarded, such as the client's own send logging, is not forwarded again.
 */
class ClientLogHandler extends Handler {

    private final UIClient client;

    private final ThreadLocal<Boolean> publishing = new ThreadLocal<Boolean>();

    ClientLogHandler(UIClient client) {
        this.client = client;
    }

    @Override
    public void publish(LogRecord record) {
        // The flag is per thread, so records logged on other threads are still forwarded while one
        // thread is sending.
        if (Boolean.TRUE.equals(publishing.get()) || !isLoggable(record)) {
            return;
        }
        publishing.set(Boolean.TRUE);
        try {
            client.log(record);
        } finally {
            // remove in finally resets the flag even when client.log throws.
            publishing.remove();
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
