package com.ixlatra.service;

/**
 * The environment the service started in, as the Guice-built services see it (the service binds itself to it).
 */
public interface IStartupEnvironmentProvider {
}
