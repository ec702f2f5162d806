/*
 * A super-peer message with three guids: toFindId is the client sought, requestingId is the peer
 * that wants the answer, and sourceId is the super peer acting for it. A PeerFoundMessage is
 * routed back to requestingId.
 */
package com.renrilin.peer.message;

/**
 * Asks the other super peers which of them has the client toFindId. The one that has it relays a
 * PeerFoundMessage back to requestingId.
 */
public class PeerLocateMessage extends SuperPeerMessage {

    private static final long serialVersionUID = -7398650431553893309L;

    private long toFindId;

    private long sourceId;

    private long requestingId;

    /**
     * Leaves all three ids at 0.
     */
    public PeerLocateMessage() {
    }

    public PeerLocateMessage(long toFindId, long sourceId, long requestingId) {
        this.toFindId = toFindId;
        this.sourceId = sourceId;
        this.requestingId = requestingId;
    }

    public long getToFindId() {
        return toFindId;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getRequestingId() {
        return requestingId;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
