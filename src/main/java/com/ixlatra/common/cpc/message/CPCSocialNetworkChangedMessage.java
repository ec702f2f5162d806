/*
 * Carries three collections (users, computers and target computer usages) plus a reset flag. A
 * no-arg instance starts with empty ArrayLists, so its getters return empty collections rather
 * than null. The full constructor keeps whatever collections it is given, by reference. getUser
 * searches the users for an id, and fromObject copies the base response state, then takes the
 * other instance's collections by reference.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The user's social network as the authority knows it (users, computers and which computer backs up to which): sent
 * by itself when it changes, and inside a login answer. When reset is set it replaces the local one whole.
 */
public class CPCSocialNetworkChangedMessage extends CPCResponseMessage {

    private static final long serialVersionUID = -6431885517209348171L;

    private Collection<User> users = new ArrayList<User>();

    private Collection<Computer> computers = new ArrayList<Computer>();

    private Collection<TargetComputerUsage> targetComputerUsages = new ArrayList<TargetComputerUsage>();

    /**
     * False by default, and set only through the constructor or fromObject.
     */
    private boolean reset;

    public CPCSocialNetworkChangedMessage() {
    }

    public CPCSocialNetworkChangedMessage(Collection<User> users, Collection<Computer> computers,
            Collection<TargetComputerUsage> targetComputerUsages, boolean reset) {
        this.users = users;
        this.computers = computers;
        this.targetComputerUsages = targetComputerUsages;
        this.reset = reset;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public Collection<User> getUsers() {
        return this.users;
    }

    /**
     * The user of the id, null when the message has none.
     */
    public User getUser(int userId) {
        // Linear scan in collection order that returns the first match: with users of ids 3 and 7,
        // getUser(7) returns the second and getUser(5) returns null.
        for (User user : users) {
            if (user.getUserId() == userId) {
                return user;
            }
        }
        return null;
    }

    public Collection<Computer> getComputers() {
        return this.computers;
    }

    public Collection<TargetComputerUsage> getTargetComputerUsages() {
        return this.targetComputerUsages;
    }

    public boolean isReset() {
        return this.reset;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final CPCSocialNetworkChangedMessage msg = (CPCSocialNetworkChangedMessage) o;
        this.users = msg.users;
        this.computers = msg.computers;
        this.targetComputerUsages = msg.targetComputerUsages;
        this.reset = msg.reset;
    }
}
