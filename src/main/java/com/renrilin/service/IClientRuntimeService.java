package com.renrilin.service;

import com.google.inject.Injector;

/**
 * The client's runtime: it starts the services of the injectors it is given and runs API commands with them.
 */
public interface IClientRuntimeService extends IClientRuntime {

    /**
     * Starts the universal services of the injector built from the universal module.
     */
    void start(Injector injector);

    /**
     * Starts the authorized services of the injector made at authorization; commands that need authorization run
     * with it from now on.
     */
    void authorized(Injector authorizedInjector);

    /**
     * Stops the authorized and then the universal services.
     */
    void stop();
}
