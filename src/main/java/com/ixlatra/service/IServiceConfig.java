/*
 * Lets a component reach the service's config and save it; the default saveConfig calls
 * save(true).
 */
package com.ixlatra.service;

import com.ixlatra.common.config.ServiceConfig;

/**
 * Gives the service's config (the service itself does).
 */
public interface IServiceConfig {

    ServiceConfig getConfig();

    /**
     * Saves the config after the service changed it, with a new config date so the authority takes it.
     */
    default void saveConfig() {
        getConfig().save(true);
    }
}
