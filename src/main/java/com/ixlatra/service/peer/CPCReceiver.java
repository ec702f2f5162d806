/*
 * Turns messages from the central server (the CPC) into changes to local state, and answers the
 * desktop UI (the CPD) on its behalf. Every handler reaches the rest of the service through the
 * shared CPService: model, config, peer, UI and backup controller. Request/response pairs follow
 * one of two patterns. Either the CPC echoes back a UI session id and the reply is sent to that
 * session, or it echoes back a response object that a blocked sender is waiting on. In the second
 * case the handler fills in that object and then signals the sender's condition under the peer's
 * waitForCpcLock. Login is split across handlers: the login response may first start a config
 * sync, and the config response then calls finishLogin.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.SecurityKey;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.common.alert.FriendInvitationAcceptedAlert;
import com.ixlatra.common.alert.FriendInviteRequestAlert;
import com.ixlatra.common.alert.FriendSpaceRequestAlert;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.common.cpc.message.CPCAccountResponseMessage;
import com.ixlatra.common.cpc.message.CPCAddFriendDestinationResponseMessage;
import com.ixlatra.common.cpc.message.CPCAlertListBroadcastMessage;
import com.ixlatra.common.cpc.message.CPCChangePasswordResponseMessage;
import com.ixlatra.common.cpc.message.CPCConfigChangedMessage;
import com.ixlatra.common.cpc.message.CPCConfigResponseMessage;
import com.ixlatra.common.cpc.message.CPCDataPasswordResponseMessage;
import com.ixlatra.common.cpc.message.CPCDeauthorizeComputerMessage;
import com.ixlatra.common.cpc.message.CPCFriendInviteResponseMessage;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.CPCPasswordSaltResponseMessage;
import com.ixlatra.common.cpc.message.CPCRemoveFriendResponseMessage;
import com.ixlatra.common.cpc.message.CPCResetBackupCodeResponseMessage;
import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.ixlatra.common.cpc.message.CPCSaveComputerResponseMessage;
import com.ixlatra.common.cpc.message.CPCSaveFriendResponseMessage;
import com.ixlatra.common.cpc.message.CPCServerConfigChangedMessage;
import com.ixlatra.common.cpc.message.CPCServiceCommand;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2;
import com.ixlatra.common.cpc.message.CPCWebLoginKeyResponseMessage;
import com.ixlatra.common.peer.AbstractPeerController;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.service.CPService;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.ServiceKeys;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.ui.message.AbstractServiceResponseMessage;
import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.AddFriendDestinationResponseMessage;
import com.ixlatra.service.ui.message.ChangePasswordResultMessage;
import com.ixlatra.service.ui.message.DataPasswordResponseMessage;
import com.ixlatra.service.ui.message.FriendInviteResponseMessage;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.ui.message.PasswordSaltResponseMessage;
import com.ixlatra.service.ui.message.RemoveFriendResponseMessage;
import com.ixlatra.service.ui.message.ResetBackupCodeResponseMessage;
import com.ixlatra.service.ui.message.WebLoginKeyResponseMessage;
import com.renrilin.config.ConfigProperties;
import com.renrilin.config.IConfigComponent;
import com.renrilin.exception.DebugException;
import com.renrilin.io.path.PathSet;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Session;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no state of its own beyond the service handle, so every handler reads and writes shared
 * service state and is affected by whatever order the messages arrive in.
 */
public class CPCReceiver implements ICPCMessageReceiver {

    private static final Logger log = Logger.getLogger(CPCReceiver.class.getName());

    /**
     * Single entry point to model, config, peer connection and UI; every handler depends on it
     * being non-null.
     */
    private final CPService app;

    public CPCReceiver(final CPService app) {
        this.app = app;
    }

    /**
     * Generic overload; it does nothing with the message it receives.
     */
    public void receiveMessage(final IMessage msg) {

    }

    /**
     * Records whether the CPC accepts our version, starts any patch downloads, and reports the
     * connection state to the UI. It then starts reauthorization or auto-registration, but only
     * when the CPC did not demand a patch first.
     */
    public void receiveMessage(final CPCVersionResponseMessage2 msg) {
        final long remoteVersion = msg.getVersion();
        // When the CPC sends no minimumVersion property, the minimum defaults to the remote
        // version itself. For example, version 5 with no property gives the string "5" and a
        // minimum of 5. A non-numeric property makes parseLong throw and aborts the handler.
        final String remoteMinimumVersionString = msg.getProperties().getProperty(
                "minimumVersion", "" + remoteVersion);
        final long remoteMinimumVersion = Long.parseLong(remoteMinimumVersionString);
        final boolean valid = CPVersion.checkVersions(msg.getRemoteId(), remoteMinimumVersion, remoteVersion);

        // An invalid version with no patch list cannot be resolved here, so it is only logged as a
        // warning. The remaining steps still run.
        if (!valid && msg.getPatchFiles().isEmpty()) {
            final DebugException e = new DebugException("We are an old version but CPC didn't give us any patches.", new Object[] {
                "ourVersion=" + CPVersion.getVersion(),
                "cpcMinimumVersion=" + remoteMinimumVersion,
                msg });
            log.log(Level.WARNING, e.getMessage(), e);
        }

        // Patches are downloaded whenever the list is non-empty, even if the version was judged
        // valid. The history entry is written only when the sending computer is known locally.
        if (msg.getPatchFiles().size() > 0) {
            final Computer computer = app.getComputer(msg.getRemoteGuid());
            if (computer != null) {
                HistoryLogger.info(CPCVersionResponseMessage2.class.getSimpleName()
                        + ".upgradesAvailable", computer.getFullAddress());
            }
            app.downloadPatches(msg.getPatchFiles());
        }

        final Session session = msg.getSession();
        // Storing VALID and VERSION in the peer session lets the peer controller decide later what
        // traffic this connection may carry.
        if (session != null) {
            session.put(AbstractPeerController.SessionKeys.VALID, valid);
            session.put(AbstractPeerController.SessionKeys.VERSION, remoteVersion);
        }

        // Tell the CPD whether the CPC is connected
        if (app.getPeer().isConnected(msg.getRemoteGuid())) {
            app.getUI().sendComputerConnected(msg.getRemoteGuid());
        } else {
            final IComputer.DisconnectedCode dcode = app.getPeer().getDisconnectedCode(msg.getRemoteGuid());
            app.getUI().sendComputerDisconnected(msg.getRemoteGuid(), dcode, 0L);
        }

        // Only perform authorization if we don't need to be patched!
        if (!msg.isPatchRequired()) {
            // Reauthorize is checked before autoRegister, so when both are set only sendAuthorize
            // runs.
            final boolean reauth = app.getPeer().isReauthorize();
            final boolean autoRegister = app.getPeer().isAutoRegister();
            // Always prefer reauthorization
            if (reauth) {
                log.info("REAUTHORIZE after connect to CPC...");
                app.getPeer().sendAuthorize();
            } else if (autoRegister) {
                log.info("AutoRegister after connect to CPC...");
                app.getPeer().autoRegister();
            }
        }
    }

