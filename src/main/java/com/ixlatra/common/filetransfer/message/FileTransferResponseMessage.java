/*
 * The closing response of one file's data; completed starts false and changes only through
 * setCompleted, and fromObject copies it after the base fields.
 */
package com.ixlatra.common.filetransfer.message;

/**
 * Ends the data of one file: whether all of it was sent.
 */
public class FileTransferResponseMessage extends AFileTransferResponseMessage {

    private static final long serialVersionUID = 3263426141655352717L;

    private boolean completed;

    public FileTransferResponseMessage() {
    }

    /**
     * Leaves completed false; call setCompleted(true) before sending when all the data went out.
     */
    public FileTransferResponseMessage(byte protocolVersion, long transferId) {
        super(protocolVersion, transferId);
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    @Override
    public void fromObject(Object obj) {
        super.fromObject(obj);
        this.completed = ((FileTransferResponseMessage) obj).completed;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
