package com.ixlatra.desktop.model;

import com.ixlatra.common.User;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * This class contains information for the other account users (friends, invitees and buddies).
 */
public class UserListModel extends Model {
    private static final Logger log = Logger.getLogger(UserListModel.class.getName());

    /**
     * The model for the user associated with this client.
     */
    private final UserModel myUser = new UserModel(null, true);

    /**
     * Map of all users, all fields present from service.
     */
    private final Map<Integer, UserModel> users = Collections.synchronizedMap(new HashMap<Integer, UserModel>());

    //////////////////////////////////////////////////////////////////////

    public UserListModel() {
        // The most recently constructed list becomes the shared instance.
        self = this;
    }

    // // Static Access

    private static UserListModel self;

    public static UserListModel getInstance() {
        assert self != null : "Unable to get UserListModel, instance not created yet.";
        return self;
    }

    //////////////////////////////////////////////////////////////////////

    public UserModel getMyUser() {
        return myUser;
    }

    public void setMyUser(User user) {
        log.config("UserListModel.myUser=" + user);
        // Your own user is expected to be set only once, while it is still empty.
        assert (myUser.isEmpty());
        myUser.setUser(user);
    }

    public UserModel getUser(int userId) {
        // Null when the id is not in the current list.
        return users.get(userId);
    }

    /**
     * Get the user model by login username.
     *
     * @param username
     * @return the matching user model, or null if none matches
     */
    public UserModel getUserByUsername(String username) {

        // The lock is held for the whole loop, as iterating a synchronized map's values requires.
        synchronized (users) {

            for (UserModel u : users.values()) {
                if (LangUtils.equals(u.getUsername(), username)) {
                    return u;
                }
            }

            return null;
        }
    }

    /**
     * Returns a sorted copy of all user models.
     *
     * @return sorted copy of the users
     */
    public List<UserModel> getUserModelsClone() {

        List<UserModel> userList = null;

        synchronized (users) {
            // Make a COPY of the users, avoid concurrent modifications
            userList = new ArrayList<UserModel>(users.values());
        }

        // Sorting happens on the copy, outside the lock, so the map is not held during the sort.
        Collections.sort(userList);

        return userList;
    }

    /**
     * Returns the sorted friends, excluding self, user id 1 and friend request initiators.
     *
     * @return sorted list of friends
     */
    public List<UserModel> getFriends() {

        final List<UserModel> userList = new ArrayList<UserModel>();

        synchronized (users) {
            for (final UserModel u : users.values()) {

                // Exclude friend request initiators
                // But include friend request acceptors
                final boolean inviter = u.isInvited() && u.isFriendshipInitiator();

                // never include self, user id 1, or inviters
                if (u.isSelf() || u.getUserId() == 1 || inviter) {
                    continue;
                }

                userList.add(u);
            }
        }

        Collections.sort(userList);

        return userList;
    }

    /**
     * Get notified of any changes to a single user model, notify our observers of changes.
     */
    @Override
    public void modelUpdate(Model model) {
        // Any change to an observed user is reported again as a change to the whole list.
        notifyUpdate();
    }

    /**
     * Check to see if the user list is changing from the existing list. The current user list is
     * expecting <i>userList</i>, otherwise we return true.
     *
     * @param myUserId
     * @param userList
     * @return true if the user list is changing
     */
    private boolean isChanging(int myUserId, User... userList) {

        // quick length check
        final List<UserModel> current = getUserModelsClone();
        // Null entries count toward the array length here, even though setUsers skips them when
        // storing.
        if (current.size() != userList.length) {
            return true;
        }

        // quick check of our user
        if (myUserId != myUser.getUserId()) {
            return true;
        }

        // check if expected users are present
        for (final User u : userList) {
            if (u == null || !this.users.containsKey(u.getUserId())) {
                return true;
            }
        }

        return false;
    }

    public void setUsers(int myUserId, User... array) {

        // This is decided before anything is mutated, because the answer depends on the current
        // map.
        final boolean listChanging = isChanging(myUserId, array);

        final List<UserModel> notifyTheseUsers = new ArrayList<UserModel>();

        if (listChanging) {
            final Map<Integer, UserModel> existingUsers = new HashMap<Integer, UserModel>();
            synchronized (users) {
                // The old models are kept aside so users still present keep their UserModel
                // instance and observers. Users left out of the new array disappear.
                existingUsers.putAll(users);
                users.clear();
            }

            synchronized (users) {
                for (final User user : array) {

                    if (user == null) {
                        continue;
                    }

                    UserModel model = existingUsers.get(user.getUserId());
                    if (user.getUserId() == myUserId) {
                        // Your own user always reuses the myUser instance, so holders of getMyUser
                        // see the update.
                        model = myUser;
                    } else {
                        // The myUser instance is never handed to a different user id.
                        if (model == null || model == myUser) {
                            model = new UserModel();
                        }
                    }
                    final User oldUser = model.getUserObject();
                    model.setUser(user);
                    users.put(model.getUserId(), model);

                    // Only new or changed users are notified, with changes compared by their
                    // property form.
                    if (oldUser == null || !oldUser.toProperty().equals(user.toProperty())) {
                        notifyTheseUsers.add(model);
                    }
                }
            }
        } else { // user list is the same
            for (final User u : array) {
                if (u == null) {
                    continue;
                }
                // The list is unchanged, so every id is already in the map and the lookup finds a
                // model.
                final UserModel model = users.get(u.getUserId());
                final User oldUser = model.getUserObject();
                model.setUser(u);

                if (oldUser == null || !oldUser.toProperty().equals(u.toProperty())) {
                    notifyTheseUsers.add(model);
                }
            }
        }

        // Callers must include your own user in the array.
        assert myUser.getUserId() == myUserId : "We were not given my user.";

        // Per-user notifications go out only after every model is updated and no lock is held.
        for (final UserModel um : notifyTheseUsers) {
            um.notifyUpdate();
        }

        // Things updated or changed
        if (listChanging || !notifyTheseUsers.isEmpty()) {
            log();
            notifyUpdate();
        }
    }

    public boolean isEmpty() {
        return users.isEmpty();
    }

    public boolean hasOffered() {

        synchronized (users) {
            // The same exclusions as getFriends apply, so this answers whether any listed friend
            // is offered.
            for (final UserModel u : users.values()) {

                // Exclude friend request initiators
                // But include friend request acceptors
                final boolean inviter = u.isInvited() && u.isFriendshipInitiator();

                // skip self, user id 1, or inviters
                if (u.isSelf() || u.getUserId() == 1 || inviter) {
                    continue;
                }

                if (u.isOffered()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void log() {
        String cls = this.getClass().getSimpleName();
        log.config(cls + ".myUser=" + myUser);
        log.config(cls + ".users=" + users.size());
        for (final UserModel u : users.values()) {
            log.config("  " + u);
        }
    }
}