    /**
     * Checks run in a fixed order, and each fatal one returns early. Every return still passes
     * through the finally block, which reports the error set to the UI or the log. Blocked user
     * and invalid reauthorization both deauthorize. A duplicate GUID makes a new identity. An
     * invalid reset social network adds SYSTEM. A plain failure just returns. On success the
     * config is synced, and the login is finished either here or later by the config response.
     */
    public void receiveMessage(final CPCLoginResponseMessage msg) {
        log.info("Received CPCLoginResponseMessage=" + msg);
        // Becomes true when a config get or store is sent to the CPC. The finally block then
        // leaves the UI reply to finishLogin, which the config response will call.
        boolean waitForConfig = false;
        final CPCLoginMessage cpcRequestMsg = (CPCLoginMessage) msg.getRequest();
        final LoginRequestMessage uiRequestMsg = (LoginRequestMessage) msg.getContext();
        final LoginResponseMessage response = new LoginResponseMessage();
        // This is the message's own error set, which the handler adds to and clears. Changes to it
        // are what the finally block reports.
        final Set<Enum> errors = msg.errorSet();
        try {
            // A successful login must carry a license; this is checked only when assertions are
            // enabled.
            assert (!msg.isSuccess() || msg.getLicense() != null);

            if (errors.contains(CPErrors.Login.BLOCKED_USERNAME)) {
                app.deauthorize();
                log.warning("Unable to authorize, blocked email. DEAUTHORIZED!");
                return;
            }

            // This case returns without deauthorizing, because it is a local configuration problem
            // rather than a rejection by the CPC.
            if (errors.contains(CPErrors.Login.DEFERRED_PASSWORD_REQUIRES_EXISTING_USER)) {
                final DebugException configError = new DebugException(
                        "*** CONFIGURATION ERROR ***  Using a deferred password requires LDAP! config.servicePeerConfig.authority.password=${deferred}");
                log.log(Level.SEVERE, "*** CONFIGURATION ERROR ***  Using a deferred password requires LDAP!", configError);
                return;
            }

            if (CPErrors.Error.getReauthorizeError(errors) != null) {
                app.deauthorize();
                log.warning("Unable to reauthorize, invalid reauthorization. Might be hitting wrong server. DEAUTHORIZED!");
                return;
            }

            // The error set is cleared, so the finally block reports only CPC_UNAVAILABLE, which
            // was added straight to the response. Because the set is then empty,
            // clearLastAutoRegister is not called on this path.
            if (errors.contains(CPErrors.Login.DUPLICATE_GUID)) {
                final long oldGuid = app.getMyComputer().getGuid();
                // Use a new identity; the CPC login can be reattempt once the new GUID exists
                app.setupNewIdentity(null);
                final long newGuid = app.getMyComputer().getGuid();
                errors.clear();
                response.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
                log.info("Duplicate GUID. Get a new GUID and reattempt CPC login. oldGuid=" + oldGuid + ", newGuid=" + newGuid);
                return;
            }

            // A reset social network with a computer that lacks its user, or that has no self or
            // CPC computer, is rejected before any login state is touched.
            if (msg.isSuccess() && !validateSocialNetwork(msg.getSocial())) {
                response.addError(CPErrors.Global.SYSTEM, new String[0]);
                return;
            }

            // ALL GOOD SO FAR

            if (!msg.isSuccess()) {
                return;
            }

            // Login was successful!
            if (msg.getSession() != null) {
                msg.getSession().put(AbstractPeerController.SessionKeys.LOGGED_IN, Boolean.TRUE);
            }

            // A null date means that side has never stored a config. Only the CPC-null case
            // applies defaults.
            final Date ourConfigDate = app.getConfig().configDateMs.getValue() != null ? new Date(app.getConfig().configDateMs.getValue()) : null;
            final Date cpcConfigDate = msg.getConfigDate() != null ? new Date(msg.getConfigDate()) : null;
            // This two-element array travels with the config request. When the config response
            // sees an Object[] of length 2, it unpacks it and calls finishLogin.
            final Object context = new Object[] { msg, uiRequestMsg };
            // Example: our date 2000 ms and the CPC's 1000 ms sends our config to the CPC. The
            // reverse fetches the CPC's config, and equal dates need no exchange, so the login
            // finishes immediately.
            if (ourConfigDate != null && cpcConfigDate != null) {
                // everything's good, check which is newer
                if (cpcConfigDate.getTime() < ourConfigDate.getTime()) {
                    // ours is newer, store to CPC
                    log.fine("Config: CPC config is OLDER; store at CPC - ourConfigDate=" + ourConfigDate + ", cpcConfigDate=" + cpcConfigDate);
                    waitForConfig = true;
                    app.getPeer().sendCPCStoreConfig(false, context);
                } else if (cpcConfigDate.getTime() > ourConfigDate.getTime()) {
                    // theirs is newer; get from CPC
                    log.fine("Config: CPC config is NEW; get CPC config - ourConfigDate=" + ourConfigDate + ", cpcConfigDate=" + cpcConfigDate);
                    waitForConfig = true;
                    app.getPeer().sendCPCGetConfig(context);
                } else {
                    // dates equal, nothing to do
                    log.fine("Config: Configs match.");
                }
            } else if (cpcConfigDate == null) {
                // theirs is null; apply any defaults and store ours at CPC
                log.fine("Config: No CPC config; store ours at CPC - ourConfigDate=" + ourConfigDate + ", cpcConfigDate=" + cpcConfigDate);
                final String defaultConfigXml = msg.getConfigXml();
                if (defaultConfigXml != null) {
                    applyConfig(defaultConfigXml, true);
                }
                waitForConfig = true;
                app.getPeer().sendCPCStoreConfig(false, context);
            } else {
                // ours is null; get from CPC
                log.fine("Config: CPC config exists; get CPC config - ourConfigDate=" + ourConfigDate + ", cpcConfigDate=" + cpcConfigDate);
                waitForConfig = true;
                app.getPeer().sendCPCGetConfig(context);
            }
            // When waiting for config, the config response finishes the login
            if (!waitForConfig) {
                finishLogin(msg, uiRequestMsg);
            }
        } catch (Throwable t) {
            log.log(Level.WARNING, t.getMessage(), t);
            errors.add(CPErrors.Global.SYSTEM);
        } finally {
            // LDAP_REQUIRED flags the session and restarts auto-registration polling with a
            // cleared last attempt, so a later login with LDAP credentials is not skipped.
            for (final Enum error : errors) {
                if (error.equals(CPErrors.Login.LDAP_REQUIRED)) {
                    msg.getSession().put(AbstractPeerController.SessionKeys.LDAP_REQUIRED, true);
                    app.getPeer().clearLastAutoRegister();  // user needs to be able to try to login again
                    app.getPeer().autoRegister(); // go back to polling
                }
            }

            // With no UI request (for example an automatic login) or with a config sync pending,
            // errors are only logged. The UI reply then comes from finishLogin.
            if (uiRequestMsg != null && !waitForConfig) {
                for (final Enum error : errors) {
                    response.addError(error, new String[0]);
                }
                app.getUI().sendMessage(uiRequestMsg, response);
            } else {
                for (final Enum error : errors) {
                    log.log(Level.WARNING, CPCLoginResponseMessage.class.getSimpleName() + " ERROR: " + error);
                }
            }

            // Any error resets the auto-register marker so that the user or the poller can attempt
            // the login again.
            if (!errors.isEmpty()) {
                app.getPeer().clearLastAutoRegister();  // user needs to be able to try to login again
            }
        }
    }

