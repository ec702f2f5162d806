package com.renrilin.service.peer;

import com.renrilin.keys.ComputerGuid;
import com.renrilin.peer.exception.PeerException;
import com.google.protobuf.Message;

import java.util.Collection;

/**
 * Sends protobuf messages to peers by GUID.
 */
public interface IMessenger {

    /**
     * Sends the message; true when it was sent.
     */
    boolean send(ComputerGuid peerGuid, Message message) throws PeerException;

    /**
     * Sends the message as discardable; false instead of a PeerException.
     */
    boolean sendDiscardable(ComputerGuid peerGuid, Message message);

    /**
     * Sends the message; false instead of a PeerException.
     */
    boolean safeSend(ComputerGuid peerGuid, Message message);

    /**
     * Sends the message to each GUID; the number sent.
     */
    int broadcast(Collection<ComputerGuid> peerGuids, Message message);

    /**
     * Sends the request and waits for its response; null when no response came.
     */
    <Response extends Message> Response sendRequest(ComputerGuid peerGuid, Message message, Class<? extends Response> respType);
}
