package com.renrilin.logging;

import java.io.PrintStream;
import java.util.function.Supplier;

import org.apache.logging.log4j.Level;

/**
 * Factory for constructing safe and consistent Loggers to use throughout code base.
 *
 */
public class LoggerFactory {

    /**
     * These strings are Log4j logger names, so logging configuration must use the same names.
     * REQUEST uses the name of Jetty's RequestLog class.
     */
    protected enum CustomLoggerName {
        SABRE("SabreLogger"),
        SUPPORTEVENT("SupportEventLogger"),
        HISTORY("HistoryLogger"),
        PEER("PeerLogger"),
        GDPR("GdprLogger"),
        REQUEST("org.eclipse.jetty.server.RequestLog"),
        STATS("StatsLogger"),
        BACKUP("BackupLogger"),
        RESTORE("RestoreLogger"),
        WEB_RESTORE("WebRestoreLogger"),
        APP_EVENT("AppEventLogger"),
        SYSLOG("SysLogger"),
        THREAD_DUMP("ThreadDumpLogger"),
        AUTHORIZATION("AuthorizationLogger"),
        ;

        private final String name;

        CustomLoggerName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    // Static Instances of the different logging constructs instantiated when the factory class is loaded.
    private static final CustomLoggers customLoggers = new CustomLoggers();

    // Configures logging when the factory class is first initialized.
    static {
        // Static initializers run in textual order, so customLoggers exists before bootstrap runs.
        // Calling any static method here triggers both before a Logger is returned.
        C42LoggerConfig.bootstrap();
    }

    /**
     * Return a Logger Instance based on a class.
     */
    public static Logger getLogger(Class<?> clazz) {
        // A new Logger is built on every call; nothing is cached.
        return new Logger(clazz);
    }

    /**
     * Return a Basic Logger Instance based on a name.
     */
    @Deprecated
    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    /**
     * Return a PrefixLogger Instance based on the supplied class and with each log message prefixed with the supplied prefix.
     */
    public static Logger getLogger(Class<?> clazz, String prefix) {
        return PrefixLogger.getLogger(clazz, prefix);
    }

    /**
     * Return a PrefixLogger Instance based on the supplied name and with each log message prefixed with the supplied prefix.
     */
    @Deprecated
    public static Logger getLogger(String name, String prefix) {
        return PrefixLogger.getLogger(name, prefix);
    }

    /**
     * Return a PrefixAndSuffixLogger Instance based on the supplied class and with each log message prefixed with the supplied prefix and suffixed with the supplied suffix.
     */
    public static Logger getLogger(Class<?> clazz, String prefix, String suffix) {
        return PrefixAndSuffixLogger.getLogger(clazz, prefix, suffix);
    }

    /**
     * Return a PrefixAndSuffixLogger Instance based on the supplied class and with each log message prefixed with the supplied prefix supplied by the lambda and suffixed with the result of the supplied lambda.
     */
    public static Logger getLogger(Class<?> clazz, Supplier<String> supplierPrefix, Supplier<String> supplierSuffix) {
        return PrefixAndSuffixLogger.getLogger(clazz, supplierPrefix, supplierSuffix);
    }

    private static Logger getNoOpLogger() {
        // Exposes the package-scoped no-op logger to getSysLogger.
        return Logger.getNoOpLogger();
    }

    /**
     * Invoking this methods will redirect System.out and System.err to the logging framework.
     */
    public static void redirectStandardOutAndError() {
        // Both streams go to the root logger, stdout at INFO and stderr at ERROR. The autoflush
        // flag makes println call flush, which turns the buffered text into one log event.
        Logger logger = new Logger();
        System.setOut(new PrintStream(new LogOutputStream(logger, Level.INFO), true));
        System.setErr(new PrintStream(new LogOutputStream(logger, Level.ERROR), true));
    }

    /**
     * Return a custom Logger instance.
     * E.g. (LoggerFactory.getCustomLogger().getSysLogger().error( ... ))
     */
    public static CustomLoggers getCustomLogger() {
        return customLoggers;
    }

    /**
     * The CustomLoggers class is a collection of named loggers, each dedicated to a specific topic or area.
     */
    @SuppressWarnings("PMD.ClassNamingConventions")
    public static final class CustomLoggers {

        /**
         * Empty constructor to limit the visibility of the class implementation.
         */
        private CustomLoggers() {

        }

        /**
         * Logger for support events.
         */
        public Logger getSupportEventLogger() {
            // Each getter here builds a new Logger on every call.
            return LoggerFactory.getLogger(CustomLoggerName.SUPPORTEVENT.getName());
        }

        /**
         * Logger for Sabre messages.
         */
        public Logger getSabreLogger() {
            return LoggerFactory.getLogger(CustomLoggerName.SABRE.getName());
        }

        /**
         * This logger is for tracking archive and delete history for files and folders.
         */
        public Logger getHistoryLogger() {
            return LoggerFactory.getLogger(CustomLoggerName.HISTORY.getName());
        }

        /**
         * Logger used to track peer events, named after the supplied (trimmed) category.
         */
        public Logger getPeerLogger(String category) {
            // category must be non-null. " disk " yields "PeerLogger.disk", a child of PeerLogger
            // in Log4j's dot-separated hierarchy, so it inherits that logger's configuration
            // unless configured separately.
            return LoggerFactory.getLogger(CustomLoggerName.PEER.getName() + "." + category.trim());
        }

        /**
         * Logger for stats events.
         */
        public Logger getStatsLogger() {
            return LoggerFactory.getLogger(CustomLoggerName.STATS.getName());
        }

        /**
         * This logger is for tracking backups.
         */
        public Logger getBackupLogger() {
            return LoggerFactory.getLogger(CustomLoggerName.BACKUP.getName());
        }

        /**
         * This logger is for tracking all restores
         */
        public Logger getRestoreLogger() {
            return LoggerFactory.getLogger(CustomLoggerName.RESTORE.getName());
        }

        /* package-private */ Logger getWebRestoreLoggerImpl() {
            return LoggerFactory.getLogger(CustomLoggerName.WEB_RESTORE.getName());
        }

        /**
         * App Events Logs
         */
        public Logger getAppEventLogger() {
            return LoggerFactory.getLogger(CustomLoggerName.APP_EVENT.getName());
        }

        /**
         * This logger is for tracking GDPR events.
         */
        public Logger getGdprLogger() {
            return LoggerFactory.getLogger(CustomLoggerName.GDPR.getName());
        }

        /**
         * This logger is for logging thread dumps
         */
        public ThreadDumpLogger getThreadDumpLogger() {
            // Wraps a freshly created logger on every call.
            return new ThreadDumpLogger(LoggerFactory.getLogger(CustomLoggerName.THREAD_DUMP.getName()));
        }

        /**
         * This logger is for logging authorization events.
         */
        public Logger getAuthorizationLogger() {
            return LoggerFactory.getLogger(CustomLoggerName.AUTHORIZATION.getName());
        }

        /**
         * This logger is for logging to syslog when enabled; otherwise a no-op logger is returned.
         *
         */
        public Logger getSysLogger() {
            // The property is read on every call and defaults to false.
            if (C42LoggerProperties.getOptionalBoolean(C42LoggerProperties.Property.SYSLOG_V1_DIRECT_ENABLED, false)) {
                return LoggerFactory.getLogger(CustomLoggerName.SYSLOG.getName());
            } else {
                return LoggerFactory.getNoOpLogger();
            }
        }
    }
}
