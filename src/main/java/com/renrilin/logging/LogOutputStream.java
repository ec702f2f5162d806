package com.renrilin.logging;

import java.io.ByteArrayOutputStream;
import java.util.Objects;

import org.apache.logging.log4j.Level;

/**
 * A util to write to our logging infrastructure. This could be used for funneling a process's
 * stdout and stderr to another log concept. For example, we could setOut(new PrintStream(new
 * LogOutputStream(logger, Level.INFO), true)), to send everything written to stdout to our logging
 * infrastructure.
 */
public class LogOutputStream extends ByteArrayOutputStream {
    protected static final String LINE_SEPERATOR = System.getProperty("line.separator");

    protected final Logger logger;
    protected final Level level;

    public LogOutputStream(Logger logger, Level level) {
        this.level = Objects.requireNonNull(level);
        this.logger = Objects.requireNonNull(logger);
    }

    @Override
    @SuppressWarnings("PMD.AvoidBufferTypesToBeSpecifiedInMethods")
    public void flush() {
        // Nothing has been buffered since the last flush, so no empty log event is sent.
        if (this.count == 0) {
            return;
        }
        // A buffer holding only the line separator, such as from an empty println, is dropped
        // rather than logged as a blank event. Only one- or two-character separators are compared.
        try {
            // Ignore resets from printlns
            if (this.count == LINE_SEPERATOR.length() && this.buf.length > 0
                && (char) this.buf[0] == LINE_SEPERATOR.charAt(0) && (this.count == 1
                    || (this.count == 2 && this.buf.length > 1 && (char) this.buf[1] == LINE_SEPERATOR.charAt(1)))) {
                return;
            }
            // Decodes the bytes with the platform default charset.
            logger.log(level, new String(this.toByteArray()));
        } finally {
            // Also runs on the skip path, so the buffer always starts empty after a flush.
            reset();
        }
    }

}
