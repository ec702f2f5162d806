package com.ixlatra.service.ui.message;

import com.renrilin.io.path.Path;
import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks for the children of a folder on the service's computer.
 */
public class GetChildrenPathsMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -8636635246963764039L;

    private Path parentPath;

    public GetChildrenPathsMessage() {
    }

    public GetChildrenPathsMessage(Path parentPath) {
        this.parentPath = parentPath;
    }

    public Path getParentPath() {
        return this.parentPath;
    }

    @Override
    public void fromObject(Object o) {
        final GetChildrenPathsMessage msg = (GetChildrenPathsMessage) o;
        this.parentPath = msg.parentPath;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ parentPath=" + this.parentPath + " ]";
    }
}
