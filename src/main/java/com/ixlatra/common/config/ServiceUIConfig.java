package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigId;

/**
 * The settings of the service's UI side: the port the desktop connects to and its auto-login.
 */
public class ServiceUIConfig implements IConfigComponent {

    private static final long serialVersionUID = 1L;

    @ConfigId("servicePort")
    @ConfigClientOnly
    public ConfigItem<Integer> servicePort = new ConfigItem<Integer>(4243);

    @ConfigId("autoLogin")
    public ConfigItem<Boolean> autoLogin = new ConfigItem<Boolean>(Boolean.TRUE);

    @ConfigId("autoLoginPasswordHash")
    @ConfigClientOnly
    public ConfigItem<String> autoLoginPasswordHash = new ConfigItem<String>();

    @ConfigId("showFullFilePath")
    public ConfigItem<Boolean> showFullFilePath = new ConfigItem<Boolean>(Boolean.FALSE);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[ servicePort=" + servicePort + ", autoLogin=" + autoLogin
                + ", showFullFilePath=" + showFullFilePath + " ]";
    }
}
