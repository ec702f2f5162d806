/*
 * Writes one short line per record for logs read by users, with a locale-aware date.
 */
package com.renrilin.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line a record for the logs the user reads (history, backed-up and restored files): the level's initial, the
 * date and time in the given locale, and the message.
 */
public class SimpleFormatter extends Formatter {

    /**
     * hh:mma is the 12-hour clock with an AM/PM marker, as in 02:05PM; the marker's text follows
     * the locale.
     */
    private static final String DATE_FORMAT = "MM/dd/yy hh:mma";

    private final SimpleDateFormat dateFormat;

    public SimpleFormatter() {
        this(Locale.getDefault());
    }

    public SimpleFormatter(Locale locale) {
        this.dateFormat = new SimpleDateFormat(DATE_FORMAT, locale);
    }

    @Override
    public synchronized String format(LogRecord record) {
        // Uses the first character of the level name: INFO gives I, WARNING gives W, SEVERE gives
        // S.
        return record.getLevel().getName().charAt(0) + " " + dateFormat.format(new Date(record.getMillis())) + " "
                + formatMessage(record) + System.lineSeparator();
    }
}
