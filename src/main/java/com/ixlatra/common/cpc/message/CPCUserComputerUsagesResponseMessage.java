/*
 * Answer carrying a list of TargetComputerUsage. Unlike the social network message, the list has
 * no default, so a no-arg instance returns null from getUsages until fromObject copies the other
 * instance's list reference. toString prints the whole list.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.TargetComputerUsage;
import java.util.List;

/**
 * The authority's answer with the user's computer usages (which computer backs up to which).
 */
public class CPCUserComputerUsagesResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = 4002585891891318601L;

    private List<TargetComputerUsage> usages;

    public CPCUserComputerUsagesResponseMessage() {
    }

    public CPCUserComputerUsagesResponseMessage(List<TargetComputerUsage> usages) {
        this.usages = usages;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public List<TargetComputerUsage> getUsages() {
        return this.usages;
    }

    @Override
    public void fromObject(Object o) {
        // Copies the inherited response state before the list.
        super.fromObject(o);
        final CPCUserComputerUsagesResponseMessage msg = (CPCUserComputerUsagesResponseMessage) o;
        this.usages = msg.usages;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + "usages=" + this.usages + "]";
    }
}
