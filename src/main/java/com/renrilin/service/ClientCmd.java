package com.renrilin.service;

/**
 * A command the client's own parts (the v3 backup client) run on the client runtime, as the API commands run: the
 * runtime injects its members from the authorized injector, then runs it.
 *
 * @param <T> what the command answers
 */
public abstract class ClientCmd<T> extends ApiClientCmd<T> {
}
