package com.ixlatra.service;

import com.ixlatra.common.config.ServiceConfig;

/**
 * Gives the service's config (the service itself does).
 */
public interface IServiceConfig {

    ServiceConfig getConfig();
}
