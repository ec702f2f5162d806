/*
 * Runs one login, registration or silent reauthorization against the central server on a
 * background worker, then applies the result to the local service. Static entry points check their
 * inputs and start a worker, so a null return means the attempt was started, not that it
 * succeeded. The worker takes a class-wide lock so that only one attempt runs at a time. It then
 * connects to the server, fetches the authorize rules for a manual login or registration, sends
 * the login message, and acts on the listed error codes in order. On success it syncs config by
 * date, saves properties, alerts and keys, and checks language files. The finish step reports the
 * collected errors back to the UI request, if there is one.
 */
package com.ixlatra.service.peer;

import static com.ixlatra.common.CPErrors.Global.CPC_UNAVAILABLE;
import static com.ixlatra.common.CPErrors.Global.SYSTEM;
import static com.ixlatra.common.CPErrors.Reauthorize.INVALID_MODEL;
import static com.renrilin.utils.LangUtils.hasValue;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.CPErrors.Error;
import com.ixlatra.common.CPErrors.Global;
import com.ixlatra.common.CPErrors.Login;
import com.ixlatra.common.CPErrors.Reauthorize;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.DuplicateIdentityAlert;
import com.ixlatra.common.alert.HelpWelcomeAlert;
import com.ixlatra.common.alert.ReassignIdentityAlert;
import com.ixlatra.common.alert.ReassignIdentityDoneAlert;
import com.ixlatra.common.config.HelpNovice;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.ServiceUIConfig;
import com.ixlatra.common.cpc.message.CPCAuthRulesRequestMessage;
import com.ixlatra.common.cpc.message.CPCAuthRulesResponseMessage;
import com.ixlatra.common.cpc.message.CPCConfigResponseMessage;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.cpc.message.CPCStoreConfigMessage;
import com.ixlatra.common.filetransfer.FileTransferException;
import com.ixlatra.common.languageupdate.LanguageUpdateClient;
import com.ixlatra.common.peer.BlockingRequester;
import com.ixlatra.common.peer.AbstractPeerController;
import com.ixlatra.common.util.CPValidation;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ComputerUniqueId;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.AppState;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.StringHasher;
import com.renrilin.crypto.X509PublicKey;
import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.net.Inet4Address;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.RemotePeer;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.validation.rules.EmailRule;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Worker for a single attempt; every static method here reads the shared service set by setApp,
 * which must run before any other call.
 */
public class Authorizer extends AWorker {

    private static final Logger log = Logger.getLogger(Authorizer.class.getName());

    /**
     * Two minutes, used as the connect and request wait when the model says this is a
     * reauthorization.
     */
    private static final long REAUTH_WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN = 2 * 60 * 1000L;
    /**
     * Fifteen minutes (15 * 60 * 1000 = 900000 ms); written into AppState as the next reauthorize
     * interval after a timeout or a busy or blocked server.
     */
    private static final long REAUTH_RETRY_INTERVAL = 15 * 60 * 1000L;

    private static CPService app;

    /**
     * Started when the worker is built, so the duration logged in finish includes any time spent
     * waiting for the lock.
     */
    private final Stopwatch sw = new Stopwatch();

    /**
     * Derived from the password: an empty or null password means the stored login key is used and
     * no auth rules are fetched.
     */
    private final boolean autoAuthorize; // is a re-authorization (not login/register)
    /**
     * Only true when a password is present, so a reauthorization can never register.
     */
    private final boolean register;
    private final boolean autoRegister;
    private final String username;
    private final String password; // if empty, is a re-authorization
    private final String firstName;
    private final String lastName;
    private final String regKey;

    private final LoginRequestMessage uiRequest;

    /**
     * Starts as the current server peer and is replaced by the peer that connectCPC returns; every
     * later request goes to this peer.
     */
    private RemotePeer cpcPeer;
    /**
     * Non-null only for a forced auth; when set, doWork skips building and sending its own login
     * message and handles this response instead.
     */
    private final CPCLoginResponseMessage cpcForceLoginResponse;
    /**
     * Wait used for the connect and for each blocking request in this attempt.
     */
    private final long waitTime;

    /**
     * Collects every error from this attempt; success is judged by whether it holds errors, and
     * finish sends it to the UI.
     */
    private final LoginResponseMessage uiResponse = new LoginResponseMessage();

    /**
     * Shared across all workers; reset at the start of each auto register so that calls within 30
     * seconds of it are skipped.
     */
    private static Stopwatch lastAutoRegister = null;

    /**
     * Class-wide, so attempts from different workers are serialized; doWork waits up to 30 seconds
     * for it and gives up with a SYSTEM error.
     */
    private static final ReentrantLock inprogress = new ReentrantLock();
    /**
     * Language version of the local text files, cached across attempts and updated only after a
     * successful exchange with the server.
     */
    private static String localLangVersion;

    /**
     * Builds a manual login, registration or reauthorization. autoRegister holds only when there
     * is no UI request, registration is still on after the password check, and username, password
     * and registration key all have values.
     */
    private Authorizer(boolean register, String username, String password, String regKey, String firstName, String lastName,
            LoginRequestMessage requestMessage, CPService app, long waitTime) {
        super("Authorizer");
        this.autoAuthorize = !LangUtils.hasValue(password);
        this.username = username;
        this.password = password;
        this.uiRequest = requestMessage;
        this.register = register && LangUtils.hasValue(password);
        this.firstName = firstName;
        this.lastName = lastName;
        this.regKey = regKey;
        this.cpcPeer = app.getPeer().getCPC();
        this.waitTime = waitTime;
        this.cpcForceLoginResponse = null;
        this.autoRegister = uiRequest == null && this.register && LangUtils.hasValue(this.password) && LangUtils.hasValue(this.username) && LangUtils.hasValue(this.regKey);
    }

