package com.renrilin.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.message.StringMapMessage;

/**
 * <p>
 * A simple wrapper around LOG4J that formats token replaceable messages and attaches optional
 * metadata to every message.
 * </p>
 *
 * <p>
 * It also escapes newlines within msgs, unless a *WithNewlines variant is used.
 * </p>
 *
 * <p>
 * When possible, do provide token replaceable messages, and less cponcat()s.
 * </p>
 *
 * <p>
 * Callers can check whether a log type (error vs. warn vs. info ... vs. trace) is enabled, or pass
 * Suppliers/Callables, to gate logging calls that must do a lot of work computing exactly how/why
 * to log.
 * </p>
 *
 */
@SuppressWarnings("PMD.TooManyMethods")
public class Logger {
    /**
     * Custom level with intLevel 701, which is less severe than TRACE (600) on Log4j's scale. Flow
     * messages appear only when a logger is set more verbose than TRACE, such as ALL.
     */
    public static final Level FLOW_LOG_LEVEL = Level.forName("FLOW", 701);

    /**
     * Placeholder in message formats that is replaced by a parameter.
     */
    private static final String TOKEN = "{}";
    /**
     * Maximum number of array, collection or map elements printed before the rest are summarised
     * as a count.
     */
    private static final int LIST_LIMIT = 10;
    /**
     * Shared by every Logger and set at most once, through setLoggingConverter.
     */
    private static LoggingConverter loggingConverter;

    /**
     * May be null, in which case C42MapMessage attaches an empty map.
     */
    private final Map<String, String> msgMetadata;
    private final org.apache.logging.log4j.Logger log;

    /** Package Scoped no op logger */
    static Logger getNoOpLogger() {
        return new Logger(NoOpLogger.INSTANCE, null);
    }

    protected Logger() {
        this(LogManager.getRootLogger(), null);
    }

    protected Logger(Class<?> clazz) {
        this(clazz, null);
    }

    protected Logger(Class<?> clazz, Map<String, String> msgMetadata) {
        this(LogManager.getLogger(clazz), msgMetadata);
    }

    @Deprecated
    protected Logger(String name) {
        this(LogManager.getLogger(name), null);
    }

    private Logger(org.apache.logging.log4j.Logger log, Map<String, String> msgMetadata) {
        this.log = log;
        this.msgMetadata = msgMetadata;
    }

    // Logging Level enable checks
    public final Level getLevel() {
        return log.getLevel();
    }

    public final boolean isErrorEnabled() {
        return log.isErrorEnabled();
    }

    public final boolean isWarnEnabled() {
        return log.isWarnEnabled();
    }

    public final boolean isInfoEnabled() {
        return log.isInfoEnabled();
    }

    public final boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    public final boolean isTraceEnabled() {
        return log.isTraceEnabled();
    }

    public final boolean isEnabled(final Level level) {
        return log.isEnabled(level);
    }

    public final boolean isEntryExitEnabled() {
        return log.isEnabled(FLOW_LOG_LEVEL);
    }

    // General Logging
    /**
     * Logs a message at the specified level with the specified format and parameters.
     */
    public void log(Level messageLevel, String format, Object... params) {
        // There is no level check here, so the message is built before Log4j decides whether to
        // emit it.
        log.log(messageLevel, new C42MapMessage(buildMessage(true, format, params), msgMetadata));
    }

    /**
     * Similar {@link #log(Level, String, Object...)}, but without escaping new lines.
     */
    public void logWithNewlines(Level messageLevel, String format, Object... params) {
        log.log(messageLevel, new C42MapMessage(buildMessage(false, format, params), msgMetadata));
    }

    /**
     * Logs a message at the specified level with the evaluated lambda as the message.
     */
    public void log(Level level, Supplier<String> messageSupplier) {
        // A null supplier logs nothing. The supplied string goes through log(Level, String,
        // Object...) with no params, so it is escaped and any "{}" stays literal.
        if (isEnabled(level) && messageSupplier != null) {
            log(level, messageSupplier.get());
        }
    }

