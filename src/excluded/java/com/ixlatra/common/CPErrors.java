/*
 * Groups error codes by area as nested enums, and carries one of them with optional string
 * parameters in a serializable Error value that the checked Exception wraps. Every enum prints
 * itself as its qualified path, so the string form of an id names both its group and its constant.
 * Error equality and hashing look only at that id, so two errors with different parameters compare
 * equal. getReauthorizeError scans a mixed collection of ids for the first reauthorization code.
 */
package com.ixlatra.common;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

/**
 * Inside this interface the unqualified names Error and Exception refer to the nested classes
 * below, not the java.lang types, which is why the nested Exception names its superclass in full.
 */
public interface CPErrors {

	public enum Login {
		FAILED, TOO_MANY_ATTEMPTS, BLOCKED_USERNAME, INVALID_EMAIL, INVALID_PASSWORD, DUPLICATE_ACCOUNT, INVALID_REGISTRATION_KEY, DUPLICATE_GUID, INVALID_NAME, ANONYMOUS_PEER, COMPUTER_LIMIT_REACHED, MOBILE_CLIENT_LIMIT_REACHED, CPC_VERSION_OLD, CPC_VERSION_NEW, INCORRECT_LOGIN_USERNAME, INCORRECT_LOGIN_PASSWORD, USERNAME_IS_AN_EMAIL, LDAP_REQUIRED, LDAP_ERROR, DEFERRED_PASSWORD_REQUIRES_EXISTING_USER, DEFERRED_PASSWORD_REQUIRES_REMOTE_DIRECTORY, INACTIVE_COMPUTER, PERMISSION_DENIED, BLOCKED_REGISTRATION, REATTEMPT_LOGIN, CLIENTS_BLOCKED, SLAVE_CLUSTER, TOO_BUSY, ADMIN_DENIED;

		@Override
		public String toString() {
			// getClass() on a constant without a body is the enum itself, so Login.FAILED prints
			// as CPErrors.Login.FAILED; giving a constant its own body would make it an anonymous
			// subclass whose simple name is empty.
			return CPErrors.class.getSimpleName() + "." + getClass().getSimpleName() + "." + name();
		}
	}

	/**
	 * These codes are the ones getReauthorizeError picks out of a mixed collection of error ids.
	 */
	public enum Reauthorize {
		INVALID_LOGIN_TOKEN, INVALID_USERNAME, INACTIVE_USERNAME, INVALID_COMPUTER, LOGIN_KEY_MISMATCH,

		PERMISSION_DENIED, INACTIVE_COMPUTER, DEAUTHORIZED, AUTH_DATE_MISMATCH, GUID, INVALID_MODEL, REASSIGN_IDENTITY;

		@Override
		public String toString() {
			return CPErrors.class.getSimpleName() + "." + getClass().getSimpleName() + "." + name();
		}
	}

	public enum Global {
		LOGIN_REQUIRED, CPC_UNAVAILABLE, SYSTEM, REQUIRED_UPGRADE, UPGRADING, INVALID_MANIFEST_PATH, BLANK_NAME, DRIVE_PATH_ALREADY_USED, PEER_UNAVAILABLE, PERMISSION_DENIED;

		@Override
		public String toString() {
			return CPErrors.class.getSimpleName() + "." + getClass().getSimpleName() + "." + name();
		}
	}

	public enum ServerDown {
		UNKNOWN, DB_FAILED_TO_INITIALIZE;

		@Override
		public String toString() {
			return CPErrors.class.getSimpleName() + "." + getClass().getSimpleName() + "." + name();
		}
	}

	public enum ServerUpgrade {
		UNKNOWN;

		@Override
		public String toString() {
			return CPErrors.class.getSimpleName() + "." + getClass().getSimpleName() + "." + name();
		}
	}

	public enum LicenseActivation {
		INELIGIBLE_LICENSE, LICENSE_DOES_NOT_EXIST, LICENSE_UNAVAILABLE;

		@Override
		public String toString() {
			return CPErrors.class.getSimpleName() + "." + getClass().getSimpleName() + "." + name();
		}
	}

	public enum FriendInvite {
		BLANK_EMAIL, INVALID_EMAIL, FRIENDSHIP_ALREADY_EXISTS;

		@Override
		public String toString() {
			return CPErrors.class.getSimpleName() + "." + getClass().getSimpleName() + "." + name();
		}
	}

	public enum AccountInformation {
		LICENSE_KEY_INVALID, SERVER_ADDRESS_MISSING, SERVER_ADDRESS_INVALID, SERVER_SECONDARY_ADDRESS_INVALID;

		@Override
		public String toString() {
			return CPErrors.class.getSimpleName() + "." + getClass().getSimpleName() + "." + name();
		}
	}

	public enum PreferencesPanel {
		MACHINE_NAME_BLANK, INVALID_DAYS, BACKUP_WARNING_TOO_LARGE, MAX_VERSIONS_INVALID, INVALID_MINUTES, INVALID_SCAN_TIME, LOCATION_BIND_FAILED, NETWORK_PORT_INVALID, INVALID_REGULAR_EXPRESSION, SECURITY_INVALID_CUSTOM_KEY, TWITTER_SETUP, TWITTER_BAD_PIN, NO_WIRELESS_NETWORKS;