    /**
     * Stores the CPC's website host, saves the config, and pushes the full config to the UI so it
     * shows the new host.
     */
    public void receiveMessage(final CPCServerConfigChangedMessage msg) {
        final String websiteHost = msg.getWebsiteHostname();
        app.getConfig().servicePeer.centralConfig.websiteHost.setValue(websiteHost);
        app.getConfig().save();
        app.getUI().sendConfigResponse(null);
    }

    /**
     * Completes a successful login after any config sync. It saves the reauthorize interval and
     * the website host, applies the social network from the login response, and authorizes the
     * service. In its finally block it answers the UI and wakes any thread waiting on
     * cpcLoginCondition. It reads the AUTO_REGISTER flag from the session as a boolean.
     */
    private void finishLogin(final CPCLoginResponseMessage msg, final LoginRequestMessage uiMsg) {
        final boolean autoRegister = (Boolean) msg.getSession().get(AbstractPeerController.SessionKeys.AUTO_REGISTER);
        // A UI request means the user logged in by hand. Either that or auto-registration makes
        // authorize connect, and makes a failure deauthorize.
        final boolean manual = uiMsg != null;

        final LoginResponseMessage response = new LoginResponseMessage();
        final Set<Enum> errors = msg.errorSet();
        // Looks like we successfully logged in!
        try {
            app.getModel().getAppState().setReauthorizeInterval(msg.getReauthorizeInterval());
            app.getModel().save();

            // DEFAULT PROPERTIES
            final Properties cpcProps = msg.getProperties();
            final String websiteHost = cpcProps.getProperty("cpc.websiteHost");
            if (websiteHost != null) {
                app.getConfig().servicePeer.centralConfig.websiteHost.setValue(websiteHost);
                app.getConfig().save();
            }

            // SOCIAL NETWORK
            final CPCSocialNetworkChangedMessage socialMsg = msg.getSocial();
            // notifySocial is false here, so social observers are not told during login.
            // Authorization that follows triggers the wider state change.
            updateSocialNetwork(msg.getUserId(), socialMsg.getUsers(), socialMsg.getComputers(), socialMsg.getTargetComputerUsages(), socialMsg.isReset(),
                    false);

            // AUTHENTICATE
            app.authorize(msg.getUserId(), msg.getLicense(), msg.getLoginKey(), msg.getDataKey(), msg.getSecureDataKey(),
                    msg.getPassword(), manual || autoRegister, msg.getAuthDate(), msg.getNewGuid()); // if manual or auto register connect
            app.getPeer().clearLastAutoRegister();
        } catch (final Throwable t) {
            if (manual || autoRegister) {
                app.deauthorize();
            }
            log.log(Level.WARNING, t.getMessage(), t);
            errors.add(CPErrors.Global.SYSTEM);
        } finally {
            if (uiMsg != null) {
                for (final Enum error : errors) {
                    response.addError(error, new String[0]);
                }
                // The deferred-login flag is cleared only after a login the UI actually asked for
                // has succeeded without errors.
                if (response.isSuccess() && app.getModel().isLoginDeferred()) {
                    log.config("ServiceModel.loginDeferred=false");
                    app.getModel().setLoginDeferred(false);
                    app.getModel().save();
                }
                app.getUI().sendMessage(uiMsg, response);
            }
            try {
                // Signalling under the same lock that the waiting sender holds until it awaits
                // means the signal cannot be sent before the waiter is parked, and so cannot be
                // lost.
                app.getPeer().waitForCpcLock.lockInterruptibly(); // this is OK; by locking here, we can be sure we are not sending BEFORE the waiter is actually AWAITING
                app.getPeer().cpcLoginCondition.signalAll();
            } catch (final InterruptedException e) {}// eat
            finally {
                app.getPeer().waitForCpcLock.unlock();
            }
        }
    }

