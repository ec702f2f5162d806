/*
 * Holds this computer's view of its user, its computers and which computer backs up to which,
 * keyed by user id and computer GUID, with access synchronized on the model. Data arrives in one
 * of two ways. The update method merges or replaces lists supplied by a caller. The reset method
 * clears everything and rebuilds a minimal network from the service config and the identity handed
 * in by init: the local user, this computer, the central authority computer and its user, plus
 * extra users and computers from config in a dev environment. Getters return copies, and observers
 * are notified after a rebuild. The plan lookups always answer empty.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.ComputerUniqueId;
import com.renrilin.messaging.ILocation;
import com.renrilin.net.Network;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.io.Serializable;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Contains information about "me" and my friends.
 */
public class SocialNetworkModel extends Model implements Serializable {
    private static final long serialVersionUID = 1120951742065627535L;

    private static final Logger log = Logger.getLogger(SocialNetworkModel.class.getName());

    /** User GUID of can't be less than zero */
    private int myUserId = -1;

    /** Computer GUIDs can't be less than zero */
    private long myComputerId = -1;

    /**
     * Keyed by computer GUID; updateComputer and addComputer replace an entry by putting under the
     * same key.
     */
    private final Map<Long, Computer> computers = new HashMap<Long, Computer>();
    private final Map<Integer, User> users = new HashMap<Integer, User>();
    /**
     * A list rather than a set, so every add below is guarded by contains to avoid duplicates.
     */
    private final List<TargetComputerUsage> targetComputerUsages = new ArrayList<TargetComputerUsage>();

    /**
     * Transient fields are lost on deserialization; init restores the identity and, when config is
     * null, the config.
     */
    private transient ServiceConfig config;
    /** This computer's identity, the one CPService loaded (init). */
    private transient ComputerUniqueId identity;
    /**
     * When set, reset builds a fixed local user instead of one taken from the authority location
     * and identity.
     */
    private transient boolean localDevLicense;

    public SocialNetworkModel(ServiceConfig config) {
        this.config = config;
    }

    public void init(ServiceConfig sc, ComputerUniqueId identity) {
        this.identity = identity;
        // A config passed to the constructor wins over the one given here.
        if (this.config == null) {
            this.config = sc;
        }
    }

    public synchronized boolean isEmpty() {
        // True until both a computer GUID of at least 1 and a user id of at least 0 are set, for
        // example before the first reset or update.
        return myComputerId < 1 || myUserId < 0;
    }
    
    public synchronized void setLocalDevLicense(boolean localDevLicense) {
        this.localDevLicense = localDevLicense;
    }

    /**
     * Get user by ID
     */
    public synchronized User getUser(int userId) {
        return users.get(userId);
    }

    /**
     * Get all users
     */
    public synchronized List<User> getUsers() {
        return new ArrayList<User>(users.values());
    }
    
    /**
     * Get me
     */
    public synchronized User getMyUser() {
        return users.get(myUserId);
    }
    
    /**
     * Get computer by ID
     */
    public synchronized Computer getComputer(long id) {
        return computers.get(id);
    }

    /**
     * Get all computers
     */
    public synchronized List<Computer> getComputers() {
        return new ArrayList<Computer>(computers.values());
    }
    
    /**
     * Get computers by user
     */
    public synchronized List<Computer> getUserComputers(int userId) {
        // Filters a fresh copy, so removing through the iterator leaves the model's map untouched.
        List<Computer> computersList = getComputers();
        Iterator<Computer> iter = computersList.iterator();
        while (iter.hasNext()) {
            Computer computer = iter.next();
            if (computer.getUserId()!=userId) {
                iter.remove();
            }
        }
        return computersList;
    }

    /**
     * Get me
     */
    public synchronized Computer getMyComputer() {
        // Both the -1 sentinel and 0 mean that no computer of mine has been set.
        if (myComputerId<1)
            return null;
        Computer c = computers.get(myComputerId);
        // Marks the stored object itself as self, not a copy.
        c.setSelf(true);
        return c;
    }

    /**
     * Get CPC - there can only ever be one
     */
    public synchronized Computer getCPC() {
        // Returns the first computer flagged as central authority. With none, it fails the
        // assertion when assertions are enabled and otherwise returns null.
        for (Computer c : computers.values()) {
            if (c.isCpc()) {
                return c;
            }
        }
        assert(false): "There should always be a central authority.";
        return null;
    }
    
    /**
     * Get target computer usages
     */
    public synchronized List<TargetComputerUsage> getTargetComputerUsages() {
        return new ArrayList<TargetComputerUsage>(targetComputerUsages);
    }

