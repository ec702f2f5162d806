/*
 * Requests the free space at one path; the answer is GetFreeSpaceResponseMessage, which echoes the
 * path back with the byte count.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.io.path.Path;
import com.renrilin.messaging.message.Message;

/**
 * Asks for the free space at a path.
 */
public class GetFreeSpaceMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = -1228399958850305529L;

    private Path path;

    /**
     * The no-argument form leaves path null.
     */
    public GetFreeSpaceMessage() {
    }

    public GetFreeSpaceMessage(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return this.path;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ path=" + this.path + " ]";
    }
}