    /**
     * Copies every error enum from the CPC response onto the UI response with no arguments. The
     * sets of errors are the same; only the message type changes.
     */
    private void addErrors(final CPCResponseMessage cpcResponse, final AbstractServiceResponseMessage cpdResponse) {
        final Set<?> errors = cpcResponse.errorSet();
        final Iterator<?> iter = errors.iterator();
        while (iter.hasNext()) {
            final Enum e = (Enum) iter.next();
            cpdResponse.addError(e, new String[0]);
        }
    }

    public void receiveMessage(final CPCChangePasswordResponseMessage msg) {
        // The context is the UI session id that was attached when the request was sent. Without it
        // there is nobody to reply to, so only a warning is logged.
        final Long sessionId = (Long) msg.getContext();
        if (sessionId != null) {
            final ChangePasswordResultMessage response = new ChangePasswordResultMessage();
            if (msg.isSuccess()) {
                app.getUI().sendMessage(sessionId, response);
            } else {
                addErrors(msg, response);
                app.getUI().sendMessage(sessionId, response);
            }
        } else {
            final DebugException e = new DebugException("Unable to send ChangePasswordResultMessage to CPD, no ui session id in context. " + msg);
            log.log(Level.WARNING, e.getMessage(), e);
        }
    }

    /**
     * Each broadcast alert is added to the alert model. The model is then saved and observers are
     * notified even when the list was empty.
     */
    public void receiveMessage(final CPCAlertListBroadcastMessage msg) {
        final AlertModel alertModel = app.getModel().getAlerts();
        final List<?> alerts = msg.getAlerts();
        if (LangUtils.hasElements(alerts)) {
            for (final Object alertObject : alerts) {
                final CustomAlert customAlert = (CustomAlert) alertObject;
                alertModel.add(customAlert);
            }
        }
        app.getModel().save();
        alertModel.notifyObservers();
    }

    public void receiveMessage(final CPCSocialNetworkChangedMessage msg) {
        // Updates are ignored when the service is not authorized, and reset updates that fail
        // validation are dropped. Both keep an incomplete network from replacing the local model.
        if (app.getModel().isAuthorized() && validateSocialNetwork(msg)) {
            updateSocialNetwork(app.getModel().getSocial().getMyUser().getUserId(), msg.getUsers(), msg.getComputers(), msg.getTargetComputerUsages(), msg.isReset(), true);
        }
    }

    /**
     * Only a reset replaces the whole network, so only a reset is checked; incremental updates
     * always pass. A reset must give every computer a user in the message, and must contain both
     * our own computer and a CPC computer. Example: users {1, 2} and a computer owned by user 3
     * gives false.
     */
    static boolean validateSocialNetwork(final CPCSocialNetworkChangedMessage msg) {
        if (!msg.isReset()) {
            return true;
        }

        // verify computers have a valid user, and that the social network is not missing ME or a CPC
        final Set<Integer> userIds = new HashSet<Integer>();
        final Collection<User> users = msg.getUsers();
        final Collection<Computer> computers = msg.getComputers();
        boolean cpcComputerExists = false;
        boolean myComputerExists = false;

        for (final User u : users) {
            userIds.add(u.getUserId());
        }
        for (final Computer c : computers) {
            if (!userIds.contains(c.getUserId())) {
                final DebugException e = new DebugException("Invalid social network, missing user " + c.getUserId() + " for computer " + c.getGuid(), new Object[] { c, users, computers });
                log.log(Level.WARNING, e.toString(), e);
                SocialNetworkModel.log(users, computers);
                return false;
            }
            if (c.isSelf()) {
                myComputerExists = true;
            }
            if (c.isCpc()) {
                cpcComputerExists = true;
            }
        }
        if (!myComputerExists) {
            final DebugException e = new DebugException("Invalid social network, missing my computer.", new Object[] { users, computers });
            log.log(Level.WARNING, e.toString(), e);
            SocialNetworkModel.log(users, computers);
            return false;
        }
        if (!cpcComputerExists) {
            final DebugException e = new DebugException("Invalid social network, missing authority computer.", new Object[] { users, computers });
            log.log(Level.WARNING, e.toString(), e);
            SocialNetworkModel.log(users, computers);
            return false;
        }

        return true;
    }

