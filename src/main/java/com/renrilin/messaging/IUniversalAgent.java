package com.renrilin.messaging;

import com.renrilin.peer.IPeerAgent;

/**
 * A peer agent that the client adds to its peer layer from the start.
 */
public interface IUniversalAgent extends IPeerAgent {
}
