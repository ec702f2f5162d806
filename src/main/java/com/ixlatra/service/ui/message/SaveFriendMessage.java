/*
 * A request to save a friend, carrying four fields: the friend's user id, the User itself, its
 * UserConfig settings and a confirmed flag. The constructor and fromObject always set all four
 * together. SaveFriendResponseMessage carries the outcome.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.User;
import com.ixlatra.common.config.UserConfig;
import com.renrilin.messaging.message.RequestMessage;

/**
 * Saves a friend and the friend's settings.
 */
public class SaveFriendMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -2068812249603685132L;

    /**
     * userId is stored apart from user, and nothing here checks that the two match.
     */
    private int userId;
    private User user;
    private UserConfig config;
    /**
     * A plain flag that is passed through unchanged. It is false in a default-built message.
     */
    private boolean confirmed;

    public SaveFriendMessage() {
    }

    public SaveFriendMessage(int userId, User user, UserConfig config, boolean confirmed) {
        this.userId = userId;
        this.user = user;
        this.config = config;
        this.confirmed = confirmed;
    }

    public int getUserId() {
        return this.userId;
    }

    public User getUser() {
        return this.user;
    }

    public UserConfig getConfig() {
        return this.config;
    }

    public boolean isConfirmed() {
        return this.confirmed;
    }

    @Override
    public void fromObject(Object o) {
        // All four fields come from the other message as the same references. An argument of
        // another type fails the cast.
        final SaveFriendMessage msg = (SaveFriendMessage) o;
        this.userId = msg.userId;
        this.user = msg.user;
        this.config = msg.config;
        this.confirmed = msg.confirmed;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // The full User and UserConfig appear in the text through their own toString methods.
        return super.toString() + "[ userId=" + this.userId + ", user=" + this.user + ", config=" + this.config + ", confirmed=" + this.confirmed + " ]";
    }
}
