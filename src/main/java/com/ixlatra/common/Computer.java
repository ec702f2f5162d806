/*
 * Holds one peer's identity and state. The guid is the peer id inherited from PeerLocation, and
 * plain fields keep the roles and counters. The flags and values named by IComputer.Property live
 * as strings in a Properties table. Every setter of those goes through setProperty, where null
 * removes the key, and every getter turns a missing key into a default: false, null, NONE or 0.
 * clone() gives each copy its own table, so changing one copy's flags leaves the other's alone.
 */
package com.ixlatra.common;

import com.renrilin.crypto.MD5Value;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.peer.PeerLocation;
import com.renrilin.utils.UniqueId;

import java.util.Properties;

/**
 * A computer of the social network: its guid and where its service can be reached, its user, name and backup roles
 * as the authority sends them, and its connection state as this computer sees it. The flags that
 * IComputer.Property names are kept in the computer's properties under those keys.
 */
public class Computer extends PeerLocation implements IComputer, Cloneable {

    private static final long serialVersionUID = -8121622460731587104L;

    private int userId;
    private String name;
    private Long parentGuid;
    private boolean source;
    private boolean target;
    private boolean availableTarget;
    private boolean deleted;
    private boolean host;
    private String backupCode;
    private MD5Value dataKeyChecksum;
    private long offeredBytesOnTarget;
    private long connectedTimeInMillis;
    /**
     * Created with the object, so property getters never meet a null table; clone() replaces it in
     * the copy.
     */
    private Properties properties = new Properties();
    private com.renrilin.crypto.X509PublicKey transportPublicKey;
    private boolean transportPublicKeyRequestable;

    /** The public key of the transport to this computer (the authority's); none makes it requestable again. */
    public void setTransportPublicKey(com.renrilin.crypto.X509PublicKey transportPublicKey) {
        this.transportPublicKey = transportPublicKey;
    }

    public void setTransportPublicKeyRequestable(boolean transportPublicKeyRequestable) {
        this.transportPublicKeyRequestable = transportPublicKeyRequestable;
    }

    /**
     * The guid goes to PeerLocation as the peer id that getGuid() returns.
     */
    public Computer(long guid) {
        super(guid);
    }

    public Computer(long guid, ILocation location) {
        super(guid, location);
    }

    /**
     * A new guid for this computer.
     */
    public static long generateId() {
        return UniqueId.generateId();
    }

    @Override
    public long getGuid() {
        return getPeerId();
    }

