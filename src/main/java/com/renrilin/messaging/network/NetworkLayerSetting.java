/*
 * Holds the network layer's settings as constants; the private constructor keeps the class from
 * being instantiated.
 */
package com.renrilin.messaging.network;

import com.renrilin.setting.BooleanSetting;

/**
 * The settings (from the authority) of the network layer.
 */
public final class NetworkLayerSetting {

    /**
     * Whether the service's JVM prefers IPv4 (java.net.preferIPv4Stack); off unless set.
     */
    public static final BooleanSetting PREFER_IP4 = new BooleanSetting("device_network_dscp_preferIP4", false);

    private NetworkLayerSetting() {
    }
}
