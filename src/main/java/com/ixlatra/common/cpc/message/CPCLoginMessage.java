/*
 * Secure request message for login, registration or automatic login with a stored login key. The
 * first constructor takes a username and password plus registration details and data keys. The
 * second takes a login key and leaves password, registration fields and both data keys unset.
 * isAutoLoginViaSecurityKey tells these shapes apart from the fields alone. Properties, the
 * transport public key and the lookup result are set afterwards through setters, and fromObject
 * copies every field except the transient lookup result.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.X509PublicKey;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.utils.LangUtils;

import java.util.Properties;

public class CPCLoginMessage extends CPCRequestMessage implements ISecureMessage {
    private static final long serialVersionUID = -4175573412081964802L;

    /**
     * Both constructors assert guid > 0. Assertions run only when the JVM is started with -ea, so
     * otherwise a non-positive guid is accepted.
     */
    private long guid;

    private String username;
    private String password;
    /**
     * Set only by the auto-login constructor and fromObject; the first constructor leaves it null.
     */
    private DataKey loginKey;
    /**
     * register and registrationKey are set only by the first constructor; the auto-login
     * constructor leaves them false and null.
     */
    private boolean register;
    private String registrationKey;

    private String appCode;

    private String computerName;
    /** Listening address */
    private String address;
    /** Listening port */
    private int port;

    private String firstName;
    private String lastName;

    /** Pass the client's properties */
    private Properties properties;
    /** Indicate whether the application is the Pro client or not */
    private boolean proClient;

    private DataKey dataKey;
    private SecureDataKey secureDataKey;
    private MD5Value dataKeyChecksum;

    /**
     * Transient, so Java serialization skips it, and fromObject does not copy it either. No
     * constructor sets it; it is filled through setLdapLookupResult.
     */
    private transient Object ldapLookupResult;

    /**
     * Neither constructor sets it. setTransportPublicKey fills it, and fromObject copies it.
     */
    private X509PublicKey transportPublicKey;

    /** Date of last authorization */
    private Long authDate;

    /** Client software version */
    private String productVersion;

    /** Config date for cached user */
    private Long configDate;

    public CPCLoginMessage() {
    }

    // Login or register
    public CPCLoginMessage(String username, String passwd, long guid, String appCode, boolean register, String first,
            String last, String regKey, String name, String address, int port, boolean lProClient, DataKey lDataKey,
            SecureDataKey lSecureDataKey, MD5Value checksum, String productVersion, Long configDate) {
        assert guid > 0;
        assert LangUtils.hasValue(username);
        // With assertions on, the password must have a value, so isAutoLoginViaSecurityKey returns
        // false for any message built here.
        assert LangUtils.hasValue(passwd);
        this.guid = guid;
        this.username = username;
        this.password = passwd;
        this.appCode = appCode;
        this.register = register;
        this.registrationKey = regKey;
        this.computerName = name;
        this.address = address;
        this.port = port;
        this.firstName = first;
        this.lastName = last;
        this.proClient = lProClient;
        this.dataKey = lDataKey;
        this.secureDataKey = lSecureDataKey;
        this.dataKeyChecksum = checksum;
        this.authDate = null; // User has not logged in yet
        this.productVersion = productVersion;
        this.configDate = configDate;
    }

    // Auto-login
    public CPCLoginMessage(String username, DataKey loginKey, long guid, String appCode, String name, String address,
            int port, boolean lProClient, MD5Value checksum, Long authDate, String productVersion, Long configDate) {
        assert guid > 0;
        assert LangUtils.hasValue(username);
        // Requires a non-null, non-empty key. Password stays null and register stays false, which
        // are the values the checks in isAutoLoginViaSecurityKey then see.
        assert loginKey != null && loginKey.length() > 0;
        this.guid = guid;
        this.username = username;
        this.loginKey = loginKey;
        this.appCode = appCode;
        this.computerName = name;
        this.address = address;
        this.port = port;
        this.proClient = lProClient;
        // no secureDataKey and no dataKey on auto-login
        this.dataKey = null;
        this.secureDataKey = null;
        this.dataKeyChecksum = checksum;
        this.authDate = authDate;
        this.productVersion = productVersion;
        this.configDate = configDate;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    public boolean isAutoLoginViaSecurityKey() {
        // All three checks must hold: no password, not a registration, and a login key present.
        // Example: an auto-login message has password null, register false and a key asserted
        // present. A message from the first constructor has a password, so this returns false.
        return (!LangUtils.hasValue(password) && !isRegister() && getLoginKey() != null);
    }

    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        return this.password;
    }

    public DataKey getLoginKey() {
        return this.loginKey;
    }

    public String getAppCode() {
        return this.appCode;
    }

    public boolean isRegister() {
        return this.register;
    }

    public String getRegistrationKey() {
        return this.registrationKey;
    }

    public long getGuid() {
        return this.guid;
    }

    public String getAddress() {
        return this.address;
    }

    public int getPort() {
        return this.port;
    }

    public String getComputerName() {
        return this.computerName;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public Properties getProperties() {
        return this.properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public boolean isProClient() {
        return this.proClient;
    }

    public DataKey getDataKey() {
        return this.dataKey;
    }

    public SecureDataKey getSecureDataKey() {
        return this.secureDataKey;
    }

    public Object getLdapLookupResult() {
        return this.ldapLookupResult;
    }

    public MD5Value getDataKeyChecksum() {
        return this.dataKeyChecksum;
    }

    public void setLdapLookupResult(Object result) {
        this.ldapLookupResult = result;
    }

    public X509PublicKey getTransportPublicKey() {
        return transportPublicKey;
    }

    public void setTransportPublicKey(X509PublicKey transportPublicKey) {
        this.transportPublicKey = transportPublicKey;
    }

    public Long getAuthDate() {
        return this.authDate;
    }

    public String getProductVersion() {
        return this.productVersion;
    }

    /**
     * Date that main cached config was generated.
     */
    public Long getConfigDate() {
        return this.configDate;
    }

    @Override
    public void fromObject(Object o) {
        // The cast fails with ClassCastException for any other type. Every field except
        // ldapLookupResult is copied, and superclass state is not.
        final CPCLoginMessage msg = (CPCLoginMessage) o;
        this.guid = msg.guid;
        this.username = msg.username;
        this.password = msg.password;
        this.appCode = msg.appCode;
        this.register = msg.register;
        this.registrationKey = msg.registrationKey;
        this.computerName = msg.computerName;
        this.address = msg.address;
        this.port = msg.port;
        this.firstName = msg.firstName;
        this.lastName = msg.lastName;
        this.loginKey = msg.loginKey;
        this.properties = msg.properties;
        this.proClient = msg.proClient;
        this.dataKey = msg.dataKey;
        this.secureDataKey = msg.secureDataKey;
        this.dataKeyChecksum = msg.dataKeyChecksum;
        this.transportPublicKey = msg.transportPublicKey;
        this.authDate = msg.authDate;
        this.productVersion = msg.productVersion;
        this.configDate = msg.configDate;
    }

    @Override
    public String toString() {
        // The string leaves out appCode, the first and last names, properties, both data keys and
        // the transport key. configDate is printed even when null, as "null".
        final StringBuilder buffer = new StringBuilder();
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append("guid=").append(this.guid);
        buffer.append(", productVersion=").append(this.productVersion);
        // Shown only when non-null, so it is absent for messages from the first constructor.
        if (this.authDate != null) {
            buffer.append(", authDate=").append(this.authDate);
        }
        buffer.append(", username=").append(this.username);
        // The password itself is never printed: when it has a value only true is shown, along with
        // the registration fields. Otherwise the login key is printed in their place.
        if (LangUtils.hasValue(this.password)) {
            buffer.append(", password=").append(LangUtils.hasValue(this.password));
            buffer.append(", register=").append(this.register);
            buffer.append(", registrationKey=").append(this.registrationKey);
        } else {
            buffer.append(", loginKey=").append(this.loginKey);
        }

        buffer.append(", proClient=").append(this.proClient);
        buffer.append(", address=").append(this.address).append(":").append(this.port);
        buffer.append(", computerName = ").append(this.computerName);
        if (this.dataKeyChecksum != null) {
            buffer.append(", dataKeyChecksum = ").append(this.dataKeyChecksum.asHex());
        }
        buffer.append(", configDate=").append(this.configDate);
        buffer.append(" ]");
        return buffer.toString();
    }
}
