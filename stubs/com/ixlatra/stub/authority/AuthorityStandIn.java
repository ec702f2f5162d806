package com.ixlatra.stub.authority;

import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.CPCLogCopier;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.SecurityKey;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.cpc.message.CPCAuthRulesRequestMessage;
import com.ixlatra.common.cpc.message.CPCAuthRulesResponseMessage;
import com.ixlatra.common.cpc.message.CPCConfigResponseMessage;
import com.ixlatra.common.cpc.message.CPCDataPasswordRequestMessage;
import com.ixlatra.common.cpc.message.CPCDataPasswordResponseMessage;
import com.ixlatra.common.cpc.message.CPCFriendInviteMessage;
import com.ixlatra.common.cpc.message.CPCFriendInviteResponseMessage;
import com.ixlatra.common.cpc.message.CPCGetConfigMessage;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCLogMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.CPCSaveComputerMessage;
import com.ixlatra.common.cpc.message.CPCSaveComputerResponseMessage;
import com.ixlatra.common.cpc.message.CPCRemoveFriendMessage;
import com.ixlatra.common.cpc.message.CPCRemoveFriendResponseMessage;
import com.ixlatra.common.cpc.message.CPCSaveFriendMessage;
import com.ixlatra.common.cpc.message.CPCSaveFriendResponseMessage;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.cpc.message.CPCStoreConfigMessage;
import com.ixlatra.common.cpc.message.CPCVersionMessage2;
import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2;
import com.ixlatra.common.license.CPLicense;
import com.ixlatra.common.util.CPValidation;
import com.ixlatra.common.net.ConnectionDiscoveryServer;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.StringHasher;
import com.renrilin.validation.rules.EmailRule;
import com.ixlatra.common.cpc.message.CPCDeauthorizeRequestMessage;
import com.ixlatra.common.cpc.message.CPCDeauthorizeResponseMessage;
import com.ixlatra.common.cpc.message.ICPCLogCopyMessage;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.Peer;
import com.renrilin.peer.PeerFactory;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.PeerException;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * STAND-IN for the authority server (the CPC), which is not rebuilt: a small program that listens on loopback as a
 * peer, speaks the project's own peer messages, and answers the authority messages whose classes are in the build:
 * the log copy (kept under its folder's logs/&lt;guid&gt;/ by the project's CPCLogCopier), deauthorize, the opening
 * version message (its answer: the project's own version and minimum version, no patches), the auth rules
 * (not LDAP, the password sent as typed inside the secure session, a username that is an email, at least
 * {@link #MIN_PASSWORD_LENGTH} characters), register and login, and config store and fetch. Accounts live in memory: a register
 * makes one with the first and last names given (a taken username is refused with DUPLICATE_ACCOUNT, one that is no
 * email with INVALID_EMAIL, a password as typed shorter than the rules' with INVALID_PASSWORD), a login checks the
 * password against the stored hash,
 * or takes that hash itself (an unknown user gives INCORRECT_LOGIN_USERNAME, a wrong password INCORRECT_LOGIN_PASSWORD), a re-authorization
 * checks the login key it gave the computer (else Reauthorize.INVALID_LOGIN_TOKEN). It grants only the unpaid
 * licence (CPLicense type FREE, named "Free", key CPLicense.FREE_KEY, no permissions), never a paid one. The social
 * network it answers holds the user, the computer (as the receiver's own), the account's other computers (as they last
 * logged in, each told of the new one, each with the backup code given at its first login) and the authority itself;
 * the config it answers is the one the computer stored last (a login answers it only with the date it was stored with:
 * one with none is no config, else the computer would take it for the default; a computer not logged in is refused with
 * Global.LOGIN_REQUIRED). A computer deauthorized loses its login key (a password login gives a new one); deactivated
 * or given a new guid it leaves the account. A computer's error report
 * (CPCLogMessage, sent by its CPCLogHandler) is appended to errors/&lt;guid&gt;.log under its folder. A computer of the
 * account saved (CPCSaveComputerMessage) keeps its name, its target flag (the sender backs up to it: it is the
 * sender's target, the sender its source) and, deleted, leaves the account; the account's computers are told. A
 * computer or friend the sender's account does not hold is refused (Reauthorize.INVALID_COMPUTER /
 * INVALID_USERNAME). A friend invite
 * (CPCFriendInviteMessage) makes the invitee (an account's user by its email, else a user kept for the email) the
 * inviter's friend, invited, and the inviter the invitee account's, as the one who invited; a friend saved
 * (CPCSaveFriendMessage: nickname, space offered) is kept as the account sees it; both answered and the accounts'
 * computers told (the social network lists the account's friends); a friend removed (CPCRemoveFriendMessage) leaves
 * both accounts' friends, and both are told. It runs the project's
 * ConnectionDiscoveryServer, which connects back to the port a computer advertises (connection discovery).
 * <p>
 * Start: {@code java -cp "$CP" com.ixlatra.stub.authority.AuthorityStandIn [<port> [<folder> [<guid>]]]} (by position;
 * 4282, the working folder, 42; a busy port: the error, exit 1), then point the service's
 * {@code servicePeer.authority} setting at {@code 127.0.0.1:<port>}.
 */
public class AuthorityStandIn implements IPeerAgent {

    private static final Logger log = Logger.getLogger(AuthorityStandIn.class.getName());

    public static final int DEFAULT_PORT = 4282;

    public static final long DEFAULT_GUID = 42L;

    private final long guid;

    private final int port;

    private final CPCLogCopier logCopier;

    private final File errorsFolder;

    private final MessageReceiverProxy proxy = new MessageReceiverProxy(this);

    public static final int MIN_PASSWORD_LENGTH = 6;

    private static final AuthorizeRules RULES = new AuthorizeRules(false, false, null, true, MIN_PASSWORD_LENGTH);
    private static final SecureRandom RANDOM = new SecureRandom();

    private Peer peer;

    private ConnectionDiscoveryServer discovery;

    /** The accounts by username. */
    private final Map<String, Account> accounts = new HashMap<String, Account>();

    /** The user ids given to invited emails that have no account. */
    private final Map<String, Integer> invited = new HashMap<String, Integer>();

    /** The last config each computer stored, by guid. */
    private final Map<Long, CPCStoreConfigMessage> configs = new HashMap<Long, CPCStoreConfigMessage>();

    private static class Account {
        final int userId;
        final String username;
        final String passwordHash;
        /** The data key (none under a private data password) and the data key under the data password. */
        DataKey dataKey;
        SecureDataKey secureDataKey;
        /** The data key's checksum, as the registration gave it: each computer of the account has it. */
        final MD5Value dataKeyChecksum;
        final String firstName, lastName;
        /** The login key of each computer logged in (none after its deauthorize). */
        final Map<Long, DataKey> loginKeys = new HashMap<Long, DataKey>();
        /** The account's computers as they last logged in (name, address, port) and the peer each came from. */
        final Map<Long, Computer> computers = new HashMap<Long, Computer>();
        final Map<Long, RemotePeer> peers = new HashMap<Long, RemotePeer>();
        /** The destinations each computer of the account backs up to (the target flag it saved), by its guid. */
        final Map<Long, Set<Long>> targets = new HashMap<Long, Set<Long>>();
        /** The account's friends as it sees them, by user id. */
        final Map<Integer, User> friends = new LinkedHashMap<Integer, User>();

        Account(int userId, String username, String passwordHash, DataKey dataKey, SecureDataKey secureDataKey,
                MD5Value dataKeyChecksum, String firstName, String lastName) {
            this.userId = userId;
            this.username = username;
            this.passwordHash = passwordHash;
            this.dataKey = dataKey;
            this.secureDataKey = secureDataKey;
            this.dataKeyChecksum = dataKeyChecksum;
            this.firstName = firstName;
            this.lastName = lastName;
        }

        /** The computer leaves the account: its login key, its place in the social network and as a destination. */
        void remove(long computerGuid) {
            loginKeys.remove(computerGuid);
            computers.remove(computerGuid);
            peers.remove(computerGuid);
            targets.remove(computerGuid);
            for (Set<Long> t : targets.values()) {
                t.remove(computerGuid);
            }
        }
    }

    public AuthorityStandIn(long guid, int port, File folder, CPCLogCopier.CPCLogCopierDone logsDone) {
        this.guid = guid;
        this.port = port;
        this.logCopier = new CPCLogCopier(new File(folder, "logs").getPath(), logsDone);
        this.errorsFolder = new File(folder, "errors");
    }

    public synchronized void start() throws PeerException {
        peer = PeerFactory.getInstance().create(guid);
        try {
            peer.addAgent(this);
            discovery = new ConnectionDiscoveryServer(peer, true);
            peer.addAgent(discovery);
        } catch (Exception e) {
            throw new PeerException("Unable to add the authority agent, " + e, e);
        }
        peer.getPeerGroup().setLocation(new PeerLocation(guid, new Location("127.0.0.1", port)));
        peer.listen();
        discovery.start();
        log.info("Authority stand-in listening on 127.0.0.1:" + port + ", guid=" + guid);
    }

    public synchronized void stop() {
        if (peer != null) {
            discovery.stop();
            peer.close();
            peer = null;
        }
    }

    public PeerLocation getLocation() {
        return new PeerLocation(guid, new Location("127.0.0.1", port));
    }

    @Override
    public void startUp(Session session) {
        session.setMessageReceiver(new MessageReceiverProxy(logCopier), ICPCLogCopyMessage.class);
        session.setMessageReceiver(proxy, CPCDeauthorizeRequestMessage.class);
        session.setMessageReceiver(proxy, CPCAuthRulesRequestMessage.class);
        session.setMessageReceiver(proxy, CPCLoginMessage.class);
        session.setMessageReceiver(proxy, CPCStoreConfigMessage.class);
        session.setMessageReceiver(proxy, CPCGetConfigMessage.class);
        session.setMessageReceiver(proxy, CPCVersionMessage2.class);
        session.setMessageReceiver(proxy, CPCLogMessage.class);
        session.setMessageReceiver(proxy, CPCSaveComputerMessage.class);
        session.setMessageReceiver(proxy, CPCFriendInviteMessage.class);
        session.setMessageReceiver(proxy, CPCSaveFriendMessage.class);
        session.setMessageReceiver(proxy, CPCRemoveFriendMessage.class);
        session.setMessageReceiver(proxy, CPCDataPasswordRequestMessage.class);
    }

    @Override
    public void tearDown(Session session) {
    }

    /**
     * A computer logged in is deauthorized: its login key no longer logs in (a password login gives it a new one);
     * deactivated or given a new guid, it also leaves the account (the account's computers are told). A computer not
     * logged in is refused (Reauthorize.INVALID_COMPUTER).
     */
    public void receiveMessage(CPCDeauthorizeRequestMessage message) {
        final CPCDeauthorizeResponseMessage response = new CPCDeauthorizeResponseMessage();
        final long computerGuid = message.getRemoteGuid();
        final Account account;
        final boolean left = message.isDeactivate() || message.getNewGuid() != null;
        synchronized (accounts) {
            account = accountOf(computerGuid);
            if (account == null) {
                response.addError(CPErrors.Reauthorize.INVALID_COMPUTER);
            } else if (left) {
                account.remove(computerGuid);
            } else {
                account.loginKeys.remove(computerGuid);
            }
        }
        reply(message, response);
        if (account != null && left) {
            tellOtherComputers(account, computerGuid);
        }
    }

    /**
     * The computer's opening version message: the stand-in answers with the project's own version and minimum
     * version, and no patches.
     */
    public void receiveMessage(CPCVersionMessage2 message) {
        final CPCVersionResponseMessage2 response = new CPCVersionResponseMessage2(CPVersion.getVersion(),
                new ArrayList<CPCVersionResponseMessage2.PatchFile>(), false);
        response.getProperties().setProperty("minimumVersion", "" + CPVersion.getMinimumVersion());
        try {
            message.getSession().sendMessage(response); // on its session: the peer may not have joined it yet
        } catch (Exception e) {
            log.log(Level.WARNING, "Unable to answer " + message + ", " + e, e);
        }
    }

    public void receiveMessage(CPCAuthRulesRequestMessage message) {
        reply(message, new CPCAuthRulesResponseMessage(RULES));
    }

    /**
     * Register, login or re-authorization (by the login key given at an earlier login).
     */
    public void receiveMessage(CPCLoginMessage message) {
        final long computerGuid = message.getRemoteGuid();
        final CPCLoginResponseMessage response;
        synchronized (accounts) {
            Account account = accounts.get(message.getUsername());
            final Enum error;
            if (message.isRegister()) {
                // the rules it announces: a username that is an email (the error as Authorizer gives it), a
                // password of MIN_PASSWORD_LENGTH when it comes as typed (a hash tells no length)
                error = account != null ? CPErrors.Login.DUPLICATE_ACCOUNT
                        : !EmailRule.isValidEmail(message.getUsername())
                                ? message.isProClient() ? CPErrors.Login.USERNAME_IS_AN_EMAIL : CPErrors.Login.INVALID_EMAIL
                        : !isHash(message.getPassword()) && !CPValidation.isValidPassword(message.getPassword(), RULES)
                                ? CPErrors.Login.INVALID_PASSWORD : null;
                if (error == null) {
                    account = new Account(accounts.size() + 2, message.getUsername(), passwordHash(message.getPassword()),
                            message.getDataKey(), message.getSecureDataKey(), message.getDataKeyChecksum(),
                            message.getFirstName(), message.getLastName());
                    accounts.put(account.username, account);
                }
            } else if (account == null) {
                error = message.isAutoLoginViaSecurityKey() ? CPErrors.Reauthorize.INVALID_LOGIN_TOKEN
                        : CPErrors.Login.INCORRECT_LOGIN_USERNAME;
            } else if (message.isAutoLoginViaSecurityKey()) {
                final DataKey key = account.loginKeys.get(computerGuid);
                error = key != null && key.equals(message.getLoginKey()) ? null : CPErrors.Reauthorize.INVALID_LOGIN_TOKEN;
            } else {
                error = account.passwordHash.equals(message.getPassword())
                        || StringHasher.checkPassword(message.getPassword(), account.passwordHash) ? null
                        : CPErrors.Login.INCORRECT_LOGIN_PASSWORD;
            }
            if (error != null) {
                response = new CPCLoginResponseMessage();
                response.addError(error);
            } else {
                DataKey loginKey = account.loginKeys.get(computerGuid);
                if (loginKey == null) {
                    loginKey = new DataKey();
                    account.loginKeys.put(computerGuid, loginKey);
                }
                final Computer computer = new Computer(computerGuid, new Location(message.getAddress() != null
                        ? message.getAddress() : "127.0.0.1", message.getPort()));
                computer.setName(message.getComputerName());
                computer.setUserId(account.userId);
                final Computer before = account.computers.get(computerGuid);
                computer.setBackupCode(before != null ? before.getBackupCode() : newBackupCode());
                account.computers.put(computerGuid, computer);
                account.peers.put(computerGuid, message.getRemotePeer());
                final CPCSocialNetworkChangedMessage social = socialNetwork(account, computerGuid);
                // the unpaid licence only
                final CPLicense license = new CPLicense();
                license.setType(CPLicense.Type.FREE);
                license.setName("Free");
                license.setKey(CPLicense.FREE_KEY);
                response = new CPCLoginResponseMessage(account.userId, license, loginKey, account.dataKey,
                        account.secureDataKey, account.passwordHash, System.currentTimeMillis(), social);
                final CPCStoreConfigMessage config;
                synchronized (configs) {
                    config = configs.get(computerGuid);
                }
                if (config != null && config.getConfigDate() != null) {
                    response.setConfig(config.getConfigDate(), config.getConfigXml());
                }
            }
        }
        reply(message, response);
        if (response.isSuccess()) {
            tellOtherComputers(accounts.get(message.getUsername()), computerGuid);
        }
    }

    /** A computer's backup code (given at its first login, kept after): eight random letters and digits (no 0, O, 1 or I). */
    private static String newBackupCode() {
        final String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        final StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            code.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return code.toString();
    }

    /**
     * The password as the account keeps it: a salted hash as sent (PeerController hashes a registration's password
     * itself, and its logins send the hash made with the account's salt), else the password hashed here
     * (Authorizer sends it as typed, these rules asking no hash).
     */
    private static String passwordHash(String password) {
        return isHash(password) ? password : StringHasher.C42.hash(password);
    }

    /** A salted hash as StringHasher makes it. */
    private static boolean isHash(String password) {
        return password.matches("[A-Za-z0-9+/]+=*:[A-Za-z0-9+/]{22}==");
    }

    /** The account's social network as the given computer sees it: its user, its computers and the authority. */
    private CPCSocialNetworkChangedMessage socialNetwork(Account account, long receiverGuid) {
        final User user = new User();
        user.setUserId(account.userId);
        user.setUsername(account.username);
        user.setEmail(account.username);
        user.setFirstName(account.firstName);
        user.setLastName(account.lastName);
        user.setOffered(true); // the account's computers back up to each other
        final User authorityUser = new User();
        authorityUser.setUserId(1);
        final ArrayList<Computer> computers = new ArrayList<Computer>();
        for (Computer known : account.computers.values()) {
            final Computer c = new Computer(known.getGuid(), known);
            c.setBackupCode(known.getBackupCode());
            c.setName(known.getName());
            c.setUserId(account.userId);
            c.setSelf(known.getGuid() == receiverGuid);
            c.setAvailableTarget(known.getGuid() != receiverGuid);
            c.setDataKeyChecksum(account.dataKeyChecksum);
            c.setTarget(targetsOf(account, receiverGuid).contains(known.getGuid()));
            c.setSource(targetsOf(account, known.getGuid()).contains(receiverGuid));
            computers.add(c);
        }
        final ArrayList<TargetComputerUsage> usages = new ArrayList<TargetComputerUsage>(); // the receiver's targets
        for (long target : targetsOf(account, receiverGuid)) {
            usages.add(new TargetComputerUsage(receiverGuid, target));
        }
        final Computer authority = new Computer(guid, new Location("127.0.0.1", port));
        authority.setCpc(true);
        authority.setUserId(1);
        computers.add(authority);
        final ArrayList<User> users = new ArrayList<User>();
        users.add(user);
        users.add(authorityUser);
        users.addAll(account.friends.values());
        return new CPCSocialNetworkChangedMessage(users, computers, usages, true);
    }

    private static Set<Long> targetsOf(Account account, long computerGuid) {
        return account.targets.getOrDefault(computerGuid, Collections.<Long>emptySet());
    }

    /** The account's other computers, while connected, get the social network with the computer that logged in. */
    private void tellOtherComputers(Account account, long computerGuid) {
        final Map<Long, RemotePeer> others = new HashMap<Long, RemotePeer>();
        synchronized (accounts) {
            others.putAll(account.peers);
        }
        others.remove(computerGuid);
        for (Map.Entry<Long, RemotePeer> other : others.entrySet()) {
            if (other.getValue() != null && other.getValue().isConnected()) {
                final CPCSocialNetworkChangedMessage social;
                synchronized (accounts) {
                    social = socialNetwork(account, other.getKey());
                }
                try {
                    other.getValue().sendMessage(social);
                } catch (Exception e) {
                    log.log(Level.WARNING, "Unable to send the social network to " + other.getKey() + ", " + e, e);
                }
            }
        }
    }

    /**
     * A computer of the account saved on one of its computers (the desktop's destinations tabs): its name kept, its
     * target flag as the sender's destination (Start backup / Stop using), deleted it leaves the account; answered,
     * and the account's computers get the social network. A computer not of the sender's account is refused
     * (Reauthorize.INVALID_COMPUTER).
     */
    public void receiveMessage(CPCSaveComputerMessage message) {
        final CPCSaveComputerResponseMessage response = new CPCSaveComputerResponseMessage();
        final Computer saved = message.getComputer();
        Account account;
        synchronized (accounts) {
            account = accountOf(message.getRemoteGuid());
            final Computer known = account != null && saved != null ? account.computers.get(saved.getGuid()) : null;
            if (known == null) {
                response.addError(CPErrors.Reauthorize.INVALID_COMPUTER);
                account = null;
            } else if (saved.isDeleted()) {
                account.remove(saved.getGuid());
            } else {
                known.setName(saved.getName());
                final Set<Long> targets = account.targets.computeIfAbsent(message.getRemoteGuid(), g -> new HashSet<Long>());
                if (saved.isTarget() && saved.getGuid() != message.getRemoteGuid()) {
                    targets.add(saved.getGuid());
                } else {
                    targets.remove(saved.getGuid());
                }
            }
        }
        reply(message, response);
        if (account != null) {
            tellOtherComputers(account, 0L); // all of them
        }
    }

    /**
     * A new data password of the computer's account: the account keeps the data key under it (its secure data key,
     * given at each login); a private one leaves the account without the data key (its logins give none), another
     * gives the data key key 1 holds. A computer of no account is refused (SYSTEM).
     */
    public void receiveMessage(CPCDataPasswordRequestMessage message) {
        final CPCDataPasswordResponseMessage response = new CPCDataPasswordResponseMessage();
        synchronized (accounts) {
            final Account account = accountOf(message.getRemoteGuid());
            if (account == null || message.getKey2() == null) {
                response.addError(CPErrors.Global.SYSTEM);
            } else {
                account.secureDataKey = new SecureDataKey(message.getKey2().getBytes());
                if (message.isPrivateDataPassword() || message.getKey1() != null) {
                    account.dataKey = message.isPrivateDataPassword() ? null
                            : new DataKey(message.getKey1().getKey(SecurityKey.KEY1_PASSWORD), false);
                }
            }
        }
        reply(message, response);
    }

    /** The account of the computer logged in (holding a login key), or null. */
    private Account accountOf(long computerGuid) {
        for (Account a : accounts.values()) {
            if (a.loginKeys.containsKey(computerGuid)) {
                return a;
            }
        }
        return null;
    }

    /**
     * A friend invited from a computer of an account: a blank email is refused (BLANK_EMAIL), a friend already
     * there too (FRIENDSHIP_ALREADY_EXISTS); else the invitee is the inviter's friend (invited, named as the invite
     * names it, offered backup space when the invite offers it) and, when the email is an account's, the inviter is
     * that account's friend (invited, the one who invited). Both accounts' computers are told.
     */
    public void receiveMessage(CPCFriendInviteMessage message) {
        final CPCFriendInviteResponseMessage response = new CPCFriendInviteResponseMessage();
        final String email = message.getEmail() == null ? "" : message.getEmail().trim().toLowerCase();
        Account inviter, invitee = null;
        synchronized (accounts) {
            inviter = accountOf(message.getRemoteGuid());
            if (email.isEmpty()) {
                response.addError(CPErrors.FriendInvite.BLANK_EMAIL);
            } else if (inviter != null) {
                invitee = accounts.get(email);
                final int userId = invitee != null ? invitee.userId : invited.computeIfAbsent(email, e -> 1000 + invited.size());
                if (inviter.friends.containsKey(userId) || userId == inviter.userId) {
                    response.addError(CPErrors.FriendInvite.FRIENDSHIP_ALREADY_EXISTS);
                } else {
                    inviter.friends.put(userId, friend(userId, email, message.getName(), false));
                    inviter.friends.get(userId).setOffered(message.isOffer());
                    if (invitee != null) {
                        invitee.friends.put(inviter.userId, friend(inviter.userId, inviter.username, null, true));
                    }
                }
            }
        }
        reply(message, response);
        if (response.isSuccess() && inviter != null) {
            tellOtherComputers(inviter, 0L);
            if (invitee != null) {
                tellOtherComputers(invitee, 0L);
            }
        }
    }

    private static User friend(int userId, String email, String name, boolean initiator) {
        final User friend = new User();
        friend.setUserId(userId);
        friend.setUsername(email);
        friend.setEmail(email);
        friend.setNickname(name);
        friend.setFriendshipStatus("I"); // invited
        friend.setFriendshipInitiator(initiator);
        return friend;
    }

    /**
     * A friend of the account saved on one of its computers (the desktop's friends panel): kept as the account sees
     * it, answered, and the account's computers told. A user who is not the account's friend is refused
     * (Reauthorize.INVALID_USERNAME).
     */
    public void receiveMessage(CPCSaveFriendMessage message) {
        final CPCSaveFriendResponseMessage response = new CPCSaveFriendResponseMessage();
        Account account;
        synchronized (accounts) {
            account = accountOf(message.getRemoteGuid());
            if (account != null && account.friends.containsKey(message.getUser().getUserId())) {
                account.friends.put(message.getUser().getUserId(), message.getUser());
            } else {
                response.addError(CPErrors.Reauthorize.INVALID_USERNAME);
                account = null;
            }
        }
        reply(message, response);
        if (account != null) {
            tellOtherComputers(account, 0L);
        }
    }

    /**
     * A friend removed on a computer of the account (the desktop's friends panel): the friendship ends on both sides,
     * it is answered, and both accounts' computers are told. A user who is not the account's friend is refused
     * (Reauthorize.INVALID_USERNAME).
     */
    public void receiveMessage(CPCRemoveFriendMessage message) {
        final CPCRemoveFriendResponseMessage response = new CPCRemoveFriendResponseMessage();
        Account account, friend = null;
        synchronized (accounts) {
            account = accountOf(message.getRemoteGuid());
            if (account != null && account.friends.remove(message.getUserId()) != null) {
                for (Account a : accounts.values()) {
                    friend = a.userId == message.getUserId() && a.friends.remove(account.userId) != null ? a : friend;
                }
            } else {
                response.addError(CPErrors.Reauthorize.INVALID_USERNAME);
                account = null;
            }
        }
        reply(message, response);
        if (account != null) {
            tellOtherComputers(account, 0L);
        }
        if (friend != null) {
            tellOtherComputers(friend, 0L);
        }
    }

    /**
     * A computer's error report: appended, one line each, to errors/&lt;guid&gt;.log under the stand-in's folder.
     */
    public void receiveMessage(CPCLogMessage message) {
        errorsFolder.mkdirs();
        try (Writer out = new FileWriter(new File(errorsFolder, message.getRemoteGuid() + ".log"), true)) {
            out.write(message + System.lineSeparator());
        } catch (Exception e) {
            log.log(Level.WARNING, "Unable to keep the error report " + message + ", " + e, e);
        }
    }

    /** A computer's config, kept as it stored it last; a computer not logged in is refused (Global.LOGIN_REQUIRED). */
    public void receiveMessage(CPCStoreConfigMessage message) {
        synchronized (accounts) {
            if (accountOf(message.getRemoteGuid()) == null) {
                final CPCConfigResponseMessage refused = new CPCConfigResponseMessage(0L);
                refused.addError(CPErrors.Global.LOGIN_REQUIRED);
                reply(message, refused);
                return;
            }
        }
        synchronized (configs) {
            configs.put(message.getRemoteGuid(), message);
        }
        reply(message, new CPCConfigResponseMessage(message.getConfigDate() != null ? message.getConfigDate() : 0L, message.getConfigXml()));
    }

    /**
     * The config the computer stored last (a date of 0 and no XML when it stored none).
     */
    public void receiveMessage(CPCGetConfigMessage message) {
        final CPCStoreConfigMessage config;
        synchronized (configs) {
            config = configs.get(message.getRemoteGuid());
        }
        reply(message, config == null ? new CPCConfigResponseMessage(0L)
                : new CPCConfigResponseMessage(config.getConfigDate() != null ? config.getConfigDate() : 0L, config.getConfigXml()));
    }

    private static void reply(com.renrilin.messaging.message.RequestMessage message,
            com.renrilin.messaging.message.ResponseMessage response) {
        try {
            message.reply(response);
        } catch (Exception e) {
            log.log(Level.WARNING, "Unable to answer " + message + ", " + e, e);
        }
    }

    public static void main(String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        final File folder = new File(args.length > 1 ? args[1] : ".");
        final long guid = args.length > 2 ? Long.parseLong(args[2]) : DEFAULT_GUID;
        final AuthorityStandIn authority = new AuthorityStandIn(guid, port, folder, (fileName, clientGuid, ticket) -> log
                .info("Log of computer " + clientGuid + " received: " + fileName + (ticket != null ? ", ticket " + ticket : "")));
        try {
            authority.start();
        } catch (PeerException e) { // a busy port
            System.err.println("Authority stand-in: " + e.getMessage());
            System.exit(1);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(authority::stop, "AuthorityStandIn-stop"));
        Thread.currentThread().join();
    }
}
