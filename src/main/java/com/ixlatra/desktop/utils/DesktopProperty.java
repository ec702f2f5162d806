/*
 * Defines the string keys under which DesktopProperties stores each setting, so a getter and
 * setter sharing a constant read and write the same entry. The nested MessageDisplayed keys hold
 * millisecond timestamps of when a message was last shown. TEXT_SHOW_NAMES uses the dotted key
 * "i18n.showNames".
 */
package com.ixlatra.desktop.utils;

public interface DesktopProperty {

    /**
     * DesktopProperties only gives this a default of "-1" in loadDefaults and has no getter for
     * it.
     */
    public static final String COMPUTER_ID = "computerId";

    public static final String POLLER_PERIOD = "pollerPeriod";

    public static final String CONNECT_RETRY_DELAY = "connectRetryDelay";

    public static final String CONNECT_RETRY_ATTEMPTS = "connectRetryAttempts";

    /**
     * Its value is a four-entry list of x, y, width and height.
     */
    public static final String WINDOW = "window";

    public static final String EXPANDED_DESTINATIONS = "expandedDestinations";

    public static final String SERVICE_HOST = "serviceHost";

    /**
     * The port the core is running on.
     */
    public static final String SERVICE_PORT = "servicePort";

    public static final String LOCK_SIZE = "lockSize";

    public static final String LOCALE = "locale";

    public static final String TREE_BATCH_SIZE = "treeBatchSize";

    public static final String PLUS = "plus";

    public static final String TEXT_SHOW_NAMES = "i18n.showNames";

    public static final String LOGIN = "login";

    public static interface MessageDisplayed {
        public static final String SUGGEST_UPGRADE = "MessageDisplayed.SuggestUpgrade"; // in
                                                                                        // millis
        public static final String UPGRADE_REMINDER = "MessageDisplayed.UpgradeReminder"; // in
                                                                                          // millis
    }

}
