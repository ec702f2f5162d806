/*
 * Carries the roots of the service's computer's file systems back to the requester; fromObject
 * takes the base fields before the roots.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.os.file.RemotePath;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The roots of the file systems of the service's computer (and selected roots that are gone).
 */
public class GetRootPathsResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -398945938642050647L;

    private Collection<RemotePath> roots;

    /**
     * The no-argument form leaves roots null.
     */
    public GetRootPathsResponseMessage() {
    }

    public GetRootPathsResponseMessage(Collection<RemotePath> roots) {
        // The ArrayList copy also means later changes to the caller's collection do not reach the
        // message; a null argument throws NullPointerException.
        this.roots = new ArrayList<RemotePath>(roots); // a copy: a map's values() view does not serialize
    }

    public Collection<RemotePath> getRoots() {
        return this.roots;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final GetRootPathsResponseMessage msg = (GetRootPathsResponseMessage) o;
        this.roots = msg.roots;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ roots=" + this.roots + " ]";
    }
}
