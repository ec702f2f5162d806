/*
 * Formats java.util.logging records as one bracketed line followed by any stack trace. It can also
 * install itself as the only console output of the root logger.
 */
package com.renrilin.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The java.util.logging line format of the older tools, the same as {@link SystemOut}'s:
 * <code>[MM.dd.yy HH:mm:ss.SSS LEVEL Class.method] message</code>. {@link #start(Level)} sends the root logger to
 * the console in this format, at the given level.
 */
public class Format42 extends java.util.logging.Formatter {

    public static void start(Level level) {
        final Logger root = Logger.getLogger("");
        // Removing the existing root handlers first keeps records from printing twice, and calling
        // start again replaces the console handler instead of adding one more.
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        final ConsoleHandler console = new ConsoleHandler();
        console.setFormatter(new Format42());
        console.setLevel(level);
        root.addHandler(console);
        // Both the handler and the root logger get the level; the logger's level filters records
        // before any handler sees them.
        root.setLevel(level);
    }

    @Override
    public String format(LogRecord record) {
        final StringBuilder sb = new StringBuilder();
        String source = record.getSourceClassName() != null ? record.getSourceClassName() : record.getLoggerName();
        // Keeps the simple class name: com.a.Foo gives Foo, and a name without dots stays whole.
        source = source.substring(source.lastIndexOf('.') + 1);
        // A new SimpleDateFormat for each record, because that class is not thread-safe and format
        // can run on many threads.
        sb.append('[').append(new SimpleDateFormat("MM.dd.yy HH:mm:ss.SSS").format(new Date(record.getMillis())));
        sb.append(' ').append(record.getLevel().getName()).append(' ').append(source);
        if (record.getSourceMethodName() != null) {
            sb.append('.').append(record.getSourceMethodName());
        }
        sb.append("] ").append(formatMessage(record)).append(System.lineSeparator());
        // The stack trace follows on its own lines after the message line.
        if (record.getThrown() != null) {
            final StringWriter sw = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(sw));
            sb.append(sw);
        }
        return sb.toString();
    }
}
