/*
 * Holds everything the authority returns for a login. The constructor fills the identity, key and
 * social fields, and setters add the new guid, config, reauthorize interval and alert flags
 * afterwards. Success and errors come from CPCResponseMessage. fromObject copies every field from
 * another instance, including the base state, by reference, so both objects then share the same
 * licence, keys, social message and Properties. toString leaves out the keys and the password.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.auth.ILicense;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.messaging.security.ISecureMessage;

import java.util.Properties;

/**
 * The authority's answer to a CPCLoginMessage (login, register or re-authorization): on success the user, licence,
 * login key, data keys, password hash, social network and the authority's config; else the errors
 * (CPErrors.Login, CPErrors.Reauthorize), and a new guid when the authority gives this computer another identity.
 */
public class CPCLoginResponseMessage extends CPCResponseMessage implements ISecureMessage {

    /**
     * getRemoteId also returns this value, so it doubles as the message's remote id.
     */
    private static final long serialVersionUID = -1795372745398129557L;

    private int userId;

    private ILicense license;

    private DataKey loginKey;

    private DataKey dataKey;

    private SecureDataKey secureDataKey;

    private String password;

    private Long authDate;

    /**
     * Stays null unless setNewGuid is called, because the constructor never sets it.
     */
    private Long newGuid;

    /**
     * Starts as an empty message, so a no-arg instance still has a social network to read; the
     * full constructor replaces it with whatever it is given, null included.
     */
    private CPCSocialNetworkChangedMessage social = new CPCSocialNetworkChangedMessage();

    private Long configDate;

    private String configXml;

    /**
     * Zero until setReauthorizeInterval is called.
     */
    private long reauthorizeInterval;

    private boolean showReassignIdentityAlert;

    private boolean showDuplicateIdentityAlert;

    /**
     * Starts empty and has no setter. The sender fills it through getProperties, which hands out
     * this live object.
     */
    private Properties properties = new Properties();

    public CPCLoginResponseMessage() {
    }

    /**
     * The fields not taken here (newGuid, config, interval, alert flags) keep their defaults until
     * their setters run.
     */
    public CPCLoginResponseMessage(int userId, ILicense license, DataKey loginKey, DataKey dataKey,
            SecureDataKey secureDataKey, String password, Long authDate, CPCSocialNetworkChangedMessage social) {
        this.userId = userId;
        this.license = license;
        this.loginKey = loginKey;
        this.dataKey = dataKey;
        this.secureDataKey = secureDataKey;
        this.password = password;
        this.authDate = authDate;
        this.social = social;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public int getUserId() {
        return this.userId;
    }

    public ILicense getLicense() {
        return this.license;
    }

    public DataKey getLoginKey() {
        return this.loginKey;
    }

    public DataKey getDataKey() {
        return this.dataKey;
    }

    public SecureDataKey getSecureDataKey() {
        return this.secureDataKey;
    }

    public String getPassword() {
        return this.password;
    }

    public Long getAuthDate() {
        return this.authDate;
    }

    public Long getNewGuid() {
        return this.newGuid;
    }

    public void setNewGuid(Long newGuid) {
        this.newGuid = newGuid;
    }

    public CPCSocialNetworkChangedMessage getSocial() {
        return this.social;
    }

    public Long getConfigDate() {
        return this.configDate;
    }

    public String getConfigXml() {
        return this.configXml;
    }

    /**
     * The authority's config as it stores it for this computer (null date: it has none).
     */
    public void setConfig(Long configDate, String configXml) {
        this.configDate = configDate;
        this.configXml = configXml;
    }

    public long getReauthorizeInterval() {
        return this.reauthorizeInterval;
    }

    public void setReauthorizeInterval(long reauthorizeInterval) {
        this.reauthorizeInterval = reauthorizeInterval;
    }

    public boolean isShowReassignIdentityAlert() {
        return this.showReassignIdentityAlert;
    }

    public void setShowReassignIdentityAlert(boolean showReassignIdentityAlert) {
        this.showReassignIdentityAlert = showReassignIdentityAlert;
    }

    public boolean isShowDuplicateIdentityAlert() {
        return this.showDuplicateIdentityAlert;
    }

    public void setShowDuplicateIdentityAlert(boolean showDuplicateIdentityAlert) {
        this.showDuplicateIdentityAlert = showDuplicateIdentityAlert;
    }

    public Properties getProperties() {
        return this.properties;
    }

    /**
     * Looks the key up in the Properties and returns null when it is absent.
     */
    public String getProperty(String key) {
        return this.properties.getProperty(key);
    }

    @Override
    public void fromObject(Object o) {
        // The base class's state is copied first, then each field of this class.
        super.fromObject(o);
        final CPCLoginResponseMessage msg = (CPCLoginResponseMessage) o;
        this.userId = msg.userId;
        this.license = msg.license;
        this.loginKey = msg.loginKey;
        this.dataKey = msg.dataKey;
        this.secureDataKey = msg.secureDataKey;
        this.password = msg.password;
        this.authDate = msg.authDate;
        this.newGuid = msg.newGuid;
        this.social = msg.social;
        this.configDate = msg.configDate;
        this.configXml = msg.configXml;
        this.reauthorizeInterval = msg.reauthorizeInterval;
        this.showReassignIdentityAlert = msg.showReassignIdentityAlert;
        this.showDuplicateIdentityAlert = msg.showDuplicateIdentityAlert;
        this.properties = msg.properties;
    }

    @Override
    public String toString() {
        // Leaves out the keys, password, social network and config XML, so none of them reach a
        // log line.
        return getClass().getSimpleName() + "[success=" + isSuccess() + ", errors=" + errorSet() + ", userId=" + this.userId
                + ", license=" + this.license + ", newGuid=" + this.newGuid + ", configDate=" + this.configDate + "]";
    }
}
