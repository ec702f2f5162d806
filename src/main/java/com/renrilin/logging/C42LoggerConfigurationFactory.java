/*
 * Plugs into log4j2 as a ConfigurationFactory for XML sources and returns a LoggerConfiguration.
 * That type is an XmlConfiguration that loads the XML as usual and then layers the process's
 * logging overrides on top. After the XML is parsed, doConfigure attaches the XML-defined Console
 * and Syslog_v1 appenders to chosen loggers, adds the dynamic log file held by C42LoggerConfig,
 * and applies the custom levels last. The order matters: setLevel copies a parent's appenders into
 * any new child logger, so appenders must be attached before levels are set.
 */
package com.renrilin.logging;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Order;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;
import org.apache.logging.log4j.core.config.xml.XmlConfigurationFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * https://logging.apache.org/log4j/2.3.x/manual/customconfig.html
 *
 * Xml configuration extended with the console and syslog appenders, the dynamic log file
 * and the custom logger levels held by C42LoggerConfig.
 */
@Plugin(name = "C42LoggerConfigurationFactory", category = "ConfigurationFactory")
@Order(1)
public class C42LoggerConfigurationFactory extends ConfigurationFactory {

    /**
     * Restricts this factory to the suffixes the XML factory accepts.
     */
    protected String[] getSupportedTypes() {
        return XmlConfigurationFactory.SUFFIXES;
    }

    @Override
    public Configuration getConfiguration(final LoggerContext loggerContext, final ConfigurationSource source) {
        // A new configuration is built for every load, so every reconfigure reads the current file
        // and level settings from C42LoggerConfig.
        return new LoggerConfiguration(loggerContext, source);
    }

    static class LoggerConfiguration extends XmlConfiguration {


        private LoggerConfiguration(final LoggerContext loggerContext, final ConfigurationSource configSource) {
            super(loggerContext, configSource);

        }

        @Override
        public void setup() {
            super.setup();
        }

        @Override
        protected void doConfigure() {
            // Parses the XML first; the appenders looked up below exist only if the XML defines
            // them.
            super.doConfigure();

            addConsoleAppender();
            addSyslogV1Appender();
            addC42LogFile();
            setCustomLevels();
        }


        private void addC42LogFile() {
            C42LoggerConfig.C42DynamicLogFile dynamicLogFile = C42LoggerConfig.getC42LogFile();
            if (!dynamicLogFile.isEnabled()) {
                // With no dynamic file active, this configuration does not register log4j2's
                // shutdown hook; with one active, the XML setting stays.
                isShutdownHookEnabled = false;
                return;
            }

            final PatternLayout.Builder pBuild = PatternLayout.newBuilder();
            pBuild.withPattern(C42LoggerConfig.getPatternLayout());
            pBuild.withCharset(StandardCharsets.UTF_8);
            // Exceptions are written only where the pattern asks for them.
            pBuild.withAlwaysWriteExceptions(false);
            final PatternLayout layout = pBuild.build();

            FileAppender.Builder appndrB = FileAppender.newBuilder();
            appndrB = appndrB.withFileName(dynamicLogFile.getFilename());
            // Appends to an existing file without file locking; writes are unbuffered and flushed
            // per event, and appender errors are not thrown back to the logging caller.
            appndrB = appndrB.withAppend(true);
            appndrB = appndrB.withLocking(false);
            appndrB = (FileAppender.Builder) appndrB.setName("c42.dynamic.log");
            appndrB = (FileAppender.Builder) appndrB.withImmediateFlush(true);

            appndrB = (FileAppender.Builder) appndrB.setIgnoreExceptions(true);

            appndrB = (FileAppender.Builder) appndrB.withBufferedIo(false);
            appndrB = (FileAppender.Builder) appndrB.withBufferSize(0);

            appndrB = (FileAppender.Builder) appndrB.setLayout(layout);
            appndrB = (FileAppender.Builder) appndrB.setFilter(null);

            appndrB = appndrB.withAdvertise(false);
            appndrB = appndrB.withAdvertiseUri(null);

            appndrB = (FileAppender.Builder) appndrB.setConfiguration(this);

            final Appender appender = appndrB.build();
            this.addAppender(appender);

            final LoggerConfig rootConfig = this.getLoggerConfig(""); // rootConfig
            // Attached to root, so every logger that reaches root through additivity also writes
            // to this file, filtered at the root level as it stands at this point.
            rootConfig.addAppender(appender, rootConfig.getLevel(), null);
        }

        private void setCustomLevels() {
            // Iterates a snapshot; a level set meanwhile is applied by the reconfigure its own
            // setter starts.
            Map<String,Level> customLevels = C42LoggerConfig.getCustomLogLevels();

            for (Map.Entry<String,Level> e : customLevels.entrySet()) {
                setLevel(e.getKey(), e.getValue());
            }

        }

