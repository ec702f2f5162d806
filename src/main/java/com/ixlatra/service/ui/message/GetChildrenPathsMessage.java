/*
 * Requests the children of a folder on the service's computer, either all at once or one page at a
 * time. The one-argument constructor asks for every child with no backup set or rules; the
 * five-argument one adds a backup set id, its selection rules and a window of startIndex and
 * batchSize. fromObject copies every request field from another instance.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks for the children of a folder on the service's computer (a batch of them, from startIndex, marked by the
 * selection rules of a backup set, when those are given).
 */
public class GetChildrenPathsMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -8636635246963764039L;

    private Path parentPath;
    private long backupSetId;
    private PathSelectionRules rules;
    private int startIndex;
    /**
     * Integer.MAX_VALUE by default, so a request that sets no batch size asks for all children in
     * one batch.
     */
    private int batchSize = Integer.MAX_VALUE;

    public GetChildrenPathsMessage() {
    }

    public GetChildrenPathsMessage(Path parentPath) {
        this.parentPath = parentPath;
    }

    public GetChildrenPathsMessage(long backupSetId, PathSelectionRules rules, Path parentPath, int startIndex, int batchSize) {
        this.backupSetId = backupSetId;
        this.rules = rules;
        this.parentPath = parentPath;
        this.startIndex = startIndex;
        this.batchSize = batchSize;
    }

    public long getBackupSetId() {
        return backupSetId;
    }

    public PathSelectionRules getRules() {
        return rules;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public Path getParentPath() {
        return this.parentPath;
    }

    @Override
    public void fromObject(Object o) {
        // The cast throws ClassCastException if o is of any other type.
        final GetChildrenPathsMessage msg = (GetChildrenPathsMessage) o;
        this.parentPath = msg.parentPath;
        this.backupSetId = msg.backupSetId;
        this.rules = msg.rules;
        this.startIndex = msg.startIndex;
        this.batchSize = msg.batchSize;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // backupSetId and rules are left out of the text.
        return super.toString() + "[ parentPath=" + this.parentPath + ", startIndex=" + this.startIndex + ", batchSize=" + this.batchSize + " ]";
    }
}