    // Error Logging
    public void error(Throwable t) {
        if (isErrorEnabled()) {
            // With a null format, the output is just the throwable and its stack trace. There is
            // no leading ", " because the builder is still empty.
            error(null, t);
        }
    }

    public void error(String format, Object... params) {
        if (isErrorEnabled()) {
            log.error(new C42MapMessage(buildMessage(true, format, params), msgMetadata));
        }
    }

    /**
     * Like {@link #error(String, Object...)} but does not escape newlines.
     */
    public void errorWithNewlines(String format, Object... params) {
        if (isErrorEnabled()) {
            log.error(new C42MapMessage(buildMessage(false, format, params), msgMetadata));
        }
    }

    /**
     * Evaluate the Callable, and log the return value as an error.
     */
    public void error(Callable<String> c) throws Exception {
        if (isErrorEnabled() && c != null) {
            // Exceptions from the callable propagate to the caller. Its result is treated as a
            // format with no params.
            error(c.call());
        }
    }

    /**
     * Suppliers are evaluated only when the level is enabled. param and every element of params
     * must be non-null.
     */
    public void error(String format, Supplier<?> param, Supplier<?>... params) {
        if (isErrorEnabled()) {
            error(format, suppliersToObjects(param, params));
        }
    }

    /**
     * Use a supplier that returns a String to generate the log message. This is useful to prevent the creation of a log message if the level is disabled.
     */
    public void error(Supplier<String> messageSupplier) {
        log(Level.ERROR, messageSupplier);
    }

    public DurationLogger errorWithDuration(String tag) {
        // The enabled flag is captured now, when the duration logger is created, not when it
        // reports.
        return new DurationLogger(this::error, isErrorEnabled(), tag);
    }

    /*
     * WARN Logging
     */
    public void warn(Throwable t) {
        if (isWarnEnabled()) {
            warn(null, t);
        }
    }

    public void warn(String format, Object... params) {
        if (isWarnEnabled()) {
            log.warn(new C42MapMessage(buildMessage(true, format, params), msgMetadata));
        }
    }

    /**
     * Like {@link #warn(String, Object...)} but does not escape newlines.
     */
    public void warnWithNewlines(String format, Object... params) {
        if (isWarnEnabled()) {
            log.warn(new C42MapMessage(buildMessage(false, format, params), msgMetadata));
        }
    }

    /**
     * Log a warning along with it's stack trace at a debug level.
     */
    public void warnWithDebugStack(String message, Throwable t, Object... params) {
        // The two calls are gated separately, so the stack appears only when DEBUG is also
        // enabled.
        warn(message, params);
        // Renders as "DEBUG STACK::, " followed by the throwable, a newline, then "STACKTRACE:: "
        // and the trace.
        debug("DEBUG STACK::", t);
    }

    /**
     * Like {@link #warnWithDebugStack(String, Throwable, Object...)} but does not escape newlines
     */
    public void warnWithDebugStackAndNewlines(String messagePrefix, Throwable t, Object... params) {
        warnWithNewlines(messagePrefix, params);
        debugWithNewlines("DEBUG STACK::", t);
    }

    public void warn(String format, Supplier<?> param, Supplier<?>... params) {
        if (isWarnEnabled()) {
            warn(format, suppliersToObjects(param, params));
        }
    }

    /**
     * Evaluate the Callable, and log the return value as a warning.
     */
    public void warn(Callable<String> c) throws Exception {
        if (isWarnEnabled() && c != null) {
            warn(c.call());
        }
    }

    /**
     * Use a supplier that returns a String to generate the log message. This is useful to prevent the creation of a log message if the level is disabled.
     */
    public void warn(Supplier<String> messageSupplier) {
        log(Level.WARN, messageSupplier);
    }

