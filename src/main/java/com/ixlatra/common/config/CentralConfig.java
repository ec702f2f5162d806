/*
 * A config component with one string item, websiteHost, that has no initial value; toString gives
 * the simple class name and the item, as "CentralConfig[ websiteHost=... ]".
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;

/**
 * Settings the authority hands every client: the host of the product's website.
 */
public class CentralConfig implements IConfigComponent {

    private static final long serialVersionUID = 1L;

    @ConfigId("websiteHost")
    public ConfigItem<String> websiteHost = new ConfigItem<String>();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[ websiteHost=" + websiteHost + " ]";
    }
}
