/*
 * Wraps one User, which setUser can replace, plus a fixed flag marking the desktop's own user.
 * Some getters return null while no user is set. Others read the user directly and need one set
 * first. Sorting compares display names, ignoring case.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.User;

/**
 * The model of one user of the account: the user as the service sent it, and whether it is this desktop's own user.
 */
public class UserModel extends Model implements Comparable<UserModel> {

	private User user;
	private final boolean self;

	public UserModel() {
		this(null, false);
	}

	public UserModel(User user, boolean self) {
		this.user = user;
		this.self = self;
	}

	public User getUserObject() {
		return user;
	}

	/** True when this user offers backup space to its own computers. */
	public boolean isAutoOfferSelf() {
		// Reads the same offered flag as isOffered but gives false instead of throwing when no
		// user is set.
		return user != null && user.isOffered();
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * Whether no user was set yet (its names and email are null till then).
	 */
	public boolean isEmpty() {
		return user == null;
	}

	public boolean isSelf() {
		return self;
	}

	public int getUserId() {
		return user.getUserId();
	}

	public String getUsername() {
		return user == null ? null : user.getUsername();
	}

	public boolean isFriendshipInitiator() {
		return user.isFriendshipInitiator();
	}

	public boolean isInvited() {
		return user.isInvited();
	}

	public boolean isOffered() {
		return user.isOffered();
	}

	public String getDisplayName() {
		return user.getDisplayName();
	}

	public String getFirstName() {
		return user == null ? null : user.getFirstName();
	}

	public String getLastName() {
		return user == null ? null : user.getLastName();
	}

	/**
	 * The first and last name.
	 */
	public String getFullName() {
		String first = user.getFirstName() != null ? user.getFirstName() : "";
		String last = user.getLastName() != null ? user.getLastName() : "";
		// Missing parts become empty and trim removes the spare space: first name "Ann" with a
		// null last name gives "Ann".
		return (first + " " + last).trim();
	}

	public String getEmail() {
		return user == null ? null : user.getEmail();
	}

	/** The space offered to this user, in bytes (-1: automatic). */
	public long getOfferedBytes() {
		return user.getOfferedBytes();
	}

	/**
	 * By display name, ignoring case.
	 */
	public int compareTo(UserModel other) {
		// String.valueOf turns a missing name into "null", so an empty model sorts as if it were
		// named null.
		return String.valueOf(user == null ? null : user.getDisplayName())
			.compareToIgnoreCase(String.valueOf(other.user == null ? null : other.user.getDisplayName()));
	}

	@Override
	public String toString() {
		return "UserModel[" + user + (self ? ", self" : "") + "]";
	}
}
