/*
 * Maps error constants from several enum types to text ids and turns them into localized messages
 * through CPText. The static initializer fills one map once. get looks up the id, falls back to
 * the system error id, and prepends the application name as the first message parameter. For pro
 * clients it prefers a variant id ending in ".proclient" when that variant has text. The message
 * text lives in CPText; this class only chooses ids and arguments.
 */
package com.ixlatra.desktop.utils;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.task.restore.RestorePanel;
import com.ixlatra.desktop.view.LoginPanel;
import com.ixlatra.service.CPText;
import com.renrilin.peer.message.PeerError;
import com.renrilin.utils.LangUtils;

import java.util.HashMap;
import java.util.logging.Logger;

public class Errors {

    private static final Logger log = Logger.getLogger(Errors.class.getName());

    /**
     * Validation errors raised in the desktop itself; each one is mapped below to a LoginPanel
     * text id.
     */
    public enum DesktopError {
        BLANK_USERNAME, BLANK_PASSWORD, PASSWORD_MISMATCH, INVALID_EMAIL, BLANK_NAME, BLANK_SERVER_ADDRESS, BLANK_EMAIL,
    }

    /**
     * Appended to a text id to look up the pro client variant of a message, as in
     * "error.global.system.proclient".
     */
    public static final String PRO_CLIENT_EXT = ".proclient";

