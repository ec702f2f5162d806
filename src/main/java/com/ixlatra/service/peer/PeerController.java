/*
 * Manages this computer's peer connections. It turns the social network model into the peer group
 * it connects to, runs the version handshake with each peer, and sends this service's requests to
 * the authority (the CPC): login and registration, config, alerts, keys and connection discovery.
 * start() places this computer at its configured listen location, registers the backup agent,
 * builds the peer list through modelChanged and may auto-register. Requests to the authority go
 * through connectCPC, which can add and connect the CPC peer on demand, and several then block on
 * a condition of the shared waitForCpcLock until it is signaled or a timeout passes. Connection
 * discovery state is shared, under this object's monitor, between the caller that starts it, a
 * timer thread and the validating message.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPConstant;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.SecurityKey;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.BackupArchiveCorruptionAlert;
import com.ixlatra.common.alert.BackupSevereAlert;
import com.ixlatra.common.alert.BackupWarningAlert;
import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.config.RemoteServiceConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.ServicePeerConfig;
import com.ixlatra.common.cpc.message.CPCAddFriendDestinationRequestMessage;
import com.ixlatra.common.cpc.message.CPCAlertListBroadcastMessage;
import com.ixlatra.common.cpc.message.CPCAlertMessage;
import com.ixlatra.common.cpc.message.CPCChangePasswordMessage;
import com.ixlatra.common.cpc.message.CPCGetConfigMessage;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCPasswordSaltRequestMessage;
import com.ixlatra.common.cpc.message.CPCResetBackupCodeRequestMessage;
import com.ixlatra.common.cpc.message.CPCSaveComputerMessage;
import com.ixlatra.common.cpc.message.CPCSaveFriendMessage;
import com.ixlatra.common.cpc.message.CPCStoreConfigMessage;
import com.ixlatra.common.cpc.message.CPCVersionMessage2;
import com.ixlatra.common.cpc.message.CPCWebLoginKeyRequestMessage;
import com.ixlatra.common.cpc.message.ICPCSourceMessage;
import com.ixlatra.common.peer.AbstractPeerController;
import com.ixlatra.common.peer.message.ISourceMessage;
import com.ixlatra.common.peer.message.ITargetMessage;
import com.ixlatra.common.peer.message.RemoteServiceConfigMessage;
import com.ixlatra.common.peer.message.VersionMessage;
import com.ixlatra.common.cpc.message.CPCDataPasswordRequestMessage;
import com.ixlatra.common.net.ConnectionDiscoveryAdvertiseMessage;
import com.ixlatra.common.net.ConnectionDiscoveryStatus;
import com.ixlatra.common.net.ConnectionDiscoverySuccessMessage;
import com.ixlatra.common.net.ConnectionDiscoveryType;
import com.ixlatra.common.net.ConnectionDiscoveryValidateMessage;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ComputerUniqueId;
import com.ixlatra.service.model.ServiceKeys;
import com.ixlatra.service.ui.message.ConnectionDiscoveryStatusMessage;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecurityKeyType;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.backup.CPCAlertCheck;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.IModelObserver;
import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.ui.message.AbstractServiceResponseMessage;
import com.ixlatra.service.ui.message.AddFriendDestinationResponseMessage;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.ResetBackupCodeResponseMessage;
import com.ixlatra.service.ui.message.WebLoginKeyResponseMessage;
import com.renrilin.crypto.StringHasher;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugException;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.PeerGroup;
import com.renrilin.peer.event.DisconnectedEvent;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.KeepAliveMessage;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.watcher.SystemWatcher;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Acts as the peer agent for this service and observes the model through modelChanged. Config
 * changes arrive as the two ServicePeerConfig events the constructor subscribes to, and the
 * handleEvent overloads of those types handle them.
 */
@SuppressWarnings("synthetic-access")
public class PeerController extends AbstractPeerController implements IModelObserver {
    private static final Logger log = Logger.getLogger(PeerController.class.getName());

    /**
     * The wildcard listen address; getLocalAddress treats it as no address and falls back to the
     * CPC session's local address.
     */
    private static final String ALL_IPS = "0.0.0.0";

    private static final long WAIT_FOR_CPC = 30000L; // wait up to 30 seconds
    private static final long WAIT_FOR_CPC_LOGIN = 6000L; // wait up to 6 seconds when logging in

    // wait/signal condition locks
    final transient ReentrantLock waitForCpcLock = new ReentrantLock();
    /**
     * Every condition below belongs to the one lock. The request methods await them after sending:
     * cpcStoreConfigCondition is awaited by both the store and the get config requests, and
     * cpcLoginCondition by waitForLoginCondition. A method returns true only when its condition is
     * signaled before the wait runs out.
     */
    final transient Condition cpcSaveComputerCondition = waitForCpcLock.newCondition();
    final transient Condition cpcStoreConfigCondition = waitForCpcLock.newCondition();
    final transient Condition cpcLoginCondition = waitForCpcLock.newCondition();
    final transient Condition cpcSaveFriendCondition = waitForCpcLock.newCondition();
    final transient Condition cpcPasswordSaltRequestCondition = waitForCpcLock.newCondition();
    final transient Condition cpcWebLoginKeyRequestCondition = waitForCpcLock.newCondition();
    final transient Condition cpcAddFriendDestinationRequestMessageCondition = waitForCpcLock.newCondition();    
    final transient Condition cpcResetBackupCodeRequestMessage = waitForCpcLock.newCondition();    
    
    /**
     * Told through connected() whenever connectCPC adds the CPC to the peer group on demand; the
     * constructor also registers it with SystemWatcher.
     */
    private final CPCConnectCheck cpcConnectCheck;
    /**
     * Created and registered with SystemWatcher by start(), after the startup auto-registration
     * attempt; null before start.
     */
    private CPCAutoRegisterRetry autoRegisterCheck = null;
    /**
     * Times the latest auto-registration attempt; null for none. autoRegister skips a new attempt
     * while less than 30 seconds have elapsed, and clearLastAutoRegister resets it after a
     * failure.
     */
    private Stopwatch lastAutoRegister = null;

    /**
     * The reason recorded for the last disconnect of this peer, as a login error (Authorizer): a version
     * mismatch (the authority newer or older than this computer); null for none (Authorizer then reports the
     * authority unavailable).
     */
    public CPErrors.Error getDisconnectedError(long guid, String address) {
        // Only the two version codes map to an error, and every other code gives null. The address
        // is passed as the error's only argument.
        final IComputer.DisconnectedCode code = getDisconnectedCode(guid);
        if (code == IComputer.DisconnectedCode.NEW_VERSION) {
            return new CPErrors.Error(CPErrors.Login.CPC_VERSION_NEW, address);
        } else if (code == IComputer.DisconnectedCode.OLD_VERSION) {
            return new CPErrors.Error(CPErrors.Login.CPC_VERSION_OLD, address);
        }
        return null;
    }

    /**
     * Observes the social network so peer connections follow it, and adds the authority connect,
     * reauthorize and alert checks to SystemWatcher. It also subscribes to authority-address and
     * listen-for-backup config changes. The peer itself is not started here; start() does that.
     */
    public PeerController(CPService app) throws AgentExistsException {
        super(app);

        getApp().getModel().getSocial().addObserver(this);

        cpcConnectCheck = new CPCConnectCheck(app);
        SystemWatcher.addSystemCheck(cpcConnectCheck);
        SystemWatcher.addSystemCheck(new ReauthorizeCheck(app));
        SystemWatcher.addSystemCheck(new CPCAlertCheck(app));

        // listen for changes to the authority address
        getApp().getConfig().servicePeer.authority.addListener(new Listener(this),
                ServicePeerConfig.Events.AuthorityModifiedEvent.class);
        getApp().getConfig().servicePeer.listenForBackup.addListener(new Listener(this),
                ServicePeerConfig.Events.ListenForBackupModifiedEvent.class);
    }