    public DurationLogger warnWithDuration(String tag) {
        return new DurationLogger(this::warn, isWarnEnabled(), tag);
    }

    /**
     * INFO Logging.
     */
    public void info(String format, Object... params) {
        if (isInfoEnabled()) {
            log.info(new C42MapMessage(buildMessage(true, format, params), msgMetadata));
        }
    }

    /**
     * Like {@link #info} but does not escape newlines.
     */
    public void infoWithNewlines(String format, Object... params) {
        if (isInfoEnabled()) {
            log.info(new C42MapMessage(buildMessage(false, format, params), msgMetadata));
        }
    }

    /**
     * Log an info along with it's stack trace at a debug level.
     */
    public void infoWithDebugStack(String messagePrefix, Throwable t, Object... params) {
        info(messagePrefix, params);
        debug("DEBUG STACK::", t);
    }

    /**
     * Like {@link #infoWithDebugStack(String, Throwable, Object...)} but does not escape new lines.
     */
    public void infoWithDebugStackAndNewlines(String messagePrefix, Throwable t, Object... params) {
        infoWithNewlines(messagePrefix, params);
        debugWithNewlines("DEBUG STACK::", t);
    }

    public void info(String format, Supplier<?> param, Supplier<?>... params) {
        if (isInfoEnabled()) {
            info(format, suppliersToObjects(param, params));
        }
    }

    /**
     * Evaluate the Callable, and log the return value at an info level.
     */
    public void info(Callable<String> c) throws Exception {
        if (isInfoEnabled() && c != null) {
            info(c.call());
        }
    }

    /**
     * Use a supplier that returns a String to generate the log message. This is useful to prevent the creation of a log message if the level is disabled.
     */
    public void info(Supplier<String> messageSupplier) {
        log(Level.INFO, messageSupplier);
    }

    public DurationLogger infoWithDuration(String tag) {
        return new DurationLogger(this::info, isInfoEnabled(), tag);
    }

    /*
     * DEBUG Logging
     */
    public void debug(String format, Object... params) {
        if (isDebugEnabled()) {
            log.debug(new C42MapMessage(buildMessage(true, format, params), msgMetadata));
        }
    }

    /**
     * Like {@link #debug(String, Object...)} but does not escape newlines.
     */
    public void debugWithNewlines(String format, Object... params) {
        if (isDebugEnabled()) {
            log.debug(new C42MapMessage(buildMessage(false, format, params), msgMetadata));
        }
    }

    public void debug(String format, Supplier<?> param, Supplier<?>... params) {
        if (isDebugEnabled()) {
            debug(format, suppliersToObjects(param, params));
        }
    }

    /**
     * Evaluate the Callable, and log the return value at a debug level.
     */
    public void debug(Callable<String> c) throws Exception {
        if (isDebugEnabled() && c != null) {
            debug(c.call());
        }
    }

    /**
     * Use a supplier that returns a String to generate the log message. This is useful to prevent the creation of a log message if the level is disabled.
     */
    public void debug(Supplier<String> messageSupplier) {
        log(Level.DEBUG, messageSupplier);
    }

    /**
     * Log a debug message along with the stack trace at a trace level.
     */
    public void debugWithTraceStack(String message, Throwable t, Object... params) {
        debug(message, params);
        trace("TRACE STACK::", t);
    }

    /**
     * Like {@link #debugWithTraceStack(String, Throwable, Object...)} but does not escape newlines.
     */
    public void debugWithTraceStackAndNewlines(String message, Throwable t, Object... params) {
        debugWithNewlines(message, params);
        traceWithNewlines("TRACE STACK::", t);
    }

    public DurationLogger debugWithDuration(String tag) {
        return new DurationLogger(this::debug, isDebugEnabled(), tag);
    }

    /*
     * TRACE Logging
     */
    public void trace(String format, Object... params) {
        if (isTraceEnabled()) {
            log.trace(new C42MapMessage(buildMessage(true, format, params), msgMetadata));
        }
    }

