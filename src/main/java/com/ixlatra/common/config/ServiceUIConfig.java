/*
 * Holds the service's UI settings as config items filed under their @ConfigId, and getLocale turns
 * the stored locale text into a java.util.Locale.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigId;

import java.util.Locale;

/**
 * The settings of the service's UI side: the port the desktop connects to, its auto-login, the check of the UI
 * socket and the language.
 */
public class ServiceUIConfig implements IConfigComponent {

    private static final long serialVersionUID = 1L;

    @ConfigId("servicePort")
    @ConfigClientOnly
    public ConfigItem<Integer> servicePort = new ConfigItem<Integer>(4243);

    @ConfigId("autoLogin")
    public ConfigItem<Boolean> autoLogin = new ConfigItem<Boolean>(Boolean.TRUE);

    /**
     * Built with no default, unlike autoLogin above, which starts true.
     */
    @ConfigId("autoLoginPasswordHash")
    @ConfigClientOnly
    public ConfigItem<String> autoLoginPasswordHash = new ConfigItem<String>();

    @ConfigId("showFullFilePath")
    public ConfigItem<Boolean> showFullFilePath = new ConfigItem<Boolean>(Boolean.FALSE);

    /**
     * Milliseconds between two checks that the UI socket still takes connections (UIConnectCheckTimerTask); 0 for
     * none.
     */
    @ConfigId("connectCheck")
    @ConfigClientOnly
    public ConfigItem<Long> connectCheck = new ConfigItem<Long>(0L);

    /**
     * The language of the texts (e.g. "fr_FR"); empty for the computer's own.
     */
    @ConfigId("locale")
    public ConfigItem<String> locale = new ConfigItem<String>();

    /**
     * The locale of the setting, or the computer's own when none is set.
     */
    public Locale getLocale() {
        final String value = locale.getValue();
        // A null, empty or blank setting gives Locale.getDefault(), so the method never returns
        // null.
        if (value == null || value.trim().isEmpty()) {
            return Locale.getDefault();
        }
        // The trimmed text splits on underscores into at most three parts, so the variant keeps
        // any further underscores: "fr_FR" gives language fr and country FR, "de" gives language
        // de alone, and "en_US_A_B" gives en, US and variant A_B.
        final String[] parts = value.trim().split("_", 3);
        return parts.length == 1 ? new Locale(parts[0]) : parts.length == 2 ? new Locale(parts[0], parts[1])
                : new Locale(parts[0], parts[1], parts[2]);
    }

    @Override
    public String toString() {
        // The password hash is left out of this text.
        return getClass().getSimpleName() + "[ servicePort=" + servicePort + ", autoLogin=" + autoLogin
                + ", showFullFilePath=" + showFullFilePath + ", connectCheck=" + connectCheck + ", locale=" + locale
                + " ]";
    }
}
