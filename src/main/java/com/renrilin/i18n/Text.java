package com.renrilin.i18n;

import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.text.ChoiceFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

public class Text {
    private static Text self;
    public static final String EMPTY = "";
    public static final String NEWLINE = "\n";
    public static final String SPACE = " ";
    /**
     * A key starting with this marker is returned as literal text minus the marker; missing keys
     * come back wrapped in it, e.g. !time.day!.
     */
    public static final String QUOTE = "!";
    private static final String CUSTOM = "custom";

    /*
     * The resource bundle for the given bundle name; keys missing in the locale specific file are resolved by the ResourceBundle from its parent
     * bundles.
     */
    private final ResourceBundle bundle;
    private final ResourceBundle customBundle;
    private boolean useNames = false;
    private Properties override = null;
    public final Properties durationLabels = new Properties();

    /**
     * Without a bundle: what {@link #getInstance()} builds when no instance was set.
     */
    public Text() {
        this(null);
    }

    public Text(String bundleName) {
        if (LangUtils.hasValue(bundleName)) {
            bundle = ResourceBundle.getBundle(bundleName);
            ResourceBundle rb = null;
            try {
                // The custom bundle is optional; its absence leaves customBundle null.
                rb = ResourceBundle.getBundle(CUSTOM + '/' + bundleName);
            } catch (MissingResourceException mre) {
                rb = null;
            }
            customBundle = rb;
        } else {
            // Without a bundle, getString returns each key unchanged, so the duration labels below
            // become the key names.
            bundle = null;
            customBundle = null;
        }
        // setup the duration labels properties
        durationLabels.put("<1min", getString("time.lessThanMinute"));
        durationLabels.put("min", getString("time.minute"));
        durationLabels.put("hr", getString("time.hour"));
        durationLabels.put("day", getString("time.day"));
        durationLabels.put("mon", getString("time.month"));
        durationLabels.put("yr", getString("time.year"));
        durationLabels.put("mins", getString("time.minutes"));
        durationLabels.put("hrs", getString("time.hours"));
        durationLabels.put("days", getString("time.days"));
        durationLabels.put("mons", getString("time.months"));
        durationLabels.put("yrs", getString("time.years"));
    }

    public void setOverride(Properties override) {
        this.override = override;
    }

    /**
     * Sets the singleton instance used by this class.
     * 
     * @param text
     */
    public synchronized static void setInstance(Text text) {
        self = text;
    }

    /**
     * Get singleton text instance, creating it if not yet set.
     * 
     * @return Returns the text.
     */
    public static Text getInstance() {
        // Built through LangUtils.getImpl when setInstance was never called.
        if (self == null) {
            self = (Text) LangUtils.getImpl(Text.class, Text.class.getName());
        }
        return self;
    }

    /**
     * Returns the i18n text from the current localeBundles for the specified key. If there is no text found for the given key, the key is returned in
     * the format
     * 
     * <pre>
     * !key!
     * </pre>
     * 
     * If the text for the given key contains any arguments of "{index}" then the <code>arguments</code> objects are applied accordingly. For example,
     * for the text key
     * 
     * <pre>
     * 
     * fileWriteStatus = Wrote {0, number} files to {1,file} in {2,text} time
     * </pre>
     * 
     * the invocation of <br>
     * 
     * <pre>
     * 
     * String value = getString(&quot;fileWriteStatus&quot;, new Object[] { new Integer(5), new File(&quot;/home/user/music&quot;), TimeUtils.getElapsedTimeMillisString(new Date(), new Date()) }); Text.getInstance().setOutputLineItem(value);
     * </pre>
     * 
     * will print the following...
     * 
     * <pre>
     * Wrote 5 files to /home/user/music in 13.2 seconds
     * 
     * @param key The key used to lookup the i18n text to apply.
     * @param objects If there is i18n text matching the given key, then the given arguments are applied.
     * @return The new text with the respective arguments applied.
     */
    public String getString(String key, Object... objects) {
        // Null or empty keys come back between two markers.
        if (!LangUtils.hasValue(key)) return QUOTE + key + QUOTE;
        try {
            if (key.startsWith(QUOTE)) {
                return key.substring(1);
            }
            String format = null;
            // use override options if applicable
            if (override != null && !override.isEmpty()) {
                format = override.getProperty(key);
            }
            // Precedence: a custom bundle value replaces an override value, and the base bundle is
            // only read when neither supplied one. A key missing from the base bundle throws,
            // which is caught below.
            if (bundle != null) {
                if (customBundle != null) {
                    try {
                        format = customBundle.getString(key);
                    } catch (MissingResourceException e) {}
                }
                if (format == null) {
                    format = bundle.getString(key);
                }
            } else {
                // Without a bundle the key itself is the format.
                format = key;
            }
            // With no arguments the text is returned raw, skipping MessageFormat, so apostrophes
            // and braces are not interpreted.
            if (objects.length < 1) return (useNames && LangUtils.hasValue(format)) ? key : format;

            // Every apostrophe becomes literal for MessageFormat: pairs are first collapsed, then
            // each one is doubled. "don't" becomes "don''t" and "it''s" ends as "it''s", both
            // printing one apostrophe. Quotes therefore cannot escape braces.
            if (format.indexOf('\'') >= 0) {
                format = format.replaceAll("''", "'");
                format = format.replaceAll("'", "''");
            }
            String message = MessageFormat.format(format, objects);
            // In names mode the key replaces the formatted text whenever a format was found.
            return (useNames && LangUtils.hasValue(format)) ? key : message;
        } catch (MissingResourceException e) {
            return QUOTE + key + QUOTE;
        }
    }

    /**
     * Returns the plural form of the word based on the given files. The key is the base name of the word where three different representations of the
     * word are stored in the language properties file. These strings are accessed by the following syntax:
     * <ul>
     * <li>key.none - Zero words (this is usually the plural version and can be same as <code>key.many</code>)</li>
     * <li>key.one - One word (singular)</li>
     * <li>key.many - More than one word (plural)</li>
     * </ul>
     * The given files indicating the choice format to use.
     * 
     * @param key Word base name used to lookup the plural words.
     * @param files The value indicating how many there are in relation to words.
     * @return The word, using the correct format for the given files value.
     */
    public String getPlural(String key, long files) {
        // ChoiceFormat picks the last limit not above the value: 0 selects .none, 1 selects .one,
        // 2 and more select .many. Negative counts fall below the first limit and also use .none.
        double[] limits = new double[] { 0.0, 1.0, 2.0 };
        String[] fileStrings = new String[] { getString(key + ".none"), getString(key + ".one"), getString(key + ".many") };
        ChoiceFormat fileChoice = new ChoiceFormat(limits, fileStrings);
        MessageFormat messageFormat = new MessageFormat("{0}");
        messageFormat.setFormats(new Format[] { fileChoice });
        return messageFormat.format(new Object[] { new Long(files) });
    }

    /**
     * Return the elapsed time string using the duration labels of this instance.
     * 
     * @param millis elapsed time in milliseconds
     * @return time string suitable for a UI
     */
    public String getElapsedTimeString(long millis) {
        return getElapsedTimeString(millis, false);
    }

    public String getElapsedTimeString(long millis, boolean round) {
        return Time.getElapsedTimeString(millis, round, this.durationLabels);
    }

    /**
     * Set if the i18n property key names should be returned instead of their values. Meant as a development only tool.
     * 
     * @param useNames
     */
    public void setUseNames(boolean useNames) {
        this.useNames = useNames;
    }
}
