/*
 * Request naming a folder path; there is no setter, so the path comes only from the constructor or
 * fromObject, and the no-argument constructor leaves it null. getRemoteId returns the
 * serialVersionUID.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

public class CreateFolderRequestMessage extends RequestMessage implements
        IServiceMessage {

    private static final long serialVersionUID = 1869871446340826103L;

    private String path;

    public CreateFolderRequestMessage() {
    }

    public CreateFolderRequestMessage(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public void fromObject(Object o) {
        final CreateFolderRequestMessage msg = (CreateFolderRequestMessage) o;
        this.path = msg.path;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
