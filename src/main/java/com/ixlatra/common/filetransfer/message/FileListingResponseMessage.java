/*
 * Carries a file listing as the answer to a file transfer request, with the protocol version and
 * transfer id kept by the base response class.
 */
package com.ixlatra.common.filetransfer.message;

import com.ixlatra.common.filetransfer.FileListing;

public class FileListingResponseMessage extends AFileTransferResponseMessage {

    private static final long serialVersionUID = -7285447357930354018L;
    private FileListing fileListing;

    public FileListingResponseMessage() {
        super();
    }

    public FileListingResponseMessage(byte protocolVersion, long transferId) {
        super(protocolVersion, transferId);
    }

    /**
     * Every instance reports the same value here: the class's serialization id.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }

    public FileListing getFileListing() {
        return fileListing;
    }

    public void setFileListing(FileListing fileListing) {
        this.fileListing = fileListing;
    }

    @Override
    public void fromObject(Object obj) {
        super.fromObject(obj);
        // The cast throws ClassCastException unless obj is this class; base fields are copied
        // first.
        FileListingResponseMessage local = (FileListingResponseMessage) obj;
        this.fileListing = local.fileListing;
    }
}