    @Override
    public int getUserId() {
        return this.userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * The name, or the address for a computer without a name (as the desktop's ComputerModel shows it).
     */
    public String getDisplayName() {
        // A name of only spaces counts as none, e.g. "  " shows the address instead.
        return this.name != null && this.name.trim().length() > 0 ? this.name : getAddress();
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The guid of the computer this one is a child of (e.g. a folder archive of it), null when it is none.
     */
    public Long getParentGuid() {
        return this.parentGuid;
    }

    /**
     * Any parent guid, even 0, makes this a child; only null does not.
     */
    public boolean isChild() {
        return this.parentGuid != null;
    }

    /**
     * True when this computer backs up to the computer of this object.
     */
    public boolean isTarget() {
        return this.target;
    }

    public void setTarget(boolean target) {
        this.target = target;
    }

    /**
     * True when the computer of this object backs up to this computer.
     */
    @Override
    public boolean isSource() {
        return this.source;
    }

    public void setSource(boolean source) {
        this.source = source;
    }

    /**
     * True when the computer offers itself to this computer as a backup target.
     */
    @Override
    public boolean isAvailableTarget() {
        return this.availableTarget;
    }

    public void setAvailableTarget(boolean availableTarget) {
        this.availableTarget = availableTarget;
    }

    @Override
    public boolean isDeleted() {
        return this.deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * True when the computer is a hosted (online) destination.
     */
    public boolean isHost() {
        return this.host;
    }

    public String getBackupCode() {
        return this.backupCode;
    }

    /** The code a friend gives to back up to this computer, as the authority assigns it. */
    public void setBackupCode(String backupCode) {
        this.backupCode = backupCode;
    }

    public MD5Value getDataKeyChecksum() {
        return this.dataKeyChecksum;
    }

    public void setDataKeyChecksum(MD5Value dataKeyChecksum) {
        this.dataKeyChecksum = dataKeyChecksum;
    }

    public long getOfferedBytesOnTarget() {
        return this.offeredBytesOnTarget;
    }

    /**
     * When this computer connected to it, 0 while not connected.
     */
    public long getConnectedTimeInMillis() {
        return this.connectedTimeInMillis;
    }

    public void setConnectedTimeInMillis(long connectedTimeInMillis) {
        this.connectedTimeInMillis = connectedTimeInMillis;
    }

    public boolean isConnected() {
        // Any positive time counts as connected, so 0 (the default) and negative values mean not
        // connected.
        return this.connectedTimeInMillis > 0;
    }

    @Override
    public Properties getProperties() {
        return this.properties;
    }

    @Override
    public boolean isSelf() {
        return getFlag(Property.SELF);
    }

    public void setSelf(boolean self) {
        setFlag(Property.SELF, self);
    }

    @Override
    public boolean isCpc() {
        return getFlag(Property.CPC);
    }

    public void setCpc(boolean cpc) {
        setFlag(Property.CPC, cpc);
    }

    @Override
    public boolean isOwn() {
        return getFlag(Property.OWN);
    }

    public void setOwn(boolean own) {
        setFlag(Property.OWN, own);
    }

    public boolean isRestoreServer() {
        return getFlag(Property.RESTORE_SERVER);
    }

    /**
     * The address ("host:port") the computer is reached at from outside its network, null when unknown.
     */
    public String getPublicAddress() {
        return this.properties.getProperty(Property.PUBLIC_ADDRESS);
    }

    public void setPublicAddress(String publicAddress) {
        setProperty(Property.PUBLIC_ADDRESS, publicAddress);
    }

    /**
     * A new Location is built from the stored text on every call; nothing stored gives null.
     */
    public Location getPublicLocation() {
        String publicAddress = getPublicAddress();
        return publicAddress != null ? new Location(publicAddress) : null;
    }

    public void setPublicLocation(Location publicLocation) {
        setPublicAddress(publicLocation != null ? publicLocation.getFullAddress() : null);
    }

    public DisconnectedCode getDisconnectedCode() {
        String code = this.properties.getProperty(Property.DISCONNECTED_CODE);
        // The stored text must be a constant name, since valueOf throws IllegalArgumentException
        // for any other; setDisconnectedCode stores name(), so its own values read back correctly.
        return code != null ? DisconnectedCode.valueOf(code) : DisconnectedCode.NONE;
    }

    public void setDisconnectedCode(DisconnectedCode disconnectedCode) {
        setProperty(Property.DISCONNECTED_CODE, disconnectedCode != null ? disconnectedCode.name() : null);
    }

    /**
     * When this computer tries to connect to it again, 0 when no retry is planned.
     */
    public long getReconnectTime() {
        String time = this.properties.getProperty(Property.RECONNECT_TIME);
        // Text that is not a number makes parseLong throw NumberFormatException.
        return time != null ? Long.parseLong(time) : 0;
    }

    public void setReconnectTime(long reconnectTime) {
        // Always stores a value, even "0", so this setter never removes the key; getReconnectTime
        // gives 0 either way.
        setProperty(Property.RECONNECT_TIME, String.valueOf(reconnectTime));
    }

    private boolean getFlag(String key) {
        // Boolean.parseBoolean gives true only for "true", ignoring case, so a missing key or any
        // other text reads as false.
        return Boolean.parseBoolean(this.properties.getProperty(key));
    }

    private void setFlag(String key, boolean value) {
        // A false flag is stored as "false" rather than removed; it reads the same as a missing
        // key.
        setProperty(key, String.valueOf(value));
    }

    private void setProperty(String key, String value) {
        if (value != null) {
            this.properties.setProperty(key, value);
        } else {
            // Removing instead of storing null is needed because Properties, a Hashtable, rejects
            // null values with a NullPointerException.
            this.properties.remove(key);
        }
    }

    /**
     * A copy with its own properties, to be changed without changing this one.
     */
    @Override
    public Object clone() {
        try {
            // super.clone() copies fields shallowly: primitives are copied, while the
            // dataKeyChecksum and transportPublicKey references are shared with the original.
            Computer copy = (Computer) super.clone();
            // Properties.clone() copies the table, and its string values cannot change, so the two
            // tables are independent.
            copy.properties = (Properties) this.properties.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            // Wrapped as unchecked so that clone() declares no exception; the class implements
            // Cloneable.
            throw new IllegalStateException(e);
        }
    }
}
