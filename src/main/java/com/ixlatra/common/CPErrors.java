/*
 * Defines error identifiers as enums grouped by area, plus an Error value that pairs an identifier
 * with string parameters, and an Exception that carries one Error. Every enum overrides toString
 * to give "CPErrors.<enum name>.<constant>", for example "CPErrors.Login.TOO_BUSY". Errors compare
 * and hash by identifier alone, so parameters never affect equality.
 */
package com.ixlatra.common;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

public interface CPErrors {

    public enum Login {
        BLOCKED_USERNAME, // Username is blocked or disabled
        INVALID_EMAIL, // Email format is invalid
        INVALID_PASSWORD, // Password format is invalid (wrong length)
        DUPLICATE_ACCOUNT, // Username is already registered
        INVALID_REGISTRATION_KEY, // Registration key is invalid
        DUPLICATE_GUID, // GUID is already registered.
        INVALID_NAME,
        ANONYMOUS_PEER,
        COMPUTER_LIMIT_REACHED,
        CPC_VERSION_OLD,
        CPC_VERSION_NEW,
        INCORRECT_LOGIN_USERNAME,
        INCORRECT_LOGIN_PASSWORD,
        USERNAME_IS_AN_EMAIL, // Username is an email
        LDAP_REQUIRED,
        LDAP_ERROR,
        DEFERRED_PASSWORD_REQUIRES_EXISTING_USER,
        INACTIVE_COMPUTER,
        PERMISSION_DENIED,
        BLOCKED_REGISTRATION,
        INVALID_LDAP_LOGIN_USERNAME,
        REATTEMPT_LOGIN,
        CLIENTS_BLOCKED,
        SLAVE_CLUSTER, // This server is not the master so no client logins
        COMPUTER_BLOCKED,
        TOO_BUSY,
        ;

        public String toString() {
            // getClass().getSimpleName() yields "Login" here because no constant has its own body.
            // A constant given a body would be an anonymous subclass with an empty simple name,
            // and the text would lose the enum name.
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + name();
        }
    }

    /**
     * Error.getReauthorizeError picks the first constant of this enum out of a collection of error
     * ids.
     */
    public enum Reauthorize {
        // Error types
        INVALID_LOGIN_TOKEN, // no session matching supplied token
        INVALID_USERNAME, // no user matching supplied info
        INACTIVE_USERNAME, // user is in inactive state
        INVALID_COMPUTER, // no or multiple computers matching supplied info
        LOGIN_KEY_MISMATCH, // login keys don't match for current peer
        PERMISSION_DENIED, // peer doesn't have permission to access server
        INACTIVE_COMPUTER,
        DEAUTHORIZED,
        AUTH_DATE_MISMATCH,
        GUID, // GUID has changed
        INVALID_MODEL,
        REASSIGN_IDENTITY, // has reassigned id to this client
        ;

        public String toString() {
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + name();
        }
    }

    public enum Migration {
        RESTORE_IN_PROGRESS,
        RESTORE_FAILED,
        RESTORE_CANCELED,
        IMPORT_IN_PROGRESS,
        IMPORT_FAILED,
        NO_USER_PROFILES_FOUND,
        USER_PROFILE_SELECTION_FAILED;

        public String toString() {
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + name();
        }
    }

    public enum Global {
        //CPW
        LOGIN_REQUIRED,
        CPC_UNAVAILABLE,
        SYSTEM,

        //CPD
        REQUIRED_UPGRADE,
        UPGRADING,
        INVALID_MANIFEST_PATH,
        BLANK_NAME,
        DRIVE_PATH_ALREADY_USED,
        PEER_UNAVAILABLE,

        //Common
        PERMISSION_DENIED ;

        public String toString() {
            // For example, this gives "CPErrors.Global.CPC_UNAVAILABLE", which CPCLogCopier sets
            // when the peer is missing, disconnected or unavailable.
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + name();
        }
    }

    public enum ServerDown {
        UNKNOWN, DB_FAILED_TO_INITIALIZE;

        public String toString() {
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + name();
        }
    }

    public enum ServerUpgrade {
        UNKNOWN;

        /**
         * Prints as "CPErrors.ServerUpgrade.UNKNOWN". This constant is a different value from
         * ServerDown.UNKNOWN and also differs from it in text.
         */
        public String toString() {
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + name();
        }
    }

    public enum LicenseActivation {
        INELIGIBLE_LICENSE, LICENSE_DOES_NOT_EXIST, LICENSE_UNAVAILABLE;

        public String toString() {
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + name();
        }
    }

    public enum ChangePassword {
        CURRENT_PASSWORD;

        public String toString() {
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + name();
        }
    }

    public enum FriendInvite {
        BLANK_EMAIL, INVALID_EMAIL, FRIENDSHIP_ALREADY_EXISTS;

        public String toString() {
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + name();
        }
    }