    /**
     * The superclass keeps app, and this controller always receives a CPService, which the
     * constructor takes.
     */
    private CPService getApp() {
        return (CPService) app;
    }

    protected Computer getComputer(RemotePeer p) {
        return getApp().getModel().getSocial().getComputer(p.getGuid());
    }

    protected BackupController getBackup() {
        return getApp().getBackup();
    }

    @Override
    public void startUp(Session session) throws AgentStartUpException {
        // One proxy wrapping this controller receives keep-alive, source, target and
        // discovery-validate messages. Messages from the authority (ICPCSourceMessage) get a
        // separate proxy over a CPCReceiver.
        final MessageReceiverProxy defaultProxy = new MessageReceiverProxy(this);
        session.setMessageReceiver(defaultProxy, KeepAliveMessage.class);
        session.setMessageReceiver(defaultProxy, ISourceMessage.class);
        session.setMessageReceiver(defaultProxy, ITargetMessage.class);
        session.setMessageReceiver(defaultProxy, ConnectionDiscoveryValidateMessage.class);

        final MessageReceiverProxy cpcProxy = new MessageReceiverProxy(new CPCReceiver(getApp()));
        session.setMessageReceiver(cpcProxy, ICPCSourceMessage.class);
    }

    @Override
    public void start() throws PeerException {
        final Computer myComputer = getApp().getMyComputer();

        final ILocation location = getApp().getConfig().getLocation();
        log.finer("PeerController: Changing myComputer location to config location=" + location + ", myComputer=" + myComputer);
        // The local computer's address and port are copied from the configured listen location
        // before the peer starts.
        myComputer.setAddress(location.getAddress());
        myComputer.setPort(location.getPort());
        log.finer("PeerController: My computer after listen location change: " + getApp().getMyComputer());

        super.start();

        // register the backup agent with the started peer
        if (peer != null) {
            try {
                // The backup agent is removed before it is added, so an agent already registered
                // with this peer is replaced; an AgentExistsException is only logged.
                peer.removeAgent(getBackup());
                peer.addAgent(getBackup());
            } catch (AgentExistsException e) {
                log.log(Level.WARNING, "Backup agent already exists! " + e, e);
            }
        }

        // Builds the peer group from the current social network right away rather than waiting for
        // the next model change. Inside modelChanged this is skipped when the application is not
        // authenticated.
        modelChanged(getApp().getModel().getSocial());

        // Auto-registration runs here once, at startup, when isAutoRegister allows it. The retry
        // check added next is created only after this attempt.
        if (isAutoRegister()) {
            log.info("AutoRegister on startup...");
            PeerController.this.autoRegister();
        }

        this.autoRegisterCheck = new CPCAutoRegisterRetry(getApp());
        SystemWatcher.addSystemCheck(this.autoRegisterCheck);
    }

    @Override
    public void stop() {
        super.stop();
    }

    public void deauthorize() {
        // Disconnects and removes every peer in the group, the authority included when it is one.
        // Nothing happens while the peer is stopped, and the model is not touched here.
        if (peer != null) {
            final PeerGroup list = peer.getPeerGroup();
            final List<RemotePeer> peers = list.getPeers();
            for (RemotePeer p : peers) {
                list.removeAndDisconnectPeer(p.getGuid());
            }
        }
    }

    @Override
    protected void onJoined(RemotePeer remotePeer) {
        log.entering("PeerController", "onSourceJoined", new Object[] { remotePeer });
        VersionMessage msg;

        final Computer me = app.getMyComputer();
        final Computer them = app.getComputer(remotePeer.getGuid());

        if (them == null) { // we don't have that computer in our social network
            log.log(Level.WARNING, "Closing connection to unknown peer, peerId=" + remotePeer.getGuid());
            remotePeer.disconnect();
            return;
        }

        // Runs for every known peer, but it only changes anything for a connection made on the
        // alternate public port.
        this.checkForAlternatePort(remotePeer);

        // Exactly one side of a connection opens the version handshake. The authority is always
        // sent one, and between two ordinary computers the one with the lower guid sends. With
        // guids 5 and 9, computer 5 sends. Computer 9 replies from receiveMessage(VersionMessage),
        // where 9 < 5 is false. Computer 5 does not reply again, because 5 < 9 there.
        final boolean instigator = them.isCpc() || me.getGuid() < them.getGuid();
        if (instigator) {
            if (them.isCpc()) {
                final CPCVersionMessage2 msg2 = new CPCVersionMessage2(CPVersion.getVersion());

                // The authority gets the CPCVersionMessage2 form, carrying the minimum version and
                // the os and java system properties as properties, rather than the plain
                // VersionMessage.
                msg2.setProperty("minimumVersion", "" + CPVersion.getMinimumVersion());
                this.addComputerProperties(msg2.getProperties());

                this.sendMessage(remotePeer, msg2);
            } else {
                msg = new VersionMessage(CPVersion.getVersion(), CPVersion.getMinimumVersion());
                this.sendMessage(remotePeer, msg);
            }
        }
    }

    @SuppressWarnings("boxing")
    private void checkForAlternatePort(RemotePeer remotePeer) {
        // get the PUBLIC port that we recorded so we can look at it
        final ILocation publicLocation = remotePeer.getPublicLocation();
        // Both the recorded public location and the live session's remote port must be the
        // alternate public server port before the authority location in the config changes. A null
        // location or session at any step leaves the config alone.
        if (null != publicLocation && publicLocation.getPort() == CPConstant.ServerPorts.ALTERNATE_PUBLIC_SERVER_PORT) {
            // we connected on the alternative port 4282, so store that in the config
            final Session session = remotePeer.getSession();
            if (null != session) {
                final ILocation remoteLocation = session.getRemoteLocation();
                if (null != remoteLocation) {
                    // double check the remote location port too
                    if (remoteLocation.getPort() == CPConstant.ServerPorts.ALTERNATE_PUBLIC_SERVER_PORT) {
                        // pull the old location, clone it, and update the port
                        final AuthorityLocation oldLoc = getApp().getConfig().servicePeer.authority.getValue();
                        // The copy, not the config's stored object, is changed, and it is then set
                        // back as the new value.
                        final AuthorityLocation newLoc = AuthorityLocation.copy(oldLoc);
                        newLoc.setPort(CPConstant.ServerPorts.ALTERNATE_PUBLIC_SERVER_PORT);
                        // A missing address in the stored location is filled with the address this
                        // session actually reached.
                        if (!LangUtils.hasValue(newLoc.getAddress())) {
                            log.warning("MISSING address in old authority location, using " + remoteLocation.getAddress());
                            newLoc.setAddress(remoteLocation.getAddress());
                        }

                        // store the updated location
                        log.info("Storing authority with alternative port. " + newLoc);
                        // Saving persists the alternate port as part of the configured authority
                        // location.
                        getApp().getConfig().servicePeer.authority.setValue(newLoc);
                        getApp().getConfig().save();
                    }
                }
            }
        }
    }

    /**
     * Copies os.name, os.version, os.arch and java.version into props. Both the authority version
     * message and every login request use it.
     */
    public void addComputerProperties(Properties props) {
        this.addProperty(props, "os.name");
        this.addProperty(props, "os.version");
        this.addProperty(props, "os.arch");
        this.addProperty(props, "java.version");
    }

    private void addProperty(Properties props, String name) {
        final String value = System.getProperty(name);
        // A property the JVM lacks is left out rather than stored as null, which Properties would
        // reject with an exception.
        if (value != null) {
            props.setProperty(name, value);
        }
    }

    // ----------------------------------------------------------
    // KEEP-ALIVE-MESSAGE (incoming)
    // ---------------------------------------------------------

    public void receiveMessage(KeepAliveMessage msg) {
        if (log.isLoggable(Level.FINEST)) {
            log.finest("Received Keep Alive from " + msg.getRemotePeer());
        }
        // Each keep-alive forwards the sender's guid to sendLastConnectedToAuthority with false;
        // nothing is sent back to the peer.
        getBackup().sendLastConnectedToAuthority(msg.getRemoteGuid(), false);
    }

