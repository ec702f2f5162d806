/*
 * Carries the folders found for a LoadRemotePathRequestMessage as a list; fromObject takes the
 * base fields before the list.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.os.file.RemotePath;
import java.util.List;

/**
 * The answer to LoadRemotePathRequestMessage: the folders found.
 */
public class LoadRemotePathResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -1833349733107933717L;

    private List<RemotePath> paths;

    /**
     * The no-argument form leaves paths null.
     */
    public LoadRemotePathResponseMessage() {
    }

    public LoadRemotePathResponseMessage(List<RemotePath> paths) {
        // Unlike GetRootPathsResponseMessage, the list is kept as passed, not copied, so it stays
        // shared with the caller.
        this.paths = paths;
    }

    public List<RemotePath> getPaths() {
        return this.paths;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final LoadRemotePathResponseMessage msg = (LoadRemotePathResponseMessage) o;
        this.paths = msg.paths;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ paths=" + this.paths + " ]";
    }
}