		@Override
		public String toString() {
			return CPErrors.class.getSimpleName() + "." + getClass().getSimpleName() + "." + name();
		}
	}

	public enum Restore {
		NO_SPACE, READ_ONLY, INCORRECT_GUEST_PASSWORD, INVALID_KEY, INCORRECT_KEY;

		@Override
		public String toString() {
			return CPErrors.class.getSimpleName() + "." + getClass().getSimpleName() + "." + name();
		}
	}

	public enum Config {
		CONFLICTING_CONFIG;

		@Override
		public String toString() {
			return CPErrors.class.getSimpleName() + "." + getClass().getSimpleName() + "." + name();
		}
	}

	public enum AddFriendDestination {
		UNKNONWN_OFFER_CODE, OWN_COMPUTER;

		@Override
		public String toString() {
			return CPErrors.class.getSimpleName() + "." + getClass().getSimpleName() + "." + name();
		}
	}

	public enum Import {
		ARCHIVE_NOT_FOUND, ARCHIVE_ALREADY_EXISTS, INVALID_ARCHIVE, FOLDER_DENIED, ACCOUNT_DENIED, FRIEND_DENIED;

		@Override
		public String toString() {
			return CPErrors.class.getSimpleName() + "." + getClass().getSimpleName() + "." + name();
		}
	}

	public enum Cluster {
		INVALID_SLAVE_RELATIONSHIP, INVALID_COMPUTER, INVALID_PROVIDER_RELATIONSHIP, UNREACHABLE_ADDRESS, INVALID_MASTER_LICENSE_KEY, INVALID_EXISTING_SERVER, HOSTED_UNAVAILABLE;

		@Override
		public String toString() {
			return CPErrors.class.getSimpleName() + "." + getClass().getSimpleName() + "." + name();
		}
	}

	public enum Command {
		USAGE, UNKNOWN, UNAUTHORIZED, BLOCKED_PROPERTY, PEER_NOT_CONNECTED, INVALID_COMPUTER, SUBMITTED, INVALID_USER, INVALID_ORG, ALREADY_RUNNING;

		@Override
		public String toString() {
			return CPErrors.class.getSimpleName() + "." + getClass().getSimpleName() + "." + name();
		}
	}

	public enum Seed {
		COMPUTER_NOT_FOUND, COMPUTER_DEACTIVATED, DESTINATION_NOT_OFFERED, UNKNOWN_DESTINATION_ERROR, FCU_UPDATE_ERROR, MULTIPLE_CLOUD_DEST;

		@Override
		public String toString() {
			return CPErrors.class.getSimpleName() + "." + getClass().getSimpleName() + "." + name();
		}
	}

	public static class Error implements Serializable {
		private static final long serialVersionUID = -8756073258536031263L;

		/**
		 * Any enum constant may serve as the id, and it alone decides equality and the hash code.
		 */
		final Enum id;
		final String[] params;

		/**
		 * params keeps the varargs array as given; with no extra arguments it is an empty array,
		 * not null.
		 */
		public Error(Enum id, String... params) {
			this.id = id;
			this.params = params;
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Error) {
				Error e = (Error) obj;
				// Parameters are ignored, so Error(Login.FAILED, "a") equals Error(Login.FAILED,
				// "b").
				return id.equals(e.id);
			} else {
				// An Error also equals a bare enum constant with the same id, so a lookup by
				// Login.FAILED matches it; the reverse call on the enum compares identity and
				// never matches an Error.
				return id.equals(obj);
			}
		}

		public Enum getId() {
			return id;
		}

		public String[] getParams() {
			return params;
		}

		/**
		 * Returns the first Reauthorize constant in the collection's iteration order, skipping
		 * other enum types, or null when the collection is empty or holds none.
		 */
		public static Reauthorize getReauthorizeError(Collection<Enum> errors) {
			for (Enum e : errors) {
				if (e instanceof Reauthorize) {
					return (Reauthorize) e;
				}
			}
			return null;
		}

		@Override
		public String toString() {
			// Example: new Error(Login.FAILED, "x") prints CPErrors.Login.FAILED : [x]; with no
			// params the list shows as [].
			return getId().toString() + " : " + Arrays.asList(getParams());
		}
	}

	public static class Exception extends java.lang.Exception {
		private static final long serialVersionUID = 8614691364187984427L;

		private final Error error;

		public Exception(Error error) {
			super();
			this.error = error;
		}

		/**
		 * Shorthand for wrapping a bare id: it builds an Error with an empty parameter array.
		 */
		public Exception(Enum unknonwnOfferCode) {
			error = new Error(unknonwnOfferCode);
		}

		public Error getError() {
			return error;
		}

		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			// Output looks like CPErrors.CPException[ CPErrors.Restore.NO_SPACE : [] ].
			buffer.append("CPErrors.CPException[ ");
			buffer.append(error);
			buffer.append(" ]");
			return buffer.toString();
		}
	}
}
