/*
 * Turns timestamps, durations and message infos into the text of the state report.
 */
package com.renrilin.messaging.mde;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats the values of the MDE's state report.
 */
class ReportUtility {

    static String formatDate(long timeMs) {
        // Zero or negative times print as None rather than as a date near the epoch.
        if (timeMs <= 0) {
            return "None";
        }
        // Makes a new formatter on each call because SimpleDateFormat instances must not be shared
        // between threads; the output uses the JVM's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(timeMs));
    }

    static String formatDuration(long durationMs) {
        return durationMs + "ms";
    }

    static String formatMessageInfo(MessageInfo messageInfo) {
        // String.valueOf prints null as the text null instead of throwing.
        return String.valueOf(messageInfo);
    }
}
