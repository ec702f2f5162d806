/*
 * A peer message with two longs, the sender's version and the oldest version it accepts, marked as
 * both a source and a target message; toString appends both to the base text.
 */
package com.ixlatra.common.peer.message;

import com.renrilin.peer.message.PeerMessage;

/**
 * The version exchange that opens a connection between two computers: each tells its version and
 * the oldest version it still works with. Both ends send it, as source and as target.
 */
public class VersionMessage extends PeerMessage implements ISourceMessage, ITargetMessage {

    private static final long serialVersionUID = -4187352810437617394L;

    /**
     * A build time, the form CPFormatter.formatVersionNumber renders.
     */
    private long version;

    private long minimumVersion;

    public VersionMessage() {
    }

    public VersionMessage(long version, long minimumVersion) {
        this.version = version;
        this.minimumVersion = minimumVersion;
    }

    public long getVersion() {
        return version;
    }

    public long getMinimumVersion() {
        return minimumVersion;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "version=" + version + ", minimumVersion=" + minimumVersion;
    }
}