    /**
     * Like {@link #trace(String, Object...)} but does not escape newlines.
     */
    public void traceWithNewlines(String format, Object... params) {
        if (isTraceEnabled()) {
            log.trace(new C42MapMessage(buildMessage(false, format, params), msgMetadata));
        }
    }

    public void trace(String format, Supplier<?> param, Supplier<?>... params) {
        if (isTraceEnabled()) {
            trace(format, suppliersToObjects(param, params));
        }
    }

    /**
     * Evaluate the Callable, and log the return value at a trace level.
     */
    public void trace(Callable<String> c) throws Exception {
        if (isTraceEnabled() && c != null) {
            trace(c.call());
        }
    }

    /**
     * Use a supplier that returns a String to generate the log message. This is useful to prevent the creation of a log message if the level is disabled.
     */
    public void trace(Supplier<String> messageSupplier) {
        log(Level.TRACE, messageSupplier);
    }

    public DurationLogger traceWithDuration(String tag) {
        return new DurationLogger(this::trace, isTraceEnabled(), tag);
    }

    /**
     * Log messages of the form:<br/>
     * [[className trimmed to 30chars] [method Name trimmed to 15chars] [line num to 4chr
     * precision]]
     */
    public void entry(Object... params) {
        _entry(null, params);
    }

    /**
     * Log messages, if this logging is flow/entry/exit logging, to indicate a method or block has
     * been entered. Helpful in understanding call paths through our code.
     */
    public void entry() {
        _entry(null);
    }

    @SuppressWarnings("PMD.InefficientStringBuffering")
    public void entry(String format, Object... params) {
        _entry(format, params);
    }

    /**
     * Helper function for entry().
     */
    @SuppressWarnings("PMD.InefficientStringBuffering")
    private void _entry(String format, Object... params) {
        if (!isEntryExitEnabled()) {
            return;
        }
        // getSourceString reads stack index 4. That assumes exactly the frames getStackTrace,
        // getSourceString, _entry and one public entry method sit above the caller. Adding another
        // wrapper layer shifts the reported source.
        StringBuilder sb = new StringBuilder(getSourceString());
        sb.append("ENTRY ");
        // With a null format but some params, processObjects joins the params with ", ".
        if (hasValue(format) || hasElements(params)) {
            sb.append(buildMessage(true, format, params));
        }
        log.log(FLOW_LOG_LEVEL, new C42MapMessage(sb.toString(), msgMetadata));
    }

    /**
     * Log messages, if this is entry/exit logging, to indicate a method or block has been exited.
     * Helpful in understanding call paths through our code.
     */
    public void exit() {
        _exit(null, null);
    }

    /**
     * Log messages of the form:<br/>
     * [[className trimmed to 30chars] [method Name trimmed to 15chars] [line num to 4chr
     * precision]] EXIT return ${ret}
     */
    public <ReturnValue> ReturnValue exit(ReturnValue ret) {
        _exit(null, ret);
        return ret;
    }

    /**
     * Log messages of the form:<br/>
     * [[className trimmed to 30chars] [method Name trimmed to 15chars] [line num to 4chr
     * precision]] EXIT format ${params}
     */
    @SuppressWarnings("PMD.InefficientStringBuffering")
    public void exit(String format, Object... params) {
        _exit(format, null, params);
    }

    /**
     * Helper function for exit().
     */
    @SuppressWarnings("PMD.InefficientStringBuffering")
    private <ReturnValue> void _exit(String format, ReturnValue ret, Object... params) {
        if (!isEntryExitEnabled()) {
            return;
        }
        StringBuilder sb = new StringBuilder(getSourceString());
        sb.append("EXIT ");
        // A non-null return value takes precedence over format and params. A null one logs a bare
        // "EXIT ".
        if (ret != null) {
            // If ret is a Throwable it fills no token, so the line reads "return {}" followed by
            // its stack trace.
            sb.append(buildMessage(true, "return {}", ret));
        } else if (hasValue(format) || hasElements(params)) {
            sb.append(buildMessage(true, format, params));
        }
        log.log(FLOW_LOG_LEVEL, new C42MapMessage(sb.toString(), msgMetadata));
    }

