package com.renrilin.engine.v3.fileactivity;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.properties.BooleanProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.StringProperty;

/**
 * Helper class to log marker file activity at info level so it can be easily monitored in the logs
 * but wont get overwhelmed by lots of logging.
 */
public class MarkerFileLogger {

    private static final Logger log = LoggerFactory.getLogger(MarkerFileLogger.class, "V3E::");

    /** Config for file activity logging */
    @PropertyContainer
    public static class Config {

        /**
         * Both settings are read through static properties and need a restart to take effect.
         */
        @Property(name = "c42.engine.v3.marker.file.enable", defaultValue = "true", requiresRestart = true)
        @PropertyDescription(value = "If the events around .cpmarker files should be logged."
            + "This is a made up file type for monitoring without getting flooded with logs.")
        static final BooleanProperty LOG_MARKER_FILE_EVENTS = BooleanProperty.create();

        @Property(name = "c42.engine.v3.marker.file.extension", defaultValue = "cpmarker", requiresRestart = true)
        @PropertyDescription(value = "File extension that will be used to identify marker files. "
            + "Marker files are a file type that will be logged at info level so that you can watch activity without getting flooded.")
        static final StringProperty MARKER_FILE_EXTENSION = StringProperty.create();

    }

    /**
     * Log the message at debug level unless it is a marker file. Marker files are a special file type that
     * will be logged at info level so that you can watch .cpmarker files without getting overwhelmed.
     *
     * @param fileName
     *            the filename to check to determine what type of activity it is.
     * @param objects
     *            One or more objects.
     *            Objects will only be logged at info if the configurable
     *            {@link Config#LOG_MARKER_FILE_EVENTS} is true.
     */
    public static void log(String fileName, String msg, Object... objects) {
        // The enable flag is tested first, so the suffix is only checked when marker logging is
        // on. The suffix has no leading dot, so any name ending in the configured text matches,
        // e.g. "acpmarker".
        if (Config.LOG_MARKER_FILE_EVENTS.getValueAsPrimitive()
            && fileName.endsWith(Config.MARKER_FILE_EXTENSION.getValue())) {
            log.info(msg, objects);
        } else {
            // Every non-marker message, and every message when marker logging is off, goes to
            // debug.
            log.debug(msg, objects);
        }
    }

}
