/*
 * Reports a list of missing-parent items under a sync timestamp, kept in slot 1 of the inherited
 * array.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.manifest.Manifest;

import java.util.List;

public final class MissingParentMessage extends ABackupSyncMessage implements IBackupClientSyncMessage {

    private static final long serialVersionUID = 253561661802961823L;
    private static final int PARENTS = 1;

    public MissingParentMessage() {

    }

    public MissingParentMessage(long syncTimestamp, List<Manifest.MissingParentItem> missingParents) {
        super(new Object[]{syncTimestamp, missingParents});
    }

    @SuppressWarnings("unchecked")
    public List<Manifest.MissingParentItem> getMissingParentItems() {
        // This cast is unchecked, so a list holding another element type fails only when the
        // caller uses its elements.
        return (List<Manifest.MissingParentItem>) super.get(PARENTS);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