    public String getName() {
        return log.getName();
    }

    /**
     * Evaluated in order, param first.
     */
    private static Object[] suppliersToObjects(Supplier<?> param, Supplier<?>[] params) {
        List<Object> objects = new ArrayList<>(params.length + 1);
        objects.add(param.get());
        for (Supplier<?> s : params) {
            objects.add(s.get());
        }
        return objects.toArray();
    }

    /**
     * Builds a log message to log based on the raw message format and params.
     *
     * @param escapeNewlines - Escape newlines for logs.
     * @param message - The raw message
     * @param params - The raw params
     * @return The built String message
     */
    protected String buildMessage(boolean escapeNewlines, String message, Object... params) {
        // Every level method formats through this overridable hook.
        return processObjects(escapeNewlines, message, params);
    }

    @Override
    public String toString() {
        return "Logger[" + log + "]";
    }

    /**
     * Our LogMessageBuilder utility allows clients to add convertion utils to format objects with custom logic. This function registers that converter.
     *
     * @param converter
     *        the converter to use.
     */
    public static void setLoggingConverter(LoggingConverter converter) {
        // Once a non-null converter is set, any further call throws, even with the same converter.
        // Nothing here replaces or clears it.
        if (loggingConverter != null) {
            throw new RuntimeException("Unable to add another LoggingConverter, only one allowed.");
        }

        loggingConverter = converter;
    }

    /**
     * Escape newlines so that a message stays on a single log line. Each run of line breaks is
     * replaced by a literal '\n'.
     *
     * @param str
     *        The String we are escaping
     * @return The escaped String
     */
    public static String escapeNewlines(String str) {
        return LogMessageBuilder.escapeNewlines(str);
    }

    /**
     * Format an Object's toString() either into a token in a template, or appended in a generic
     * way.
     */
    public static String processObjects(String formatStr, Object... params) {
        return processObjects(true, formatStr, params);
    }

    /**
     * Format an Object's toString() either into a token in a template, or appended in a generic
     * way.
     *
     * @param escapeNewlines
     *        when true, newlines will be escaped such that they don't split log entries.
     * @param formatStr
     *        the base string into which params should be used.
     * @param params
     *        variadic parameters to be used to fill formatStr tokens or concatenated.
     * @return the formatted message.
     */
    public static String processObjects(boolean escapeNewlines, String formatStr, Object... params) {
        // Without params the format is returned as is, only escaped. "{}" tokens stay literal and
        // a null format stays null.
        if (params == null || params.length <= 0) {
            if (escapeNewlines) {
                return LogMessageBuilder.escapeNewlines(formatStr);
            }
            return formatStr;
        }

        int idx;

        // Lets params be logged without a format. For example, processObjects(null, 1, 2) gives
        // "1, 2".
        if (formatStr == null) {
            formatStr = "";
        }

        int numParams = params.length;
        // Throwables never fill a token. They are collected here and appended after the rest of
        // the message.
        List<Throwable> throwables = new ArrayList<>(1);

        // The buffer size is a guess at the size of the resulting logline.
        LogMessageBuilder builder = new LogMessageBuilder(formatStr.length() * 2, escapeNewlines);

        int searchIdx = 0;
        for (Object obj : params) {
            // Example: ("a {} b {}", ex, 5) gives "a 5 b {}, " followed by ex and its stack trace.
            if (obj instanceof Throwable) {
                throwables.add((Throwable) obj);
            } else if ((idx = formatStr.indexOf(TOKEN, searchIdx)) >= 0) {
                builder.append(formatStr, searchIdx, idx);
                appendObject(builder, obj);
                searchIdx = idx + TOKEN.length();
            } else {
                // No tokens left: append the rest of the format, then the param after a separator.
                builder.append(formatStr, searchIdx, formatStr.length());
                // Marks the format as fully consumed, so later params and the final tail append
                // add no more format text.
                searchIdx = formatStr.length();
                // Params beyond the tokens are joined with ", ". For example, ("count", 3) gives
                // "count, 3".
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                appendObject(builder, obj);
            }
        }
        // Appends whatever follows the last filled token.
        builder.append(formatStr, searchIdx, formatStr.length());

        processThrowables(builder, throwables);

        return builder.toString();
    }

