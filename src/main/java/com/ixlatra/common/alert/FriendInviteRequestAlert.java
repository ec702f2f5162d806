/*
 * The friend's name goes to AAlert while the user id stays a field read only by getGuid; user 7
 * gives "FriendInviteRequestAlert|7", so repeat requests share one guid.
 */
package com.ixlatra.common.alert;

/**
 * Tells the user that a user invites this user to be friends (its text takes the friend's name); one per friend: its guid is the class
 * name, "|", and the friend's user id.
 */
public class FriendInviteRequestAlert extends AAlert {

    private static final long serialVersionUID = 1L;

    private final int userId;

    public FriendInviteRequestAlert(int userId, String displayName) {
        super(displayName);
        this.userId = userId;
    }

    @Override
    public String getGuid() {
        return getClass().getSimpleName() + "|" + this.userId;
    }
}
