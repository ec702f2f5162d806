/*
 * Pairs an address with a port; getFullAddress joins them with a colon.
 */
package com.renrilin.messaging;

/**
 * A network address and port that messaging listens on or connects to.
 */
public interface ILocation {

    String getAddress();

    int getPort();

    /**
     * The address and port as "address:port".
     */
    String getFullAddress();
}
