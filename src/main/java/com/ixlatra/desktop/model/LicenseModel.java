/*
 * Holds the current license with its login state, user name, password, authorize rules and blocked
 * flag, and answers license questions with defaults when no license is held. setLicense replaces
 * everything at once, records the plus flag in desktop properties for non-pro clients, logs and
 * notifies observers; the short overload keeps the stored name, rules and blocked flag. Holding a
 * non-null license is what isAuthorized means, and most getters check it first.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.license.CPLicense;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.renrilin.auth.ExpireLicense;
import com.renrilin.auth.ILicense;
import com.renrilin.auth.IPermission;

import java.util.logging.Logger;

public class LicenseModel extends Model implements ILicense {

    private static final Logger log = Logger.getLogger(LicenseModel.class.getName());
    private static final long serialVersionUID = -1659097274682076353L;

    private CPLicense license = null;
    private boolean authenticated = false;
    private String username = null;
    private String password = null;
    private boolean loggedIn = false;
    private boolean blocked = false;
    private AuthorizeRules authorizeRules = null;

    private static LicenseModel self = null;

    /**
     * The instance the desktop made (AppModel); a license comes with setLicense.
     */
    public LicenseModel() {
        // Each construction replaces the shared instance returned by getInstance.
        self = this;
    }

    public static LicenseModel getInstance() {
        assert (self != null) : "Unable to get LicenseModel, instance not created yet.";
        return self;
    }

    public void setLicense(ILicense license, boolean authenticated, String username, String passwd, AuthorizeRules rules,
            boolean blocked) {
        assert (license == null || (license instanceof CPLicense)) : "All licenses should be a CPLicense.";
        // Any other ILicense type would make this cast throw ClassCastException.
        this.license = (CPLicense) license;
        this.authenticated = authenticated;
        this.username = username;
        this.password = passwd;
        this.authorizeRules = rules;
        this.blocked = blocked;

        // Only non-pro clients record the plus flag, and only when a license arrived; a null
        // license leaves the stored flag as it was.
        if (!AppModel.getInstance().isProClient() && license != null) {
            boolean plus = this.license.getType().equals(CPLicense.Type.PLUS);
            DesktopProperties.getInstance().setPlus(plus);
        }

        log();
        notifyUpdate();
        // The last model to receive a license also becomes the shared instance.
        self = this;
    }

    /**
     * The license as the service sent it (UpdateLicenseMessage); the username, authorize rules and blocked flag stay.
     */
    public void setLicense(ILicense license, boolean authenticated, String passwd) {
        setLicense(license, authenticated, username, passwd, authorizeRules, blocked);
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isAuthorized() {
        return license != null;
    }

    public boolean isAuthenticated() {
        // Holding a license counts as authenticated even when the flag was passed as false.
        return isAuthorized() || authenticated;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public ILicense getLicense() {
        return license;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isTargetOnly() {
        return false;
    }

    public boolean isSource() {
        return true;
    }

    @Override
    public boolean isAuthorized(IPermission permission) {
        // With no license, every permission is denied.
        return isAuthorized() ? license.isAuthorized(permission) : false;
    }

    public boolean isTrial() {
        // Pro clients never report trial or free, whatever their license says.
        return (isAuthorized() && !AppModel.getInstance().isProClient() ? license.isTrial() : false);
    }

    public boolean isFree() {
        return (isAuthorized() && !AppModel.getInstance().isProClient() ? license.isFree() : false);
    }

    @Override
    public String getName() {
        return isAuthorized() ? license.getName() : "";
    }

    @Override
    public String getKey() {
        return isAuthorized() ? license.getKey() : "";
    }

    public CPLicense.Type getType() {
        // No license reads as the FREE type.
        return isAuthorized() ? license.getType() : CPLicense.Type.FREE;
    }

    public boolean isExpired() {
        // Only licenses that implement ExpireLicense can expire; all others report false here and
        // a null date below.
        return (isAuthorized() && (license instanceof ExpireLicense) ? license.isExpired() : false);
    }

    public Long getExpireDate() {
        return isAuthorized() && (license instanceof ExpireLicense) ? license.getExpireDate() : null;
    }

    public AuthorizeRules getAuthorizeRules() {
        return authorizeRules;
    }

    public boolean isUsernameIsAnEmail() {
        return (authorizeRules != null ? authorizeRules.isUsernameIsAnEmail() : false);
    }

    public boolean isLdap() {
        return (authorizeRules != null ? authorizeRules.isLdap() : false);
    }

    public boolean isBlocked() {
        return blocked;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append("authenticated=").append(authenticated);
        buffer.append(", loggedId=").append(loggedIn);
        buffer.append(", username=").append(username);
        // never expose the password, only whether one is set
        buffer.append(", password=").append(password != null ? "****" : null);
        if (blocked) {
            buffer.append(", BLOCKED");
        }
        buffer.append(" ]");
        return buffer.toString();
    }

    public void log() {
        String msg = toString();
        log.config(msg);
        // The authorize rules are logged only while no one is logged in.
        if (!loggedIn) {
            log.config(getClass().getSimpleName() + ".authorizeRules=" + authorizeRules);
        }
        if (license != null) {
            log.config(getClass().getSimpleName() + ".license=" + license);
        }
    }

}
