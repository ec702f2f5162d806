/*
 * Requests the file system roots of the service's computer, with a backup set id and its selection
 * rules so each root can come back marked by them; fromObject copies both fields from another
 * instance.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks for the roots of the file systems of the service's computer, marked by the selection rules of a backup set.
 */
public class GetRootPathsMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 634754236387436813L;

    /**
     * A boxed Long, unlike the long in GetChildrenPathsMessage, so it can be null when no backup
     * set is given.
     */
    private Long backupSetId;
    private PathSelectionRules rules;

    public GetRootPathsMessage() {
    }

    public GetRootPathsMessage(Long backupSetId, PathSelectionRules rules) {
        this.backupSetId = backupSetId;
        this.rules = rules;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    public PathSelectionRules getRules() {
        return rules;
    }

    @Override
    public void fromObject(Object o) {
        final GetRootPathsMessage msg = (GetRootPathsMessage) o;
        this.backupSetId = msg.backupSetId;
        this.rules = msg.rules;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
