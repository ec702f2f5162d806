/*
 * Gives access to the engine that distributes the messages received on this layer's connections.
 */
package com.renrilin.messaging.network;

import com.renrilin.messaging.mde.MessageDistributionEngine;

/**
 * The network layer: its connections hand the messages they receive to its message distribution engine.
 */
public interface INetworkLayer {

    MessageDistributionEngine getMessageDistributionEngine();
}