    /**
     * Keyed by Enum so constants from different enum types share one map. Enum equality is per
     * constant, so DesktopError.BLANK_NAME and CPErrors.Global.BLANK_NAME stay separate entries
     * despite the same name. Several keys map to one id, such as CPErrors.Global.SYSTEM and
     * PeerError.UNKNOWN_ERROR.
     */
    private static final HashMap<Enum, String> errors = new HashMap<Enum, String>();
    static {
        // Shared by every error that shows the generic system message. get also falls back to the
        // id stored for CPErrors.Global.SYSTEM, which is this one.
        final String internalErrorId = "error.global.system";

        // generic stuff
        errors.put(CPErrors.Global.LOGIN_REQUIRED, "error.global.loginRequired");
        errors.put(CPErrors.Global.CPC_UNAVAILABLE, "error.global.cpcUnavailable");
        errors.put(CPErrors.Global.SYSTEM, internalErrorId);
        errors.put(PeerError.UNKNOWN_ERROR, internalErrorId);
        errors.put(CPErrors.Global.UPGRADING, "error.global.upgrading");

        // CHANGE PASSWORD PAGE ERRORS
        errors.put(CPErrors.ChangePassword.CURRENT_PASSWORD, "error.changePassword.current.invalid");

        // LICENSE
        errors.put(CPErrors.LicenseActivation.INELIGIBLE_LICENSE, "error.license.ineligibleLicense");

        errors.put(CPErrors.Global.BLANK_NAME, "Global.Error.blankName");
        errors.put(CPErrors.Global.INVALID_MANIFEST_PATH, "Global.Error.invalidManifestPath");
        errors.put(CPErrors.Global.DRIVE_PATH_ALREADY_USED, "Global.Error.drivePathAlreadyUsed");

        // login popup
        String prefix = LoginPanel.class.getSimpleName() + ".error.";

        // Ids in this block are built from the panel's simple class name, as in
        // "LoginPanel.error.name.required", so renaming LoginPanel changes every one of them.
        errors.put(DesktopError.BLANK_NAME, prefix + "name.required");
        errors.put(DesktopError.BLANK_USERNAME, prefix + "username.required");
        errors.put(DesktopError.BLANK_EMAIL, prefix + "email.required");
        errors.put(DesktopError.BLANK_PASSWORD, prefix + "password.required");
        errors.put(DesktopError.PASSWORD_MISMATCH, prefix + "password.mismatch");
        errors.put(DesktopError.INVALID_EMAIL, prefix + "email.invalid");
        errors.put(DesktopError.BLANK_SERVER_ADDRESS, prefix + "serverAddress.required");
        errors.put(CPErrors.Login.INVALID_REGISTRATION_KEY, prefix + "regKey.required");
        errors.put(CPErrors.Login.INVALID_PASSWORD, prefix + "invalidPassword");
        // Uses the same text id as DesktopError.BLANK_NAME, so the server-side and local checks
        // show one message.
        errors.put(CPErrors.Login.INVALID_NAME, prefix + "name.required");
        errors.put(CPErrors.Login.DUPLICATE_GUID, prefix + "duplicateGuid");
        errors.put(CPErrors.Login.DUPLICATE_ACCOUNT, prefix + "duplicateAccount");
        errors.put(CPErrors.Login.INCORRECT_LOGIN_USERNAME, prefix + "invalidUsername");
        errors.put(CPErrors.Login.PERMISSION_DENIED, prefix + "permissionDenied");
        errors.put(CPErrors.Login.INCORRECT_LOGIN_PASSWORD, prefix + "incorrectPassword");
        errors.put(CPErrors.Login.BLOCKED_USERNAME, prefix + "blocked");        
        errors.put(CPErrors.Login.INVALID_EMAIL, prefix + "email.invalid");
        errors.put(CPErrors.Login.USERNAME_IS_AN_EMAIL, prefix + "username.mustBeAnEmail");
        errors.put(CPErrors.Login.COMPUTER_LIMIT_REACHED, prefix + "limit.reached");
        errors.put(CPErrors.Login.LDAP_ERROR, prefix + "unknownLdapError");
        errors.put(CPErrors.Login.CPC_VERSION_OLD, prefix + "cpcVersionOld");
        errors.put(CPErrors.Login.CPC_VERSION_NEW, prefix + "cpcVersionNew");
        errors.put(CPErrors.Login.BLOCKED_REGISTRATION, prefix + "registrationBlocked");
        errors.put(CPErrors.Login.INVALID_LDAP_LOGIN_USERNAME, prefix + "invalidLdapUsername");
        errors.put(CPErrors.Login.SLAVE_CLUSTER, prefix + "slaveCluster");
        errors.put(CPErrors.Login.COMPUTER_BLOCKED, prefix + "computerBlocked");
        errors.put(CPErrors.Login.TOO_BUSY, prefix + "tooBusy");

        // Settings page
        errors.put(CPErrors.PreferencesPanel.MACHINE_NAME_BLANK, "Settings.error.machineNameBlank");
        errors.put(CPErrors.AccountInformation.LICENSE_KEY_INVALID, "Settings.error.licenseKey.invalid");
        errors.put(CPErrors.AccountInformation.SERVER_ADDRESS_MISSING, "Settings.error.serverAddress.blank");
        errors.put(CPErrors.AccountInformation.SERVER_ADDRESS_INVALID, "Settings.error.serverAddress.invalid");
        errors.put(CPErrors.AccountInformation.SERVER_SECONDARY_ADDRESS_INVALID, "Settings.error.serverSecondaryAddress.invalid");
        // Missing and unavailable licenses both reuse the invalid license key message.
        errors.put(CPErrors.LicenseActivation.LICENSE_DOES_NOT_EXIST, "Settings.error.licenseKey.invalid");
        errors.put(CPErrors.LicenseActivation.LICENSE_UNAVAILABLE, "Settings.error.licenseKey.invalid");

        errors.put(CPErrors.PreferencesPanel.INVALID_DAYS, "Settings.error.invalidDays");
        errors.put(CPErrors.PreferencesPanel.BACKUP_WARNING_TOO_LARGE, "Settings.error.warningTooLong");
        errors.put(CPErrors.PreferencesPanel.MAX_VERSIONS_INVALID, "Settings.error.invalidVersion");
        errors.put(CPErrors.PreferencesPanel.INVALID_MINUTES, "Settings.error.invalidMinutes");
        errors.put(CPErrors.PreferencesPanel.INVALID_SCAN_TIME,"Settings.error.invalidScanTime");
        errors.put(CPErrors.PreferencesPanel.LOCATION_BIND_FAILED, "Settings.error.locationBindFailure");
        errors.put(CPErrors.PreferencesPanel.NETWORK_PORT_INVALID, "Settings.error.networkPortInvalid");
        errors.put(CPErrors.PreferencesPanel.DATA_PASSWORD_ACCOUNT,"Settings.error.PrivateDataPassword.incorrectPassword");
        errors.put(CPErrors.PreferencesPanel.INVALID_REGULAR_EXPRESSION, "Settings.error.invalidRegularExpression");
        errors.put(CPErrors.PreferencesPanel.SECURITY_INVALID_CUSTOM_KEY, "Settings.error.securityInvalidCustomKey");
        errors.put(CPErrors.PreferencesPanel.TWITTER_SETUP, "Settings.Backup.Notify.twitterSetup.errorMessage");
        errors.put(CPErrors.PreferencesPanel.TWITTER_BAD_PIN, "Settings.Backup.Twitter.Authorization.errorBadPin");
        errors.put(CPErrors.Config.CONFLICTING_CONFIG, "Settings.error.conflictingConfig");

        //  Add Friend Destination error
        errors.put(CPErrors.AddFriendDestination.UNKNONWN_OFFER_CODE, "Destinations.Friends.error.unknownFriendOfferCode");
        errors.put(CPErrors.AddFriendDestination.OWN_COMPUTER, "Destinations.Friends.error.ownComputer");

        // Password popup on first backup
        errors.put(CPErrors.UseDataPassword.INCORRECT_PASSWORD, "MissingPrivateDataPassword.error.incorrectPassword");

        // Restore popup
        prefix = RestorePanel.class.getSimpleName() + ".error.";
        // prefix was reassigned just above to "RestorePanel.error.", so these ids read like
        // "RestorePanel.error.noSpace".
        errors.put(CPErrors.Restore.NO_SPACE, prefix + "noSpace");
        errors.put(CPErrors.Restore.READ_ONLY, prefix + "readOnly");
        errors.put(CPErrors.Restore.INCORRECT_GUEST_PASSWORD, prefix + "incorrectGuestPassword");
        errors.put(CPErrors.Restore.INVALID_KEY, prefix + "invalidKey");
        errors.put(CPErrors.Restore.INCORRECT_KEY, prefix + "incorrectKey");

        //  Attach Destination error
        errors.put(CPErrors.Import.ARCHIVE_NOT_FOUND, "Backup.Attach.error.archiveNotFound");
        errors.put(CPErrors.Import.ARCHIVE_ALREADY_EXISTS, "Backup.Attach.error.archiveAlreadyExists");
        errors.put(CPErrors.Import.INVALID_ARCHIVE, "Backup.Attach.error.invalidArchive");
    }