    /**
     * Merges a CPC social network into the local model and brings config and alerts in line with
     * it. It fixes the CPC address, clears request alerts on reset, notes who was invited, updates
     * and saves the model, and adds or removes per-computer and per-user configs. It then clears
     * default manifest paths, may turn on listenForBackup, saves the config, and rebuilds invite,
     * space-request and accepted alerts. Only the first alert step depends on reset.
     */
    public void updateSocialNetwork(final int myUserId, final Collection<User> users, final Collection<Computer> computers,
            final Collection<TargetComputerUsage> targetComputerUsages,
            final boolean reset, final boolean notifySocial) {
        final AlertModel alerts = app.getModel().getAlerts();
        boolean alertsChanged = false;

        final Computer cpc = app.getCPC();
        // The CPC computer in the message is given our configured CPC address, so only the locally
        // configured address is stored. The break means only the first CPC computer is changed.
        for (final Computer c : computers) {
            if (c.isCpc()) {
                c.setAddress(cpc.getFullAddress());
                break;
            }
        }

        if (reset) {
            // clear all friend-space & friend-invite requests!
            alertsChanged |= alerts.removeType(FriendSpaceRequestAlert.class);
            alertsChanged |= alerts.removeType(FriendInviteRequestAlert.class);
        }

        // build a set of all of our current invited friends
        final Set<Integer> invitedFriendsByUserId = new HashSet<Integer>();
        final List<User> localUsers = app.getModel().getSocial().getUsers();
        for (final User u : localUsers) {
            if (u.getUserId() == myUserId || !u.isInvited()) {
                continue;
            }
            invitedFriendsByUserId.add(u.getUserId());
        }

        // update the local model from the CPC message
        app.getModel().getSocial().update(users, computers, targetComputerUsages, reset);
        app.getModel().save();
        app.getModel().getSocial().log();
        boolean configChanged = false;
        for (final Computer computer : computers) {
            // A computer or user that has no config yet gets an empty one keyed by its id.
            // configChanged records whether any add took effect.
            if (app.getConfig().socialNetwork.computerConfigs.get(computer.getGuid()) == null) {
                final ComputerConfig added = new ComputerConfig(); // a new computer's settings (BackupController reads them)
                added.setId(computer.getGuid());
                configChanged |= app.getConfig().socialNetwork.computerConfigs.add(added);
            }
        }
        for (final User user : users) {
            if (app.getConfig().socialNetwork.userConfigs.get(user.getUserId()) == null) {
                final UserConfig added = new UserConfig(); // a new user's settings (the desktop's friends panel reads them)
                added.setId(user.getUserId());
                configChanged |= app.getConfig().socialNetwork.userConfigs.add(added);
            }
        }
        if (notifySocial) {
            app.getModel().getSocial().notifyObservers();
        }

        // remove config entries for users and computers that no longer exist
        final List<IConfigComponent> userConfigs = app.getConfig().socialNetwork.userConfigs.list();
        for (final IConfigComponent userConfigComponent : userConfigs) {
            final UserConfig userConfig = (UserConfig) userConfigComponent;
            final int userId = userConfig.userId.getValue();
            final User user = app.getModel().getSocial().getUser(userId);
            if (user == null) {
                // remove
                app.getConfig().socialNetwork.userConfigs.remove(userConfig);
                configChanged = true;
            }
        }
        final List<IConfigComponent> computerConfigs = app.getConfig().socialNetwork.computerConfigs.list();
        for (final IConfigComponent computerConfigComponent : computerConfigs) {
            final ComputerConfig computerConfig = (ComputerConfig) computerConfigComponent;
            final long guid = computerConfig.guid.getValue();
            final Computer computer = app.getModel().getSocial().getComputer(guid);
            if (computer == null) {
                // remove
                app.getConfig().socialNetwork.computerConfigs.remove(computerConfig);
                configChanged = true;
            }
        }

        // set invalid default paths to null
        for (final Computer computer : computers) {
            final ComputerConfig cc = app.getConfig().socialNetwork.computerConfigs.get(computer.getGuid());
            if (!computer.isSource()) {
                if (cc != null && !cc.manifestPath.isLocked()) {
                    if (LangUtils.hasValue(cc.manifestPath.getValue())
                            && cc.manifestPathDefault.getValue()) {
                        cc.manifestPath.setValue(null);
                        configChanged = true;
                    }
                }
            }
        }
        // The same rule applies per user: the user's manifest path is cleared only when none of
        // the user's computers is a source and the path is the unlocked default.
        for (final User user : users) {
            boolean sourceExists = false;
            final List<Computer> userComputers = app.getModel().getSocial().getUserComputers(user.getUserId());
            for (final Computer userComputer : userComputers) {
                sourceExists |= userComputer.isSource();
            }
            final UserConfig uc = app.getConfig().socialNetwork.userConfigs.get(user.getUserId());
            if (!sourceExists) {
                if (uc != null && !uc.manifestPath.isLocked()) {
                    if (LangUtils.hasValue(uc.manifestPath.getValue())
                            && uc.manifestPathDefault.getValue()) {
                        uc.manifestPath.setValue(null);
                        configChanged = true;
                    }
                }
            }
        }

        // enable listen for backups if there are ANY backups whatsoever currently offered
        if (!app.getConfig().servicePeer.listenForBackup.getValue()) {
            boolean sourceExists = false;
            for (final Computer computer : computers) {
                sourceExists |= computer.isSource() && !computer.isSelf();
                if (!computer.isOwn()) {
                    final User user = app.getModel().getSocial().getUser(computer.getUserId());
                    if (user.isOffered()) {
                        sourceExists = true;
                    }
                }
                if (sourceExists) {
                    break;
                }
            }
            if (sourceExists) {
                app.getConfig().servicePeer.listenForBackup.setValue(true);
                configChanged = true;
            }
        }

        // finally save config to drive and push a config event out to the UI
        if (configChanged) {
            app.saveConfig();
            app.getUI().sendConfigResponse(null);
        }

        // build alerts for invitations, space requests & accepted invitations
        for (final User user : users) {
            if (user.getUserId() == myUserId) {
                continue;
            }
            // An invitation alert is shown only when the other user both is invited and started
            // the friendship. Otherwise any old invitation alert with the same guid is removed.
            final boolean invitation = (user.getUserId() != myUserId) && user.isInvited() && user.isFriendshipInitiator();
            final FriendInviteRequestAlert inviteReqAlert = new FriendInviteRequestAlert(user.getUserId(), user.getDisplayName());
            if (invitation) {
                // add it
                alertsChanged |= alerts.add(inviteReqAlert);
            } else {
                // no pending invitation, clear it from alerts
                alertsChanged |= alerts.remove(inviteReqAlert.getGuid());
            }
            // space request alert, unless this is an invitation
            final FriendSpaceRequestAlert spaceReqAlert = new FriendSpaceRequestAlert(user.getUserId(), user.getDisplayName());
            // A space request alert is suppressed while an invitation is pending, so the user is
            // never shown both for the same person.
            if (user.isRequestForSpace() && !invitation) {
                // add it
                alertsChanged |= alerts.add(spaceReqAlert);
            } else {
                // no space request, clear it from alerts
                alertsChanged |= alerts.remove(spaceReqAlert.getGuid());
            }

            // finally, if the user has accepted my invitation then add an alert that the invitation was accepted!
            final FriendInvitationAcceptedAlert acceptedAlert = new FriendInvitationAcceptedAlert(user.getUserId(), user.getDisplayName());
            // The accepted alert is added only when the user was invited before this update and is
            // accepted now, and the other side did not start the friendship. That is, an
            // invitation we sent has been taken up.
            if (user.isAccepted() && invitedFriendsByUserId.contains(user.getUserId()) && !user.isFriendshipInitiator()) {
                // add it
                alertsChanged |= alerts.add(acceptedAlert);
            }
        }

        // The model is saved again and alert observers notified only if some alert was actually
        // added or removed.
        if (alertsChanged) {
            app.getModel().save();
            alerts.notifyObservers();
        }
    }