    /**
     * Whether this computer backs up to a destination (a usage with my computer as its source).
     */
    public synchronized boolean hasDestinationsInUse() {
        for (TargetComputerUsage usage : targetComputerUsages) {
            // Compares against my GUID, so before my computer is set (-1) nothing matches.
            if (usage.getSourceGuid() == myComputerId) {
                return true;
            }
        }
        return false;
    }

    public synchronized void update(Collection<User> usersList, Collection<Computer> computersList,
            Collection<TargetComputerUsage> targetComputerUsagesList, boolean reset) {
        // Store the update based on whether reset or not
        if (reset) {
            this.computers.clear();
            this.users.clear();
            this.targetComputerUsages.clear();
        }
        // set users
        for (User u : usersList) {
            // Users are stored by id, so a later duplicate id replaces an earlier one.
            this.users.put(u.getUserId(), u);
        }
        // set me first if available
        for (Computer c : computersList) {
            if (c.isSelf()) {
                updateComputer(c);
                break;
            }
        }
        // set computers
        for (Computer c : computersList) {
            if (!c.isSelf()) {
                updateComputer(c);
                // A source computer backs up to me, so the usage is recorded with its GUID as
                // source and mine as target.
                if (c.isSource()) {
                    TargetComputerUsage usage = new TargetComputerUsage(c.getGuid(), myComputerId);
                    if (!this.targetComputerUsages.contains(usage)) {
                        this.targetComputerUsages.add(usage);
                    }
                }
            }
        }
        // set target computer usage
        for (TargetComputerUsage usage : targetComputerUsagesList) {
            if (!this.targetComputerUsages.contains(usage)) {
                this.targetComputerUsages.add(usage);
            }
        }
    }
    
    public synchronized void setMyComputer(Computer computer) {
        // Removes the previous self entry whatever its GUID, so a changed GUID leaves no stale
        // self computer.
        Computer old = computers.remove(myComputerId);
        myComputerId = -1;
        // A null computer leaves the model with no self computer, while myUserId keeps its old
        // value.
        if (computer==null) {
            return;
        }
        if(old!=null) {
            // The incoming computer takes the previous self's address and port, replacing its own.
            computer.setAddress(old.getAddress());
            computer.setPort(old.getPort());
            log.fine("Retaining MY address and port - my=" + computer);
        }        
        computer.setSelf(true);
        this.myComputerId = computer.getGuid();
        this.myUserId = computer.getUserId();
        addComputer(computer);
    }

    /**
     * Update the specified computer.
     */
    private void updateComputer(Computer c) {
        if (c == null)
            return;
        if (c.isSelf()) {
            // setMyComputer() also updates myUser
            setMyComputer(c);
        } else {
            // Remove then add replaces any older object stored under the same GUID.
            computers.remove(c.getGuid());
            // Ownership is decided by myUserId at the time of the call, which is why update stores
            // self first.
            c.setOwn(c.getUserId() == myUserId);
            addComputer(c);
        }
    }

    /**
     * Add the computer to the model.
     */
    private void addComputer(Computer computer) {
        if (computer == null)
            return;
        computers.put(computer.getGuid(), computer);
    }

    public synchronized void reset() {
        long myPreviousGuid = myComputerId;
        // My ids are cleared along with the collections, so isEmpty is true until update stores
        // the new self computer.
        myUserId = -1;
        myComputerId = -1;
        computers.clear();
        users.clear();
        targetComputerUsages.clear();
        buildSocialNetworkModel(myPreviousGuid);
    }
    
