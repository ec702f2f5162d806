/*
 * Wraps one Computer record, which may be absent, so that desktop views can read it and get fixed
 * defaults when it is missing. Each accessor checks for a missing computer and returns null, 0,
 * false or an empty value; each setter then does nothing. Alongside the record it keeps a
 * connection discovery status and the set of restore target guids built from usage records with
 * addUsage and emptied with clearUsages. compareTo gives lists a fixed order, and
 * getDestinationType picks a label text from this computer's flags and from the app and user
 * singletons.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.net.ConnectionDiscoveryStatus;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.service.CPText;
import com.renrilin.crypto.MD5Value;
import com.renrilin.messaging.ILocation;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.eclipse.swt.graphics.Image;

public class ComputerModel extends Model implements IComputer, Comparable<ComputerModel> {

    /**
     * Null while the model is empty, until setComputer or the one-argument constructor supplies a
     * record; isEmpty reports exactly this.
     */
    private Computer computer;
    private ConnectionDiscoveryStatus connectionDiscoveryStatus;
    /**
     * Target guids gathered from usages; as a set it keeps one entry per guid however often a
     * usage repeats it.
     */
    private final Set<Long> restoreTargets = new HashSet<Long>();

    public ComputerModel() {
    }

    public ComputerModel(Computer computer) {
        this.computer = computer;
    }

    @Override
    public String getName() {
        return computer != null ? computer.getName() : null;
    }

    public String getDisplayName() {
        // hasValue treats both null and an empty name as missing, so an unnamed computer shows its
        // address instead.
        if (!LangUtils.hasValue(getName())) {
            return getAddress();
        } else {
            return getName();
        }
    }

    @Override
    public String getAddress() {
        return computer != null ? computer.getAddress() : null;
    }

    @Override
    public String getFullAddress() {
        return computer != null ? computer.getFullAddress() : null;
    }

    /**
     * The public address with its port, as the computer reported it; null when it has none.
     */
    public String getPublicFullAddress() {
        return computer != null ? computer.getPublicAddress() : null;
    }

    public String getPublicDisplayAddress() {
        if (computer != null) {
            ILocation pubLoc = computer.getPublicLocation();
            if (pubLoc != null) {
                String address = pubLoc.getAddress();
                if (LangUtils.hasValue(address)) {
                    int port = pubLoc.getPort();
                    // A port of 0 or below is treated as unset, and the bare address is returned.
                    if (port > 0) {
                        return address + ':' + port;
                    } else {
                        return address;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public int getPort() {
        return computer != null ? computer.getPort() : 0;
    }
    
    @Override
    public Properties getProperties() {
        // An empty model hands out a new empty Properties each time, so any change to it is lost.
        return computer != null ? computer.getProperties() : new Properties();
    }

    @Override
    public long getGuid() {
        return computer != null ? computer.getGuid() : 0;
    }

    @Override
    public Long getParentGuid() {
        // An empty model reports 0L, not null, even though the return type is boxed.
        return computer != null ? computer.getParentGuid() : 0L;
    }

    @Override
    public boolean isChild() {
        return computer != null ? computer.isChild() : false;
    }

    @Override
    public int getUserId() {
        return computer != null ? computer.getUserId() : 0;
    }

    @Override
    public boolean isSource() {
        return computer != null ? computer.isSource() : false;
    }

    /**
     * Whether this computer is a destination of this one.
     */
    public boolean isTarget() {
        return computer != null && computer.isTarget();
    }

    @Override
    public boolean isAvailableTarget() {
        // The self computer never counts as an available target, even when the record says it is
        // one.
        return computer != null ? (!computer.isSelf() && computer.isAvailableTarget()) : false;
    }

    @Override
    public long getOfferedBytesOnTarget() {
        return computer != null ? computer.getOfferedBytesOnTarget() : 0;
    }

    @Override
    public void setConnectedTimeInMillis(long connectedTimeInMillis) {
        // Without a record there is nothing to hold the value, so the call is silently dropped.
        if (!isEmpty()) {
            computer.setConnectedTimeInMillis(connectedTimeInMillis);
        }
    }

    @Override
    public DisconnectedCode getDisconnectedCode() {
        return computer != null ? computer.getDisconnectedCode() : DisconnectedCode.NONE;
    }

    @Override
    public void setDisconnectedCode(DisconnectedCode dcode) {
        if (!isEmpty()) {
            computer.setDisconnectedCode(dcode);
        }
    }

    @Override
    public long getReconnectTime() {
        return computer != null ? computer.getReconnectTime() : 0;
    }

    @Override
    public void setReconnectTime(long time) {
        if (!isEmpty()) {
            computer.setReconnectTime(time);
        }
    }

    @Override
    public boolean isDeleted() {
        return computer != null ? computer.isDeleted() : false;
    }

    public boolean isConnected() {
        return computer != null ? computer.isConnected() : false;
    }

    public Image getConnectedImage() {
        // The image name follows the live connection state; an empty model counts as disconnected
        // and gets the gray one.
        String name = isConnected() ? "computer_dot_green" : "computer_dot_gray";
        Image image = CPImage.getImage(name);
        return image;
    }

    @Override
    public long getConnectedTimeInMillis() {
        return !isEmpty() ? computer.getConnectedTimeInMillis() : 0;
    }

    public void setComputer(Computer computer) {
        this.computer = computer;
    }

    @Override
    public boolean isSelf() {
        return computer != null ? computer.isSelf() : false;
    }

    @Override
    public boolean isCpc() {
        return computer != null ? computer.isCpc() : false;
    }

    @Override
    public boolean isRestoreServer() {
        return computer != null ? computer.isRestoreServer() : false;
    }

    public String getFriendCode() {
        // Returns the stored backup code as is, with none of the fallback that getBackupCode
        // applies.
        return computer != null ? computer.getBackupCode() : null;
    }

    public boolean isOwn() {
        return computer != null ? computer.isOwn() : false;
    }

    public Collection<Long> getRestoreTargets() {
        // Hands out a copy, so callers cannot change the model's set.
        return new ArrayList<Long>(restoreTargets);
    }

    public void addUsage(TargetComputerUsage usage) {
        // The usage must name this computer as its source; this is checked only when assertions
        // are enabled.
        assert (usage.getSourceGuid() == computer.getGuid());
        restoreTargets.add(usage.getTargetGuid());
    }

    public void clearUsages() {
        restoreTargets.clear();
    }

    /*
     * Order: 1. me 2. CP servers 3. by name 4. by hash code
     */
    @Override
    public int compareTo(ComputerModel another) {
        if (another == null) {
            return 1;
        }
        // Equal guids mean equal order, whatever the other fields hold, so two empty models (both
        // guid 0) compare as equal.
        if (getGuid() == another.getGuid()) {
            return 0;
        }

        // Sort me to the top
        int compare = new Boolean(another.isSelf()).compareTo(Boolean.valueOf(isSelf()));
        if (compare != 0) {
            return compare;
        }

        // Sort CP Servers to the top
        compare = new Boolean(another.isCpc()).compareTo(Boolean.valueOf(isCpc()));
        if (compare != 0) {
            return compare;
        }

        // Names decide only when both are set, and the comparison is case-sensitive; otherwise the
        // order falls through to the hash codes.
        if (LangUtils.hasValue(getName()) && LangUtils.hasValue(another.getName())) {
            compare = getName().compareTo(another.getName());
            if (compare != 0) {
                return compare;
            }
        }
        // Neither this class nor Model overrides hashCode, so the last tie-break uses identity
        // hashes: the order is fixed for each instance but has no meaning, and it is 0 only when
        // two hashes collide.
        return new Integer(hashCode()).compareTo(new Integer(another.hashCode()));
    }

    public Computer getComputerObject() {
        return computer;
    }

    public boolean isEmpty() {
        return computer == null;
    }

    public String getBackupCode() {
        if (computer != null) {
            String code = computer.getBackupCode();
            // In a development environment, a computer with no backup code gets a fixed literal
            // code instead of an empty one.
            if (!LangUtils.hasValue(code) && SystemProperties.isDevEnv()) {
                code = "QWERTY";
            }
            return code;
        }
        return null;
    }

    public MD5Value getPrivateKeyChecksum() {
        MD5Value md5 = computer != null ? computer.getDataKeyChecksum() : null;
        return md5;
    }

    public ConnectionDiscoveryStatus getConnectionDiscoveryStatus() {
        return connectionDiscoveryStatus;
    }

    public void setConnectionDiscoveryStatus(ConnectionDiscoveryStatus connectionDiscoveryStatus) {
        this.connectionDiscoveryStatus = connectionDiscoveryStatus;
    }

    /**
     * Get the text to describe the destination (folder, online, friend or computer)
     */
    public String getDestinationType() {
        // Self and unavailable computers are not valid destinations; they trip an assertion and,
        // with assertions off, return null.
        if (isSelf()) {
            assert(false);
            return null;
        }
        if (!isAvailableTarget()) {
            assert (false);
            return null;
        }
        // If this computer is a child then our destination is a folder
        if (isChild()) {
            return CPText.getString("Backup.Destination.Type.folder");
        }

        // If our destination is a CP server then our destination is online
        if (isCpc()) {
            return CPText.getString("Backup.Destination.Type.online");
        }

        // Both singletons must already exist for this call to work.
        boolean pro = AppModel.getInstance().isProClient();
        boolean autoOfferSelf = UserListModel.getInstance().getMyUser().isAutoOfferSelf();

        // If we are not backing up to our own account and we are not pro then our destination is a friend
        if (!isOwn() && !pro) {
            return CPText.getString("Backup.Destination.Type.friend");
        }

        // If we are pro and we are not both the source and target of the backup
        if (pro && (!isOwn() || !autoOfferSelf)) {
            return CPText.getString("Backup.Destination.Type.online");
        }

        // The remaining scenario is standard backup (single source and target)
        return CPText.getString("Backup.Destination.Type.computer");
    }

    @Override
    public String toString() {
        // Returns the literal text "null" for an empty model, so logging never gets a null.
        return (computer != null) ? computer.toString() : "null";
    }

}
