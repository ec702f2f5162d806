/*
 * Base of the file transfer requests: it holds the protocol version, transfer id and module name
 * that every request carries. Its fromObject copies them from a rebuilt message of the same kind,
 * and subclasses call it before copying their own fields.
 */
package com.ixlatra.common.filetransfer.message;

import com.renrilin.peer.message.PeerRequestMessage;

/**
 * A request of a file transfer: the protocol version, the transfer it belongs to and the module it reads.
 */
public abstract class AFileTransferRequestMessage extends PeerRequestMessage implements IFileTransferMessage {

    private static final long serialVersionUID = 3458043281433707377L;

    private byte protocolVersion;
    private long transferId;
    private String moduleName;

    /**
     * Leaves every field at its default until fromObject fills them.
     */
    protected AFileTransferRequestMessage() {
    }

    protected AFileTransferRequestMessage(byte protocolVersion, long transferId, String moduleName) {
        this.protocolVersion = protocolVersion;
        this.transferId = transferId;
        this.moduleName = moduleName;
    }

    public byte getProtocolVersion() {
        return protocolVersion;
    }

    public long getTransferId() {
        return transferId;
    }

    public String getModuleName() {
        return moduleName;
    }

    @Override
    public void fromObject(Object obj) {
        // A message of any other class throws ClassCastException here.
        final AFileTransferRequestMessage msg = (AFileTransferRequestMessage) obj;
        this.protocolVersion = msg.protocolVersion;
        this.transferId = msg.transferId;
        this.moduleName = msg.moduleName;
    }
}
