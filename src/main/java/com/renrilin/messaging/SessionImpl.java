/*
 * Creates a Session bound to one network-layer channel. A Builder collects the channel, the Sabre
 * session state, the network layer and the listener, and build passes them to a private
 * constructor. That constructor gives the Session superclass a freshly generated session id, the
 * channel and the listener, and keeps the channel, state and layer in final fields for the life of
 * the session.
 */
package com.renrilin.messaging;

import com.renrilin.messaging.network.INetworkChannel;
import com.renrilin.messaging.network.INetworkLayer;
import com.renrilin.messaging.network.sabre.SabreSessionState;
import com.renrilin.utils.UniqueId;

/**
 * A session over a network channel of the network layer: messages sent go out through the channel, messages received
 * come in through the network layer's message distribution engine.
 */
public class SessionImpl extends Session {

    private final INetworkChannel networkChannel;
    private final SabreSessionState networkLayerSessionState;
    private final INetworkLayer networkLayer;

    private SessionImpl(Builder builder) {
        // Every build draws a new id, so two sessions built from the same Builder still get
        // different ids.
        super(UniqueId.generateId(), builder.networkChannel, builder.sessionListener);
        this.networkChannel = builder.networkChannel;
        this.networkLayerSessionState = builder.networkLayerSessionState;
        this.networkLayer = builder.networkLayer;
    }

    @Override
    public INetworkChannel getNetworkChannel() {
        return networkChannel;
    }

    public SabreSessionState getNetworkLayerSessionState() {
        return networkLayerSessionState;
    }

    public INetworkLayer getNetworkLayer() {
        return networkLayer;
    }

    /**
     * The Builder checks nothing: a setter that is never called leaves its value null, and build
     * passes that null into the session.
     */
    public static class Builder {
        private INetworkChannel networkChannel;
        private SabreSessionState networkLayerSessionState;
        private INetworkLayer networkLayer;
        private ISessionListener sessionListener;

        public Builder setNetworkChannel(INetworkChannel networkChannel) {
            this.networkChannel = networkChannel;
            return this;
        }

        public Builder setNetworkLayerSessionState(SabreSessionState networkLayerSessionState) {
            this.networkLayerSessionState = networkLayerSessionState;
            return this;
        }

        public Builder setNetworkLayer(INetworkLayer networkLayer) {
            this.networkLayer = networkLayer;
            return this;
        }

        public Builder setSessionListener(ISessionListener sessionListener) {
            this.sessionListener = sessionListener;
            return this;
        }

        /**
         * The Builder can be reused; each call builds a separate session from its current values.
         */
        public SessionImpl build() {
            return new SessionImpl(this);
        }
    }
}
