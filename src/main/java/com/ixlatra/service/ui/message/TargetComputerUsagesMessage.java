/*
 * A service message carrying a list of TargetComputerUsage entries that tell which computers back
 * up to which.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.TargetComputerUsage;

import java.util.List;

/**
 * Which computers back up to which, sent to the desktop.
 */
public class TargetComputerUsagesMessage extends AbstractServiceMessage {

    private static final long serialVersionUID = -6334877468865740659L;

    /**
     * The list is stored as passed, not copied, so changes the sender makes afterwards show in the
     * message. It is null in a default-built message.
     */
    private List<TargetComputerUsage> targetComputerUsages;

    public TargetComputerUsagesMessage() {
    }

    public TargetComputerUsagesMessage(List<TargetComputerUsage> targetComputerUsages) {
        this.targetComputerUsages = targetComputerUsages;
    }

    public List<TargetComputerUsage> getTargetComputerUsages() {
        return this.targetComputerUsages;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ targetComputerUsages=" + this.targetComputerUsages + " ]";
    }
}