        private void setLevel(final String categoryName, final Level newLevel) {

            // Returns the exact logger config when the XML or an earlier step defines one,
            // otherwise the nearest ancestor, ending at root.
            final LoggerConfig parentConfig = this.getLoggerConfig(categoryName);
            final String parentName = parentConfig.getName();
            // Exact match, including "" for root: the level changes in place and the logger keeps
            // its appenders and additivity.
            if (parentName.equals(categoryName)) {
                parentConfig.setLevel(newLevel);
            } else {
                // Keyed by appender name, so each appender is held once, in the order first seen
                // from the parent upward.
                final Map<String, Appender> parentAppenders = new LinkedHashMap<>(parentConfig.getAppenders());
                LoggerConfig ancestorConfig = parentConfig;
                while (ancestorConfig.isAdditive() && ancestorConfig.getParent() != null) {
                    ancestorConfig = ancestorConfig.getParent();
                    parentAppenders.putAll(ancestorConfig.getAppenders());
                }
                // The new logger writes directly to the appenders of the parent and of the ancestors
                // it reaches through additivity, so it stays additive only when those have none;
                // otherwise events would be written twice. Example:
                // parent "com" with appender A gives "com.x" its own A and additivity false, so an
                // event from "com.x" reaches A once.
                final boolean additivity = parentConfig.isAdditive() && parentAppenders.isEmpty();
                final List<AppenderRef> childAppenderRefs = new ArrayList<>();

                for (final Appender parentAppender : parentAppenders.values()) {
                    // Each ref names an appender at the new level, so the child forwards only
                    // events at or above newLevel.
                    final AppenderRef childAppenderRef = AppenderRef.createAppenderRef(parentAppender.getName(), newLevel, null);
                    childAppenderRefs.add(childAppenderRef);
                }

                // includeLocation "true" asks log4j2 to capture caller location for this logger's
                // events.
                final LoggerConfig newConfig = LoggerConfig.createLogger(additivity, newLevel, categoryName, "true",
                        childAppenderRefs.toArray(new AppenderRef[]{}), null, this, null);

                // The refs only name the appenders; this loop attaches the Appender objects
                // themselves to the new logger.
                for (final Appender parentAppender : parentAppenders.values()) {
                    newConfig.addAppender(parentAppender, newLevel, null);
                }


                this.addLogger(categoryName, newConfig);
            }
        }

        private void addConsoleAppender() {
            // The Console appender is attached to root only in dev, test or forced-console
            // environments, as C42LoggerProperties decides.
            if (!C42LoggerProperties.enableConsoleAppender()) {
                return;
            }

            // Looks the appender up by the name the XML gives it; without a "Console" appender
            // nothing changes.
            final Appender console = this.getAppender("Console");
            if (console == null) {
                return;
            } else {
                final LoggerConfig rootConfig = this.getLoggerConfig("");
                rootConfig.addAppender(console, rootConfig.getLevel(), null);
            }

        }

        private void addSyslogV1Appender() {
            final Appender syslogV1 = this.getAppender("Syslog_v1");
            if (syslogV1 == null) {
                return;
            }

            // Each target is opt-in through its own system property and off by default. For a
            // named logger the XML does not declare, getLoggerConfig returns its nearest ancestor,
            // often root, and the appender goes there.
            if(C42LoggerProperties.getOptionalBoolean(C42LoggerProperties.Property.SYSLOG_V1_ROOT_ENABLED, false)) {
                final LoggerConfig rootConfig = this.getLoggerConfig("");
                rootConfig.addAppender(syslogV1, rootConfig.getLevel(), null);
            }

            if(C42LoggerProperties.getOptionalBoolean(C42LoggerProperties.Property.SYSLOG_V1_HISTORY_ENABLED, false)) {
                final LoggerConfig historyConfig = this.getLoggerConfig(LoggerFactory.CustomLoggerName.HISTORY.getName()); // historyConfig
                historyConfig.addAppender(syslogV1, historyConfig.getLevel(), null);
            }

            if(C42LoggerProperties.getOptionalBoolean(C42LoggerProperties.Property.SYSLOG_V1_REQUEST_ENABLED, false)) {
                final LoggerConfig requestConfig = this.getLoggerConfig(LoggerFactory.CustomLoggerName.REQUEST.getName()); // requestConfig
                requestConfig.addAppender(syslogV1, requestConfig.getLevel(), null);
            }

            if(C42LoggerProperties.getOptionalBoolean(C42LoggerProperties.Property.SYSLOG_V1_STATS_ENABLED, false)) {
                final LoggerConfig statsConfig = this.getLoggerConfig(LoggerFactory.CustomLoggerName.STATS.getName()); // statsConfig
                statsConfig.addAppender(syslogV1, statsConfig.getLevel(), null);
            }

            if(C42LoggerProperties.getOptionalBoolean(C42LoggerProperties.Property.SYSLOG_V1_SUPPORTEVENT_ENABLED, false)) {
                final LoggerConfig supportEventConfig = this.getLoggerConfig(LoggerFactory.CustomLoggerName.SUPPORTEVENT.getName()); // supportEventConfig
                supportEventConfig.addAppender(syslogV1, supportEventConfig.getLevel(), null);
            }

            if(C42LoggerProperties.getOptionalBoolean(C42LoggerProperties.Property.SYSLOG_V1_SABRE_ENABLED, false)) {
                final LoggerConfig sabreConfig = this.getLoggerConfig(LoggerFactory.CustomLoggerName.SABRE.getName()); // sabreConfig
                sabreConfig.addAppender(syslogV1, sabreConfig.getLevel(), null);
            }

        }

   }

}