    private int getDestinationCount() {
        int count = 0;
        final List<Computer> computers = app.getModel().getSocial().getComputers();
        for (final Computer computer : computers) {
            if (CPRule.isTarget(computer, app.getModel().getLicense())) {
                count++;
            }
        }
        return count;
    }

    /**
     * The context is the UI session id; the reply carries only the CPC's errors, or is empty on
     * success.
     */
    public void receiveMessage(final CPCFriendInviteResponseMessage msg) {
        final Long sessionId = (Long) msg.getContext();
        if (sessionId != null) {
            final FriendInviteResponseMessage response = new FriendInviteResponseMessage();
            addErrors(msg, response);
            app.getUI().sendMessage(sessionId, response);
        } else {
            final DebugException e = new DebugException("Unable to send FriendInviteResponseMessage to CPD, no ui session id in context. " + msg);
            log.log(Level.WARNING, e.getMessage(), e);
        }
    }

    public void receiveMessage(final CPCSaveFriendResponseMessage msg) {
        // The context is the response object owned by the sender that is blocked on
        // cpcSaveFriendCondition. Errors must be added before the signal so that the sender reads
        // them once it wakes.
        final AbstractServiceResponseMessage response = (AbstractServiceResponseMessage) msg.getContext();
        if (response != null) {
            addErrors(msg, response);
        }
        try {
            app.getPeer().waitForCpcLock.lockInterruptibly(); // this is OK; by locking here, we can be sure we are not sending BEFORE the waiter is actually AWAITING
            app.getPeer().cpcSaveFriendCondition.signalAll();
        } catch (final InterruptedException e) {
        } finally {
            app.getPeer().waitForCpcLock.unlock();
        }
    }

    public void receiveMessage(final CPCSaveComputerResponseMessage msg) {
        // Same hand-off as the friend save, but the waiter is on cpcSaveComputerCondition.
        final AbstractServiceResponseMessage response = (AbstractServiceResponseMessage) msg.getContext();
        if (response != null) {
            addErrors(msg, response);
        }
        try {
            app.getPeer().waitForCpcLock.lockInterruptibly(); // this is OK; by locking here, we can be sure we are not sending BEFORE the waiter is actually AWAITING
            app.getPeer().cpcSaveComputerCondition.signalAll();
        } catch (final InterruptedException e) {
        } finally {
            app.getPeer().waitForCpcLock.unlock();
        }
    }

    public void receiveMessage(final CPCRemoveFriendResponseMessage msg) {
        final Long sessionId = (Long) msg.getContext();
        if (sessionId != null) {
            final RemoveFriendResponseMessage response = new RemoveFriendResponseMessage();
            addErrors(msg, response);
            app.getUI().sendMessage(sessionId, response);
        } else {
            final DebugException e = new DebugException("Unable to send RemoveFriendResponseMessage to CPD, no ui session id in context. " + msg);
            log.log(Level.WARNING, e.getMessage(), e);
        }
    }

