/*
 * Holds the process-wide logging overrides, custom logger levels and at most one extra log file,
 * and pushes them into log4j2 by rebuilding the whole configuration. Loading the class runs
 * bootstrap once, which installs C42LoggerConfigurationFactory so that each rebuild reads back
 * getC42LogFile and getCustomLogLevels. The level and file mutators record their change under a
 * lock on the shared static object, then call reconfigure outside it. Readers such as getLevel and
 * dumpLoggerConfig query the live LoggerContext configuration.
 */
package com.renrilin.logging;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.LoggerConfig;

/**
 * Global log4j2 LoggerContext configuration:
 *  - installs C42LoggerConfigurationFactory, which applies overrides on top of the xml configuration
 *  - holds custom logger levels and an optional dynamic log file
 */
@SuppressWarnings( { "PMD.UseUtilityClass", "PMD.DoNotUseRegexMatchApi", "PMD.UseEqualsToCompareStrings", "PMD.SingletonClassReturningNewInstance" })
public final class C42LoggerConfig  {

    public static final String APP_LOG_NAME = "AppLog";

    // Set by the first bootstrap call and never cleared, so a bootstrap that returned early
    // because a factory was already configured is not retried.
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * An optional extra log file that is attached to the root logger when enabled.
     */
    protected static class C42DynamicLogFile {
        private boolean enabled = false;
        private String filename = null;
        private C42DynamicLogFile() {

        }
        private C42DynamicLogFile(boolean enabled, String filename) {
            this.enabled = enabled;
            this.filename = filename;
        }
        /**
         * Snapshots let the factory read filename and enabled together without holding the lock
         * while it builds appenders.
         */
        protected C42DynamicLogFile copyOf() {
            return new C42DynamicLogFile(this.enabled, this.filename);
        }
        protected boolean isEnabled() {
            return this.enabled;
        }
        protected String getFilename() {
            return this.filename;
        }
        protected void setFilename(String filename) {
            // The only place enabled becomes true; this class never sets it back to false.
            this.enabled = true;
            this.filename = filename;
        }
        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("C42DynamicLogFile [enabled=").append(this.enabled).append(", filename=").append(this.filename).append("]");
            return builder.toString();
        }
    }

    // Single shared instance that is also the lock for every read and write of the file settings.
    private static final C42DynamicLogFile dynamicLogFile = new C42DynamicLogFile();


    // Accumulates every level set, keyed by logger name with "" for root; entries are overwritten
    // but never removed, and each rebuild reapplies them all.
    private static final Map<String,Level> customLevels = new HashMap<String, Level>();

    static {
        bootstrap();
    }


    // installs the custom configuration factory once, unless a factory is already configured
    protected static void bootstrap() {
        // getAndSet makes the check and the marking one atomic step, so among concurrent first
        // calls only one runs the rest.
        if(initialized.getAndSet(true)) {
            return;
        }
        final StopWatch sw = new StopWatch();
        sw.start();

        // Runs before any configuration is built, so the pattern layout property exists when the
        // factory reads it.
        C42LoggerProperties.init();

        String property = System.getProperty("log4j.configurationFactory");
        // A factory already named through the system property is left in place, and no reconfigure
        // happens here.
        if(property != null) {
            return;
        }
        System.setProperty("log4j.configurationFactory", C42LoggerConfigurationFactory.class.getName());
        reconfigure();
        // log4j2 reads that property only when it starts: one a library started first (an SLF4J line) built its
        // configuration without the factory, so the factory goes in directly and builds from the same location.
        final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        if (!(ctx.getConfiguration() instanceof C42LoggerConfigurationFactory.LoggerConfiguration)) {
            ConfigurationFactory.setConfigurationFactory(new C42LoggerConfigurationFactory());
            ctx.setConfigLocation(ctx.getConfiguration().getConfigurationSource().getURI());
        }
        Logger log = LoggerFactory.getLogger(C42LoggerConfig.class);
        log.debug("C42LoggerConfig::  Logger bootstrap took {}", sw);
    }


    public static void activateC42LogFile(String filename) {
        synchronized(dynamicLogFile) {
            // Only one activation is accepted: once a file is set, every later call throws with a
            // snapshot of the active settings.
            if(dynamicLogFile.isEnabled() ) {
                throw new RuntimeException("A dynamic log file is already active: " + dynamicLogFile.copyOf());
            }
            dynamicLogFile.setFilename(filename);
        }
        reconfigure();
    }

    protected static C42DynamicLogFile getC42LogFile() {
        C42DynamicLogFile file = null;
        synchronized(dynamicLogFile) {
            file = dynamicLogFile.copyOf();
        }
        return file;
    }

    public static Level getLevel(String name) {

        final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        final Configuration config = ctx.getConfiguration();
        // getLoggerConfig falls back to the nearest configured ancestor, so with only "com.a" at
        // DEBUG and root at INFO, getLevel("com.a.B") gives DEBUG.
        final LoggerConfig loggerConfig = config.getLoggerConfig(name);
        return loggerConfig.getLevel();

    }

    public static Level getLevel(Class<?> clazz) {

        return getLevel(clazz.getName());

    }

    public static Level getRootLevel() {

        return getLevel("");

    }

    public static void setLevel(String name, Level level) {
        Map< String, Level> src = new HashMap<>();
        src.put(name, level);
        setLevels(src);
    }

    public static void setLevels(Map<String,Level> logLevels) {
        synchronized (customLevels) {
            // putAll overwrites earlier levels for the same names; the values take effect only
            // through the rebuild that follows.
            customLevels.putAll(logLevels);
        }
        reconfigure();
    }

    public static void setLevel(Class<?> clazz, Level level) {

        setLevel(clazz.getName(), level);

    }

    public static void setRootLevel(Level level) {

        setLevel("", level);

    }

    public static void dumpLoggerConfig(Logger log) {

        final Level level = Level.INFO;

        final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        final Configuration config = ctx.getConfiguration();

        final ConfigurationSource configSource = config.getConfigurationSource();
        log.log(level, "Logging Configuration: configSource={}", configSource.getLocation());

        // Appenders and then loggers are listed in case-insensitive name order, each line at INFO.
        final List<Appender> appenders = getOrderedAppenders(config);
        for (final Appender appender : appenders) {
            log.log(level, "Appender: name={}, started={}, layout={}", appender.getName(), appender.isStarted(), appender.getLayout());
        }
        final List<LoggerConfig> loggers = getOrderedLoggers(config);
        for (final LoggerConfig lc : loggers) {
            log.log(level, "Logger: name={}, level={}, additive= {}, appenders={}", lc.getName(), lc.getLevel(), lc.isAdditive(), lc.getAppenderRefs());
        }
    }

    /**
     * Find the rolling file appender with the given name.
     *
     * @return the RollingFileAppender instance, or empty if none matches
     */
    public static Optional<RollingFileAppender> getRollingFileAppendarByName(final String appenderName)
    {
        if (StringUtils.isBlank(appenderName))
        {
            throw new IllegalArgumentException("appenderName must not be blank");
        }

        final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        final Configuration config = ctx.getConfiguration();
        final List<Appender> appenders = getOrderedAppenders(config);
        // Takes the first appender in the sorted list whose name equals the argument exactly, with
        // case counting.
        final Optional<Appender> appLogAppenderOptional = appenders.stream().filter(appender -> Objects.equals(appender.getName(), appenderName)).findFirst();
        // An appender with the requested name but of another type yields empty, the same as no
        // match.
        if(appLogAppenderOptional.isPresent() && appLogAppenderOptional.get() instanceof RollingFileAppender) {

            final RollingFileAppender appLogAppender = (RollingFileAppender) appLogAppenderOptional.get();
            return Optional.of(appLogAppender);

        }

        return Optional.empty();
    }

    private static List<Appender> getOrderedAppenders(final Configuration config) {
        // Sorting by name, with null names first, makes the output order independent of the map's
        // order.
        return config.getAppenders().values().stream()
                .sorted(Comparator.comparing(Appender::getName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)))
                .collect(Collectors.toList());
    }

    private static List<LoggerConfig> getOrderedLoggers(final Configuration config) {
        return config.getLoggers().values().stream()
                .sorted(Comparator.comparing(LoggerConfig::getName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)))
                .collect(Collectors.toList());
    }


    protected static Map<String,Level> getCustomLogLevels() {
        Map<String,Level> map =  null;
        synchronized (customLevels) {
            // The immutable copy lets the factory iterate while other threads keep setting levels;
            // Map.copyOf throws NullPointerException on a null key or value, so a null name or
            // level stored through setLevels fails here.
            map = Map.copyOf(customLevels);
        }
        return map;
    }

    public static void reconfigure() {
        final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);

        final String configFile = System.getProperty("log4j.configurationFile");
        // An explicit file property wins: File.toURI turns a relative path into an absolute one
        // against the working directory, and setting the location rebuilds the context from it.
        if (configFile != null) {
            final File file = new File(configFile);
            ctx.setConfigLocation(file.toURI());
        } else {
            // Without the property, the context rebuilds from its current location; with
            // C42LoggerConfigurationFactory installed, either path reapplies the overrides.
            ctx.reconfigure();
        }
    }

    /**
     * Switch to a different xml log configuration.
     *
     * @param xmlConfigFilename the xml config filename to use
     */
    public static void reconfigure(String xmlConfigFilename) {
        // The system property is JVM-wide, so every later reconfigure() call keeps loading this
        // file.
        System.setProperty("log4j.configurationFile", xmlConfigFilename);
        reconfigure();
    }

    protected static String getPatternLayout() {

        // init normally sets this property already; the default covers a property cleared
        // afterwards.
        return System.getProperty(C42LoggerProperties.Name.C42_PATTERN_LAYOUT, C42LoggerProperties.Name.C42_PATTERN_LAYOUT_DEFAULT);

    }


}