    /**
     * Builds a forced reauthorization from a login response that the server already sent; the
     * username is looked up in that response's social network by its user id.
     */
    private Authorizer(CPCLoginResponseMessage msg) {
        super("Authorizer");
        this.autoAuthorize = true;
        this.username = msg.getSocial().getUser(msg.getUserId()).getUsername();
        this.password = null;
        this.uiRequest = null;
        this.register = false;
        this.firstName = null;
        this.lastName = null;
        this.regKey = null;
        this.cpcPeer = msg.getRemotePeer();
        // Fixed 60-second wait, whatever the model's reauthorize setting is.
        this.waitTime = 60 * 1000L; // remember we are forcing this auth
        this.cpcForceLoginResponse = msg;
        this.autoRegister = false;
    }

    public static void setApp(CPService service) {
        app = service;
    }

    /**
     * Unpacks a UI login or registration request; the request is kept so that finish can reply to
     * it.
     */
    public static Error authorize(LoginRequestMessage msg) {
        return authorize(msg.getUsername(), msg.getPassword(), msg, msg.isRegister(), msg.getFirstName(),
                msg.getLastName(), msg.getRegistrationKey());
    }

    /**
     * Silent reauthorization: does nothing unless the model asks for it. The username comes from
     * the current user, or else from the stored computer identity. A missing username or server
     * address deauthorizes instead of trying.
     */
    public static void reauthorize() {
        if (!app.getModel().isReauthorize()) {
            log.info("AUTH: REAUTH - SKIP reauthorize");
            return;
        }
        final User user = app.getMyUser();
        String username = user != null ? user.getUsername() : null;
        if (!hasValue(username)) {
            log.info("AUTH: REAUTH - username NOT FOUND from model, trying identity");
            username = app.getComputerUniqueId().getUsername();
        }
        log.info("AUTH: REAUTH - username=" + username);
        if (!hasValue(username)) {
            log.log(Level.WARNING, "AUTH: REAUTH - Unable to reauth user, missing username. Deauthorizing!");
            app.deauthorize(INVALID_MODEL, "Attempt to authorize without an username.");
            return;
        }
        final Computer cpc = app.getCPC();
        if (!hasValue(cpc.getAddress())) {
            log.log(Level.WARNING, "AUTH: REAUTH - Unable to reauth user, missing cpc address. Deauthorizing!");
            app.deauthorize(INVALID_MODEL, "Attempt to authorize without a cpc address.");
            return;
        }
        // A null password makes the worker a reauthorization, and a null request means no UI
        // reply.
        authorize(username, null, null, false, null, null, null);
    }

    /**
     * Starts the worker at once; it skips the input checks in authorize and the rules request.
     */
    public static void forceAuthorize(CPCLoginResponseMessage msg) {
        log.info("AUTH: FORCE AUTH");
        new Authorizer(msg).start();
    }

    /**
     * True only for an unauthenticated, unlicensed install that has never authorized (last
     * authorized time 0), when channelPartner is set and the configured authority allows auto
     * registration.
     */
    public static boolean isAutoRegister() {
        final boolean key = app.getModel().isAuthenticated();
        final boolean ll = app.getModel().isLocalLicense();
        if (key || ll) {
            return false; // selfAuth with key or local license
        }
        final boolean serviceProvider = app.getConfig().channelPartner.getValue();
        final AuthorityLocation auth = app.getConfig().servicePeer.authority.getValue();
        final boolean authValid = auth.isAutoRegister();
        final long lastAuthTime = app.getModel().getAppState().getLastAuthorizedTime();
        if (serviceProvider && authValid && lastAuthTime == 0) {
            return true;
        }
        return false;
    }

    /**
     * Registers from the authority config without UI input; the throttle, the eligibility check
     * and the missing-parameter check each end the call early.
     */
    public static void autoRegister() {
        log.info("AUTH: AUTO REGISTER");

        // A previous auto register started under 30 seconds ago, for example 12000 ms elapsed,
        // blocks this call.
        if (lastAutoRegister != null && lastAutoRegister.getElapsed() < 30 * 1000L) {
            log.info("  AUTH: SKIP AutoRegister, already attempting to auto register.");
            return;
        }

        if (!isAutoRegister()) {
            final boolean key = app.getModel().isAuthenticated();
            final boolean ll = app.getModel().isLocalLicense();
            final long lastAuthTime = app.getModel().getAppState().getLastAuthorizedTime();
            final boolean serviceProvider = app.getConfig().channelPartner.getValue();
            final AuthorityLocation auth = app.getConfig().servicePeer.authority.getValue();

            // Recomputes the same inputs as isAutoRegister only so that the skip reason can be
            // logged.
            log.log(Level.INFO,
                    "  AUTH: SKIP AutoRegister, not necessary or available  (proClient={0}, authenticated={1}, auth={2}, lastAuthTime={3}).",
                    new Object[] { serviceProvider, key || ll, auth.toString(), lastAuthTime > 0 });
            return;
        }

        final AuthorityLocation auth = app.getConfig().servicePeer.authority.getValue();
        // The authority config still lacks a value it needs, so no attempt is made and no throttle
        // time is recorded.
        if (auth.isMissingParam()) {
            log.info("  AUTH: SKIP AutoRegister, must wait for a param (likely username from CPD). auth=" + auth);
            return;
        }
        if (lastAutoRegister == null) {
            lastAutoRegister = new Stopwatch();
        }
        // Stamps the start of this attempt for the 30-second throttle above.
        lastAutoRegister.reset();
        final String username = auth.getUsername();
        final String password = auth.getPassword();
        final String regKey = auth.getRegistrationKey();
        // A deferred password marks the model as login-deferred before registering, so the
        // "${deferred}" password check in authorize lets it through.
        if (auth.isPasswordDeferred() && !app.getModel().isLoginDeferred()) {
            app.getModel().setLoginDeferred(true);
            app.getModel().save();
            log.config("AUTH: ServiceModel.loginDeferred=true  (auto register)");
        }
        log.info("  AUTH: AutoRegister based on authority config (username=" + username + ", password=****, regKey=" + regKey
                + ").");
        authorize(username, password, null, true, null, null, regKey);
    }

