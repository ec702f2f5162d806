/*
 * Holds one session's start time, read from the wall clock when the object is constructed; the
 * value never changes after that.
 */
package com.renrilin.messaging.network.sabre;

/**
 * What the network layer keeps about one session: when it was established.
 */
public class SabreSessionState {

    private final long establishedTime = System.currentTimeMillis();

    public long getEstablishedTime() {
        return establishedTime;
    }

    @Override
    public String toString() {
        return "SabreSessionState[established=" + establishedTime + "]";
    }
}