    /**
     * On success with a license, the license and password are applied even when no UI session is
     * waiting. The UI reply is sent only when the context holds a session id.
     */
    public void receiveMessage(final CPCAccountResponseMessage msg) {
        if (msg.isSuccess() && msg.getLicense() != null) {
            app.changeLicense(msg.getLicense(), msg.getPassword(), false);
        }
        final Long sessionId = (Long) msg.getContext();
        if (sessionId != null) {
            final AccountResponseMessage response = new AccountResponseMessage();
            response.setLicenseKeyComputerName(msg.getLicenseKeyComputerName());
            addErrors(msg, response);
            app.getUI().sendMessage(sessionId, response);
        }
    }

    /**
     * A deauthorize command from the CPC is obeyed without conditions, after a log entry and a
     * history entry.
     */
    public void receiveMessage(final CPCDeauthorizeComputerMessage msg) {
        log.info("Received " + msg);
        HistoryLogger.info("History." + CPCDeauthorizeComputerMessage.class.getSimpleName());
        app.deauthorize();
    }

    /**
     * Applies the CPC's config (not as defaults), wakes any thread waiting on a config store, and
     * pushes the new config to the UI. The context then decides what follows. A two-element array
     * from the login response finishes the login. Boolean TRUE, set by the config-changed handler,
     * sends our config back to the CPC.
     */
    public void receiveMessage(final CPCConfigResponseMessage msg) {
        // UPDATE OUR CONFIG FROM THE CPC CONFIG
        final String xml = msg.getConfigXml();
        applyConfig(xml, false);
        // We might have caused this code to be called because we needed to store config, so
        // release the waiter here
        try {
            app.getPeer().waitForCpcLock.lockInterruptibly(); // this is OK; by locking here, we can be sure we are not sending BEFORE the waiter is actually AWAITING
            app.getPeer().cpcStoreConfigCondition.signalAll();
        } catch (final InterruptedException e) {// eat
        } finally {
            app.getPeer().waitForCpcLock.unlock();
        }

        app.getUI().sendConfigResponse(null);
        // Check context to see if we need to complete CPC login...
        final Object context = msg.getContext();
        if (context != null) {
            if (context instanceof Object[]) {
                final Object[] contextArray = (Object[]) context;
                if (contextArray != null && contextArray.length == 2) {
                    final CPCLoginResponseMessage loginResponse = (CPCLoginResponseMessage) contextArray[0];
                    final LoginRequestMessage uiLoginRequest = (LoginRequestMessage) contextArray[1];
                    finishLogin(loginResponse, uiLoginRequest);
                }
            } else if (context instanceof Boolean) {
                // Storing after applying sends the merged config back to the CPC, so both sides
                // end up with the same copy.
                final Boolean storeConfig = (Boolean) context;
                if (storeConfig) {
                    app.getPeer().sendCPCStoreConfig();
                }
            }
        }
    }

    /**
     * Replaces the config from CPC XML in client-only mode and saves it. Two local settings are
     * protected. The backup path set has its variables converted with the user home before
     * parsing, and the current OS is set on it after parsing. The authority location is restored
     * if the CPC's is missing. On any exception the failure is logged and the config is not saved.
     */
    private void applyConfig(final String xml, final boolean applyingDefaults) {
        try {
            // remember the current authority location in case the CPC config has none
            final AuthorityLocation authorityLocation = app.getConfig().servicePeer.authority.getValue();
            String userHome = app.getConfig().userHome.getValue();
            // An empty user home or the literal "Unknown" is treated as unknown and passed to the
            // variable conversion as null.
            if (!LangUtils.hasValue(userHome) || "Unknown".equals(userHome)) {
                log.fine("Unknown user home when converting path set variables!");
                userHome = null;
            }
            app.getConfig().serviceBackup.backup.backupPaths.pathSet.convertVariables(userHome);
            final ConfigProperties props = (new ConfigProperties());
            props.setApplyingDefaults(applyingDefaults);
            props.setClientOnly(true);
            app.getConfig().fromXml(xml, props);
            app.getConfig().serviceBackup.backup.backupPaths.pathSet.getValue().setOs(SystemProperties.getOs());
            final AuthorityLocation newAuthorityLocation = app.getConfig().servicePeer.authority.getValue();
            // Rule: a location with no address counts as invalid. If ours had an address it is
            // kept; if both are invalid only a warning is logged.
            if (newAuthorityLocation == null || !LangUtils.hasValue(newAuthorityLocation.getAddress())) {
                if (authorityLocation != null && LangUtils.hasValue(authorityLocation.getAddress())) {
                    log.info("AuthorityLocation from CPC is INVALID, retaining authorityLocation=" + authorityLocation);
                    app.getConfig().servicePeer.authority.setValue(authorityLocation);
                } else {
                    log.warning("AuthorityLocation from CPC is INVALID and so is LOCAL value! authorityLocation=" + authorityLocation + ", newAuthorityLocation=" + newAuthorityLocation);
                }
            }
            app.getConfig().save();
        } catch (final Exception e) {
            final DebugException de = new DebugException("Unable to update config from CPC.", e);
            log.log(Level.WARNING, "" + de.getMessage(), de);
        }
    }

    public void receiveMessage(final CPCConfigChangedMessage msg) {
        if (log.isLoggable(Level.FINER)) {
            log.finer("Received CPCConfigChangedMessage");
        }

        // TRUE in the context tells the config response handler to store the config back at the
        // CPC after applying it.
        final Boolean context = Boolean.TRUE;

        app.getPeer().sendCPCGetConfig(context);
    }

    /**
     * Runs whatever command the CPC sent, after logging it.
     */
    public void receiveMessage(final CPCServiceCommand msg) {
        log.info("Received " + msg.toString());
        app.runCommand(msg.getCommand());
    }

