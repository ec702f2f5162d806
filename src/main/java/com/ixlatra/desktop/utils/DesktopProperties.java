/*
 * Keeps the desktop UI's settings in one properties object under the default name "ui". Typed
 * getters parse the stored strings and fall back to fixed defaults, and setters change one key and
 * then call store(). The constructor records the newest instance in a static field, so getInstance
 * works only after one has been built. Window bounds and expanded destinations are each packed
 * into one list-valued property through LangUtils.toList and LangUtils.toString. recentDisplay
 * treats a caller-given key as a millisecond timestamp to throttle repeated messages, and every
 * key name comes from DesktopProperty except the literal "libraryPath".
 */
package com.ixlatra.desktop.utils;

import com.ixlatra.desktop.CPDesktop;
import com.renrilin.utils.AppUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.PropertiesUtil;
import com.renrilin.utils.Time;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class DesktopProperties extends AppProperties {
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(DesktopProperties.class.getName());

    private static final String NAME = "ui";

    /**
     * Set by every constructor call, so getInstance returns the last DesktopProperties built.
     */
    private static DesktopProperties self;

    /**
     * The assert runs only when assertions are enabled; otherwise a call before any construction
     * returns null instead of failing.
     */
    public static DesktopProperties getInstance() {
        assert (self != null) : "Unable to get DesktopProperties, instance not created yet.";

        return self;
    }

    public DesktopProperties(Properties argProps) {
        super(argProps);
        self = this;
    }

    @Override
    protected String getDefaultName() {
        return NAME;
    }

    @Override
    protected String getAppName() {
        return CPDesktop.getAppBaseName();
    }

    /**
     * Host of the service this desktop connects to.
     * 
     * @return service host, localhost if not set
     */
    public String getServiceHost() {
        // if no service host specified, then default to localhost
        return getProperty(DesktopProperty.SERVICE_HOST, "127.0.0.1");
    }

    /**
     * Port of the service this desktop connects to.
     * 
     * @return service port, the default port if not set or invalid
     */
    public int getServicePort() {
        // The default string and the catch fallback are both 4243, so an unset key and a value
        // such as "abc" both yield 4243; the catch only logs the bad text.
        int corePort = 4243; // default
        try {
            corePort = Integer.parseInt(getProperty(DesktopProperty.SERVICE_PORT, "4243"));
        } catch (NumberFormatException nfe) {
            log.warning("invalid core port specified! - " + getProperty(DesktopProperty.SERVICE_PORT)
                    + " defaulting to 4243");
        }
        return corePort;
    }

    /**
     * Get the period of a single poller. This can only be set in the properties
     * file.
     * 
     * @param pollerName Name of the poller to check.
     * @return poller period. 0 if the value is malformed
     */
    public long getPollerPeriod(String pollerName) {
        // Unlike the port, a malformed value yields 0 rather than the 1000 default, because period
        // starts at 0 and the catch leaves it there.
        long period = 0;
        try {
            period = Long.parseLong(getProperty(DesktopProperty.POLLER_PERIOD, "1000"));
        } catch (NumberFormatException nfe) {
            log.warning("Bad pollerPeriod number format: " + getProperty(DesktopProperty.POLLER_PERIOD));
        }
        return period;
    }

    /**
     * How long in between core connection retries.
     * 
     * @return reconnect delay
     */
    public long getConnectRetryDelay() {
        // An unset key gives 4000 ms, but a non-numeric value leaves the starting 0.
        long delay = 0;
        try {
            delay = Long.parseLong(getProperty(DesktopProperty.CONNECT_RETRY_DELAY, "4000"));
        } catch (NumberFormatException nfe) {
            log.warning("Bad connectRetryDelay number format: " + getProperty(DesktopProperty.CONNECT_RETRY_DELAY));
        }
        return delay;
    }

    /**
     * The number of times to try to connect to the client.
     * 
     * @return reconnect attempts
     */
    public long getConnectRetryAttempts() {
        // An unset key gives 7 attempts, but a non-numeric value leaves 0.
        long delay = 0;
        try {
            delay = Long.parseLong(getProperty(DesktopProperty.CONNECT_RETRY_ATTEMPTS, "7"));
        } catch (NumberFormatException nfe) {
            log.warning("Bad connectRetryAttempts number format: " + getProperty(DesktopProperty.CONNECT_RETRY_ATTEMPTS));
        }
        return delay;
    }

    /**
     * If set to true the saved window position and size are neither read nor
     * stored.
     * 
     * @return true if the window size is locked
     */
    public boolean isLockSize() {
        // Boolean.valueOf is true only for "true" in any letter case, so values such as "yes" or
        // "1" read as unlocked.
        String value = getProperty(DesktopProperty.LOCK_SIZE, String.valueOf(Boolean.FALSE));
        return Boolean.valueOf(value);
    }

    public boolean isPlus() {
        String value = getProperty(DesktopProperty.PLUS, Boolean.FALSE.toString());
        return Boolean.valueOf(value);
    }

    public void setPlus(boolean plus) {
        // Skips setProperty and store() when the stored flag already matches.
        if (isPlus() == plus) {
            return;
        }

        setProperty(DesktopProperty.PLUS, new Boolean(plus).toString());
        store();
    }

    public boolean isTextShowNames() {
        String value = getProperty(DesktopProperty.TEXT_SHOW_NAMES, Boolean.FALSE.toString());
        return Boolean.valueOf(value);
    }

    public Rectangle getWindowRectangle() {
        Rectangle rect = null;
        String prop = getProperty(DesktopProperty.WINDOW);

        // Returns null when the size is locked, the key is blank, the list has fewer than four
        // entries, or any of the first four is not an integer. Entries past the fourth are
        // ignored. The order is x, y, width, height, as setWindowRectangle writes it, so entries
        // 10, 20, 800, 600 give a rectangle at (10,20) sized 800 by 600.
        if (!isLockSize() && LangUtils.hasValue(prop)) {
            final List list = LangUtils.toList(prop);
            if (list.size() >= 4) {
                try {
                    final int x = Integer.parseInt((String) list.get(0));
                    final int y = Integer.parseInt((String) list.get(1));
                    final int w = Integer.parseInt((String) list.get(2));
                    final int h = Integer.parseInt((String) list.get(3));
                            
                    rect = new Rectangle(x, y, w, h);

                } catch (NumberFormatException e) {
                    log.log(Level.WARNING, "Unable to read '" + DesktopProperty.WINDOW + "' property, window=" + prop + ". " + e.getMessage(), e);
                }
            }
        }
        return rect;
    }

    public void setWindowRectangle(Point position, Point size) {
        if (isLockSize()) {
            return;
        }

        // Position and size are flattened into one four-entry list in the order getWindowRectangle
        // reads back.
        final Collection c = Arrays.asList(new Integer[] {position.x, position.y, size.x, size.y});
        final String list = LangUtils.toString(c);
        setProperty(DesktopProperty.WINDOW, list);
        store();
    }

    public boolean isExpandedDestination(long backupSetId, long guid) {
        final String key = getExpandedDestinationsKey(backupSetId, guid);

        // The set is rebuilt from the property on every call, so a lookup always sees the latest
        // stored value and no state is cached.
        final Set<String> destinations = getExpandedDestinations();
        final boolean expanded = destinations.contains(key);

        return expanded;
    }

    private String getExpandedDestinationsKey(long backupSetId, long guid) {
        // Joins both ids with a colon, so backup set 5 and guid 42 give "5:42"; the same string is
        // both stored and looked up.
        return "" + backupSetId + ":" + guid;
    }

    /**
     * Blank list entries are dropped and duplicates collapse in the HashSet, so the stored order
     * of keys is not kept.
     */
    private Set<String> getExpandedDestinations() {
        final Set<String> destinations = new HashSet<String>();
        final String prop = getProperty(DesktopProperty.EXPANDED_DESTINATIONS);
        if (LangUtils.hasValue(prop)) {
            final List<String> list = LangUtils.toList(prop);
            for (final String str : list) {
                if (LangUtils.hasValue(str)) {
                    destinations.add(str);
                }
            }
        }
        return destinations;
    }

    public void setExpandedDestinations(long backupSetId, long guid, boolean expanded) {
        final String key = getExpandedDestinationsKey(backupSetId, guid);

        // Reloads the whole set, adds or removes one key and writes the full list back. Adding a
        // key that is already present, or removing an absent one, rewrites the same contents.
        final Set<String> destinations = getExpandedDestinations();
        if (expanded) {
            destinations.add(key);
        } else {
            destinations.remove(key);
        }

        final String list = LangUtils.toString(destinations);
        setProperty(DesktopProperty.EXPANDED_DESTINATIONS, list);
        store();
    }

    public String getLocale() {
        final String locale = getProperty(DesktopProperty.LOCALE);
        return locale;
    }

    public void setLocale(String locale) {
        // A null or blank locale removes the key rather than storing an empty value.
        if (LangUtils.hasValue(locale)) {
            setProperty(DesktopProperty.LOCALE, locale);
        } else {
            remove(DesktopProperty.LOCALE);
        }
        store();
    }

    @Override
    protected void loadDefaults() {
        // These defaults match the fallbacks hard-coded in the numeric getters above.
        setDefault(DesktopProperty.COMPUTER_ID, "-1");
        setDefault(DesktopProperty.POLLER_PERIOD, "1000");
        setDefault(DesktopProperty.CONNECT_RETRY_DELAY, "4000");
        setDefault(DesktopProperty.CONNECT_RETRY_ATTEMPTS, "7");
    }

    public String getLibraryPath() {
        return getProperty("libraryPath", "lib");
    }

    /**
     * Returns true and writes nothing only when a time is stored under the key, delay is non-null
     * and fewer than delay ms have passed. For example, a time 3000 ms ago with delay 5000 gives
     * true. In every other case it stores the current time and returns false, so the caller shows
     * the message and the delay window restarts from now.
     */
    public boolean recentDisplay(String suggestUpgrade, Long delay) {
        boolean recent = false;
        PropertiesUtil props = new PropertiesUtil(this);

        Long lastTimeInMillis = props.getOptionalLong(suggestUpgrade);
        if ((lastTimeInMillis != null) && (delay != null)) {
            long duration = Time.getNowInMillis() - lastTimeInMillis;
            recent = duration < delay;
        }
        if (recent == false) {
            setProperty(suggestUpgrade, new Long(Time.getNowInMillis()).toString());
            store();
        }
        return recent;
    }

    public void setLogin(Properties props) {
        // A props with no elements removes the key instead of storing an empty value.
        if (LangUtils.hasElements(props)) {
            // The whole Properties object is serialized into one string, which getLogin turns back
            // with AppUtil.fromString.
            String value = AppUtil.toString(props);
            setProperty(DesktopProperty.LOGIN, value);
        } else {
            remove(DesktopProperty.LOGIN);
        }
        store();

    }

    public PropertiesUtil getLogin() {
        String value = getProperty(DesktopProperty.LOGIN);
        PropertiesUtil props = new PropertiesUtil(AppUtil.fromString(value));
        return props;
    }

    /**
     * Passing null removes the key, so getTreeBatchSize falls back to 10000.
     */
    public void setTreeBatchSize(Integer batchSize) {
        if (batchSize != null) {
            setProperty(DesktopProperty.TREE_BATCH_SIZE, batchSize.toString());
        } else {
            remove(DesktopProperty.TREE_BATCH_SIZE);
        }
        store();
    }

    public int getTreeBatchSize() {
        String value = getProperty(DesktopProperty.TREE_BATCH_SIZE, "10000");
        // Nothing catches the parse here, so a non-numeric stored value throws
        // NumberFormatException to the caller instead of falling back.
        return Integer.parseInt(value);
    }

}
