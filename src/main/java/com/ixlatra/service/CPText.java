/*
 * Gives the application's texts through static calls that all go to one lazily made Text instance,
 * so every caller shares the same bundle, and the URL variant shifts the caller's params one place
 * right to make room for the host.
 */
package com.ixlatra.service;

import com.renrilin.i18n.Text;

import java.util.MissingResourceException;
import java.util.logging.Logger;

/**
 * The texts of the application, from the language files "txt" (txt.properties and txt_&lt;locale&gt;.properties of
 * the lang folder on the class path), through one Text instance shared by the service and the desktop. Without the
 * language files each key stands for its own text.
 */
public class CPText {

    private static final Logger log = Logger.getLogger(CPText.class.getName());

    private static final String BUNDLE = "txt";

    private static Text text;

    private CPText() {
    }

    /**
     * Synchronized so that concurrent first calls make only one instance; once set, the instance
     * is never replaced, so a bundle missing at the first call keeps every later call on the
     * key-only fallback.
     */
    public static synchronized Text getTextInstance() {
        if (text == null) {
            try {
                text = new Text(BUNDLE);
            } catch (MissingResourceException e) {
                log.warning("No language files " + BUNDLE + " on the class path, texts are their keys.");
                text = new Text();
            }
        }
        return text;
    }

    public static String getString(String key, Object... params) {
        return getTextInstance().getString(key, params);
    }

    /**
     * The text of a URL key: the host is argument {0} of the text, the params follow it.
     */
    public static String getString(String key, String host, Object... params) {
        // For host "h" and params ("a", 3), args becomes ("h", "a", 3), so the first param is {1};
        // with no params, args holds only the host.
        Object[] args = new Object[params.length + 1];
        args[0] = host;
        System.arraycopy(params, 0, args, 1, params.length);
        return getTextInstance().getString(key, args);
    }

    public static String getPlural(String key, long count) {
        return getTextInstance().getPlural(key, count);
    }

    public static String getElapsedTimeString(long millis) {
        return getTextInstance().getElapsedTimeString(millis);
    }

    public static String getAppName() {
        return getString("application.name");
    }
}
