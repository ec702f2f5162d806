/*
 * Converts Guava host-and-port values into java.net socket addresses.
 */
package com.renrilin.net;

import com.google.common.net.HostAndPort;

import java.net.InetSocketAddress;

/**
 * Turns Guava's HostAndPort into socket addresses.
 */
public class HostAndPortUtil {

    /**
     * The address with its host name resolved now.
     */
    public static InetSocketAddress toResolvedSocketAddress(HostAndPort hostAndPort) {
        // getPort throws when no port was given, and a failed lookup yields an unresolved address
        // rather than an exception.
        return new InetSocketAddress(hostAndPort.getHost(), hostAndPort.getPort());
    }
}
