package com.renrilin.logging;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class PeerConnectionLayout extends Layout {
    private static final DateTimeFormatter FORMATTER = ISODateTimeFormat.dateTime();

    @Override
    public void activateOptions() {
    }

    /**
     * Seven characters fit the longest level names, e.g. "INFO" becomes "INFO   ".
     */
    private String formatLevel(Level level) {
        // Pad the level to a fixed width
        return StringUtils.rightPad(level.toString(), 7);
    }

    private String formatDate(long timestamp) {
       return FORMATTER.print(timestamp);
    }

    /**
     * The parent's name is used as a regex. If the logger's name does not contain it, the full name is used;
     * otherwise the logger's name should start with it followed by ".",
     * e.g. "a.b" with parent "a" gives "b".
     */
    private String formatLoggerName(LoggingEvent event) {
       // fullLoggerName = "someParent.someChild";
       String parentName = event.getLogger().getParent().getName();
       // {"", ".someChild"};
       String[] split = event.getLoggerName().split(parentName);
       if (split.length < 2) {
           return event.getLoggerName();
       }
       // Remove separating "."
       return split[1].substring(1);
    }


    @Override
    public String format(LoggingEvent event) {
        StringBuilder sb = new StringBuilder("[");
        sb.append(formatDate(event.getTimeStamp())).append(" ");
        sb.append(formatLevel(event.getLevel())).append("] ");
        sb.append("<");
        sb.append(formatLoggerName(event));
        sb.append("> ");
        sb.append(event.getMessage()).append(Layout.LINE_SEP);
        return sb.toString();
    }

    @Override
    public boolean ignoresThrowable() {
        // True tells log4j this layout leaves the throwable out, so appenders print the stack
        // trace themselves.
        return true;
    }
}
