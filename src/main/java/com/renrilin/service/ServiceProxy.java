/*
 * Blocks the caller until a given Guava service is running, for services that depend on another
 * one started beside them.
 */
package com.renrilin.service;

import com.google.common.util.concurrent.Service;

import javax.inject.Singleton;

/**
 * Lets a service wait on another one that the runtime starts beside it.
 */
@Singleton
public class ServiceProxy {

    /**
     * Waits until the service runs.
     *
     * @throws IllegalStateException when the service failed or stopped instead
     */
    public void awaitRunning(Service service) {
        service.awaitRunning();
    }
}
