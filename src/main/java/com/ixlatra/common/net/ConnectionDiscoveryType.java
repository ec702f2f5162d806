/*
 * The kinds of test the discovery messages and event name; there is one.
 */
package com.ixlatra.common.net;

/**
 * What a connection discovery tests: whether the authority reaches this computer on the port it listens on for
 * its peers (the port it advertises).
 */
public enum ConnectionDiscoveryType {
    LISTEN_PORT
}