    /**
     * Shared entry that checks the inputs and starts a worker. Returns an Error only when a check
     * fails here; later failures reach the caller through the UI reply in finish.
     */
    private static Error authorize(String username, String password, LoginRequestMessage requestMessage,
            boolean register, String firstName, String lastName, String registrationKey) {
        final long waitTime;
        // A normal login waits 1 minute (60000 ms); a model in reauthorize mode waits 2 minutes
        // (120000 ms).
        if (!app.getModel().isReauthorize()) {
            waitTime = 1 * 60 * 1000L; // 1 min login
        } else {
            waitTime = REAUTH_WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN;
        }

        // Logs only whether a password is present, never its value.
        final Object[] params = new Object[] { "username=" + username, "password=" + hasValue(password),
                "requestMessage=" + requestMessage, "register=" + register, "firstName=" + firstName,
                "lastName=" + lastName, "registrationKey=" + registrationKey, "waitTime=" + waitTime };
        log.entering("Authorizer", "authorize", params);

        if (register) {
            log.info("AUTH: REGISTER; waitTime=" + waitTime);
        } else {
            log.info("AUTH: LOGIN; waitTime=" + waitTime);
        }

        Error error = null;
        try {
            // A missing username is treated as a broken model, so the service is fully
            // deauthorized as well as the call being refused.
            if (!hasValue(username)) {
                final DebugException e = new DebugException(
                        "AUTH: Unable to auth user, missing username. Deauthorizing! ", params);
                log.log(Level.WARNING, e.getMessage(), e);
                // if missing user, should do a full deAuth
                app.deauthorize(INVALID_MODEL, "Attempt to authorize without an username.");
                error = new Error(SYSTEM);
            } else if (register) {
                // Registration checks run in order and the first failure wins: no password, then a
                // "${deferred}" password while the model is not login-deferred, then a
                // channel-partner install with no registration key.
                if (!hasValue(password)) {
                    final DebugException e = new DebugException("AUTH: Unable to register, missing password. ", params);
                    log.log(Level.WARNING, "" + e.getMessage(), e);
                    error = new Error(SYSTEM);
                } else if (LangUtils.equals("${deferred}", password) && !app.getModel().isLoginDeferred()) {
                    final DebugException e = new DebugException(
                            "AUTH: Unable to register, password may not be ${deferred}.", params);
                    log.log(Level.WARNING, "" + e.getMessage(), e);
                    error = new Error(SYSTEM);
                } else if (app.getConfig().channelPartner.getValue() && !hasValue(registrationKey)) {
                    final DebugException e = new DebugException(
                            "AUTH: Unable to register, missing registration key. ", params);
                    log.log(Level.WARNING, "" + e.getMessage(), e);
                    error = new Error(SYSTEM);
                }
            }
            // The worker starts only when every check passed; its result arrives later on its own
            // thread.
            if (error == null) {
                final Authorizer loginWorker = new Authorizer(register, username, password, registrationKey, firstName,
                        lastName, requestMessage, app, waitTime);
                loginWorker.start();
            }
        } finally {
            if (error != null) {
                log.info("AUTH: " + error);
            }
        }

        return error;
    }

    /**
     * Connects or reconnects to the server and stores the peer for this attempt. On failure it
     * puts one error in uiResponse and returns false: the peer's disconnect error, UPGRADING, or
     * CPC_UNAVAILABLE with the full server address.
     */
    private boolean connectCPC() {
        cpcPeer = app.getPeer().connectCPC(true, waitTime);
        logCPCAddress();
        if (cpcPeer == null) {
            Error error = app.getPeer().getDisconnectedError(app.getCPC().getGuid(), app.getCPC().getFullAddress());
            if (error != null) {
                // For a manual attempt, a "newer server version" disconnect may come from an
                // upgrade in progress. After a 2-second pause, an upgrade in progress is reported
                // as UPGRADING instead of the version error.
                if (!autoAuthorize && Login.CPC_VERSION_NEW.equals(error.getId())) {
                    log.fine("AUTH: OLD VERSION, delaying 2 seconds...");
                    ThreadUtils.delay(2000L);
                    // could have been disconnected due to an upgrade.
                    if (app.isUpgrading()) {
                        // return special error if upgrading
                        log.fine("AUTH: Upgrades found.");
                        uiResponse.addError(Global.UPGRADING);
                        return false;
                    }
                }
                log.fine("AUTH: Unable to login/register, disconnect error=" + error);
            } else {
                log.fine("AUTH: Unable to login/register, failed to connect to CPC.");
                error = new Error(CPC_UNAVAILABLE, app.getCPC().getFullAddress());
            }
            uiResponse.addError(error);
            return false;
        }

        return true;
    }

    /**
     * Only logs the DNS resolution of the server address. Failures are logged at WARNING and
     * swallowed, so they never affect the attempt.
     */
    private void logCPCAddress() {
        final RemotePeer cpc = app.getPeer().getCPC();
        if (cpc != null) {
            final PeerLocation loc = cpc.getLocation();
            if (loc != null) {
                try {
                    final InetAddress inetAddr = InetAddress.getByName(loc.getAddress());
                    log.info("AUTH: Authority address: " + inetAddr);
                } catch (Exception e) {
                    // Unknown hosts get a short warning; any other exception is logged with its
                    // stack.
                    if (e instanceof UnknownHostException) {
                        log.warning("AUTH: UnknownHostException getting authority address=" + loc.getAddress());
                    } else {
                        final DebugException d = new DebugException("AUTH: Exception getting authority address="
                                + loc.getAddress() + ", " + e, e);
                        log.log(Level.WARNING, d.getMessage(), d);
                    }
                }
            }
        }
    }

