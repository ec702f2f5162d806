/*
 * A mutable bean filled through setters from the authority's data. Its getters derive answers from
 * the raw fields, such as the display name and the friendship state read from one-letter codes.
 * toProperty() flattens every field into one string that callers can compare to detect any change.
 * clone() gives an independent copy because every field is a primitive or an immutable String.
 */
package com.ixlatra.common;

import com.renrilin.utils.LangUtils;

import java.io.Serializable;

/**
 * A user of the social network, as the authority sends it: who the user is, the org, the space this user offers
 * to the users of this computer, and the state of the friendship with this computer's user. The friendship status
 * and the request-for-space code are the authority's one-letter codes (A accepted, D declined, ...).
 */
public class User implements Serializable, Cloneable {

    private static final long serialVersionUID = -7095534921838020322L;

    /**
     * Only these three codes are read; any other status or request code, including null, makes the
     * matching checks false.
     */
    private static final String INVITED = "I";
    private static final String ACCEPTED = "A";
    private static final String REQUESTED = "R";

    private int userId;
    private String username;
    private String email;
    private String firstName;
    private String lastName;
    private String nickname;
    private String orgName;
    private int orgId;
    private int parentOrgId;
    private boolean ldap;
    private boolean emailFromAuthorityLocationConfig;

    private boolean offered;
    private long offeredBytes;
    private String friendshipStatus;
    private boolean friendshipInitiator;
    private String requestSpaceCode;

    public int getUserId() {
        return this.userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * The nickname, else the first and last name, else the email, else the username.
     */
    public String getDisplayName() {
        if (LangUtils.hasValue(this.nickname)) {
            return this.nickname;
        }
        String first = this.firstName != null ? this.firstName : "";
        String last = this.lastName != null ? this.lastName : "";
        // Trimming drops the space left when one part is missing: first "Ann" with no last name
        // gives "Ann", and both missing give "", so the email is tried next.
        String name = (first + " " + last).trim();
        if (name.length() > 0) {
            return name;
        }
        // When the email has no value the username is returned as it is, which may itself be null.
        return LangUtils.hasValue(this.email) ? this.email : this.username;
    }

    public String getOrgName() {
        return this.orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public int getOrgId() {
        return this.orgId;
    }

    public int getParentOrgId() {
        return this.parentOrgId;
    }

    public boolean isLdap() {
        return this.ldap;
    }

    /**
     * Set when the email was taken from the authority location of the config rather than from the authority.
     */
    public void setEmailFromAuthorityLocationConfig(boolean emailFromAuthorityLocationConfig) {
        this.emailFromAuthorityLocationConfig = emailFromAuthorityLocationConfig;
    }

    /**
     * True when this user offers backup space to the users of this computer.
     */
    public boolean isOffered() {
        return this.offered;
    }

    public void setOffered(boolean offered) {
        this.offered = offered;
    }

    public long getOfferedBytes() {
        return this.offeredBytes;
    }

    public void setOfferedBytes(long offeredBytes) {
        this.offeredBytes = offeredBytes;
    }

    public void setFriendshipStatus(String friendshipStatus) {
        this.friendshipStatus = friendshipStatus;
    }

    public boolean isInvited() {
        // Calling equals on the constant keeps a null status from throwing; it simply reads as not
        // invited.
        return INVITED.equals(this.friendshipStatus);
    }

    public boolean isAccepted() {
        return ACCEPTED.equals(this.friendshipStatus);
    }

    /**
     * True when this user, not this computer's user, asked for the friendship.
     */
    public boolean isFriendshipInitiator() {
        return this.friendshipInitiator;
    }

    public void setFriendshipInitiator(boolean friendshipInitiator) {
        this.friendshipInitiator = friendshipInitiator;
    }

    public void setRequestSpaceCode(String requestSpaceCode) {
        this.requestSpaceCode = requestSpaceCode;
    }

    /**
     * True while this user asks this computer's user for backup space.
     */
    public boolean isRequestForSpace() {
        // Reads the request-space code, not the friendship status, so a request is reported
        // independently of the friendship state.
        return REQUESTED.equals(this.requestSpaceCode);
    }

    /**
     * All the values of this user in one string, so two users compare equal in it when nothing about them differs.
     */
    public String toProperty() {
        // Null fields appear as the text "null" and booleans as "true" or "false", e.g. user 7
        // with only username "u" starts "7|u|null|null|".
        return this.userId + "|" + this.username + "|" + this.email + "|" + this.firstName + "|" + this.lastName + "|"
                + this.nickname + "|" + this.orgName + "|" + this.orgId + "|" + this.parentOrgId + "|" + this.ldap + "|"
                + this.emailFromAuthorityLocationConfig + "|" + this.offered + "|" + this.offeredBytes + "|"
                + this.friendshipStatus + "|" + this.friendshipInitiator + "|" + this.requestSpaceCode;
    }

    @Override
    public Object clone() {
        try {
            // A shallow copy is enough: every field is a primitive or a String, so changing the
            // copy never changes the original.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // Shows the display name instead of the separate name fields, and leaves out the org ids
        // and offered bytes.
        return "User[ userId=" + this.userId + ", username=" + this.username + ", email=" + this.email + ", name="
                + getDisplayName() + ", orgName=" + this.orgName + ", offered=" + this.offered + ", friendshipStatus="
                + this.friendshipStatus + " ]";
    }
}