    // ----------------------------------------------------------
    // VERSION-MESSAGE (incoming)
    // ---------------------------------------------------------

    public void receiveMessage(VersionMessage msg) {
        // Without a RemotePeer the message cannot be answered, so the whole session is closed.
        final RemotePeer remotePeer = getRemotePeer(msg);
        if (remotePeer == null) {
            log.info("MISSING REMOTE PEER! Closing session.");
            msg.getSession().close();
            return;
        }

        final Computer me = app.getMyComputer();

        // An unauthorized service refuses every version handshake by closing the session, before
        // any validity is recorded.
        if (!getApp().getModel().isAuthorized()) {
            log.info("DENIED! Ignore connect, we are not authorized.");
            msg.getSession().close();
            return;
        }

        final long remoteGuid = remotePeer.getGuid();
        // Same tie-break as onJoined: the lower guid opened the handshake, so only the higher guid
        // answers and the exchange stops after one reply.
        boolean instigator = (me.getGuid() < remoteGuid);

        final long remoteVersion = msg.getVersion();
        final long remoteMinimumVersion = msg.getMinimumVersion();

        // The outcome of checkVersions and the remote version are kept on the session under VALID
        // and VERSION.
        boolean valid = CPVersion.checkVersions(remoteGuid, remoteMinimumVersion, remoteVersion);
        Session session = msg.getSession();
        if (null != session) {
            session.put(SessionKeys.VALID, valid);
            session.put(SessionKeys.VERSION, remoteVersion);
        }

        // The UI hears of the connection only when the versions are valid. Otherwise it gets the
        // disconnect code recorded for that guid, with 0 as the retry time.
        if (valid) {
            getApp().getUI().sendComputerConnected(remoteGuid);
        } else {
            final IComputer.DisconnectedCode dcode = getDisconnectedCode(remoteGuid);
            getApp().getUI().sendComputerDisconnected(remoteGuid, dcode, 0);
        }

        // The reply goes out whether or not the versions were valid.
        if (!instigator) {
            sendMessage(remotePeer, new VersionMessage(CPVersion.getVersion(), CPVersion.getMinimumVersion()));
        }
    }

    
    // ----------------------------------------------------------
    // CPC-ALERT-LIST-BROADCAST-MESSAGE (incoming)
    // ---------------------------------------------------------
    public void receiveMessage(CPCAlertListBroadcastMessage msg) {
        // Each broadcast alert is added to the alert model. The main model is then saved and the
        // alert observers notified, even when the list is empty or null.
        final AlertModel alertModel = getApp().getModel().getAlerts();
        final List alerts = msg.getAlerts();
        if (LangUtils.hasElements(alerts)) {
            final Iterator iter = alerts.iterator();
            while (iter.hasNext()) {
                final CustomAlert a = (CustomAlert) iter.next();
                alertModel.add(a);
            }
        }
        getApp().getModel().save();
        alertModel.notifyObservers();
    }
    
    
    // ----------------------------------------------------------
    // REMOTE-SERVICE-CONFIG-MESSAGE (outgoing)
    // ---------------------------------------------------------

    public void sendRemoteServiceConfig(long guid) {

        try {
            final RemotePeer remotePeer = this.getRemotePeer(guid);
            // Nothing is sent, and no error is raised, when the peer is unknown or disconnected.
            if (remotePeer == null || !remotePeer.isConnected()) {
                return;
            }

            final ServiceConfig config = getApp().getConfig();

            // fill up the remote service config
            RemoteServiceConfig remoteConfig = new RemoteServiceConfig();
            // Only the display name, the full listen address and the backup run window are sent;
            // the rest of the service config stays local.
            remoteConfig.machineName.setValue(getApp().getMyComputer().getDisplayName());
            remoteConfig.location.setValue(config.getLocation().getFullAddress());
            remoteConfig.backupRunWindow.setValue(config.serviceBackup.backupRunWindow.getValue());

            this.sendMessage(remotePeer, new RemoteServiceConfigMessage(remoteConfig.toXmlString()));

        } catch (Exception e) {
            // Any failure while building or sending is logged at WARNING and swallowed, so callers
            // never see an exception.
            DebugException de = new DebugException("Exception sending RemoteServiceConfigMessage " + e, e);
            log.log(Level.WARNING, "" + de.getMessage(), de);
        }
    }

    // ----------------------------------------------------------
    // REMOTE-SERVICE-CONFIG-MESSAGE (incoming)
    // ---------------------------------------------------------
    @SuppressWarnings("unused")
    public void receiveMessage(RemoteServiceConfigMessage msg) {
        // incoming remote service configs are ignored
    }

    // ---------------------------------------------------------------
    // peer event handling: Disconnect event
    // ---------------------------------------------------------------

    @Override
    public void handleEvent(DisconnectedEvent event) {
        // The superclass handles the disconnect first. The UI then reports the computer as
        // UNREACHABLE with the peer's next retry time, whatever the cause.
        super.handleEvent(event);

        final RemotePeer remotePeer = event.getTargetPeer();
        getApp().getUI().sendComputerDisconnected(remotePeer.getGuid(), IComputer.DisconnectedCode.UNREACHABLE,
                remotePeer.getNextRetryTime());
    }

    // ---------------------------------------------------------------
    // API -
    // ---------------------------------------------------------------

    public RemotePeer getCPC() {
        // Looks up the peer by the guid the application holds for the CPC; callers treat a null
        // result as no authority peer.
        return this.getRemotePeer(getApp().getCPC().getGuid());
    }

    public ILocation getCPCLocation() {
        final Computer cpc = getApp().getCPC();
        // When authorized and the CPC address is known, the social network's CPC computer is the
        // location. Otherwise the authority from the config is used, as before the first login.
        if (getApp().getModel().isAuthorized() && cpc != null && LangUtils.hasValue(cpc.getFullAddress())) {
            // authorized - trust the social network
            return cpc;
        } else {
            // not yet authorized - check the auth config
            final ILocation loc = (ILocation) getApp().getConfig().servicePeer.authority.getValue();
            return loc;
        }
    }

    public boolean isCPCConnected() {
        final RemotePeer cpc = getCPC();
        if (cpc != null) {
            final Session session = cpc.getSession();
            // A CPC peer without a session counts as disconnected, even though the peer object
            // exists.
            if (session != null) {
                return cpc.isConnected();
            }
        }
        return false;
    }

    public boolean isCPCLoggedIn() {
        final RemotePeer cpc = this.getCPC();
        if (cpc != null) {
            final Session session = cpc.getSession();
            if (session != null) {
                final Boolean loggedIn = (Boolean) session.get(SessionKeys.LOGGED_IN);
                // Being logged in needs both a live connection and the session's LOGGED_IN flag
                // set true; a missing flag counts as not logged in.
                return cpc.isConnected() && loggedIn != null && loggedIn;
            }
        }
        return false;
    }

    public CPErrors.Error register(final String firstName, final String lastName, final String email, final String password, final String registrationKey,
            final LoginRequestMessage requestMessage) {
        // Registration passes the plain password. sendAuthorize hashes it unless the authority
        // requires LDAP or login is deferred.
        return sendAuthorize(email, password, requestMessage, true, firstName, lastName, registrationKey);
    }

    public CPErrors.Error login(final String email, final String passwordHash, final LoginRequestMessage requestMessage) {
        // Login passes an already hashed password, which sendAuthorize sends as given because
        // register is false.
        return sendAuthorize(email, passwordHash, requestMessage, false, null, null, null);
    }

    public boolean isReauthorize() {
        // Reauthorization applies only to an authenticated service without a local license.
        final boolean key = getApp().getModel().isAuthenticated();
        final boolean ll = getApp().getModel().isLocalLicense();
        return (key && !ll);
    }

