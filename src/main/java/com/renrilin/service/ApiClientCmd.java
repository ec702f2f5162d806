/*
 * Base of the client's commands: the runtime first injects a command's members, then calls exec
 * for the result.
 */
package com.renrilin.service;

/**
 * An API command of the client: the runtime injects its members, then runs it.
 *
 * @param <T> what the command answers
 */
public abstract class ApiClientCmd<T> {

    public abstract T exec() throws Exception;
}
