package com.renrilin.service;

import java.util.Optional;

/**
 * The client's runtime as its own parts (the v3 backup client) reach it to run their commands (ClientCmd).
 */
public interface IInternalRuntimeProvider {

    /**
     * @return whether the runtime runs with the authorized injector (the client is authorized)
     */
    boolean isAuthorizedRuntime();

    /**
     * @return the runtime, once it has been started
     */
    Optional<? extends IClientRuntime> getClientRuntime();
}
