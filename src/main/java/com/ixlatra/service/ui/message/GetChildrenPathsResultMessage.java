/*
 * Returns one batch of a folder's children together with the folder's full child count, so the
 * requester can tell whether more batches remain. fromObject calls the base first and then takes
 * both fields.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.os.file.RemotePath;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The answer to GetChildrenPathsMessage: the children of the folder (one batch of them) and how many it has in all.
 */
public class GetChildrenPathsResultMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -1113154408943535407L;

    private Collection<RemotePath> children;
    private int totalCount;

    public GetChildrenPathsResultMessage() {
    }

    public GetChildrenPathsResultMessage(Collection<RemotePath> children) {
        // With no total given, the batch is taken to be everything: 5 children give totalCount 5;
        // a null collection throws NullPointerException here.
        this(children, children.size());
    }

    public GetChildrenPathsResultMessage(Collection<RemotePath> children, int totalCount) {
        this.children = new ArrayList<RemotePath>(children); // a copy: a map's values() view does not serialize
        this.totalCount = totalCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public Collection<RemotePath> getChildren() {
        return this.children;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final GetChildrenPathsResultMessage msg = (GetChildrenPathsResultMessage) o;
        this.children = msg.children;
        this.totalCount = msg.totalCount;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // totalCount is not included in the text.
        return super.toString() + "[ children=" + this.children + " ]";
    }
}
