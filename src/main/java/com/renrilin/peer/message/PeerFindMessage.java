/*
 * A request to one connected peer rather than to all super peers; it carries only the guid sought.
 */
package com.renrilin.peer.message;

/**
 * Asks a connected peer where the peer with the given guid can be reached. The answer, if any, is a
 * PeerFoundMessage.
 */
public class PeerFindMessage extends PeerMessage {

    private static final long serialVersionUID = 3172790684129934856L;

    private long guid;

    /**
     * Leaves guid at 0.
     */
    public PeerFindMessage() {
    }

    public PeerFindMessage(long guid) {
        this.guid = guid;
    }

    public long getGuid() {
        return guid;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
