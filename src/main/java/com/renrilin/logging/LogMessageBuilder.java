/*
 * Collects log text in a StringBuilder and, when escaping is on, rewrites each run of line breaks
 * in appended strings, objects and ranges as a literal backslash-n so one message stays on one
 * line. appendWithNewlines and append(int) write straight through unescaped, and toString returns
 * everything appended so far.
 */
package com.renrilin.logging;

import java.util.regex.Pattern;

public class LogMessageBuilder {
    // One or more consecutive line breaks, replaced by a literal "\n" when escaping.
    private static final Pattern NEWLINE_PATTERN = Pattern.compile("\\R+");
    private final StringBuilder builder;
    private final boolean escapeNewlines;

    public LogMessageBuilder(int capacity, boolean escapeNewlines) {
        this.builder = new StringBuilder(capacity);
        this.escapeNewlines = escapeNewlines;
    }

    public int length() {
        return builder.length();
    }

    public LogMessageBuilder append(String str) {
        // A null string skips escaping and goes to StringBuilder.append, which writes "null".
        if (str != null && escapeNewlines) {
            str = escapeNewlines(str);
        }
        builder.append(str);
        return this;
    }

    public LogMessageBuilder append(Object obj) {
        return append(String.valueOf(obj));
    }

    public LogMessageBuilder appendWithNewlines(String str) {
        builder.append(str);
        return this;
    }

    public LogMessageBuilder append(CharSequence s, int start, int end) {
        // The range is copied out first so escaping only applies to that slice.
        String str = new StringBuilder(end - start).append(s, start, end).toString();
        if (escapeNewlines) {
            str = escapeNewlines(str);
        }
        builder.append(str);
        return this;
    }

    public LogMessageBuilder append(int i) {
        builder.append(i);
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }

    public static String escapeNewlines(String message) {
        if (message == null) {
            return null;
        }
        // The replacement string is a backslash followed by n, so "a\r\n\nb" becomes "a\nb" with
        // one two-character escape.
        return NEWLINE_PATTERN.matcher(message).replaceAll("\\\\n");
    }
}