    /**
     * Private helper for log formatting. Formats the object and appends the object to the String
     * builder. Uses custom logic depending on the object type (e.g. array vs list) as well as logic
     * defined in the plugged in LoggingConverter.
     *
     * @param builder
     *        The StringBuilder that accumulates the new log message.
     * @param obj
     *        The object that we're appending to the String builder.
     */
    private static void appendObject(LogMessageBuilder builder, Object obj) {
        // Arrays, maps and collections are checked before the converter, so the converter never
        // sees them. Primitive arrays are not Object[] and fall through to the converter or
        // toString.
        if (obj == null) {
            builder.append("null");
        } else if (obj instanceof Object[]) {
            processArray(builder, (Object[]) obj);
        } else if (obj instanceof Map<?, ?>) {
            processMap(builder, (Map<?, ?>) obj);
        } else if (obj instanceof Collection<?>) {
            processCollection(builder, (Collection<?>) obj);
        } else if (loggingConverter != null && loggingConverter.shouldFormat(obj)) {
            builder.append(loggingConverter.formatObject(obj));
        } else {
            builder.append(obj.toString());
        }
    }

    /**
     * Appends the String forms of any throwables to the String builder with custom formatting.
     *
     * @param builder
     *        The StringBuilder that accumulates the new log message.
     * @param throwables
     *        The list of throwables that needs to be appended to the String builder
     */
    private static void processThrowables(LogMessageBuilder builder, List<Throwable> throwables) {
        for (Throwable t : throwables) {
            if (builder.length() > 0) {
                builder.append(", ");
            }

            // Only the throwable's toString is escaped. The newline, the stack trace and the SQL
            // next-exception text keep their real line breaks even in escaping mode.
            builder.append(t.toString()).appendWithNewlines("\n");
            StringWriter sw = new StringWriter(1024);
            PrintWriter pw = new PrintWriter(sw);

            t.printStackTrace(pw);

            builder.append("STACKTRACE:: ");
            builder.appendWithNewlines(sw.toString());

            // Only the first chained exception is shown, as its toString without a stack trace.
            if (t instanceof SQLException) {
                SQLException sqlException = (SQLException) t;
                if (sqlException.getNextException() != null) {
                    builder.appendWithNewlines("\nNEXT EXCEPTION:: ");
                    builder.appendWithNewlines(sqlException.getNextException().toString());
                }
            }
        }
    }

    private static void processArray(LogMessageBuilder b, Object[] o) {
        // Arrays are formatted exactly like lists.
        processCollection(b, Arrays.asList(o));
    }

    private static <T> void processCollection(LogMessageBuilder b, Collection<T> collection) {

        if (collection == null) {
            b.append("null");
            return;
        }

        b.append("[");
        Iterator<T> it = collection.iterator();
        T obj;
        int cnt = 0;

        while (it.hasNext()) {
            obj = it.next();

            // Null elements print nothing but still count toward LIST_LIMIT.
            if (obj == null) {
                ++cnt;
                continue;
            }

            // Example: 15 non-null items print the first 10, then ", ... 5 more".
            if (++cnt == LIST_LIMIT) {
                b.append(obj.toString());

                if (it.hasNext()) {
                    b.append(", ... ");
                    // Walks the rest of the iterator just to count it, so the cost grows with the
                    // collection size.
                    b.append(itemsRemaining(it));
                    b.append(" more");
                }

                break;
            }

            b.append(obj.toString());

            if (it.hasNext()) {
                b.append(",");
            }
        }

        b.append("]");
    }

