/*
 * Supplies the TLS identity, frame size limit, flush batching choices, and the protocol and cipher
 * lists. The network layer passes these to its pipeline initializers.
 */
package com.renrilin.messaging.network;

import com.renrilin.pki.keystore.PrivateKeyAndCert;

import java.util.List;

/**
 * The settings of the Netty ("Sabre") network layer.
 */
public interface ISabreNetworkConfig {

    /** The key and certificate this end shows in the TLS handshake. */
    PrivateKeyAndCert getPrivateKeyAndCert();

    /** The largest message frame in bytes. */
    int getMaxMessageSize();

    boolean isFlushBatchingEnabled();

    int maxWritesBeforeForcedFlush();

    boolean shouldAlwaysBatchFlushes();

    boolean shouldUseJdkSslProvider();

    List<String> getSabreProtocols();

    List<String> getSabreCiphers();
}
