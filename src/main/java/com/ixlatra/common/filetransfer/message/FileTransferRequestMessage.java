/*
 * A request naming one source file, as a FileItem, and whether its data should come back
 * compressed; fromObject copies both after the base fields.
 */
package com.ixlatra.common.filetransfer.message;

import com.ixlatra.common.filetransfer.FileItem;

/**
 * Asks for the data of one file of a module, compressed on the wire or not.
 */
public class FileTransferRequestMessage extends AFileTransferRequestMessage {

    private static final long serialVersionUID = 6239657994930516337L;

    private FileItem sourceFile;
    private boolean compressed;

    public FileTransferRequestMessage() {
    }

    public FileTransferRequestMessage(byte protocolVersion, long transferId, String moduleName, FileItem sourceFile,
            boolean compressed) {
        super(protocolVersion, transferId, moduleName);
        this.sourceFile = sourceFile;
        // Asks for compressed blocks; each FileTransferDataMessage carries its own flag for
        // whether it is compressed.
        this.compressed = compressed;
    }

    public FileItem getSourceFile() {
        return sourceFile;
    }

    public boolean isCompressed() {
        return compressed;
    }

    @Override
    public void fromObject(Object obj) {
        super.fromObject(obj);
        final FileTransferRequestMessage msg = (FileTransferRequestMessage) obj;
        this.sourceFile = msg.sourceFile;
        this.compressed = msg.compressed;
    }

    /**
     * The id of this message type.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }
}
