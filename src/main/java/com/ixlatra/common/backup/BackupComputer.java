/*
 * Wraps a Computer so it can serve as a backup identity. Identity, address, flags and
 * connection-state calls pass straight through to the wrapped computer. Manifest path, allotted
 * bytes, version count and resume time live only on the wrapper. The connection-state setters
 * write through to the wrapped object, so anything else holding the same Computer instance sees
 * those changes.
 */
package com.ixlatra.common.backup;

import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.util.Properties;

/**
 * This wrapper exposes a selected subset of the computer object.
 */
public class BackupComputer implements IBackupIdentity, IComputer, Serializable {

    private static final long serialVersionUID = 7635643737652531579L;

    /**
     * Every delegating method reads this reference, so constructing the wrapper with null makes
     * the first such call throw NullPointerException.
     */
    private final Computer computer;
    /**
     * These per-backup values are kept on the wrapper and never copied to the computer, so a new
     * wrapper around the same computer starts again from the defaults.
     */
    private String manifestPath;
    /**
     * Stays 0 until setAllotted is called.
     */
    private long allotted = 0L;
    private boolean allottedForAllRelated;
    private int numVersions;
    private long resumeTime;

    public BackupComputer(Computer computer) {
        this.computer = computer;
    }

    public Computer getComputer() {
        return this.computer;
    }

    @Override
    public String getKey() {
        // Concatenating with the empty string gives the decimal text of the guid, for example guid
        // 42 becomes "42".
        return "" + this.getGuid();
    }

    public boolean isSource() {
        // A child computer answers with its target flag and any other computer with its source
        // flag. For example, a child whose isTarget is true and isSource false reports true here.
        boolean using = false;
        if (this.computer.isChild()) {
            using = this.computer.isTarget();
        } else {
            using = this.computer.isSource();
        }
        return using;
    }

    public boolean isTarget() {
        return this.computer.isTarget();
    }

    public long getAllotted() {
        return this.allotted;
    }

    public String getManifestPath() {
        return this.manifestPath;
    }

    public void setAllotted(long allotted, boolean allRelated) {
        // Both values are replaced together, so the flag always belongs to the amount last set.
        this.allotted = allotted;
        this.allottedForAllRelated = allRelated;
    }

    public boolean isAllottedForAllRelated() {
        return this.allottedForAllRelated;
    }

    public void setManifestPath(String path) {
        this.manifestPath = path;
    }

    @Override
    public long getGuid() {
        return this.computer.getGuid();
    }

    @Override
    public Long getParentGuid() {
        return this.computer.getParentGuid();
    }

    @Override
    public boolean isChild() {
        return this.computer.isChild();
    }

    @Override
    public String getAddress() {
        return this.computer.getAddress();
    }

    @Override
    public String getFullAddress() {
        return this.computer.getFullAddress();
    }

    @Override
    public int getPort() {
        return this.computer.getPort();
    }

    @Override
    public String toString() {
        // hashCode is not overridden here, so two wrappers around the same computer print
        // different identity numbers.
        StringBuffer buffer = new StringBuffer();

        buffer.append(LangUtils.getClassShortName(this.getClass()));
        buffer.append("@");
        buffer.append(this.hashCode());

        buffer.append("[ ");
        buffer.append("guid=").append(getGuid());
        Long parentGuid = getParentGuid();
        // A null parent guid is left out of the text rather than printed as null.
        if (parentGuid != null) {
            buffer.append(", parentGuid=").append(parentGuid);
        }
        buffer.append(", name=").append(getName());
        buffer.append(", userId=").append(getUserId());
        buffer.append(", target=").append(this.isTarget());
        buffer.append(", isAvailableTarget=").append(this.isAvailableTarget());
        buffer.append(", source=").append(this.isSource());
        buffer.append(", manifestPath=").append(getManifestPath());
        buffer.append(", allotted=").append(getAllotted());
        buffer.append(", allottedForAllRelated=").append(isAllottedForAllRelated());
        buffer.append(" ]");

        return buffer.toString();
    }

    @Override
    public String getName() {
        return this.computer.getName();
    }

    @Override
    public Properties getProperties() {
        return this.computer.getProperties();
    }

    @Override
    public int getUserId() {
        return this.computer.getUserId();
    }

    public boolean isAvailableTarget() {
        return this.computer.isAvailableTarget();
    }

    public boolean isConnected() {
        return this.computer.isConnected();
    }

    public boolean isHosted() {
        // Answers from the computer's isHost flag under a different name.
        return this.computer.isHost();
    }

    public boolean isDeleted() {
        return this.computer.isDeleted();
    }

    public boolean isCpc() {
        return this.computer.isCpc();
    }

    public boolean isOwn() {
        return this.computer.isOwn();
    }

    @Override
    public boolean isSelf() {
        return this.computer.isSelf();
    }

    @Override
    public int getNumVersions() {
        return this.numVersions;
    }

    @Override
    public void setNumVersions(int numVersions) {
        this.numVersions = numVersions;
    }

    /**
     * When backup to this computer resumes after a pause, 0 when it is not paused.
     */
    @Override
    public long getResumeTime() {
        return this.resumeTime;
    }

    @Override
    public void setResumeTime(long resumeTime) {
        this.resumeTime = resumeTime;
    }

    /**
     * Always null: a computer backs up under its own guid.
     */
    @Override
    public Long getSourceGuid() {
        return null;
    }

    /**
     * A storage server (the computer's STORAGE_SERVER flag).
     */
    @Override
    public boolean isServer() {
        // parseBoolean gives true only for "true" in any letter case, so a missing property or any
        // other value reads as false. A null Properties object would throw.
        return Boolean.parseBoolean(getProperties().getProperty(Property.STORAGE_SERVER));
    }

    @Override
    public long getOfferedBytesOnTarget() {
        return this.computer.getOfferedBytesOnTarget();
    }

    @Override
    public long getConnectedTimeInMillis() {
        return this.computer.getConnectedTimeInMillis();
    }

    @Override
    public void setConnectedTimeInMillis(long connectedTimeInMillis) {
        // This and the other connection-state setters below write to the wrapped computer, unlike
        // setNumVersions and setResumeTime, which keep their value on the wrapper.
        this.computer.setConnectedTimeInMillis(connectedTimeInMillis);
    }

    @Override
    public DisconnectedCode getDisconnectedCode() {
        return this.computer.getDisconnectedCode();
    }

    @Override
    public void setDisconnectedCode(DisconnectedCode disconnectedCode) {
        this.computer.setDisconnectedCode(disconnectedCode);
    }

    @Override
    public long getReconnectTime() {
        return this.computer.getReconnectTime();
    }

    @Override
    public void setReconnectTime(long reconnectTime) {
        this.computer.setReconnectTime(reconnectTime);
    }

    @Override
    public boolean isRestoreServer() {
        return this.computer.isRestoreServer();
    }

}
