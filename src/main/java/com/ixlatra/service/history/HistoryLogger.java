/*
 * Writes history events, looked up by key in the txt resource bundle, to a dedicated history log
 * file and mirrors each one to the class logger. init must run first, because it loads the bundles
 * and attaches the file handler. Before init, events still reach the class logger but not the
 * file. Each message is formatted twice, in the default locale for the history file and in English
 * for the class logger. getFile picks which rotated history file to read.
 */
package com.ixlatra.service.history;

import com.renrilin.logging.FileHandlerParams;
import com.renrilin.logging.Format42;
import com.renrilin.logging.SimpleFormatter;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.IOException;
import java.text.ChoiceFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HistoryLogger {

    private static final Logger log = Logger.getLogger(HistoryLogger.class.getName());

    public static final String DATE_FORMAT = "MM/dd/yy hh:mma"; //$NON-NLS-1$

    private static final String BUNDLE_NAME = "txt";
    private static ResourceBundle BASE_RESOURCE_BUNDLE;
    /**
     * This is the default-locale bundle, and BASE_RESOURCE_BUNDLE holds the English one. Both are
     * null until reinitBundle runs, and until then getString returns null.
     */
    private static ResourceBundle RESOURCE_BUNDLE;

    private static final String PREFIX = "HISTORY:: ";
    /**
     * A key that starts with this mark is used as literal text, minus the mark, with no bundle
     * lookup.
     */
    public static final String QUOTE = "!";
    public static final String EMPTY = "";

    private static Logger historyLog;

    public static void init(FileHandlerParams logFileParams) throws IOException {
        reinitBundle();

        historyLog = Logger.getLogger("HistoryEventLog");
        // Without this, history lines would also reach the parent loggers' handlers.
        historyLog.setUseParentHandlers(false);

        Handler[] handlers = historyLog.getHandlers();
        // Closing and removing the old handlers lets init run again without duplicate lines or
        // leftover open files.
        for (Handler element : handlers) {
            element.close();
            historyLog.removeHandler(element);
        }

        FileHandler handler = new FileHandler(logFileParams.getPattern(), logFileParams.getLimit(), logFileParams.getCount(),
                logFileParams.isAppend());
        handler.setEncoding("UTF8");
        handler.setLevel(logFileParams.getLevel());
        handler.setFormatter(new SimpleFormatter(Locale.getDefault()));

        historyLog.addHandler(handler);
    }

    public static void close() {
        if (historyLog != null) {
            Handler[] handlers = historyLog.getHandlers();
            for (Handler h : handlers) {
                if (h instanceof FileHandler) {
                    FileHandler fh = (FileHandler) h;
                    log.info("Closing HistoryLogger FileHandler; " + fh);
                    fh.close();
                }
            }
        }
    }

    public static void reinitBundle() {
        RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
        BASE_RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, Locale.ENGLISH);
    }

    public static File getFile(String fullHistoryFilename) {
        File historyFile0 = new File( fullHistoryFilename );
        File historyFile1 = new File( fullHistoryFilename+".0" );

        // When both files exist the newer one wins, and the .0 file wins on equal times. When
        // neither exists, the base name is returned.
        if (historyFile0.exists() && historyFile1.exists()) {
            // choose the most recently modified.
            if (historyFile0.lastModified() > historyFile1.lastModified()) {
                return historyFile0;
            } else {
                return historyFile1;
            }
        } else if (historyFile0.exists()) {
            return historyFile0;
        } else if (historyFile1.exists()) {
            return historyFile1;
        } else {
            return historyFile0;
        }
    }
    
    public static void info(String name, Object... objects) {
        // nothing is logged when the key does not resolve to a message
        String msg = getString(name, objects);

        if (LangUtils.hasValue(msg)) {
            if (historyLog != null) {
                historyLog.info(msg);
            }

            // The English text goes to the class logger, so that output stays the same under any
            // locale.
            log.info(PREFIX + getString(name, BASE_RESOURCE_BUNDLE, objects));
        }
    }

    public static void warning(String name, Object... objects) {
        String msg = getString(name, objects);

        if (LangUtils.hasValue(msg)) {
            if (historyLog != null) {
                historyLog.warning(msg);
            }

            log.warning(PREFIX + getString(name, BASE_RESOURCE_BUNDLE, objects));
        }
    }

    public static String getString(String key, Object... objects) {
        return getString(key, RESOURCE_BUNDLE, objects);
    }

    public static String getString(String key, ResourceBundle bundle, Object... objects) {
        if (bundle == null || !LangUtils.hasValue(key)) {
            return null;
        } else {
            try {
                // A quoted key returns before the objects are applied, so its placeholders are not
                // filled.
                if (key.startsWith(QUOTE)) {
                    return key.substring(1);
                }

                String format = bundle.getString(key);

                // With no objects the pattern is returned as is, without MessageFormat processing
                // its quotes or braces.
                if (objects.length < 1) {
                    return format;
                }

                String message = MessageFormat.format(format, objects);
                return message;
            } catch (MissingResourceException e) {
                // A missing key yields null instead of an exception.
                return null;
            }
        }
    }

    public static String getPluralString(String key, long files) {
        // ChoiceFormat picks the text for the largest limit not above the count. So 0 gives .none,
        // 1 gives .one, 5 gives .many, and a negative count falls back to .none.
        double[] limits = { 0.0d, 1.0d, 2.0d };
        String[] fileStrings = { getString(key + ".none"), getString(key + ".one"), getString(key + ".many") };
        ChoiceFormat fileChoice = new ChoiceFormat(limits, fileStrings);
        MessageFormat messageFormat = new MessageFormat("{0}");
        messageFormat.setFormats(new Format[] { fileChoice });
        return messageFormat.format(new Object[] { new Long(files) });
    }

    public static void main(String[] args) {
        try {
            Format42.start(Level.FINE);
            // The demo run writes two literal messages to history.log in the working directory,
            // capped at 1 MB in a single file.
            HistoryLogger.init(new FileHandlerParams("history.log", 1024 * 1024, 1, true));

            HistoryLogger.info(QUOTE + "Test 1");
            HistoryLogger.warning(QUOTE + "Test 2");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
