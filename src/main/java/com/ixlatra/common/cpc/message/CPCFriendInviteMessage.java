/*
 * A request message with a friend's name and email, a mail subject and body, and an offer flag;
 * only the name, the email and the flag have getters.
 */
package com.ixlatra.common.cpc.message;

/**
 * Asks the authority to mail an invitation to a friend.
 */
public class CPCFriendInviteMessage extends CPCRequestMessage {

    private static final long serialVersionUID = -5621111391836286641L;

    private String name;

    private String email;

    private String subject;

    private String body;

    private boolean offer;

    public CPCFriendInviteMessage() {
    }

    public CPCFriendInviteMessage(String name, String email, String subject, String body, boolean offer) {
        this.name = name;
        this.email = email;
        this.subject = subject;
        this.body = body;
        this.offer = offer;
    }

    public String getName() {
        return this.name;
    }

    public String getEmail() {
        return this.email;
    }

    public boolean isOffer() {
        return this.offer;
    }

    /**
     * The serialVersionUID doubles as the remote id.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        // Copies all five fields, including the subject and body, which have no getters.
        final CPCFriendInviteMessage msg = (CPCFriendInviteMessage) o;
        this.name = msg.name;
        this.email = msg.email;
        this.subject = msg.subject;
        this.body = msg.body;
        this.offer = msg.offer;
    }

    @Override
    public String toString() {
        // The body is left out of the text; the name, email, subject and flag are shown.
        return getClass().getSimpleName() + "[" + "name=" + this.name + ", " + "email=" + this.email + ", " + "subject=" + this.subject + ", " + "offer=" + this.offer + "]";
    }
}