    /**
     * Lookup a user friendly string for an error.
     * 
     * @param error the error with its id and params
     * @return the localized error message
     */
    public static String get(CPErrors.Error error) {
        // The cast passes the params array as the varargs array itself, so its elements become
        // separate message parameters rather than one nested array.
        return Errors.get(error.getId(), (Object[]) error.getParams());
    }

    public static String get(Enum key, Object... params) {
        // An unmapped key logs a warning and takes the system error id. That entry is always put
        // in the static block, so id is not left empty after this.
        String id = errors.get(key);
        if (!LangUtils.hasValue(id)) {
            log.warning("Unable to find error message for error=" + key);
            id = errors.get(CPErrors.Global.SYSTEM);
        }

        final String appName = CPText.getAppName();
        // The application name always takes slot 0 and the caller's params shift up by one. For
        // example, params ("x") become [appName, "x"], so the caller's first argument is the
        // text's second parameter.
        final Object[] moreParams = new Object[params.length + 1];
        moreParams[0] = appName;
        for (int i = 0; i < params.length; i++) {
            moreParams[i + 1] = params[i];
        }

        String errorMessage = null;
        // Pro client status is read from AppModel on every call, not cached.
        boolean proClient = AppModel.getInstance().isProClient();
        if (proClient == true) {
            // For example, id "RestorePanel.error.noSpace" is first tried as
            // "RestorePanel.error.noSpace.proclient"; when that lookup gives no message, the plain
            // id below is used.
            String proId = id + PRO_CLIENT_EXT;
            String tmp = CPText.getString(proId, moreParams);
            if (!tmp.startsWith("!")) {
                // a leading '!' marks a text id without a message
                errorMessage = tmp;
            }
        }
        if (errorMessage == null) {
            // Reached for non-pro clients, and for pro clients whose variant id has no text.
            errorMessage = CPText.getString(id, moreParams);
        }
        return errorMessage;
    }

}
