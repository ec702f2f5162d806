/*
 * Returns the list of per-computer usages to the desktop; the list starts empty, so a fresh
 * message never yields null unless a caller sets null.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.TargetComputerUsage;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to UserComputerUsagesRequestMessage: how much each of the user's computers stores on the others, as the
 * authority counts it.
 */
public class UserComputerUsagesResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -6974336952131606099L;

    private List<TargetComputerUsage> usages = new ArrayList<TargetComputerUsage>();

    public List<TargetComputerUsage> getUsages() {
        return usages;
    }

    public void setUsages(List<TargetComputerUsage> usages) {
        this.usages = usages;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        // Takes the other message's list itself, not a copy, so later changes to either list show
        // in both messages.
        this.usages = ((UserComputerUsagesResponseMessage) o).usages;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
