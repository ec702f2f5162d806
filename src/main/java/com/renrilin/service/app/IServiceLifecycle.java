package com.renrilin.service.app;

/**
 * The life of the service process: the services ask it to restart the service.
 */
public interface IServiceLifecycle {

    /**
     * Stops the service and starts it again (its launcher brings it back up).
     */
    void restart();
}
