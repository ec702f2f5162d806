package com.ixlatra.service;

/**
 * The environment the service started in, as the Guice-built services see it (the service binds itself to it). No
 * caller in the tree asks it anything yet.
 */
public interface IStartupEnvironmentProvider {
}
