/*
 * Reads the system properties and the environment variable that switch parts of the logging setup.
 * init is called by the configuration bootstrap and fills in the default pattern layout property
 * once. The factory uses getOptionalBoolean and enableConsoleAppender while each configuration is
 * built.
 */
package com.renrilin.logging;

import java.util.concurrent.atomic.AtomicBoolean;

public class C42LoggerProperties {

    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    private C42LoggerProperties() {
    }


    interface Name{
        String C42_PATTERN_LAYOUT = "c42.log.shared.pattern.layout";
        String C42_PATTERN_LAYOUT_DEFAULT = "[%date{MM.dd.yy HH:mm:ss.SSS} %-5level %-12.12thread %32.32logger] %message%ex{0}%n";

    }


    private interface SystemProperty {
        String BUILD_ENV = "c42.system.build.env";
        String TEST_ENV = "c42.system.test.env";

        String APPEND_CONSOLE = "C42_CONSOLE_LOGGING_ENABLED";

    }
    private interface SystemPropertyValues {
        String BUILD_ENV_DEV = "dev";

    }


    static void init() {

        // getAndSet makes repeated or concurrent calls run the body once.
        if(initialized.getAndSet(true)) {
            return;
        }

        ensurePropertyExists(Name.C42_PATTERN_LAYOUT, Name.C42_PATTERN_LAYOUT_DEFAULT);

    }
    private static void ensurePropertyExists(String name, String defaultValue) {
        // Only an absent property is filled; any value already set, including one passed on the
        // command line, is kept.
        if(!System.getProperties().containsKey(name)) {
            System.setProperty(name, defaultValue);
        }
    }


    public interface Property {
        String CORE_LOG_PATH = "core.log.path";

        public static final String SYSLOG_V1_DIRECT_ENABLED = "c42.log.syslog.v1.direct.enabled";
        public static final String SYSLOG_V1_ROOT_ENABLED = "c42.log.syslog.v1.root.enabled";
        public static final String SYSLOG_V1_HISTORY_ENABLED = "c42.log.syslog.v1.history.enabled";
        public static final String SYSLOG_V1_REQUEST_ENABLED = "c42.log.syslog.v1.request.enabled";

        public static final String SYSLOG_V1_STATS_ENABLED = "c42.log.syslog.v1.stats.enabled";
        public static final String SYSLOG_V1_SUPPORTEVENT_ENABLED = "c42.log.syslog.v1.supportevent.enabled";
        public static final String SYSLOG_V1_SABRE_ENABLED = "c42.log.syslog.v1.sabre.enabled";

    }




    static boolean getOptionalBoolean(String name, boolean defaultValue) {
        boolean rv = defaultValue;
        final String propertyValue = System.getProperty(name);
        if(propertyValue!=null) {
            // Once the property is present, only a case-insensitive "true" gives true, so "yes" or
            // "1" gives false even when defaultValue is true.
            rv = Boolean.parseBoolean(propertyValue);
        }
        return rv;
    }

    static boolean enableConsoleAppender() {
        final String env = System.getProperty(SystemProperty.BUILD_ENV);
        // Exact, case-sensitive match: "dev" enables the console, "DEV" does not.
        final boolean isDevEnv = SystemPropertyValues.BUILD_ENV_DEV.equals(env);

        final String testEnv = System.getProperty(SystemProperty.TEST_ENV);
        final boolean isJunitEnv = Boolean.parseBoolean(testEnv);

        // Read from the process environment, not from system properties; any one of the three
        // conditions enables the console.
        final String append = System.getenv(SystemProperty.APPEND_CONSOLE);
        final boolean forceAppend = Boolean.parseBoolean(append);

        return isDevEnv || isJunitEnv || forceAppend;
    }




}
