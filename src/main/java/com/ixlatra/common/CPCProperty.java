package com.ixlatra.common;

/**
 * Property keys. Most are built on PREFIX, e.g. WEBSITE_HOST is "cpc.websiteHost".
 */
public interface CPCProperty {
    static final String PREFIX = "cpc.";

    static final String WEBSITE_HOST = PREFIX + "websiteHost";
    static final String CONFIG_DATE = PREFIX + "configDate";
    static final String AD_FEED_URL = PREFIX + "adFeedUrl";
    static final String MASTER_HOST_PORT = PREFIX + "masterHostPort";

    static final String TWITTER_CONSUMER_KEY = PREFIX + "twitterConsumerKey";
    static final String TWITTER_CONSUMER_SECRET = PREFIX + "twitterConsumerSecret";

    static final String SENDER_EMAIL = PREFIX + "senderEmail";

    /**
     * These two keys and the stats broadcast key do not use PREFIX.
     */
    static final String PROPERTIES = "b42.properties";
    static final String LANGUANGE_VERSION = ".languageVersion";

    /**
     * This interface contains keys for system properties used to configure the stats broadcast service.
     *
     */
    public interface StatsBroadcast {
        /**
         * Interval in seconds of the periodic stats broadcasts from the clients.
         */
        static final String BROADCAST_INTERVAL_SEC = "b42.cpc.peer.stats.broadcast.interval.sec";
    }
}
