/*
 * Reuses the advertise message's test id, external port and type unchanged.
 */
package com.ixlatra.common.net;

/**
 * The computer reached by the authority's connection tells it so (the test's id, port and type): an advertise that
 * succeeded, so it reaches the discovery server's receiver of advertise messages.
 */
public class ConnectionDiscoverySuccessMessage extends ConnectionDiscoveryAdvertiseMessage {

    private static final long serialVersionUID = -6119187385806443592L;

    public ConnectionDiscoverySuccessMessage() {
    }

    public ConnectionDiscoverySuccessMessage(long testId, int externalPort, ConnectionDiscoveryType type) {
        super(testId, externalPort, type);
    }

    @Override
    public long getRemoteId() {
        // Its own id, so a receiver can tell it from an advertise message even though it is a
        // subclass of one.
        return serialVersionUID;
    }
}