    /**
     * Generates the local social network.
     */
    private void buildSocialNetworkModel(long myPreviousGuid) {
        final String id = config.servicePeer.identity.getValue();
        final String idFile = config.servicePeer.identityFile.getValue();
        // the identity is the instance CPService loaded and hands in (init), not reloaded here

        /*
         * Fill the users and computers lists
         */
        final User myUser = new User();
        final List<User> usersList = new ArrayList<User>();
        // A local dev license builds a fixed user with id 42, whose email comes from a system
        // property, with a fixed fallback when that has no value.
        if (localDevLicense) {
            myUser.setUserId(42);
            myUser.setFirstName("Dev");
            myUser.setLastName("User 42");
            myUser.setNickname("Dev User 42");
            String email = SystemProperties.getOptional("c42.system.error.email.recipient");
            if (!LangUtils.hasValue(email)) {
                email = "null@vendor.example";
            }
            myUser.setEmail(email);
            myUser.setOrgName("Example Org");            
        } else {
            final AuthorityLocation auth = config.servicePeer.authority.getValue();
            // Otherwise the email is the authority location's username when it has one, flagged as
            // coming from that config, else the identity's email; the org name always comes from
            // the identity.
            if (LangUtils.hasValue(auth.getUsername())) {
                myUser.setEmail(auth.getUsername());
                myUser.setEmailFromAuthorityLocationConfig(true);
            } else {
                if (LangUtils.hasValue(identity.getEmail())) {
                    myUser.setEmail(identity.getEmail());
                }
            }
            myUser.setOrgName(identity.getOrgName());
        }
        usersList.add(myUser);

        // Extra users and computers from config are added only in a dev environment.
        if (SystemProperties.isDevEnv()) {
            final Collection<User> configUsers = config.socialNetwork.users.values();
            if (LangUtils.hasElements(configUsers)) {
                usersList.addAll(configUsers);
            }
        }

        final List<Computer> computersList = new ArrayList<Computer>();
        final List<TargetComputerUsage> targetComputerUsagesList = new ArrayList<TargetComputerUsage>();

        final ILocation loc = config.getLocation();
        final Long uid = identity.getGuid();
        // This computer takes the identity's GUID and the configured location, and is owned by the
        // user built above.
        final Computer myComputer = new Computer(uid, loc);
        myComputer.setSelf(true);
        myComputer.setName(Network.getComputerName());
        myComputer.setUserId(myUser.getUserId());
        computersList.add(myComputer);

        if (SystemProperties.isDevEnv()) {
            final Collection<Computer> configComputers = config.socialNetwork.computers.values();
            if (LangUtils.hasElements(configComputers)) {
                computersList.addAll(configComputers);
                for (Computer computer : configComputers) {
                    // A config computer flagged as target gets a usage from me to it, and one
                    // flagged as source gets a usage from it to me; a computer with both flags
                    // gets both.
                    if (computer.isTarget()) {
                        TargetComputerUsage usage = new TargetComputerUsage(myComputer.getGuid(), computer.getGuid());
                        targetComputerUsagesList.add(usage);
                    }
                    if (computer.isSource()) {
                        TargetComputerUsage usage = new TargetComputerUsage(computer.getGuid(), myComputer.getGuid());
                        targetComputerUsagesList.add(usage);
                    }
                }
            }
        }

        final AuthorityLocation authority = config.servicePeer.authority.getValue();
        // Generate the CPC computer
        final Computer cpc = new Computer(42L);
        if (LangUtils.hasValue(authority.getAddress())) {
            cpc.setAddress(authority.getFullAddress());
        }
        cpc.setCpc(true);
        cpc.setUserId(1);
        computersList.add(cpc);
        // Generate the CPC user
        final User cpcUser = new User();
        cpcUser.setUserId(cpc.getUserId());
        // The authority user takes the authority computer's name as both nickname and org name.
        cpcUser.setNickname(cpc.getName());
        cpcUser.setEmail("support@vendor.example");
        cpcUser.setOrgName(cpc.getName());
        usersList.add(cpcUser);

        // generate
        update(usersList, computersList, targetComputerUsagesList, true);
        // Observers are notified only after update, with reset set, has replaced every earlier
        // entry.
        notifyObservers();
    }

    public synchronized void log() {
        try {
            // use the static version to log the collections that we did not read from the model
            log(users.values(), computers.values());
            // Usages are logged here because the static log takes only users and computers.
            for (TargetComputerUsage t : targetComputerUsages) {
                log.config("SocialNetworkModel.targetComputerUsage=" + t);
            }
        } catch (Throwable t) {
            log.log(Level.WARNING, t.toString(), t);
        }
    }

    /**
     * Static so it can log collections held outside the model. A computer is labelled ME if self,
     * else CPC if central authority, and any throwable is logged as a warning rather than
     * rethrown.
     */
    public static void log(Collection<User> users, Collection<Computer> computers) {
        try {
            for (Computer c : computers) {
                if (c.isSelf()) {
                    log.config("SocialNetworkModel.computer(ME)=" + c);
                } else if (c.isCpc()) {
                    log.config("SocialNetworkModel.computer(CPC)=" + c);
                } else {
                    log.config("SocialNetworkModel.computer=" + c);
                }
            }
            for (User u : users) {
                log.config("SocialNetworkModel.user=" + u);
            }
        } catch (Throwable t) {
            log.log(Level.WARNING, t.toString(), t);
        }
    }

    /**
     * The plans that back up to the destination. The model keeps users and computers, no plans (the v3 plan network
     * keeps them), so it knows none.
     */
    public Set<PlanUid> getPlanUidsForDestination(DestinationGuid destinationGuid) {
        // Not synchronized, since it reads no model state.
        return Collections.emptySet();
    }

    /**
     * The plan of the source's backup set; the model keeps no plans, so none.
     */
    public Optional<PlanUid> getPlanUidForBackupSetId(long sourceId, BackupSetId backupSetId) {
        return Optional.empty();
    }

    /**
     * The plans of the source that back up to the target; the model keeps no plans, so none.
     */
    public Set<PlanUid> getPlanUidsForSourceAndTarget(long sourceId, long targetId) {
        return Collections.emptySet();
    }
}