    /**
     * Main sequence on the worker thread. Each early return leaves its reason in uiResponse or in
     * the log for finish. The lock is always released and the worker stopped in the finally block.
     */
    @Override
    protected void doWork() throws Throwable {
        // Waits up to 30 seconds for any other attempt to finish.
        boolean locked = inprogress.tryLock(30, TimeUnit.SECONDS);

        if (!locked) {
            log.log(Level.WARNING, "AUTH: Another auth is already in progress.");
            uiResponse.addError(SYSTEM);
            return;
        }

        try {
            log.info("AUTH: *** START *** with " + this);

            // *** Connect to a CPC ***
            final boolean connected = connectCPC();
            if (!connected) {
                // uiResponse was set by connectCPC()
                return;
            }

            // *** Get Authorize Rules from CPC ***
            AuthorizeRules rules = null;
            // Auth rules are fetched only for manual login or registration; reauthorization leaves
            // rules null, and rule-based steps below are skipped for it.
            if (!autoAuthorize) {
                // The first argument is true for a login and false for a registration.
                final CPCAuthRulesRequestMessage cpcRequest = new CPCAuthRulesRequestMessage(!register, username, regKey);
                log.info("AUTH: Getting auth rules. " + cpcRequest);
                final BlockingRequester<CPCAuthRulesRequestMessage, CPCAuthRulesResponseMessage> requester = new BlockingRequester<CPCAuthRulesRequestMessage, CPCAuthRulesResponseMessage>(
                        cpcPeer, cpcRequest).setWaitTime(waitTime);
                final CPCAuthRulesResponseMessage resp = requester.sendAndBlock();
                // Runs before the null check so that a timeout records CPC_UNAVAILABLE; the
                // timeout also sets the 15-minute retry interval, and the success check then stops
                // the attempt.
                handleResponse(resp);
                if (resp == null) {
                    setReauthorizeInterval("Auth rules request timed out.");
                }
                if (!uiResponse.isSuccess()) {
                    return;
                }
                rules = resp.getRules();
                log.info("AUTH: " + rules);

                // A server that is not LDAP cannot use deferred login, so a leftover deferred flag
                // is cleared and saved.
                if (!rules.isLdap() && app.getModel().isLoginDeferred()) {
                    log.config("ServiceModel.loginDeferred=false  (not ldap)");
                    app.getModel().setLoginDeferred(false);
                    app.getModel().save();
                }

                // validate the UI entered login details against the cpc rules
                if (register) {
                    // validate the password.
                    if (!hasValue(password)) {
                        uiResponse.addError(SYSTEM);
                        return;
                    }
                    // A deferred LDAP auto register skips all validation; for example, auto
                    // register with password "${deferred}" and LDAP rules goes straight to login.
                    boolean deferred = password.equalsIgnoreCase("${deferred}");
                    if (rules.isLdap() && autoRegister && deferred) {
                        // no validation for a deferred LDAP auto register
                    } else {
                        // When the rules require the username to be an email, a channel-partner
                        // install gets USERNAME_IS_AN_EMAIL and others get INVALID_EMAIL.
                        if (rules.isUsernameIsAnEmail() && !EmailRule.isValidEmail(username)) {
                            final boolean serviceProvider = app.getConfig().channelPartner.getValue();
                            final Login error = serviceProvider ? Login.USERNAME_IS_AN_EMAIL : Login.INVALID_EMAIL;
                            uiResponse.addError(error);
                            return;
                        }

                        final boolean validPass = CPValidation.isValidPassword(password, rules);
                        if (!validPass) {
                            uiResponse.addError(Login.INVALID_PASSWORD);
                            return;
                        }
                    }
                }
            }

            // *** Log In with CPC ***
            CPCLoginResponseMessage msg = cpcForceLoginResponse;
            // Kept before login so the log can show the old and new GUID if the server reassigns
            // identity.
            final long oldGuid = app.getGuid();

            // A forced auth already has its response; all other attempts build and send a login
            // message here.
            if (msg == null) {
                final long myGuid = app.getGuid();
                final Computer c = app.getModel().getSocial().getComputer(myGuid);
                assert c != null;
                final int port = app.getPeer().getPeer().getLocation().getPort();
                final String address = getLocalAddress();
                final boolean proClient = app.getConfig().channelPartner.getValue();
                final ComputerUniqueId guid = app.getComputerUniqueId();
                final Long ourConfigDate = app.getConfig().configDateMs.getValue();
                final CPCLoginMessage request;
                // Manual login creates a new data key, wraps it with the password, and sends the
                // password in the form the rules require; rules is non-null on this path because
                // it was fetched above.
                if (!autoAuthorize) {
                    final DataKey dataKey = new DataKey();
                    final SecureDataKey secureDataKey = SecureDataKey.create(dataKey, password);
                    final MD5Value checksum = dataKey.getChecksum();
                    final String passwordHash = getAuthorizePassword(password, rules);
                    request = new CPCLoginMessage(username, passwordHash, myGuid, app.getAppCode(), register, firstName,
                            lastName, regKey, c.getName(), address, port, proClient, dataKey, secureDataKey, checksum,
                            CPVersion.getProductVersion(), ourConfigDate);
                } else {
                    // Reauthorization uses the stored login key; with no key there is nothing to
                    // send, and the attempt ends without adding an error.
                    final DataKey loginKey = app.getModel().getLoginKey();
                    if (loginKey == null || loginKey.length() == 0) {
                        return; // DEAUTHED
                    }
                    // Sends a data key checksum only when the local identity holds a data key.
                    final MD5Value checksum = guid.isDataKey() ? guid.getDataKey().getChecksum() : null;
                    final Long authDate = app.getComputerUniqueId().getAuthDate();
                    request = new CPCLoginMessage(username, loginKey, myGuid, app.getAppCode(), c.getName(), address, port,
                            proClient, checksum, authDate, CPVersion.getProductVersion(), ourConfigDate);
                }
                // send our transport public key
                request.setTransportPublicKey(new X509PublicKey(guid.getTransportKeyPair().getPublic()));

                // Computer properties from the service ride along in the login message.
                final Properties props = new Properties();
                app.addComputerProperties(props);
                request.setProperties(props);

                log.info("AUTH: " + request);
                final BlockingRequester<CPCLoginMessage, CPCLoginResponseMessage> requester = new BlockingRequester<CPCLoginMessage, CPCLoginResponseMessage>(
                        cpcPeer, request).setWaitTime(waitTime);
                msg = requester.sendAndBlock();
                handleResponse(msg);
                // A timed-out login sets the 15-minute retry interval; handleResponse has already
                // recorded CPC_UNAVAILABLE.
                if (msg == null) {
                    setReauthorizeInterval("Login request timed out.");
                    return;
                }
                log.info("AUTH: " + msg);
            }

            // The error checks below run in a fixed order, and the first match returns, so a
            // response carrying both TOO_BUSY and DUPLICATE_GUID is handled only as busy.
            final Set<Enum> errors = msg.errorSet();
            // A successful response is expected to carry a license.
            assert !msg.isSuccess() || msg.getLicense() != null;

            if (errors.contains(Login.BLOCKED_REGISTRATION)) {
                log.warning("AUTH: Unable to register, cpc blocked registration.");
                return;
            }

            // A busy server is retried after 15 minutes instead of the server's own interval.
            if (errors.contains(Login.TOO_BUSY)) {
                setReauthorizeInterval("Server too busy during login.");
                return;
            }

            // Logged as a configuration error only: a deferred password can log in only an
            // existing user.
            if (errors.contains(Login.DEFERRED_PASSWORD_REQUIRES_EXISTING_USER)) {
                final DebugException e = new DebugException(
                        "AUTH: *** CONFIGURATION ERROR ***  Using a deferred password requires an existing user! config.servicePeerConfig.authority.password=${deferred}");
                log.log(Level.SEVERE,
                        "AUTH: *** CONFIGURATION ERROR ***  Using a deferred password requires an existing user!", e);
                return;
            }

            if (errors.contains(Login.CLIENTS_BLOCKED)) {
                setReauthorizeInterval("Unable to reauthorize, cpc blocked auto reauthorization until DB reload.");
                return;
            }

            // Any reauthorize-class error deauthorizes. If the server also sent a new GUID, the
            // service moves to it and the UI is told only to log in again.
            final Reauthorize reauthError = Error.getReauthorizeError(errors);
            if (reauthError != null) {
                if (msg.getNewGuid() != null) {
                    log.info("AUTH: REASSIGN IDENTITY from " + oldGuid + " to " + msg.getNewGuid());
                    app.deauthorize(msg.getNewGuid(), false, reauthError, "Failed to reauthorize, " + reauthError.toString());
                    uiResponse.clearErrors();
                    uiResponse.addError(Login.REATTEMPT_LOGIN);
                } else {
                    app.deauthorize(reauthError, "Failed to reauthorize, " + reauthError.toString());
                }
                log.warning("AUTH: Unable to reauthorize, invalid reauthorization. Might be hitting wrong server. DEAUTHORIZED!");
                return;
            }

            // Another computer holds this GUID, so a fresh id is generated, the service
            // deauthorizes onto it, and the UI is asked to log in again.
            if (errors.contains(Login.DUPLICATE_GUID)) {
                final long newGuid = Computer.generateId();
                app.deauthorize(newGuid, true, null, Login.DUPLICATE_GUID.name() + " NEW");
                uiResponse.clearErrors();
                uiResponse.addError(Login.REATTEMPT_LOGIN);
                log.info("AUTH: Duplicate GUID. Get a new GUID and reattempt CPC login. oldGuid=" + oldGuid + ", newGuid=" + newGuid);
                return;
            }

            // The server is not the primary; when it names the master address, that address is
            // passed to the UI with a SLAVE_CLUSTER error so the login can be repeated there.
            // Without an address, handling falls through to the normal failure path.
            if (errors.contains(Login.SLAVE_CLUSTER)) {
                // we are talking to a cpd in a slave cluster
                final String masterPrimaryAddress = msg.getProperty("cpc.masterHostPort");
                if (hasValue(masterPrimaryAddress)) {
                    // reattempt connection, we know we are talking to a slave
                    uiResponse.clearErrors();
                    uiResponse.addError(new Error(Login.SLAVE_CLUSTER));
                    uiResponse.getProperties().setProperty("cpc.masterHostPort", masterPrimaryAddress);
                    log.info("AUTH: Connected to Slave cluster. Reattempt CPC login to masterPrimaryAddress=" + masterPrimaryAddress);
                    return;
                }
            }

            // Under LDAP rules, an incorrect username is reported to the UI as an LDAP-specific
            // login error in place of the server's errors.
            if (rules != null && rules.isLdap() && errors.contains(Login.INCORRECT_LOGIN_USERNAME)) {
                uiResponse.clearErrors();
                uiResponse.addError(Login.INVALID_LDAP_LOGIN_USERNAME);
            }

            // Errors from handleResponse are already in uiResponse.
            if (!msg.isSuccess()) {
                // if failed, then we can just return.
                return;
            }

            // **************************************************************
            // ************ LOGIN / REGISTER IS SUCCESSFUL ******************
            // **************************************************************

            if (msg.getNewGuid() != null) {
                // The server assigned a new GUID on success; the service deauthorizes onto it
                // before the login results are applied.
                final StringBuilder sb = new StringBuilder();
                sb.append("REASSIGN IDENTITY from ");
                sb.append(oldGuid);
                sb.append(" to ");
                sb.append(msg.getNewGuid());
                sb.append(".");
                final String shortDetails = sb.toString();
                log.info("AUTH: " + shortDetails);
                app.deauthorize(msg.getNewGuid(), true, null, shortDetails);
            }

            // need to set the social network first, then we can assign the config to BackupSets
            final CPCSocialNetworkChangedMessage socialMsg = msg.getSocial();
            // Users, computers and usages are applied first because config applied below refers to
            // them.
            app.updateSocialNetwork(msg.getUserId(), socialMsg.getUsers(), socialMsg.getComputers(),
                    socialMsg.getTargetComputerUsages(), socialMsg.isReset(), false);

            boolean sendConfigToUI = false;
            final Long ourConfigDate = app.getConfig().configDateMs.getValue();
            final Long cpcConfigDate = msg.getConfigDate();
            // Config sync by date. No server date: store ours, after applying the server's default
            // backup set when we have no config at all. No local date: apply the server's config.
            // Both present: the older side takes the newer, and equal dates do nothing.
            if (cpcConfigDate == null) {
                logConfig("Config: No CPC config; store ours at CPC", ourConfigDate, cpcConfigDate);
                final String defaultConfigXml = msg.getConfigXml(); // 1st backup set
                // A fresh install seeds its first backup set from the server's default XML, named
                // from the localized text, before storing.
                if (ourConfigDate == null && defaultConfigXml != null) {
                    final String defaultBackupSetName = CPText.getString("Settings.Backup.defaultBackupSetName");
                    app.getConfig().applyConfig(defaultConfigXml, true, defaultBackupSetName, true);
                }
                sendStoreConfig();
            } else if (ourConfigDate == null) {
                logConfig("Config: New local config and CPC config exists; apply CPC config", ourConfigDate, cpcConfigDate);

                // We have no config - assume fresh install - apply CPC config (but don't set new date since none of ours set)
                if (msg.getConfigXml() == null) {
                    // A server date without config XML cannot be applied on a fresh install, so
                    // the whole attempt fails through handleException.
                    throw new Exception("AUTH: Required config xml from server is MISSING! cpcConfigDate=" + cpcConfigDate
                            + ", autoAuthorize=" + autoAuthorize);
                }
                ConfigUpdater.updateConfig(msg.getConfigXml(), cpcConfigDate, false, "AUTH_APPLY_EXISTING_CPC_CONFIG");
            } else {
                // Example: server date 1000 and ours 2000 gives a negative result, so our config
                // is stored at the server; server 3000 and ours 2000 applies the server's config.
                final int compareTo = cpcConfigDate.compareTo(ourConfigDate);
                if (compareTo < 0) {
                    // CPC is older than our config
                    logConfig("Config: CPC config is OLDER; store at CPC", ourConfigDate, cpcConfigDate);
                    sendStoreConfig();
                } else if (compareTo > 0) {
                    logConfig("Config: CPC config is NEWER; apply CPC config", ourConfigDate, cpcConfigDate);
                    ConfigUpdater.updateConfig(msg.getConfigXml(), cpcConfigDate, false, "AUTH_APPLY_NEWER_CPC_CONFIG");
                } else {
                    log.info("AUTH: Configs match.");
                }
            }

            // tell the UI to refresh its config if we have changed it
            final Long newConfigDate = app.getConfig().configDateMs.getValue();
            // Only a reauthorization pushes changed config to the UI here; a manual attempt leaves
            // that to its UI reply.
            if (ourConfigDate == null || !LangUtils.equals(newConfigDate, ourConfigDate)) {
                sendConfigToUI = autoAuthorize;
            }

            // *** Apply Login results ***
            if (msg.isSuccess() && !PeerController.validateSocialNetwork(msg.getSocial(), app.getConfig())) {
                uiResponse.addError(SYSTEM);
                return;
            }

            // Collects config edits below so the config is saved once near the end.
            boolean configChanged = false;

            // *** Apply reauthorize properties ***
            final AppState appState = app.getModel().getAppState();
            final long reauthorizeInterval = msg.getReauthorizeInterval();
            log.info("AUTH:  AppState.reauthorizeInterval=" + reauthorizeInterval);
            // The server's interval replaces any 15-minute retry value set by an earlier failed
            // attempt.
            appState.setReauthorizeInterval(reauthorizeInterval);

            app.getModel().setAdFeedUrl(msg.getProperty("cpc.adFeedUrl"));
            app.getModel().setTwitterConsumer(msg.getProperty("cpc.twitterConsumerKey"),
                    msg.getProperty("cpc.twitterConsumerSecret"));
            app.getModel().setSenderEmail(msg.getProperty("cpc.senderEmail"));
            // One save covers the interval, the ad feed, the Twitter keys and the sender email set
            // above.
            app.getModel().save();

            // *** Apply CPC Properties ***
            final Properties cpcProps = msg.getProperties();
            final String websiteHost = cpcProps.getProperty("cpc.websiteHost");
            if (websiteHost != null) {
                app.getConfig().servicePeer.centralConfig.websiteHost.setValue(websiteHost);
                configChanged = true;
            }

            // *** Apply Auto Login Configs ***
            final ServiceUIConfig config = app.getConfig().serviceUI;
            // With auto login on, the password hash held by the model is copied into the UI
            // config.
            if (config.autoLogin.getValue()) {
                // if auto login is enabled set the hashed password in the config
                app.getConfig().serviceUI.autoLoginPasswordHash.setValue(app.getModel().getPassword());
                configChanged = true;
            }

            // *** Save Rules into the ServiceModel ***
            if (rules != null) {
                app.getModel().setAuthRules(rules);
            }

            // Counts as manual when a UI request started it or when it is an auto register; forced
            // auths and reauthorizations are not manual.
            final boolean manual = uiRequest != null || autoRegister;
            app.authorize(msg.getUserId(), msg.getLicense(), msg.getLoginKey(), msg.getDataKey(), msg.getSecureDataKey(),
                    msg.getPassword(), // password is optional
                    manual, msg.getAuthDate(), msg.getNewGuid());

            // let the peer know that login is complete
            final Session s = cpcPeer.getSession();
            // Marks the server session as logged in so other peer code can check it.
            if (s != null) {
                log.info("AUTH: CPC session is LOGGED_IN");
                s.put(AbstractPeerController.SessionKeys.LOGGED_IN, Boolean.TRUE);
            }

            // *** Apply CPC Alerts ***
            boolean alertsChanged = false;
            final AlertModel alerts = app.getModel().getAlerts();
            // Registration adds the welcome alert once, recording WELCOME in helpNovice so it is
            // not added again; a manual login removes it; reauthorization leaves it alone.
            if (!autoAuthorize) {
                if (register) {
                    if (!app.getConfig().helpNovice.is(HelpNovice.WELCOME)) {
                        alertsChanged |= alerts.addReplace(new HelpWelcomeAlert());
                        app.getConfig().helpNovice.add(HelpNovice.WELCOME);
                        configChanged = true;
                    }
                } else {
                    alertsChanged |= alerts.remove(HelpWelcomeAlert.GUID);
                }
            }

            if (msg.isShowReassignIdentityAlert()) {
                log.info("AUTH: Add " + ReassignIdentityAlert.class.getSimpleName());
                alertsChanged |= alerts.addReplace(new ReassignIdentityAlert());
            }
            // The duplicate identity alert follows the server flag on every attempt, being added
            // or removed each time.
            if (msg.isShowDuplicateIdentityAlert()) {
                alertsChanged |= alerts.addReplace(new DuplicateIdentityAlert());
            } else {
                alertsChanged |= alerts.remove(DuplicateIdentityAlert.GUID);
            }

            // After a GUID change, the pending reassign alert gives way to the done alert.
            if (msg.getNewGuid() != null) {
                alertsChanged |= app.getModel().getAlerts().remove(ReassignIdentityAlert.GUID);
                alertsChanged |= app.getModel().getAlerts().addReplace(new ReassignIdentityDoneAlert());
            }

            // The model is saved and observers notified only when some alert changed, using the
            // OR-accumulated flag.
            if (alertsChanged) {
                app.getModel().save(); // if we updated a message then must save model
                app.getModel().getAlerts().notifyObservers(); // notify UI
            }

            if (configChanged) {
                // if we set something that needs to be saved, do it
                app.getConfig().save();
            }

            // *** Sync files with the CPC and Destinations ***
            app.getBackupController().wakeupConnector();
            app.getPeer().startConnectionDiscovery();

            if (sendConfigToUI) {
                app.getUI().sendConfigResponse(null);
            }

            // Runs last, so a failed language transfer cannot undo the login.
            checkForLanguageUpdates(msg);
        } finally {
            // Reached on every path past the lock, including exceptions, so the next attempt can
            // proceed.
            inprogress.unlock();
            stop();
        }
    }