    public boolean isAutoRegister() {
        final boolean key = getApp().getModel().isAuthenticated();
        final boolean ll = getApp().getModel().isLocalLicense();
        // Only a service that is neither authenticated nor locally licensed can auto-register. It
        // must also be a channel partner, its authority location must be marked for
        // auto-registration, and it must never have been authorized (last authorized time 0).
        if (!key && !ll) {
            final boolean serviceProvider = getApp().getConfig().channelPartner.getValue();
            final AuthorityLocation auth = getApp().getConfig().servicePeer.authority.getValue();
            final boolean authValid = auth.isAutoRegister();
            final long lastAuthTime = getApp().getModel().getAppState().getLastAuthorizedTime();
            return (serviceProvider && authValid && lastAuthTime == 0);
        } else {
            return false;
        }
    }

    private static final long MAX_AUTO_REG_THINKING_TIME = 30000L;

    public void autoRegister() {
        // While the last attempt is under 30 seconds old, another is skipped. A second call after
        // 12 seconds returns here; a call after 31 seconds proceeds.
        if (this.lastAutoRegister != null && this.lastAutoRegister.getElapsed() < MAX_AUTO_REG_THINKING_TIME) {
            log.info("  SKIP AutoRegister, already attempting to auto register.");
            return;
        }
        // The values are read again only to log why auto-registration was skipped. The log shows
        // authenticated as true when either the key or the local license holds.
        if (!this.isAutoRegister()) {
            final boolean key = getApp().getModel().isAuthenticated();
            final boolean ll = getApp().getModel().isLocalLicense();
            final long lastAuthTime = getApp().getModel().getAppState().getLastAuthorizedTime();
            final boolean serviceProvider = getApp().getConfig().channelPartner.getValue();
            final AuthorityLocation auth = getApp().getConfig().servicePeer.authority.getValue();
            log.log(Level.INFO, "  SKIP AutoRegister, not necessary or available  (proClient={0}, authenticated={1}, auth={2}, lastAuthTime={3}).",
                    new Object[] { serviceProvider, (key || ll), auth.toString(), lastAuthTime > 0 });
            // don't clear the last attempted auth - let it time out
            return;
        }

        final AuthorityLocation auth = getApp().getConfig().servicePeer.authority.getValue();
        // An authority location still missing a parameter cannot be used yet; this return leaves
        // lastAutoRegister untouched.
        if (auth.isMissingParam()) {
            log.info("  SKIP AutoRegister, must wait for a param (likely username from CPD). auth=" + auth);
            return;
        }

        // remember this auto registration...
        this.lastAutoRegister = new Stopwatch();

        final String email = auth.getUsername();
        final String password = auth.getPassword();
        final String regKey = auth.getRegistrationKey();
        // With a deferred password, the model is marked login-deferred and saved first. That lets
        // sendAuthorize accept the ${deferred} placeholder, and it makes isLdap true, so the
        // password is not hashed.
        if (auth.isPasswordDeferred() && !getApp().getModel().isLoginDeferred()) {
            // need to update the model so we don't proceed with our central login/password auth
            getApp().getModel().setLoginDeferred(true);
            getApp().getModel().save();
            log.config("ServiceModel.loginDeferred=true");
        }
        log.info("  AutoRegister based on authority config (email=" + email + ", password=****, regKey=" + regKey + ").");
        // Called with no UI request and register set true, so sendAuthorize marks the session
        // AUTO_REGISTER when email, password and key are all present.
        final CPErrors.Error error = sendAuthorize(email, password, null, true, null, null, regKey);
        // A null result means only that the request was sent. The stopwatch then stays set, so a
        // retry within 30 seconds is skipped while the answer is still pending.
        if (error != null) {
            log.info("  AutoRegister FAILED, " + error.getId());
            // clear the last auto registration time so we can try again when the check kicks in again
            this.clearLastAutoRegister();
        }
    }

    public void clearLastAutoRegister() {
        this.lastAutoRegister = null;
    }

    public void sendAuthorize() {
        // Runs only for an authenticated service without a local license; the inner check repeats
        // isAuthenticated.
        if (!this.isReauthorize()) {
            log.info("SKIP auto activation");
            return;
        } else {
            if (getApp().getModel().isAuthenticated()) {
                final User user = getApp().getModel().getSocial().getMyUser();
                assert user != null;

                final String email = (user != null) ? user.getEmail() : null;
                log.info("Auto reactivation");
                // A null password selects the login-key form of CPCLoginMessage, built from the
                // model's login key and the computer unique id.
                this.sendAuthorize(email, null, null, false, null, null, null);
            }
        }
    }

    /**
     * Returns null once the request is sent; the outcome arrives later. SYSTEM is returned for bad
     * input. CPC_UNAVAILABLE, carrying the CPC full address, is returned when the CPC cannot be reached or
     * the send fails.
     */
    private CPErrors.Error sendAuthorize(String email, String password, LoginRequestMessage requestMessage, boolean register, String firstName,
            String lastName, String registrationKey) {
        {
            // Every parameter is logged; the password is only masked.
            Object[] params = new Object[] { "email=" + email, "password=****", "requestMessage=" + requestMessage, "register=" + register,
                    "firstName=" + firstName, "lastName=" + lastName, "registrationKey=" + registrationKey };
            log.entering("PeerController", "sendAuthorize", params);
            // A missing email does more than fail: it deauthorizes the whole application before
            // returning SYSTEM. The no-argument sendAuthorize() reaches this when the model has no
            // user, since it then passes a null email.
            if (!LangUtils.hasValue(email)) {
                DebugException e = new DebugException("Unable to auth user, missing email. Deauthorizing! ", params);
                log.log(Level.WARNING, e.getMessage(), e);
                getApp().deauthorize();

                return new CPErrors.Error(CPErrors.Global.SYSTEM, new String[0]);
            }

            // Registration checks run in order: a password is required, the ${deferred}
            // placeholder is allowed only while login is deferred, and a channel partner must also
            // give a registration key. Each failure returns SYSTEM without contacting the
            // authority.
            if (register) {
                // error checking for register
                if (!LangUtils.hasValue(password)) {
                    DebugException e = new DebugException("Unable to register, missing password. ", params);
                    log.log(Level.WARNING, "" + e.getMessage(), e);
                    return new CPErrors.Error(CPErrors.Global.SYSTEM, new String[0]);
                } else if (LangUtils.equals("${deferred}", password) && !getApp().getModel().isLoginDeferred()) {
                    DebugException e = new DebugException("Unable to register, password may not be ${deferred}.", params);
                    log.log(Level.WARNING, "" + e.getMessage(), e);
                    return new CPErrors.Error(CPErrors.Global.SYSTEM, new String[0]);
                } else if (getApp().getConfig().channelPartner.getValue() && !LangUtils.hasValue(registrationKey)) {
                    DebugException e = new DebugException("Unable to register, missing registration key. ", params);
                    log.log(Level.WARNING, "" + e.getMessage(), e);
                    return new CPErrors.Error(CPErrors.Global.SYSTEM, new String[0]);
                }
            }

            // connect to the CPC
            final RemotePeer cpcPeer = connectCPC(true, WAIT_FOR_CPC_LOGIN);
            // The connection attempt waits up to 6 seconds (WAIT_FOR_CPC_LOGIN). It may add the
            // CPC to the peer group even when this service is deauthorized.
            if (cpcPeer == null) {
                log.fine("Unable to login/register, failed to connect to CPC.");
                return new CPErrors.Error(CPErrors.Global.CPC_UNAVAILABLE, new String[] { getApp().getCPC().getFullAddress() });
            }

            // build our request object
            final Computer c = getApp().getMyComputer();
            assert (c != null);

            // peer is non-null here, because connectCPC returns null when stopped. The address may
            // be null when neither a specific listen address nor a session address is known.
            final int port = peer.getLocation().getPort();
            final String address = this.getLocalAddress();
            log.fine("Local address:port = " + address + ":" + port);

            final boolean proClient = getApp().getConfig().channelPartner.getValue();
            CPCLoginMessage request = null;
            // With a password, a fresh DataKey is created and also sent wrapped under that
            // password as a SecureDataKey, along with its checksum. Without one, the stored login
            // key and the unique id are sent instead.
            if (LangUtils.hasValue(password)) {
                final DataKey key1 = new DataKey();
                final SecureDataKey key2 = SecureDataKey.create(key1, password);
                // Only registration hashes here, and only when the authority does not require
                // LDAP. isLdap is evaluated only when register is true, so the one-shot LDAP flag
                // survives a plain login. Login already receives a hash.
                final String passwordHash = register && !isLdap(cpcPeer) ? StringHasher.C42.hash(password) : password;
                request = new CPCLoginMessage(email, passwordHash, c.getGuid(), app.getAppCode(), register, firstName, lastName, registrationKey,
                        c.getName(), address, port, proClient, key1, key2, key1.getChecksum(), CPVersion.getProductVersion(),
                        getApp().getConfig().configDateMs.getValue());
            } else {
                // The checksum is sent only when the unique id holds a data key; otherwise it is
                // null.
                final DataKey key = getApp().getModel().getLoginKey();
                final ComputerUniqueId id = getApp().getComputerUniqueId();
                request = new CPCLoginMessage(email, key, c.getGuid(), app.getAppCode(), c.getName(), address, port, proClient,
                        id.isDataKey() ? id.getDataKey().getChecksum() : null, id.getAuthDate(), CPVersion.getProductVersion(),
                        getApp().getConfig().configDateMs.getValue());
            }

            final Properties props = new Properties();
            this.addComputerProperties(props);
            request.setProperties(props);

            // Send the message and wait (asynchronously) for a reply
            final boolean autoRegister = (requestMessage == null && register && LangUtils.hasValue(password) && LangUtils.hasValue(email) && LangUtils
                    .hasValue(registrationKey));
            // For autoRegister() this flag is true: there is no UI request, register is set, and
            // all three values are present. A UI registration passes a request message, so it is
            // false.
            cpcPeer.getSession().put(SessionKeys.AUTO_REGISTER, autoRegister);
            log.info("Sending " + request.toString());
            // The UI request message, possibly null, travels as the request's context.
            final boolean sent = this.sendRequest(cpcPeer, request, requestMessage);
            if (!sent) {
                log.fine("Unable to login/register, CPC was disconnected.");
                return new CPErrors.Error(CPErrors.Global.CPC_UNAVAILABLE, new String[] { getApp().getCPC().getFullAddress() });
            }

            return null;
        }
    }