    public void receiveMessage(final CPCPasswordSaltResponseMessage msg) {
        log.info("Received " + msg.toString());

        // The context is the response object of a blocked sender. On success the salt, username
        // and LDAP flag are filled in; otherwise the errors are. The sender is then woken on
        // cpcPasswordSaltRequestCondition.
        final PasswordSaltResponseMessage response = (PasswordSaltResponseMessage) msg.getContext();
        if (response != null) {
            if (msg.isSuccess()) {
                response.setPasswordSalt(msg.getUsername(), msg.getPasswordSalt(), msg.isLdap());
            } else {
                addErrors(msg, response);
            }
        } else {
            assert (false) : "Where is the context?";
        }

        try {
            app.getPeer().waitForCpcLock.lockInterruptibly(); // this is OK; by locking here, we can be sure we are not sending BEFORE the waiter is actually AWAITING
            app.getPeer().cpcPasswordSaltRequestCondition.signalAll();
        } catch (final InterruptedException e) {
        } finally {
            app.getPeer().waitForCpcLock.unlock();
        }
    }

    public void receiveMessage(final CPCDataPasswordResponseMessage msg) {
        log.info("Received " + msg.toString());
        // The context is a three-element array: UI session id, the SecurityKey that was requested,
        // and the private-password flag. Casting assumes exactly that layout.
        final Object[] context = (Object[]) msg.getContext();
        final Long uiSessionId = (Long) context[0];
        final SecurityKey securityKey = (SecurityKey) context[1];
        final boolean privateDataPassword = (Boolean) context[2];
        final Set<Enum> errors = msg.errorSet();
        final DataPasswordResponseMessage response = new DataPasswordResponseMessage();
        try {
            if (msg.isSuccess()) {
                boolean changed = false;
                final ServiceKeys keys = app.getModel().getKeys();
                // The returned flag tells whether the second backup key actually changed. The keys
                // are saved on every success regardless of that flag.
                changed = keys.setBackupKey2(securityKey, privateDataPassword);
                app.getModel().saveKeys();

                // hand the changed keys to the backup controller
                if (changed && keys.isBackupKeys()) {
                    app.getBackupController().setPrivateKeys(
                            keys.getBackupKey1().getKey(SecurityKey.KEY1_PASSWORD),
                            keys.getBackupKey2().getBytes());
                }
            }
        } catch (final Throwable t) {
            log.log(Level.WARNING, t.getMessage(), t);
            errors.add(CPErrors.Global.SYSTEM);
        } finally {
            // Only when a UI session is waiting are the errors attached, the computer license
            // re-sent and the reply delivered.
            if (uiSessionId != null) {
                for (final Enum e : errors) {
                    response.addError(e, new String[0]);
                }
                app.getUI().sendComputerLicense(false);
                app.getUI().sendMessage(uiSessionId, response);
            }
        }
    }

    public void receiveMessage(final CPCWebLoginKeyResponseMessage msg) {
        log.info("Received " + msg.toString());
        // Same hand-off as the salt request: on success the key is set on the waiting response,
        // otherwise the errors are. The sender is then woken on cpcWebLoginKeyRequestCondition.
        final WebLoginKeyResponseMessage response = (WebLoginKeyResponseMessage) msg.getContext();
        if (response != null) {
            if (msg.isSuccess()) {
                response.setKey(msg.getKey());
            } else {
                addErrors(msg, response);
            }
        } else {
            assert (false) : "Where is the context?";
        }

        try {
            app.getPeer().waitForCpcLock.lockInterruptibly(); // this is OK; by locking here, we can be sure we are not sending BEFORE the waiter is actually AWAITING
            app.getPeer().cpcWebLoginKeyRequestCondition.signalAll();
        } catch (final InterruptedException e) {
        } finally {
            app.getPeer().waitForCpcLock.unlock();
        }
    }

    public void receiveMessage(final CPCAddFriendDestinationResponseMessage msg) {
        log.info("Received " + msg.toString());
        // Success needs nothing filled in; only failure errors are added before the sender on
        // cpcAddFriendDestinationRequestMessageCondition is woken.
        final AddFriendDestinationResponseMessage response = (AddFriendDestinationResponseMessage) msg.getContext();
        if (response != null) {
            if (!msg.isSuccess()) {
                addErrors(msg, response);
            }
        } else {
            assert (false) : "Where is the context?";
        }

        try {
            app.getPeer().waitForCpcLock.lockInterruptibly(); // this is OK; by locking here, we can be sure we are not sending BEFORE the waiter is actually AWAITING
            app.getPeer().cpcAddFriendDestinationRequestMessageCondition.signalAll();
        } catch (final InterruptedException e) {
        } finally {
            app.getPeer().waitForCpcLock.unlock();
        }
    }

    public void receiveMessage(final CPCResetBackupCodeResponseMessage msg) {
        log.info("Received " + msg.toString());

        // Same as the friend-destination reply: errors are added on failure, then the sender on
        // cpcResetBackupCodeRequestMessage is woken.
        final ResetBackupCodeResponseMessage response = (ResetBackupCodeResponseMessage) msg.getContext();
        if (response != null) {
            if (!msg.isSuccess()) {
                addErrors(msg, response);
            }
        } else {
            assert (false) : "Where is the context?";
        }

        try {
            app.getPeer().waitForCpcLock.lockInterruptibly(); // this is OK; by locking here, we can be sure we are not sending BEFORE the waiter is actually AWAITING
            app.getPeer().cpcResetBackupCodeRequestMessage.signalAll();
        } catch (final InterruptedException e) {
        } finally {
            app.getPeer().waitForCpcLock.unlock();
        }
    }
}