    private static void logConfig(String message, Long ourConfigDate, Long cpcConfigDate) {
        log.fine(message + " - ourConfigDate=" + ourConfigDate + ", cpcConfigDate=" + cpcConfigDate);
    }

    /**
     * Fetches language files from the server when its version differs from the local one. Nothing
     * happens when the server sends no version or when no local version can be read.
     */
    private void checkForLanguageUpdates(CPCLoginResponseMessage msg) {

        final String cpcLangVersion = msg.getProperty(".languageVersion");
        if (hasValue(cpcLangVersion)) {
            // The local version is read from the text files only once and then cached in the
            // static field.
            if (!hasValue(localLangVersion)) {
                localLangVersion = CPText.getString(".languageVersion");
            }
            if (hasValue(localLangVersion)) {
                // Note: match or not local lang version isn't updated unless lang exchange succeeds. That's OK.
                final boolean match = cpcLangVersion.equals(localLangVersion);
                if (!match) {
                    log.info("AUTH: Language versions differ, requesting languages. cpcLangVersion=" + cpcLangVersion
                            + ", localLangVersion=" + localLangVersion);
                    try {
                        final LanguageUpdateClient luc = new LanguageUpdateClient(cpcPeer, "lang");
                        luc.execute();
                        // only update local lang version if the lang file exchange succeeded
                        localLangVersion = cpcLangVersion;
                        log.info("AUTH: Language versions exchange DONE. localLangVersion=" + localLangVersion);
                    } catch (FileTransferException e) {
                        final DebugException d = new DebugException("Exception transferring languages files! " + e, e);
                        log.log(Level.WARNING, d.getMessage(), d);
                    }
                } else {
                    log.info("AUTH: Language versions match. langVersion=" + localLangVersion);
                }
            }
        }
    }