    private boolean isLdap(RemotePeer cpc) {
        // A deferred login counts as LDAP, so registration then sends the password unhashed.
        if (getApp().getModel().isLoginDeferred()) {
            return true;
        }
        if (cpc != null && cpc.getSession() != null) {
            // LDAP_REQUIRED is consumed: it is removed once read, so only the next registration on
            // this session sees it.
            final boolean ldap = cpc.getSession().containsKey(SessionKeys.LDAP_REQUIRED);
            if (ldap) {
                cpc.getSession().remove(SessionKeys.LDAP_REQUIRED);
            }
            return ldap;
        }
        return false;
    }

    private String getLocalAddress() {
        // Returns null while stopped, or when neither the listen address nor the CPC session
        // supplies one.
        if (peer != null) {
            // address the local peer listens on
            final String address = peer.getLocation().getAddress();
            if (LangUtils.hasValue(address) && !ALL_IPS.equals(address)) {
                // if the local peer was NOT configured with a specific interface address
                // then it defaults to 0.0.0.0. Ignore that, and let this fall through so
                // we can try to ask the session.
                return address;
            }

            // look at the local address of the CPC session
            final RemotePeer cpcPeer = this.getCPC();
            if (cpcPeer != null) {
                final Session session = cpcPeer.getSession();
                if (session != null) {
                    final Location localLocation = session.getLocalLocation();
                    if (localLocation != null) {
                        return localLocation.getAddress();
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when the authority's social network can be taken (Authorizer at login): a full one (reset) must hold
     * this computer and the authority's, each computer with its user (CPCReceiver's check). The config holds nothing
     * the check needs.
     */
    public static boolean validateSocialNetwork(CPCSocialNetworkChangedMessage msg, ServiceConfig config) {
        return CPCReceiver.validateSocialNetwork(msg);
    }

    /** How long a connection discovery waits for the authority's connection before it counts as failed. */
    private static final long CONNECTION_DISCOVERY_WAIT = 60000L;

    /** The discovery under way (its test id, 0 for none) and where the last one stands. */
    private long connectionDiscoveryTestId;
    /**
     * Guarded by this object's monitor together with connectionDiscoveryTestId. Each update
     * replaces it with a new object, so a reader gets a consistent snapshot.
     */
    private ConnectionDiscoveryStatus connectionDiscoveryStatus = new ConnectionDiscoveryStatus(false, false, 0L);

    /**
     * Runs a connection discovery (Authorizer after a login) when this computer listens for backups and none is
     * under way: see forceStartConnectionDiscovery.
     */
    public void startConnectionDiscovery() {
        // A discovery already running is not restarted, and nothing runs unless this computer
        // listens for backups.
        if (getApp().isListenForBackup() && !getConnectionDiscoveryStatus().isRunning()) {
            forceStartConnectionDiscovery();
        }
    }

    /**
     * Asks the authority to connect back to this computer's listen port on the address it sees this computer at
     * (StartConnectionDiscoveryCommand; the desktop's Network tab): the authority's connection brings the test
     * id back (receiveMessage(ConnectionDiscoveryValidateMessage)), which makes the discovery a success; none within
     * a minute makes it a failure.
     */
    public void forceStartConnectionDiscovery() {
        // connectCPC(false) does not add a missing authority to the peer group, so discovery needs
        // the authority to be there already.
        final RemotePeer cpc = this.connectCPC(false);
        if (cpc == null || peer == null) {
            log.info("Connection discovery not run, the authority is not connected.");
            return;
        }
        // Masking the sign bit and then setting the lowest bit gives a positive, odd id that is
        // never 0, the value endConnectionDiscovery reserves for none. For example, a random value
        // of -8 becomes Long.MAX_VALUE - 6.
        final long testId = new java.util.Random().nextLong() & Long.MAX_VALUE | 1L;
        // Starting replaces any earlier test id, so that earlier discovery's late validate or
        // timer no longer matches and ends nothing. The last end time carries over.
        synchronized (this) {
            connectionDiscoveryTestId = testId;
            connectionDiscoveryStatus = new ConnectionDiscoveryStatus(true, false, connectionDiscoveryStatus.getLastEndTime());
        }
        getApp().getUI().sendBroadcast(new ConnectionDiscoveryStatusMessage(getConnectionDiscoveryStatus()));
        final int port = peer.getLocation().getPort();
        log.info("Connection discovery started, testId=" + testId + ", port=" + port);
        // A failed send ends the discovery as failed at once, and no timer is started.
        if (!this.sendMessage(cpc, new ConnectionDiscoveryAdvertiseMessage(testId, port, ConnectionDiscoveryType.LISTEN_PORT))) {
            endConnectionDiscovery(testId, false);
            return;
        }
        // Each discovery gets a daemon timer that fires once after 60 seconds. If a validate
        // already ended this test id, or a newer discovery replaced it, endConnectionDiscovery
        // returns false and nothing changes. The timer then cancels itself so its thread ends.
        final java.util.Timer timer = new java.util.Timer("ConnectionDiscovery", true);
        timer.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                endConnectionDiscovery(testId, false);
                timer.cancel();
            }
        }, CONNECTION_DISCOVERY_WAIT);
    }

    /**
     * Synchronized so that callers see the status as it was last written under the same monitor.
     */
    public synchronized ConnectionDiscoveryStatus getConnectionDiscoveryStatus() {
        return connectionDiscoveryStatus;
    }

    /**
     * The authority's connection to the advertised port: the discovery under way succeeded (the authority is told);
     * the test session is closed.
     */
    public void receiveMessage(ConnectionDiscoveryValidateMessage msg) {
        // A validate carrying an unknown or stale test id still has its session closed, but the
        // authority is not told of a success. The success message reports this computer's listen
        // port, or 0 once stopped.
        final boolean ours = endConnectionDiscovery(msg.getTestId(), true);
        final RemotePeer cpc = this.getCPC();
        if (ours && cpc != null) {
            this.sendMessage(cpc, new ConnectionDiscoverySuccessMessage(msg.getTestId(), peer != null ? peer.getLocation().getPort() : 0,
                    msg.getType()));
        }
        msg.getSession().close();
    }

    /** Ends the discovery of that test id, if it is the one under way; true when it was. */
    private boolean endConnectionDiscovery(long testId, boolean success) {
        synchronized (this) {
            // 0 never matches, because it marks no discovery; a stale id from a timer or an old
            // validate also returns false here.
            if (testId == 0L || testId != connectionDiscoveryTestId) {
                return false;
            }
            connectionDiscoveryTestId = 0L;
            connectionDiscoveryStatus = new ConnectionDiscoveryStatus(false, success, System.currentTimeMillis());
        }
        log.info("Connection discovery ended, testId=" + testId + ", success=" + success);
        // The UI broadcast happens outside the monitor and reads the status again through the
        // synchronized getter.
        getApp().getUI().sendBroadcast(new ConnectionDiscoveryStatusMessage(getConnectionDiscoveryStatus()));
        return true;
    }

    /**
     * Hands the authority a new protection of the data key (KeyCommand): under the account password or a private
     * password (the data key under that password; the authority keeps the plain key only for the account password),
     * or a custom key, the user's own, which replaces the data key here and which the authority is not given (it
     * learns only that the key is private). The backup keys change when the authority answers (CPCReceiver's
     * CPCDataPasswordResponseMessage; the UI session, when given, gets that answer).
     *
     * @return false when the authority cannot be reached or no data key is known here
     */
    public boolean sendSecurityKeyType(SecurityKeyType type, String password, DataKey customKey, Long uiSessionId) {
        final RemotePeer cpc = this.connectCPC(false);
        if (cpc == null) {
            return false;
        }
        final ServiceKeys keys = getApp().getModel().getKeys();
        // Any type other than AccountPassword is private. Only with the account password does the
        // authority also get the plain backup key 1.
        final boolean privateKey = type != SecurityKeyType.AccountPassword;
        SecurityKey key2 = null;
        // A custom key replaces the data key on the computer unique id. The backup keys are
        // rebuilt from its raw key under KEY1_PASSWORD and saved before the authority is asked.
        // key2 stays null, so the authority gets neither key.
        if (type == SecurityKeyType.CustomKey) {
            getApp().getComputerUniqueId().setDataKey(customKey, type);
            keys.setBackupKeys(SecurityKey.buildEncryptedKey(customKey.getRawKey(), SecurityKey.KEY1_PASSWORD), null, true);
            getApp().getModel().saveKeys();
        } else if (keys.getBackupKey1() != null && LangUtils.hasValue(password)) {
            key2 = keys.getBackupKey1().buildEncryptedKey(password);
        } else {
            return false;
        }
        final SecurityKey key1 = !privateKey ? keys.getBackupKey1() : null;
        // The array of UI session id, key2 and the private flag travels with the request as its
        // context. The return value reports only whether the send succeeded.
        return this.sendRequest(cpc, new CPCDataPasswordRequestMessage(key1, key2, privateKey), new Object[] { uiSessionId, key2, privateKey });
    }

    public CPErrors.Error changePassword(String currentPasswordHash, String newPassword, long sessionId) {
        log.entering("PeerController", "changePassword");

        // The authority is not added on demand here, so an unknown or unreachable authority yields
        // CPC_UNAVAILABLE with its full address.
        final RemotePeer cpcPeer = this.connectCPC(false);
        if (cpcPeer == null || !cpcPeer.isConnected()) {
            // nowhere to send the message
            return new CPErrors.Error(CPErrors.Global.CPC_UNAVAILABLE, new String[] { getApp().getCPC().getFullAddress() });
        }

        // The new password is sent only as a C42 hash. Backup key 1 is re-encrypted under the
        // plain new password and sent as key2.
        final String newPasswordHash = StringHasher.C42.hash(newPassword);
        final SecurityKey key2 = getApp().getModel().getKeys().getBackupKey1().buildEncryptedKey(newPassword);
        final CPCChangePasswordMessage request = new CPCChangePasswordMessage(currentPasswordHash, newPasswordHash, key2);
        // Returns null as soon as the request is handed off, with the UI session id as its
        // context.
        this.sendRequest(cpcPeer, request, Long.valueOf(sessionId));

        return null;
    }

    @Override
    public void modelChanged(Model model) {
        log.entering("PeerController", "modelChanged");
        // Only social network changes matter; other models are ignored.
        if (model instanceof SocialNetworkModel) {
            log.info(SocialNetworkModel.class.getSimpleName() + " has changed, updating peers.");

            // While stopped or not authenticated, the peer group is left as it is.
            final boolean deauthorized = !getApp().getModel().isAuthenticated();

            if (peer != null && !deauthorized) {
                // drop old and add new peers
                final PeerGroup list = peer.getPeerGroup();
                final SocialNetworkModel sm = (SocialNetworkModel) model;

                // Peers whose guid has left the social network are disconnected and removed first.
                final List<RemotePeer> peers = list.getPeers();
                for (RemotePeer p : peers) {
                    if (sm.getComputer(p.getGuid()) == null) {
                        // this peer is no longer in the social network
                        list.removeAndDisconnectPeer(p.getGuid());
                    }
                }

                // add back all the peers
                final List<Computer> computers = sm.getComputers();
                // Every computer in the network is then offered to addToPeerList, which skips this
                // computer and any without an address, and either connects or only lists the rest.
                for (Computer c : computers) {
                    this.addToPeerList(list, c);
                }
            }
        }
    }

    private void addToPeerList(PeerGroup list, Computer c) {
        // Self and address-less computers never enter the peer group. connectPeer also receives
        // the computer's public location.
        if (!c.isSelf() && LangUtils.hasValue(c.getAddress())) {
            final boolean connect = this.shouldConnectToPeer(c);
            if (connect) {
                list.connectPeer(c, c, c.getPublicLocation());
            } else {
                list.addPeer(c);
            }
        }
    }

    /**
     * Decides whether a Computer added to the peer list should be connected to or only added.
     * 
     * @param c - Computer to connect to
     * @return true - connect to the peer, false - only add it to the peer list
     */
    public final boolean shouldConnectToPeer(Computer c) {
        if (c.getGuid() == getApp().getMyComputer().getGuid()) {
            // if this is the local computer then don't add it.
            return false;
        }

        // The authority is always connected, after it may gain the alternate public location.
        // Sources and available targets also connect, and any other computer is only listed.
        if (c.isCpc()) {
            this.includeAlternateAddress(c);
            return true;
        } else if (c.isSource() || c.isAvailableTarget()) {
            return true;
        } else {
            return false;
        }
    }

    private void includeAlternateAddress(Computer cpc) {
        // Applies only to the authority of a channel partner configured on the standard public
        // server port. For example, an authority on PUBLIC_SERVER_PORT with no public location
        // gets one at the same address on ALTERNATE_PUBLIC_SERVER_PORT.
        if (cpc.isCpc() && getApp().getConfig().channelPartner.getValue() && cpc.getPort() == CPConstant.ServerPorts.PUBLIC_SERVER_PORT) {
            final Location existingPubLoc = cpc.getPublicLocation();
            final Location pubLoc = new Location(cpc.getAddress(), CPConstant.ServerPorts.ALTERNATE_PUBLIC_SERVER_PORT);
            // An existing public location with the same address is kept as it is, whatever its
            // port.
            if (existingPubLoc == null || !cpc.getAddress().equals(existingPubLoc.getAddress())) {
                log.info("Adding alternative public authority location: " + pubLoc);
                cpc.setPublicLocation(pubLoc);
            }
        }
    }

    public boolean sendCPCAlert(IAlert alert) {
        boolean sent = false;
        // The alert is sent only when the authority is both connected and present as a peer;
        // sendRequest returning false counts as not sent.
        final long cpc = getApp().getModel().getSocial().getCPC().getGuid();
        final RemotePeer cpcPeer = this.getCPC();
        if (isConnected(cpc) && cpcPeer != null) {
            final CPCAlertMessage request = new CPCAlertMessage(alert);
            sent = sendRequest(cpcPeer, request);
        } else {
            log.log(Level.WARNING, "Unable to send alert to CPC, CPC is not connected. alert=" + alert.getGuid());
        }

        // only queue the alert if a valid alert and sending did not work
        if (!sent && !(alert instanceof BackupWarningAlert) && !(alert instanceof BackupSevereAlert)
                && !(alert instanceof BackupArchiveCorruptionAlert)) {
            // Other unsent alert types are stored on the model and saved for later, while the
            // three backup alert types are dropped. The method still returns false in both cases.
            log.info("Unable to send alert to CPC, store for later sending. alert=" + alert);
            getApp().getModel().addCPCAlert(alert);
            getApp().getModel().save();
        }
        return sent;
    }

    public void sendCPCStoreConfig() {
        this.sendCPCStoreConfig(false, null);
    }

    @SuppressWarnings("boxing")
    public boolean sendCPCStoreConfig(boolean waitForResponse, Object context) {

        // Requires a logged-in authority session; otherwise nothing is sent and false is returned
        // without trying to connect.
        if (!this.isCPCLoggedIn()) {
            if (log.isLoggable(Level.FINER)) {
                log.finer("Skip sending config to CPC, not logged in.");
            }
            return false;
        }

        // connectCPC's result is not used; the connection state is read again from getCPC below.
        this.connectCPC(false);

        // send the config if connected to a CPC
        final ServiceConfig config = getApp().getConfig();
        final RemotePeer cpc = this.getCPC();
        if (cpc != null && cpc.isConnected()) {
            try {
                final String configXml = config.toXmlString();
                if (log.isLoggable(Level.FINER)) {
                    log.finer("Sending CPCStoreConfigMessage.");
                }
                // The config's date in milliseconds goes with the XML, and context travels with
                // the request.
                final boolean sent = this.sendRequest(cpc, new CPCStoreConfigMessage(config.configDateMs.getValue(), configXml), context);
                // When asked to wait, the caller blocks up to 30 seconds on
                // cpcStoreConfigCondition. A timeout or an interrupt does not change the result,
                // which is whether the send succeeded.
                if (sent && waitForResponse) {
                    try {
                        this.waitForCpcLock.lockInterruptibly();
                        this.cpcStoreConfigCondition.await(WAIT_FOR_CPC, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException ie) {
                        // don't care
                    } finally {
                        this.waitForCpcLock.unlock();
                    }
                }
                return sent;
            } catch (Exception e) {
                DebugException de = new DebugException("Exception sending CPCStoreConfigMessage.", e);
                log.log(Level.WARNING, "" + de.getMessage(), de);
                return false;
            }
        }

        return false;
    }

    /**
     * The shorter overloads default to no waiting and a null context.
     */
    public boolean sendCPCGetConfig() {
        return sendCPCGetConfig(false, null);
    }

    public boolean sendCPCGetConfig(Object context) {
        return sendCPCGetConfig(false, context);
    }

    @SuppressWarnings("boxing")
    public boolean sendCPCGetConfig(boolean waitForResponse) {
        return this.sendCPCGetConfig(waitForResponse, null);
    }

    @SuppressWarnings("boxing")
    public boolean sendCPCGetConfig(boolean waitForResponse, Object context) {
        // Unlike the store request, no login check comes first; connectCPC(false) still does not
        // add a missing authority.
        this.connectCPC(false);

        // request the config if connected to a CPC
        final RemotePeer cpc = this.getCPC();
        if (cpc != null && cpc.isConnected()) {
            try {
                if (log.isLoggable(Level.FINER)) {
                    log.finer("Sending CPCGetConfigMessage.");
                }
                final boolean sent = this.sendRequest(cpc, new CPCGetConfigMessage(), context);
                if (sent && waitForResponse) {
                    try {
                        this.waitForCpcLock.lockInterruptibly();
                        // The get request waits up to 30 seconds on cpcStoreConfigCondition, the
                        // same condition sendCPCStoreConfig uses. The result is again only whether
                        // the send succeeded.
                        this.cpcStoreConfigCondition.await(WAIT_FOR_CPC, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException ie) {
                        // don't care
                    } finally {
                        this.waitForCpcLock.unlock();
                    }
                }
                return sent;
            } catch (Exception e) {
                DebugException de = new DebugException("Exception sending CPCGetConfigMessage.", e);
                log.log(Level.WARNING, "" + de.getMessage(), de);
                return false;
            }
        }

        return false;
    }

    /**
     * Sends the computer, then blocks the caller until the save condition is signaled or 30
     * seconds pass. It returns true only for a signal in time. It returns false when the authority
     * is unknown or unreachable, the send fails, the wait times out or the thread is interrupted.
     */
    public boolean sendCPCSaveComputerMessage(Computer computer, AbstractServiceResponseMessage uiResponse) {

        final RemotePeer cpc = this.connectCPC(false);
        if (cpc == null) {
            return false;
        }

        final CPCSaveComputerMessage cpcMsg = new CPCSaveComputerMessage(computer);
        // The UI response travels as the request's context.
        final boolean sent = this.sendRequest(cpc, cpcMsg, uiResponse);

        if (sent) {
            try {
                this.waitForCpcLock.lockInterruptibly();
                final boolean signaled = this.cpcSaveComputerCondition.await(WAIT_FOR_CPC, TimeUnit.MILLISECONDS);
                return signaled;
            } catch (InterruptedException ie) {
                // don't care
                return false;
            } finally {
                this.waitForCpcLock.unlock();
            }
        }

        return false;
    }

    /**
     * Follows the same send-then-wait steps as sendCPCSaveComputerMessage, on
     * cpcSaveFriendCondition with a 30-second limit.
     */
    public boolean sendCPCSaveFriendMessage(User user, AbstractServiceResponseMessage uiResponse) {

        final RemotePeer cpc = this.connectCPC(false);
        if (cpc == null) {
            return false;
        }

        final CPCSaveFriendMessage cpcMsg = new CPCSaveFriendMessage(user);
        final boolean sent = this.sendRequest(cpc, cpcMsg, uiResponse);

        if (sent) {
            try {
                this.waitForCpcLock.lockInterruptibly();
                final boolean signaled = this.cpcSaveFriendCondition.await(WAIT_FOR_CPC, TimeUnit.MILLISECONDS);
                return signaled;
            } catch (InterruptedException ie) {
                // don't care
                return false;
            } finally {
                this.waitForCpcLock.unlock();
            }
        }
        return false;
    }

    public boolean sendCPCPasswordSaltRequestMessage(String username, AbstractServiceResponseMessage uiResponse) {
        // connectCPC(true) lets the salt be requested before this computer is authorized, adding
        // the authority to the peer group if needed.
        final RemotePeer cpc = this.connectCPC(true);
        if (cpc == null) {
            return false;
        }

        final CPCPasswordSaltRequestMessage cpcMsg = new CPCPasswordSaltRequestMessage(username);
        final boolean sent = this.sendRequest(cpc, cpcMsg, uiResponse);

        if (sent) {
            try {
                this.waitForCpcLock.lockInterruptibly();
                final boolean signaled = this.cpcPasswordSaltRequestCondition.await(WAIT_FOR_CPC, TimeUnit.MILLISECONDS);
                return signaled;
            } catch (InterruptedException ie) {
                // don't care
                return false;
            } finally {
                this.waitForCpcLock.unlock();
            }
        }
        return false;
    }

    public boolean sendCPCWebLoginKeyRequestMessage(WebLoginKeyResponseMessage uiResponse) {
        // The connection attempt waits only 1 second and the reply 6 seconds (WAIT_FOR_CPC_LOGIN),
        // so a slow authority fails fast here.
        final RemotePeer cpc = this.connectCPC(true, 1000L);
        if (cpc == null) {
            return false;
        }
        final CPCWebLoginKeyRequestMessage cpcMsg = new CPCWebLoginKeyRequestMessage();
        final boolean sent = this.sendRequest(cpc, cpcMsg, uiResponse);

        if (sent) {
            try {
                this.waitForCpcLock.lockInterruptibly();
                final boolean signaled = this.cpcWebLoginKeyRequestCondition.await(WAIT_FOR_CPC_LOGIN, TimeUnit.MILLISECONDS);
                return signaled;
            } catch (InterruptedException ie) {
                // don't care
                return false;
            } finally {
                this.waitForCpcLock.unlock();
            }
        }
        return false;
    }

    /**
     * The authority's full address from the config becomes the CPC computer's address, and social
     * network observers, this controller among them, are then notified.
     */
    public void handleEvent(ServicePeerConfig.Events.AuthorityModifiedEvent event) {
        final Computer cpc = getApp().getCPC();
        final String oldCpcAddress = cpc.getFullAddress();
        final AuthorityLocation auth = getApp().getConfig().servicePeer.authority.getValue();
        cpc.setAddress(auth.getFullAddress());
        // this will cause modelChanged to be called which will update the peers
        getApp().getModel().getSocial().notifyObservers();

        // Only a real address change can disconnect: a connected authority peer whose location no
        // longer matches the new full address is dropped.
        if (!LangUtils.equals(oldCpcAddress, cpc.getFullAddress())) {
            final RemotePeer cpcPeer = this.getCPC();
            if (cpcPeer != null && cpcPeer.isConnected()) {
                final String peerAddress = cpcPeer.getLocation().getFullAddress();
                if (!LangUtils.equals(peerAddress, cpc.getFullAddress())) {
                    log.info("Authority address modified and connected to different location, disconnecting! " + cpcPeer);
                    cpcPeer.disconnect();
                }
            }
        }
    }

    public void handleEvent(ServicePeerConfig.Events.ListenForBackupModifiedEvent event) {
        try {
            // A PeerException from updateListen is logged, not passed on.
            this.updateListen();
        } catch (PeerException pe) {
            log.log(Level.WARNING, "Unable to update listen. " + pe.getMessage(), pe);
        }
    }

    /**
     * Waits up to 30 seconds (WAIT_FOR_CPC) for the connection.
     */
    public RemotePeer connectCPC(boolean evenIfDeauthorized) {
        return this.connectCPC(evenIfDeauthorized, WAIT_FOR_CPC);
    }

    public RemotePeer connectCPC(boolean evenIfDeauthorized, long delay) {
        // When stopped there is no peer group to use.
        if (peer == null) {
            log.fine("Unable to connect to CPC, stopped.");
            return null;
        }
        RemotePeer cpc = this.getCPC();
        // Only callers passing evenIfDeauthorized add a missing authority to the peer group, as
        // login and registration do before authorization. The connect check is told whenever this
        // branch runs, even if addToPeerList skipped a computer without an address.
        if (cpc == null && evenIfDeauthorized) {
            final Computer c = getApp().getCPC();
            final PeerGroup list = peer.getPeerGroup();
            this.addToPeerList(list, c);
            cpc = this.getCPC();

            this.cpcConnectCheck.connected();
        }
        if (cpc != null) {
            // An unconnected authority is connected using delay as the wait in milliseconds, and
            // the elapsed time is logged either way. An already connected one is returned at once.
            if (!cpc.isConnected()) {
                final Stopwatch sw = new Stopwatch();
                log.info("Attempting to connect to CPC. delay=" + delay);
                final boolean connected = this.connect(cpc.getGuid(), delay);
                if (connected) {
                    log.info("  Connected to CPC after " + Formatter.getDurationString(sw.getElapsed()));
                    return cpc;
                } else {
                    log.info("  Failed to connect to CPC after " + Formatter.getDurationString(sw.getElapsed()) + " - " + cpc);
                    return null;
                }
            } else {
                return cpc;
            }
        }
        if (log.isLoggable(Level.FINE)) {
            log.fine("Unable to connect to CPC, no peer.");
        }
        return null;
    }

    public void waitForLoginCondition() {
        try {
            this.waitForCpcLock.lockInterruptibly();
            // Blocks up to 60 seconds (twice WAIT_FOR_CPC) on cpcLoginCondition. A timeout and an
            // interrupt both just return, so callers cannot tell whether the login was signaled.
            this.cpcLoginCondition.await(WAIT_FOR_CPC * 2, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            // keep going
        } finally {
            this.waitForCpcLock.unlock();
        }
    }

    /**
     * This does nothing when stopped (false).
     */
    public boolean disconnectAndRemoveCPC() {
        log.info("DISCONNECT and REMOVE CPC");
        if (this.peer != null) {
            final PeerGroup list = peer.getPeerGroup();
            // The authority is removed by the application's CPC guid; true means only that the
            // peer was running.
            list.removeAndDisconnectPeer(getApp().getCPC().getGuid());
            return true;
        }
        return false;
    }

    /** A request to the authority (PeerService); false when it is not connected or the send failed. */
    public boolean sendCPCRequest(IRequestMessage msg) {
        // No connection attempt is made, so a missing authority peer returns false.
        final RemotePeer cpc = this.getCPC();
        return cpc != null && this.sendRequest(cpc, msg);
    }

    /** Disconnects the computer and connects it again now (PeerService). */
    public boolean reconnect(long guid) {
        // The disconnect's outcome is not checked; the result is that of connect.
        this.disconnect(guid);
        return this.connect(guid);
    }

    public boolean sendCPCAddFriendDestinationRequestMessage(String friendOfferCode, AddFriendDestinationResponseMessage uiResponse) {
        // Like the salt request, this may first add the authority to the peer group, then sends
        // the offer code and waits up to 30 seconds on its condition.
        final RemotePeer cpc = this.connectCPC(true);
        if (cpc == null) {
            return false;
        }

        final CPCAddFriendDestinationRequestMessage cpcMsg = new CPCAddFriendDestinationRequestMessage(friendOfferCode);
        final boolean sent = this.sendRequest(cpc, cpcMsg, uiResponse);

        if (sent) {
            try {
                this.waitForCpcLock.lockInterruptibly();
                final boolean signaled = this.cpcAddFriendDestinationRequestMessageCondition.await(WAIT_FOR_CPC, TimeUnit.MILLISECONDS);
                return signaled;
            } catch (InterruptedException ie) {
                // don't care
                return false;
            } finally {
                this.waitForCpcLock.unlock();
            }
        }
        return false;
    }
    
	public boolean sendCPCResetBackupCodeRequestMessage(ResetBackupCodeResponseMessage uiResponse) {
	    // Follows the same steps for a backup code reset. It connects even when deauthorized,
	    // sends, and waits up to 30 seconds on the cpcResetBackupCodeRequestMessage condition.
	    final RemotePeer cpc = this.connectCPC(true);
        if (cpc == null) {
            return false;
        }

        final CPCResetBackupCodeRequestMessage cpcMsg = new CPCResetBackupCodeRequestMessage();
        final boolean sent = this.sendRequest(cpc, cpcMsg, uiResponse);

        if (sent) {
            try {
                this.waitForCpcLock.lockInterruptibly();
                final boolean signaled = this.cpcResetBackupCodeRequestMessage.await(WAIT_FOR_CPC, TimeUnit.MILLISECONDS);
                return signaled;
            } catch (InterruptedException ie) {
                // don't care
                return false;
            } finally {
                this.waitForCpcLock.unlock();
            }
        }
        return false;
	}

}
