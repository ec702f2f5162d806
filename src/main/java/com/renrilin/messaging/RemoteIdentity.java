/*
 * Immutable flag telling whether the other end of a session is an endpoint. UNIDENTIFIED is one
 * shared instance for sessions not yet identified, and it reports false.
 */
package com.renrilin.messaging;

/**
 * Who is at the other end of a session: an endpoint (a computer running the client) or a server. A session is
 * unidentified until the peer layer learns who the other end is.
 */
public class RemoteIdentity {

    public static final RemoteIdentity UNIDENTIFIED = new RemoteIdentity(false);

    private final boolean endpoint;

    public RemoteIdentity(boolean endpoint) {
        this.endpoint = endpoint;
    }

    public boolean isEndpoint() {
        return endpoint;
    }
}
