/*
 * A peer message holding one config as XML text, marked as both a source and a target message so
 * either side may send it; getRemoteId gives its type id.
 */
package com.ixlatra.common.peer.message;

import com.renrilin.peer.message.PeerMessage;

/**
 * A computer's RemoteServiceConfig (as XML), sent to a computer it backs up with.
 */
public class RemoteServiceConfigMessage extends PeerMessage implements ISourceMessage, ITargetMessage {

    private static final long serialVersionUID = -1318736520488254313L;

    private String configXml;

    public RemoteServiceConfigMessage() {
    }

    public RemoteServiceConfigMessage(String configXml) {
        this.configXml = configXml;
    }

    public String getConfigXml() {
        return configXml;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
