/*
 * Adds a long guid to the base response through a setter, 0 until set; toString appends it.
 */
package com.ixlatra.service.ui.message;

/**
 * The answer to CreateFolderArchiveRequestMessage: the guid of the new archive's computer.
 */
public class CreateFolderArchiveResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 1967026158860737289L;

    private long guid;

    public long getGuid() {
        return guid;
    }

    public void setGuid(long guid) {
        this.guid = guid;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        // Runs after super.fromObject, so the base response fields are in place before the guid is
        // taken.
        this.guid = ((CreateFolderArchiveResponseMessage) o).guid;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ guid=" + guid + " ]";
    }
}
