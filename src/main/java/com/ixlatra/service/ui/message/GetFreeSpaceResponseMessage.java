/*
 * Answers a free-space request with the path asked about and the free bytes of its volume; echoing
 * the path lets a requester with several requests out tell the answers apart. fromObject takes the
 * base fields before these two.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.io.path.Path;

/**
 * The free space, in bytes, of the volume that holds a path, the answer to GetFreeSpaceMessage.
 */
public class GetFreeSpaceResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -4790879400855634300L;

    private Path path;
    private long freeSpace;

    public GetFreeSpaceResponseMessage() {
    }

    public GetFreeSpaceResponseMessage(Path path, long freeSpace) {
        this.path = path;
        // freeSpace is a byte count stored as given, with no check on its sign.
        this.freeSpace = freeSpace;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final GetFreeSpaceResponseMessage msg = (GetFreeSpaceResponseMessage) o;
        this.path = msg.path;
        this.freeSpace = msg.freeSpace;
    }

    public Path getPath() {
        return path;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ path=" + this.path + ", freeSpace=" + this.freeSpace + " ]";
    }
}