    public enum AccountInformation {
        LICENSE_KEY_INVALID, SERVER_ADDRESS_MISSING, SERVER_ADDRESS_INVALID, SERVER_SECONDARY_ADDRESS_INVALID;

        public String toString() {
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + name();
        }
    }

    public enum PreferencesPanel {
        MACHINE_NAME_BLANK, INVALID_DAYS, BACKUP_WARNING_TOO_LARGE, MAX_VERSIONS_INVALID, INVALID_MINUTES, INVALID_SCAN_TIME, LOCATION_BIND_FAILED, NETWORK_PORT_INVALID, DATA_PASSWORD_ACCOUNT, INVALID_REGULAR_EXPRESSION, SECURITY_INVALID_CUSTOM_KEY, TWITTER_SETUP, TWITTER_BAD_PIN, ;

        public String toString() {
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + name();
        }
    }

    public enum Restore {
        NO_SPACE, READ_ONLY, INCORRECT_GUEST_PASSWORD, INVALID_KEY, INCORRECT_KEY;

        public String toString() {
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + name();
        }
    }

    public enum Config {
        CONFLICTING_CONFIG;

        public String toString() {
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + name();
        }
    }
    public enum UseDataPassword {
        INCORRECT_PASSWORD;

        public String toString() {
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + name();
        }
    }

    public enum AddFriendDestination {
        UNKNONWN_OFFER_CODE, // you have entered an invalid code, please try again.
        OWN_COMPUTER;

        public String toString() {
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + name();
        }
    }

    public enum Import {
        ARCHIVE_NOT_FOUND, // archive can not be read
        ARCHIVE_ALREADY_EXISTS, // archive already exists in current backup set
        INVALID_ARCHIVE; // archive cannot be restored

        public String toString() {
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + name();
        }
    }

    public enum Cluster {
        INVALID_SLAVE_RELATIONSHIP,
        INVALID_COMPUTER,
        INVALID_PROVIDER_RELATIONSHIP,
        UNREACHABLE_ADDRESS,
        INVALID_MASTER_LICENSE_KEY,
        INVALID_EXISTING_SERVER;

        public String toString() {
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + name();
        }
    }

    public enum Command {
        USAGE,
        UNKNOWN,
        BLOCKED_PROPERTY,
        PEER_NOT_CONNECTED, //not connected
        INVALID_COMPUTER, //invalid backup set
        SUBMITTED, // command is currently running
        INVALID_USER, // could not find user
        ;

        public String toString() {
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + name();
        }
    }

    public static class Error implements Serializable {

        private static final long serialVersionUID = -8756073258536031263L;

        /**
         * The id may be a constant of any enum. Both references are final and have no setters.
         */
        final Enum id;
        final String[] params;

        /**
         * With no params the varargs array is empty, so toString prints "[]" after the id. The
         * array is stored as passed.
         */
        public Error(Enum id, String... params) {
            this.id = id;
            this.params = params;
        }

        @Override
        public int hashCode() {
            // Hashing by id alone keeps hashCode consistent with equals, which ignores params.
            return this.id.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // Two Errors are equal when their ids are equal, whatever their params. Any other
            // object, usually a bare enum, is compared with the id, so the call must be made on
            // the Error: Enum.equals is identity and never matches an Error.
            if (obj instanceof Error) {
                Error e = (Error) obj;
                return this.id.equals(e.id);
            } else {
                return this.id.equals(obj);
            }
        }

        public Enum getId() {
            return this.id;
        }

        public String[] getParams() {
            // Returns the stored array itself, so a caller's changes to it are seen by this Error.
            return this.params;
        }

        public static Reauthorize getReauthorizeError(Collection<Enum> errors) {
            // Returns the first Reauthorize id in the collection's iteration order, or null when
            // none is present or the collection is empty.
            for (Enum e : errors) {
                if (e instanceof Reauthorize) {
                    return (Reauthorize) e;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            // Example: id Login.TOO_BUSY with params "a" and "b" prints "CPErrors.Login.TOO_BUSY :
            // [a, b]".
            return this.getId().toString() + " : " + Arrays.asList(this.params);
        }
    }

    /**
     * Inside CPErrors this class hides java.lang.Exception. No message is passed to the
     * superclass, so getMessage returns null and the details come from getError or toString.
     */
    public static class Exception extends java.lang.Exception {
        private static final long serialVersionUID = 8614691364187984427L;

        private final Error error;

        public Exception(Error error) {
            this.error = error;
        }

        public Exception(Enum id) {
            // Wraps the id in an Error with an empty params array.
            this.error = new Error(id);
        }

        /**
         * @return the error
         */
        public Error getError() {
            return this.error;
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            // Example output: "CPErrors.CPException[ CPErrors.Login.TOO_BUSY : [] ]".
            buffer.append("CPErrors.CPException[ ");
            buffer.append(this.error);
            buffer.append(" ]");
            return buffer.toString();
        }

    }
}
