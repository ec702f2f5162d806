package com.renrilin.peer;

import com.renrilin.messaging.Location;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;

/**
 * Creates the Peer of this computer: one over TCP with secured sessions, which listens on all
 * addresses until its location is set.
 */
public final class PeerFactory {

    private static final PeerFactory instance = new PeerFactory();

    private static final String ANY_ADDRESS = "0.0.0.0";

    private PeerFactory() {
    }

    public static PeerFactory getInstance() {
        return instance;
    }

    public Peer create(long guid) {
        MessageProviderOptions options = new MessageProviderOptions();
        options.name = "Peer";
        options.securityEnabled = true;
        // PeerGroup.setLocation can later replace this address and port while keeping the guid.
        return new Peer(new PeerLocation(guid, new Location(ANY_ADDRESS, 0)), new MessageProvider(options));
    }
}
