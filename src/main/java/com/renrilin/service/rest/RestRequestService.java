/*
 * Hands out REST requester builders only while this Guava service is running. Its start and stop
 * do nothing, so the service state alone decides whether the factory works.
 */
package com.renrilin.service.rest;

import com.renrilin.rest.RestRequester;
import com.renrilin.rest.RestRequesterFactory;
import com.renrilin.service.IUniversalService;
import com.google.common.util.concurrent.AbstractIdleService;

/**
 * The client's REST requests (the RestRequesterFactory that services inject): builders of RestRequesters, given
 * while the service runs.
 */
public class RestRequestService extends AbstractIdleService implements IUniversalService, RestRequesterFactory {

    @Override
    protected void startUp() throws Exception {
    }

    @Override
    protected void shutDown() throws Exception {
    }

    @Override
    public RestRequester.Builder newBuilder() {
        // Any state other than RUNNING (starting, stopping, terminated or failed) refuses a
        // builder, and the current state goes into the message.
        if (!isRunning()) {
            throw new IllegalStateException("REST requests are not running, state=" + state());
        }
        return RestRequester.newBuilder();
    }
}
