/*
 * A request that carries, besides the module and transfer, the path whose listing is wanted;
 * fromObject copies that path after the base fields.
 */
package com.ixlatra.common.filetransfer.message;

/**
 * Asks for the listing of a path of a module.
 */
public class FileListingRequestMessage extends AFileTransferRequestMessage {

    private static final long serialVersionUID = -4359985447146226969L;

    private String sourcePath;

    public FileListingRequestMessage() {
    }

    public FileListingRequestMessage(byte protocolVersion, long transferId, String moduleName, String sourcePath) {
        super(protocolVersion, transferId, moduleName);
        this.sourcePath = sourcePath;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    @Override
    public void fromObject(Object obj) {
        super.fromObject(obj);
        this.sourcePath = ((FileListingRequestMessage) obj).sourcePath;
    }

    /**
     * The id of this message type, its serialVersionUID, as in every message here.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }
}