    /**
     * Always sets the 15-minute retry; the message is used only in the log.
     */
    private void setReauthorizeInterval(String msg) {
        final long reauthInterval = REAUTH_RETRY_INTERVAL;
        app.getModel().getAppState().setReauthorizeInterval(reauthInterval);
        log.warning("AUTH:  " + msg + "; Reauthorization interval set to 15 minutes.");
    }

    /**
     * Any throwable from doWork is logged and recorded as a SYSTEM error so that the UI sees a
     * failure.
     */
    @Override
    protected boolean handleException(Throwable e) {
        log.log(Level.WARNING, e.getMessage(), e);
        uiResponse.addError(SYSTEM);
        return false;
    }

    @Override
    protected void finish() {
        try {
            for (final Error e : uiResponse.getErrors()) {
                log.log(Level.INFO, "AUTH: Error = " + e);
            }
            // The UI reads the errors to decide what to show, so license and config are re-sent
            // only when a reauthorization failed.
            if (autoAuthorize && !uiResponse.isSuccess()) {
                // uses errors to determine the state of things
                app.getUI().sendComputerLicense(false);
                app.getUI().sendConfigResponse(null);
            }
            if (uiRequest != null) {
                // need to respond to a UI request.
                if (uiResponse.isSuccess()) {
                    log.finer("AUTH: LoginRequest: SUCCESS");
                    if (app.getModel().isLoginDeferred()) {
                        log.config("AUTH: ServiceModel.loginDeferred=false  (user login success)");
                        app.getModel().setLoginDeferred(false);
                        app.getModel().save();
                    }
                    final ServiceUIConfig config = app.getConfig().serviceUI;
                    if (config.autoLogin.getValue()) {
                        // if auto login is enabled set the hashed password in the config
                        log.finer("AUTH: LoginRequest: Store password hash in config.");
                        config.autoLoginPasswordHash.setValue(app.getModel().getPassword());
                        app.getConfig().save();
                    }
                }
                app.getUI().sendMessage(uiRequest, uiResponse);
                UIController.logUserActionResponse(uiResponse);
            }
        } finally {
            final String result = uiResponse.isSuccess() ? "Success" : "Failed";
            log.info("AUTH: *** END *** " + result + " after " + Formatter.getDurationString(sw.getElapsed()));
        }
    }

