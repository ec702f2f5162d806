/*
 * Shared constants: application codes, the public server ports, enum choices for notification
 * timing, delivery method, notification kind and notification parameters, and a few fixed strings.
 */
package com.ixlatra.common;

public interface CPConstant {

    public interface AppCode {
        public static final String CPC = "CPC";
        public static final String CPD = "CPD";
        public static final String CPT = "CPT";
        public static final String CPW = "CPW";
        public static final String CPP = "CPP";
        public static final String CPS = "CPS";
        public static final String CPP_SLAVE = "CPP_SLAVE";
    }

    public interface ServerPorts {
        /**
         * AuthorityLocation falls back to this port when its address leaves the port at 0.
         */
        public static final int PUBLIC_SERVER_PORT = 443;
        public static final int ALTERNATE_PUBLIC_SERVER_PORT = 4282;
    }

    public enum NotifyDeliveryTime {
        ANY, MORNING, AFTERNOON, EVENING, NIGHT, NEVER,
    }

    public enum DeliveryMethod {
        EMAIL, TWITTER;
        /**
         * KEY is a static field of the enum, not one of its constants, so values() returns only
         * EMAIL and TWITTER.
         */
        public static final String KEY = "deliveryMethod";
    }

    public enum Notification {
        BACKUP_STATUS, BACKUP_ALERT
    }

    public enum NotificationParams {
        BACKUP_STATUS, COMPUTER_ID, GUID, COMPUTER_ID_LIST, REPORT_START_DATETIME_IN_MILLIS
    }

    public static final String USER_COMPUTER_ALIAS_SEP = "'s ";
    public static final String C42_APP_BASE_NAME = "CrashPlan";
    public static final String C42_APP_BASE_NAME_LOWER = C42_APP_BASE_NAME.toLowerCase();

    public static final String INSTALLS_FILE_TRANSFER_MODULE = "installs";
    public static final String LANGUAGES_FILE_TRANSFER_MODULE = "languages";

    /**
     * AuthorityLocation.isPasswordDeferred matches this ignoring case. The value also fits the
     * "${...}" placeholder pattern.
     */
    public static final String DEFERRED_PASSWORD = "${deferred}";

}
