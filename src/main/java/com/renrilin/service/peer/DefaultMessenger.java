/*
 * Sends protobuf messages to peers identified by ComputerGuid, wrapping each one with ProtoFactory
 * and delivering it through the peer layer. When direct delivery or lookup fails, it falls back to
 * the split-authority guid or the destination guid that the peer network maps the node to.
 * sendRequest blocks on a BlockingRequester for a reply, and reaches the authority through the
 * peer controller. setPeerLayer must be called before sending or resolving non-authority peers,
 * because the constructor leaves peerLayer unset.
 */
package com.renrilin.service.peer;

import com.ixlatra.common.peer.BlockingRequester;
import com.ixlatra.service.peer.PeerController;
import com.ixlatra.service.peer.PeerNetwork;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.RequestProtoWrapper;
import com.renrilin.messaging.ResponseProtoWrapper;
import com.renrilin.messaging.peer.IPeerLayer;
import com.renrilin.peer.RemotePeer;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;
import com.renrilin.peer.exception.PeerException;
import com.google.common.base.Preconditions;
import com.google.protobuf.Message;

import java.util.Collection;

public class DefaultMessenger implements IMessenger {

    private static final Logger log = LoggerFactory.getLogger(DefaultMessenger.class);

    /**
     * This is the wait time given to BlockingRequester.setWaitTime for each blocking request.
     */
    private static final long DEFAULT_TIMEOUT_VALUE = 30000L;

    /**
     * This field is neither final nor set by the constructor; it is assigned later through
     * setPeerLayer.
     */
    private IPeerLayer peerLayer;
    private final PeerNetwork peerNetwork;
    private final PeerController peerController;

    public DefaultMessenger(PeerNetwork peerNetwork, PeerController controller) {
        this.peerNetwork = peerNetwork;
        this.peerController = controller;
    }
    /**
     * Tries the direct guid, then exactly one fallback. If a split-authority guid is mapped, only
     * that guid is tried, even when sending to it returns false. The destination guid is used only
     * when no split guid exists, and the method returns false when neither mapping exists.
     */
    private boolean send(ComputerGuid peerGuid, ProtoWrapper protoWrapper) throws PeerException {
        Preconditions.checkNotNull(peerGuid);
        boolean sent = peerLayer.sendMessage(peerGuid, protoWrapper);
        if (sent) {
            return true;
        } else {
            Long splitPeerGuid = peerNetwork.getSplitAuthorityGuidForNodeGuid(peerGuid);
            if (splitPeerGuid != null) {
                return peerLayer.sendMessage(splitPeerGuid.longValue(), protoWrapper);

            } else {
                DestinationGuid destinationGuid = peerNetwork.getDestinationForNodeGuid(peerGuid);
                if (destinationGuid != null) {
                    return peerLayer.sendMessage(destinationGuid.asPrimitive(), protoWrapper);

                }
            }
        }

        return false;
    }

    /**
     * Follows the same fallback order as the private send and returns whatever the chosen route's
     * lookup gives, which may be null.
     */
    private RemotePeer getRemotePeer(ComputerGuid peerGuid) {
        RemotePeer peer = peerLayer.getPeerGroup().getPeer(peerGuid);
        if (peer != null) {
            return peer;
        } else {
            Long splitPeerGuid = peerNetwork.getSplitAuthorityGuidForNodeGuid(peerGuid);
            if (splitPeerGuid != null) {
                return peerLayer.getPeerGroup().getPeer(splitPeerGuid.longValue());
            } else {
                DestinationGuid destinationGuid = peerNetwork.getDestinationForNodeGuid(peerGuid);
                return destinationGuid != null ? peerLayer.getPeerGroup().getPeer(destinationGuid.asPrimitive()) : null;
            }
        }
    }

    public void setPeerLayer(IPeerLayer peerLayer) {
        this.peerLayer = peerLayer;
    }

    /** {@inheritDoc} */
    @Override
    public boolean send(ComputerGuid peerGuid, Message message) throws PeerException {
        Preconditions.checkNotNull(message);
        return send(peerGuid, ProtoFactory.wrapMessage(message));
    }

    @Override
    public boolean sendDiscardable(ComputerGuid peerGuid, Message message) {
        Preconditions.checkNotNull(message);
        // Uses the discardable wrapper and swallows PeerException with an info log, so callers see
        // only false on failure.
        try {
            return send(peerGuid, ProtoFactory.wrapDiscardableMessage(message));
        } catch (PeerException e) {
            log.info("Ignoring PeerException for Discardable message {}", e);
            return false;
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean safeSend(ComputerGuid peerGuid, Message message) {
        Preconditions.checkNotNull(message);
        // Delegates to the public send, so its null checks can still throw; only PeerException is
        // caught and turned into false.
        try {
            return send(peerGuid, message);
        } catch (PeerException e) {
            log.warn("Unable to send message to {}", peerGuid, e);
        }

        return false;
    }

    @Override
    public int broadcast(Collection<ComputerGuid> peerGuids, Message message) {
        Preconditions.checkNotNull(message);
        int numSent = 0;

        // A fresh wrapper is built for each recipient, and failures are logged and skipped. With
        // three guids where one throws and one returns false, the result is 1, and an empty
        // collection gives 0.
        for (ComputerGuid guid : peerGuids) {
            try {
                boolean sent = send(guid, ProtoFactory.wrapMessage(message));
                if (sent) {
                    numSent++;
                }
            } catch (PeerException e) {
                log.warn("Unable to send message to {}", guid, e);
            }
        }

        return numSent;
    }

    /** {@inheritDoc} */
    @Override
    public <Response extends Message> Response sendRequest(ComputerGuid peerGuid, Message message, Class<? extends Response> respType) {
        Preconditions.checkNotNull(peerGuid);
        Preconditions.checkNotNull(message);
        RemotePeer peer = connectPeer(peerGuid);
        if (peer == null) {
            log.warn( "Unable to send message {}, unknown peer {}", message.getClass().getName(), peerGuid);
            return null;
        }
        // The cast assumes ProtoFactory wraps this message as a request; any other wrapper type
        // throws ClassCastException here.
        RequestProtoWrapper requestWrapper = (RequestProtoWrapper) ProtoFactory.wrapMessage(message);
        BlockingRequester<RequestProtoWrapper, ResponseProtoWrapper> requester = new BlockingRequester<RequestProtoWrapper, ResponseProtoWrapper>(peer, requestWrapper, (Class<? extends ResponseProtoWrapper>) respType, MessageHandlingTelemeter.noOpTelemeter());
        requester.setWaitTime(DEFAULT_TIMEOUT_VALUE);
        ResponseProtoWrapper wrappedResponse = requester.sendAndBlock();
        // No response also yields null, and the requester's result is logged to show why.
        if (wrappedResponse != null)
        {
            @SuppressWarnings("unchecked")
            Response r = (Response) wrappedResponse.getMessage();
            log.debug( "Received blocking response");
            log.trace( r.toString());
            return r;
        }
        else
        {
            log.warn("AUTH: Received {} result from {} request.", requester.getResult(), message.getClass().getSimpleName());
            return null;
        }
    }

    private RemotePeer connectPeer(ComputerGuid peerGuid) {
        // The authority is connected through the peer controller's connectCPC, while every other
        // guid is only looked up among the known peers.
        if (peerGuid.equals(peerNetwork.getAuthority().getGuid())) {
            return peerController.connectCPC(true);
        } else {
            RemotePeer peer = getRemotePeer(peerGuid);
            if (peer == null) {
                log.warn("Unable to connect, unknown peer {}", peerGuid);
                return null;
            }
            return peer;
        }
    }
}
