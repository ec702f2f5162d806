/*
 * Describes a server location on top of Location, adding a secondary address, login credentials, a
 * registration key, an address-hiding flag and a transport public key. Credentials may hold
 * "${...}" placeholders. isMissingParam detects them, and useMachineUsername runs parseString over
 * the username and password to fill in the machine user name, computer name, a generated password,
 * a unique id or the current date and time. isAutoRegister and isPasswordDeferred inspect the
 * stored credentials. copy, equals and toString cover both the Location state and the added
 * fields.
 */
package com.ixlatra.common;

import com.renrilin.auth.PasswordUtil;
import com.renrilin.crypto.X509PublicKey;
import com.renrilin.messaging.Location;
import com.renrilin.net.Network;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;

import java.io.Serializable;
import java.util.Date;
import java.util.logging.Logger;

public class AuthorityLocation extends Location implements Serializable {

    private static final long serialVersionUID = -6191889175835901874L;
    private final static Logger log = Logger.getLogger(AuthorityLocation.class.getName());

    private String secondaryAddress;
    private String registrationKey;
    private String username;
    private String password;
    private boolean hideAddress;
    private X509PublicKey transportPublicKey;

    /**
     * When Location leaves the port at 0, it defaults to
     * CPConstant.ServerPorts.PUBLIC_SERVER_PORT (443).
     */
    public AuthorityLocation() {
        // Location's constructor has already run at this point, so a port of 0 means nothing set
        // one.
        if (this.getPort() == 0) {
            this.setPort(CPConstant.ServerPorts.PUBLIC_SERVER_PORT);
        }
    }

    public String getSecondaryAddress() {
        return secondaryAddress;
    }