    private static long itemsRemaining(Iterator<?> it) {
        long cnt = 0;

        while (it.hasNext()) {
            it.next();
            ++cnt;
        }

        return cnt;
    }

    private static <K, V> void processMap(LogMessageBuilder b, Map<K, V> map) {

        if (map == null) {
            b.append("null");
            return;
        }

        int cnt = 0;

        b.append("[");
        Set<Map.Entry<K, V>> s = map.entrySet();
        for (Map.Entry<K, V> e : s) {
            // Keys and values go through String.valueOf directly. No converter, LIST_LIMIT or
            // nested expansion applies to them.
            b.append("{").append(e.getKey()).append("=").append(e.getValue()).append("}");

            // Example: 12 entries print the first 10, then ", ... 2 more". The comma is skipped
            // after the tenth entry.
            if (++cnt >= LIST_LIMIT) {
                break;
            }
            if (cnt < map.size()) {
                b.append(",");
            }
        }

        if (s.size() > LIST_LIMIT) {
            b.append(", ... ").append(s.size() - LIST_LIMIT).append(" more");
        }

        b.append("]");
    }

    private static boolean hasValue(String str) {
        // A whitespace-only format counts as absent.
        return str != null && str.trim().length() > 0;
    }

    public static boolean hasElements(Object[] params) {
        return params != null && params.length > 0;
    }

    /**
     * Strings that are too long keep their tail when right-justified and their head when
     * left-justified, and are then space-padded to exactly width. For width 4, "12345"
     * left-justified gives "1234". A class name longer than 30 characters keeps its last 30.
     */
    private static String trimOrPad(String str, int width, boolean leftJustify) {
        final String verbString = "%" + (leftJustify ? "-" : "") + width + "s";
        String newStr;

        if (str == null) {
            newStr = "";
        } else if (str.length() <= width) {
            newStr = str;
        } else if (leftJustify) {
            newStr = str.substring(0, width);
        } else {
            newStr = str.substring(str.length() - width);
        }

        return String.format(verbString, newStr);
    }

    /**
     * Extract the calling method source.
     */
    protected static String getSourceString() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Index 4 is the code that called the public entry or exit method. A shallower stack
        // yields "[unknown source] ".
        StackTraceElement p = stack.length <= 4 ? null : stack[4];

        if (p != null) {
            return "[" + trimOrPad(p.getClassName(), 30, false) + "#" + trimOrPad(p.getMethodName(), 15, true) + ":"
                    + trimOrPad(Integer.toString(p.getLineNumber()), 4, true) + "] ";
        } else {
            return "[unknown source] ";
        }
    }

    /**
     * Carries the metadata as map data, while every text rendering returns the prebuilt message.
     * Formatter hints are ignored.
     */
    private static class C42MapMessage extends StringMapMessage {
        private static final long serialVersionUID = 4958590001944602745L;
        private final String formattedMsg;

        C42MapMessage(String formattedMsg, Map<String, String> msgMetadata) {
            // A null metadata map becomes an empty one.
            super((msgMetadata != null ? msgMetadata : new HashMap<String, String>()));
            this.formattedMsg = formattedMsg;
        }

        @Override
        public String getFormattedMessage() {
            return formattedMsg;
        }

        @Override
        public String asString() {
            return getFormattedMessage();
        }

        @Override
        public void formatTo(final StringBuilder buffer) {
            buffer.append(formattedMsg);
        }

        @Override
        public void formatTo(final String[] formatters, final StringBuilder buffer) {
            buffer.append(formattedMsg);
        }

    }
}
