/*
 * Names four type-of-service values. Each constant carries the single bit that getValue() returns,
 * except NORMAL, which is 0.
 */
package com.renrilin.net;

/**
 * The IP type-of-service (traffic class) set on the service's sockets; the value is the one Socket.setTrafficClass
 * takes.
 */
public enum TrafficClass {
    NORMAL(0x00), LOWCOST(0x02), RELIABILITY(0x04), THROUGHPUT(0x08);

    private final int value;

    TrafficClass(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
