/*
 * Bundles the invitee's name and email, the mail's subject and body, and whether friend backup is
 * offered; all are set only by the five-argument constructor, and there is no fromObject.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * Invites a friend by email.
 */
public class FriendInviteMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = 3792537086278408699L;

    private String name;
    private String email;
    private String subject;
    private String message;
    private boolean offerFriendBackup;

    public FriendInviteMessage() {
    }

    public FriendInviteMessage(String name, String email, String subject, String message, boolean offerFriendBackup) {
        this.name = name;
        this.email = email;
        this.subject = subject;
        this.message = message;
        this.offerFriendBackup = offerFriendBackup;
    }

    public String getName() {
        return this.name;
    }

    public String getEmail() {
        return this.email;
    }

    public String getSubject() {
        return this.subject;
    }

    /**
     * The body is kept in the field named message.
     */
    public String getBody() {
        return this.message;
    }

    /**
     * Reports offerFriendBackup, which is false after the no-argument constructor.
     */
    public boolean isOffer() {
        return this.offerFriendBackup;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Prints every field in plain text, including the email address and the whole message
        // body.
        return super.toString() + "[ name=" + this.name + ", email=" + this.email + ", subject=" + this.subject + ", message=" + this.message + ", offerFriendBackup=" + this.offerFriendBackup + " ]";
    }
}
