/*
 * Supplies requester builders, so callers can swap in another source of builders.
 */
package com.renrilin.rest;

/**
 * Gives a new builder of a {@link RestRequester}; {@code RestRequester::newBuilder} is the plain one.
 */
public interface RestRequesterFactory {

	RestRequester.Builder newBuilder();
}
