package com.renrilin.service;

/**
 * Runs the client's API commands with the services they need.
 */
public interface IClientRuntime {

    /**
     * Injects the command's members and runs it.
     *
     * @throws IllegalStateException when the command needs authorization and the client is not authorized
     */
    <T> T run(ApiClientCmd<T> cmd);
}