    public void setSecondaryAddress(String secondaryAddress) {
        this.secondaryAddress = secondaryAddress;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Use the machines username to substitute if possible
     * 
     * @return true if the username or password has changed
     */
    public boolean useMachineUsername(String uname) {
        boolean changed = false;

        // Only values that are set go through parseString. A value without a placeholder comes
        // back unchanged and does not count as a change.
        if (LangUtils.hasValue(username)) {
            String parsedUsername = parseString(username, uname);
            if (!LangUtils.equals(username, parsedUsername)) {
                log.info("Transform username from " + username + " to " + parsedUsername);
                username = parsedUsername;
                changed |= true;
            }
        }

        if (LangUtils.hasValue(password)) {
            String parsedPassword = parseString(password, uname);
            if (!LangUtils.equals(password, parsedPassword)) {
                // Only the fact of a change is logged, never the old or new password.
                log.info("Transform password");
                password = parsedPassword;
                changed |= true;
            }
        }

        return changed;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public AuthorityLocation(String fullAddress) {
        super(fullAddress);
        // Applies the same port default as the no-argument constructor, after super(fullAddress)
        // has set what it can.
        if (this.getPort() == 0) {
            this.setPort(CPConstant.ServerPorts.PUBLIC_SERVER_PORT);
        }
    }

    public String getRegistrationKey() {
        return registrationKey;
    }

    public void setRegistrationKey(String registrationKey) {
        this.registrationKey = registrationKey;
    }

    public boolean isMissingParam() {
        // Any placeholder left in the username counts as missing. In the password it counts only
        // when the password is not the deferred marker, because "${deferred}" also matches the
        // placeholder pattern.
        boolean missing = isMissingParam(username);
        missing |= isMissingParam(password) && !isPasswordDeferred();
        return missing;
    }

    public static boolean isMissingParam(String value) {
        // True when the value holds "${" followed later by "}", e.g. "user-${computername}".
        boolean missing = LangUtils.hasValue(value) && value.matches(".*\\$\\{.*\\}.*");
        return missing;
    }

    public boolean isPasswordDeferred() {
        if (!LangUtils.hasValue(password)) {
            return false;
        }

        // The comparison ignores case, so "${DEFERRED}" also counts as deferred.
        boolean deferred = password.equalsIgnoreCase(CPConstant.DEFERRED_PASSWORD);
        return deferred;
    }

    public boolean isAutoRegister() {
        // All three of username, password and registration key must have a value; if any one is
        // missing the result is false.
        boolean auto = LangUtils.hasValue(username);
        auto &= LangUtils.hasValue(password);
        auto &= LangUtils.hasValue(registrationKey);
        return auto;
    }

    public X509PublicKey getTransportPublicKey() {
        return transportPublicKey;
    }

    public void setTransportPublicKey(X509PublicKey transportPublicKey) {
        this.transportPublicKey = transportPublicKey;
    }

    public static AuthorityLocation copy(AuthorityLocation oldLoc) {
        // The copy is built from the full address string, so the zero-port default applies again.
        // From Location it carries only the full address and the timeout. It takes all six fields
        // of this class, and the transport key object is shared rather than duplicated.
        AuthorityLocation newLoc = new AuthorityLocation(oldLoc.getFullAddress());
        newLoc.setTimeout(oldLoc.getTimeout());
        newLoc.setSecondaryAddress(oldLoc.getSecondaryAddress());
        newLoc.setRegistrationKey(oldLoc.getRegistrationKey());
        newLoc.setUsername(oldLoc.getUsername());
        newLoc.setPassword(oldLoc.getPassword());
        newLoc.setHideAddress(oldLoc.isHideAddress());
        newLoc.setTransportPublicKey(oldLoc.getTransportPublicKey());

        return newLoc;
    }

    public static String parseString(String original, String username) {
        if (!isMissingParam(original)) {
            return original;
        }

        // The keyword inside a "${...}" token always sits at index 2 or later, so the > 0 test
        // finds it. Without a supplied user name the token stays, and isMissingParam still reports
        // it.
        if (original.toLowerCase().indexOf("username") > 0 && LangUtils.hasValue(username)) {
            original = LangUtils.replaceAllIgnoreCase(original, "\\$\\{username\\}", username);
        }

        if (original.toLowerCase().indexOf("computername") > 0) {
            String systemComputerName = Network.getComputerName();
            original = LangUtils.replaceAllIgnoreCase(original, "\\$\\{computername\\}", systemComputerName);
        }

        // The test on "generate" matches both "${generate}" and "${generated}", and both receive
        // the same value from generatePassword(8).
        if (original.toLowerCase().indexOf("generate") > 0) {
            String random = PasswordUtil.generatePassword(8);
            original = LangUtils.replaceAllIgnoreCase(original, "\\$\\{generated\\}", random);
            original = LangUtils.replaceAllIgnoreCase(original, "\\$\\{generate\\}", random);
        }

        if (original.toLowerCase().indexOf("uniqueid") > 0) {
            // The check lowercases the string and the replacement ignores case, so "${uniqueId}"
            // and "${uniqueid}" both become the decimal text of the id.
            long unique = UniqueId.generateId();
            original = LangUtils.replaceAllIgnoreCase(original, "\\$\\{uniqueId\\}", "" + unique);
        }

        // Either keyword triggers both replacements: "${date}" becomes eight digits (yyyyMMdd) and
        // "${time}" becomes four digits (HHmm).
        if (original.toLowerCase().indexOf("date") > 0 || original.toLowerCase().indexOf("time") > 0) {
            String date = Time.getTimeString(new Date(), "yyyyMMdd");
            String time = Time.getTimeString(new Date(), "HHmm");
            original = LangUtils.replaceAllIgnoreCase(original, "\\$\\{date\\}", date);
            original = LangUtils.replaceAllIgnoreCase(original, "\\$\\{time\\}", time);
        }

        return original;
    }

    @Override
    public boolean equals(Object obj) {
        // Location's equality must hold first. Between two AuthorityLocations, the secondary
        // addresses must also compare as 0 through LangUtils.compare. Against a plain Location,
        // the superclass result stands.
        boolean equals = super.equals(obj);

        if (equals && obj instanceof AuthorityLocation) {
            String secondary = this.getSecondaryAddress();
            String otherSecondary = ((AuthorityLocation) obj).getSecondaryAddress();
            equals = LangUtils.compare(secondary, otherSecondary, false) == 0;
        }

        return equals;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append("location=").append(this.getFullAddress());
        if (LangUtils.hasValue(this.secondaryAddress)) {
            buffer.append(", secondaryAddress=").append(secondaryAddress);
        }
        if (LangUtils.hasValue(this.getUsername())) {
            buffer.append(", username=").append(this.getUsername());
        }
        // When a password is set it appears only as "****". The username and registration key
        // print as stored.
        if (LangUtils.hasValue(this.getPassword())) {
            buffer.append(", password=****");
        }
        if (LangUtils.hasValue(this.getRegistrationKey())) {
            buffer.append(", registrationKey=").append(this.getRegistrationKey());
        }
        buffer.append(", hideAddress=").append(this.isHideAddress());
        if (this.transportPublicKey != null) {
            buffer.append(", transportPublicKey=").append(this.transportPublicKey);
        }
        buffer.append(" ]");
        return buffer.toString();
    }

    public void setHideAddress(boolean hideAddress) {
        this.hideAddress = hideAddress;
    }

    public boolean isHideAddress() {
        return this.hideAddress;
    }

}
