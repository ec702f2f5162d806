/*
 * Sends the user list and this computer's user id to the desktop, both fixed by the constructor;
 * with the no-argument constructor the id stays 0 and the list null.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.User;

import java.util.List;

/**
 * The users of the social network, sent to the desktop, with the id of this computer's user.
 */
public class UsersMessage extends AbstractServiceMessage {

    private static final long serialVersionUID = -842837039193168832L;

    private int myUserId;
    private List<User> users;

    public UsersMessage() {
    }

    public UsersMessage(int myUserId, List<User> users) {
        this.myUserId = myUserId;
        this.users = users;
    }

    public int getMyUserId() {
        return this.myUserId;
    }

    public List<User> getUsers() {
        return this.users;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Prints every user through the list's toString, so the text grows with the number of
        // users.
        return super.toString() + "[ myUserId=" + this.myUserId + ", users=" + this.users + " ]";
    }
}
