/*
 * Carries one folder path string, set by the constructor or copied by fromObject from another
 * instance of this class.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks the service to create an archive destination in a folder of this computer (the authority records the
 * folder's computer).
 */
public class CreateFolderArchiveRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 458688033292548481L;

    /**
     * Null after the no-argument constructor.
     */
    private String path;

    public CreateFolderArchiveRequestMessage() {
    }

    public CreateFolderArchiveRequestMessage(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public void fromObject(Object o) {
        // Unchecked cast, so any other type throws ClassCastException; super.fromObject is not
        // called.
        this.path = ((CreateFolderArchiveRequestMessage) o).path;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