    // ****************************************************************************
    // Private
    // ****************************************************************************

    private void sendStoreConfig() throws Exception {
        log.info("AUTH: Sending client config to server.");
        final ServiceConfig config = app.getConfig();
        final String configXml = config.toXmlString();
        final CPCStoreConfigMessage request = new CPCStoreConfigMessage(config.configDateMs.getValue(), configXml);
        final BlockingRequester<CPCStoreConfigMessage, CPCConfigResponseMessage> requester = new BlockingRequester<CPCStoreConfigMessage, CPCConfigResponseMessage>(
                cpcPeer, request).setWaitTime(waitTime);
        final CPCConfigResponseMessage response = requester.sendAndBlock();
        handleResponse(response);
        if (response == null) {
            setReauthorizeInterval("Store config timed out.");
        } else {
            ConfigUpdater.receiveMessage(response, "AUTH_STORE_CONFIG");
        }
    }

    /**
     * Turns a server reply into UI errors. An upgrade in progress during a manual attempt records
     * only UPGRADING. A null reply, which is a timeout, records CPC_UNAVAILABLE with the server
     * address. A failed reply copies each of its errors.
     */
    private void handleResponse(CPCResponseMessage msg) {
        if (app.isUpgrading() && !autoAuthorize) {
            uiResponse.addError(Global.UPGRADING);
        } else if (msg != null) {
            if (!msg.isSuccess()) {
                for (final Enum e : msg.errorSet()) {
                    uiResponse.addError(e);
                }
            }
        } else {
            uiResponse.addError(Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
        }
    }

    /**
     * LDAP or non-hashing rules send the password as entered. Otherwise it is hashed with
     * StringHasher.C42, using the server's salt when the rules carry one.
     */
    private String getAuthorizePassword(String password, AuthorizeRules rules) {
        if (rules.isLdap() || !rules.isHashPassword()) {
            return password;
        }
        if (rules.getSalt() != null) {
            final String hash = StringHasher.C42.hash(password, rules.getSalt());
            return hash;
        } else {
            final String hash = StringHasher.C42.hash(password);
            return hash;
        }
    }

    /**
     * Attempt to determine our local address.
     */
    private String getLocalAddress() {
        // Uses our bound address unless it is empty or the wildcard 0.0.0.0. Otherwise it uses the
        // local end of the server session, unless that is a loopback address. Returns null when
        // neither yields an address.
        if (app.getPeer().getPeer() != null) {
            final String address = app.getPeer().getPeer().getLocation().getAddress();
            if (hasValue(address) && !"0.0.0.0".equals(address)) {
                return address;
            }
            if (cpcPeer != null) { // attempt to determine the address from our session.
                final Session session = cpcPeer.getSession();
                if (session != null) {
                    final Location localLocation = session.getLocalLocation();
                    if (localLocation != null) {
                        final String localAddress = localLocation.getAddress();
                        if (hasValue(localAddress) && !Inet4Address.isLoopbackAddress(localAddress)) {
                            return localAddress;
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        if (register) {
            builder.append("REGISTER");
            builder.append(", username=");
            builder.append(username);
            builder.append(", password=");
            builder.append(hasValue(password));
            builder.append(", regKey=");
            builder.append(regKey);
            builder.append(", autoRegister=");
            builder.append(autoRegister);
            builder.append(", firstName=");
            builder.append(firstName);
            builder.append(", lastName=");
            builder.append(lastName);
        } else {
            if (!autoAuthorize) {
                builder.append("LOGIN");
                builder.append(", username=");
                builder.append(username);
                builder.append(", password=");
                builder.append(hasValue(password));
            } else {
                builder.append("REAUTH");
                builder.append(", username=");
                builder.append(username);
            }
        }
        builder.append("]");
        return builder.toString();
    }

}
