/*
 * Base of the file transfer responses, holding the protocol version and transfer id. Its
 * fromObject first lets the peer response base copy its own state, then copies these two, and
 * subclasses chain their fields after it.
 */
package com.ixlatra.common.filetransfer.message;

import com.renrilin.peer.message.PeerResponseMessage;

/**
 * An answer of the serving side of a file transfer, with the errors that made the request fail.
 */
public abstract class AFileTransferResponseMessage extends PeerResponseMessage implements IFileTransferMessage {

    private static final long serialVersionUID = 1517690776771431889L;

    private byte protocolVersion;
    private long transferId;

    protected AFileTransferResponseMessage() {
    }

    protected AFileTransferResponseMessage(byte protocolVersion, long transferId) {
        this.protocolVersion = protocolVersion;
        this.transferId = transferId;
    }

    public byte getProtocolVersion() {
        return protocolVersion;
    }

    public long getTransferId() {
        return transferId;
    }

    @Override
    public void fromObject(Object obj) {
        // Runs first, so the base state is in place before the fields of this class and its
        // subclasses.
        super.fromObject(obj);
        final AFileTransferResponseMessage msg = (AFileTransferResponseMessage) obj;
        this.protocolVersion = msg.protocolVersion;
        this.transferId = msg.transferId;
    }
}
