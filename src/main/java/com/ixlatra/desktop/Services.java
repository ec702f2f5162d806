/*
 * Connects the desktop UI to a background service through a ServiceClient. Outgoing methods
 * forward user actions to that client. The client calls back into this object through connected(),
 * disconnected() and the overloaded receiveMessage methods. Those handlers republish most messages
 * unchanged, or wrap their fields in desktop event objects, through the inherited sendEvent.
 * Connection state lives in three flags that are read and written only inside synchronized
 * methods, apart from stop(). The constructor registers the instance for the static getInstance(),
 * so construction must come before any getInstance() call. Shutdown and upgrade messages end the
 * JVM.
 */
package com.ixlatra.desktop;

import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.desktop.events.AlertMessageEvent;
import com.ixlatra.desktop.events.service.BackupStatsEvent;
import com.ixlatra.desktop.events.service.BackupStatsSummaryEvent;
import com.ixlatra.desktop.events.service.ConnectFailedEvent;
import com.ixlatra.desktop.events.service.ConnectedEvent;
import com.ixlatra.desktop.events.service.DisconnectedEvent;
import com.ixlatra.desktop.events.service.FileContentsResultEvent;
import com.ixlatra.desktop.events.service.FileVersionsResultEvent;
import com.ixlatra.desktop.events.service.RegisterResultEvent;
import com.ixlatra.desktop.events.service.RestoreFileSearchResultEvent;
import com.ixlatra.desktop.events.service.RestoreStatsEvent;
import com.ixlatra.desktop.events.service.ScanCompletedEvent;
import com.ixlatra.desktop.events.service.ScanStartedEvent;
import com.ixlatra.desktop.events.service.VersionsResultEvent;
import com.ixlatra.service.ui.client.ServiceClient;
import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.ActionCompletedMessage;
import com.ixlatra.service.ui.message.AddFriendDestinationResponseMessage;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.ui.message.AlertCountMessage;
import com.ixlatra.service.ui.message.AlertListMessage;
import com.ixlatra.service.ui.message.BackupCompletedMessage;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.BackupStatsMessage;
import com.ixlatra.service.ui.message.BackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.BackupStoppedMessage;
import com.ixlatra.service.ui.message.ChangePasswordResultMessage;
import com.ixlatra.service.ui.message.CommandResponseMessage;
import com.ixlatra.service.ui.message.ComputerConnectedMessage;
import com.ixlatra.service.ui.message.ConnectionDiscoveryStatusMessage;
import com.ixlatra.service.ui.message.ComputerDisconnectedMessage;
import com.ixlatra.service.ui.message.ComputerUnauthorizedMessage;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.ControlRestoreMessage;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.ixlatra.service.ui.message.DataPasswordResponseMessage;
import com.ixlatra.service.ui.message.FriendInviteResponseMessage;
import com.ixlatra.service.ui.message.GetAllVersionsResultMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.GetChildrenPathsResultMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.GetFileContentsResultMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceResponseMessage;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage;
import com.ixlatra.service.ui.message.GetRootPathsResponseMessage;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.LoadRemotePathResponseMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.ui.message.PasswordSaltResponseMessage;
import com.ixlatra.service.ui.message.PingResponseMessage;
import com.ixlatra.service.ui.message.RegisterResultMessage;
import com.ixlatra.service.ui.message.RemoveFriendResponseMessage;
import com.ixlatra.service.ui.message.ResetBackupCodeResponseMessage;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.ui.message.RestoreStartedMessage;
import com.ixlatra.service.ui.message.RestoreStatsMessage;
import com.ixlatra.service.ui.message.RestoreStoppedMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.ixlatra.service.ui.message.SaveFriendResponseMessage;
import com.ixlatra.service.ui.message.ScanStartedMessage;
import com.ixlatra.service.ui.message.ScanStatsMessage;
import com.ixlatra.service.ui.message.ScanStoppedMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeRequestMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeResponseMessage;
import com.ixlatra.service.ui.message.ShutdownMessage;
import com.ixlatra.service.ui.message.SourceBackupStatsMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.ixlatra.service.ui.message.TargetComputerUsagesMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.ixlatra.service.ui.message.UpgradingMessage;
import com.ixlatra.service.ui.message.UseDataPasswordResponseMessage;
import com.ixlatra.service.ui.message.UsersMessage;
import com.ixlatra.service.ui.message.VerifyGuestDataPasswordResponseMessage;
import com.ixlatra.service.ui.message.WebLoginKeyResponseMessage;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.event.Publisher;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.ui.IClientReceiver;

import java.io.FileFilter;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * Manages connections with the Service for the UI. It also dispatches user actions to the Service
 * via the ServiceClient.
 */
public class Services extends Publisher implements IClientReceiver {
    private static final Logger log = Logger.getLogger(Services.class.getName());

    private final String host;
    private final int port;
    /**
     * Built once in the constructor with this object as the receiver, so replies and connection
     * changes come back to the methods below.
     */
    private final ServiceClient uiClient;

    /**
     * True from a connect() call that returned without error until the next connected() or
     * disconnected() callback. disconnected() uses it to tell a failed attempt from a lost link.
     */
    private boolean connecting;
    /**
     * Set only by connected(). It keeps a second connected() callback from publishing another
     * ConnectedEvent.
     */
    private boolean connected;
    /**
     * Set by stop() and never cleared, so every later disconnected() callback is ignored.
     */
    private boolean stopping;

    /**
     * Holds the most recently constructed instance; constructing another one replaces it.
     */
    private static Services self;

    public static Services getInstance() {
        // The assert runs only when assertions are enabled (-ea). Otherwise a call made before
        // construction returns null.
        assert self != null : "Unable to get Services, instance not created yet.";
        return self;
    }

    public Services(String host, int port) {
        this.host = host;
        this.port = port;
        // host and port are used only here, to build the client's Location; this object is passed
        // as the receiver the client reports to.
        this.uiClient = new ServiceClient("CPD", this, new Location(this.host, this.port));
        // Registers this instance for getInstance().
        self = this;
    }

    public void stop() {
        // The flag is set before the client stops, so a disconnected() callback caused by the stop
        // publishes nothing instead of a failure or disconnect event.
        stopping = true;
        uiClient.stop();
    }

    /**
     * Both flags are cleared first. connecting becomes true only if uiClient.connect returns
     * without throwing; on IOException both flags stay false and no event is published here.
     */
    public synchronized void connect() throws IOException {
        connected = false;
        connecting = false;
        uiClient.connect(IServiceMessage.class);
        connecting = true;
    }

    /**
     * The first call after connect() clears connecting and publishes ConnectedEvent(this, true). A
     * repeated call only logs a warning, so listeners see one event per connection.
     */
    public synchronized void connected() {
        if (!connected) {
            log.finer("Heard Connected Message");
            connected = true;
            connecting = false;
            uiClient.addLogCategory("");
            sendEvent(new ConnectedEvent( this, true ));
        } else {
            log.warning("Services already connected!");
        }
    }

    /**
     * The case is chosen in order: stopping publishes nothing. An attempt that never reached
     * connected() publishes ConnectFailedEvent. An established link publishes DisconnectedEvent.
     * Any other case publishes nothing. For example, connect() followed by disconnected() with no
     * connected() in between gives ConnectFailedEvent. A second disconnected() then finds both
     * flags false and publishes nothing.
     */
    public synchronized void disconnected() {
        if (stopping) {
            return;
        }
        if (connecting) {
            connected = false;
            connecting = false;
            sendEvent(new ConnectFailedEvent( this ));
        } else if (connected) {
            log.info("DISCONNECTED!");
            connected = false;
            connecting = false;
            sendEvent(new DisconnectedEvent( this ));
        }
    }

    /**
     * Synchronized like the writers, so a caller on another thread sees the latest value.
     */
    public synchronized boolean isConnecting() {
        return connecting;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Fallback for a Message that reaches this object without a more specific overload being
     * chosen. It is only logged and nothing is published.
     */
    public void receiveMessage(Message message) {
        log.warning("ClientMessageReceiver: unhandled message=" + message);
    }

    /**
     * Like most handlers here, it republishes the service message object itself, so listeners
     * subscribe to the message type directly.
     */
    public void receiveMessage(StatusResponseMessage msg) {
        sendEvent(msg);
    }

    /**
     * Only the result code is carried into the desktop event; the rest of the message is dropped.
     */
    public void receiveMessage(RegisterResultMessage message) {
        sendEvent(new RegisterResultEvent(this, message.getResultCode()));
    }

    public void receiveMessage(LoginResponseMessage msg) {
        sendEvent(msg);
    }

    public void receiveMessage(ChangePasswordResultMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(ComputerConnectedMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(ComputerDisconnectedMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(BackupStartedMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(BackupStoppedMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(BackupCompletedMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(ScanStatsMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(RestoreStatsMessage message) {
        // Only the restore stats object is passed on, wrapped in a RestoreStatsEvent.
        sendEvent(new RestoreStatsEvent(this, message.getRestoreStats()));
    }

    /**
     * This handler and the SourceBackupStatsMessage one publish the same BackupStatsEvent type,
     * with target and source ids taken from the stats; the event tells whether they are a
     * destination's stats (this message) or a source's.
     */
    public void receiveMessage(BackupStatsMessage message) {
        sendEvent(new BackupStatsEvent(this, message.getBackupStats().getTargetId(), message.getBackupStats().getSourceId(),
                                       message.getBackupStats(), true));
    }

    public void receiveMessage(SourceBackupStatsMessage message) {
        sendEvent(new BackupStatsEvent(this, message.getBackupStats().getTargetId(), message.getBackupStats().getSourceId(),
                                       message.getBackupStats(), false));
    }

    /**
     * Republishes the summary stats as a BackupStatsSummaryEvent rather than the raw message.
     */
    public void receiveMessage(BackupStatsSummaryMessage message) {
        sendEvent(new BackupStatsSummaryEvent(this, message.getStats()));
    }

    public void receiveMessage(GetFileContentsResultMessage message) {
        // Two events go out for one message: the wrapped FileContentsResultEvent first, then the
        // raw message. Listeners of either type receive it. The same pattern is used for the
        // children file versions, all versions and search results.
        sendEvent(new FileContentsResultEvent(this, message.getBackupQueryData(), message.getFileContents()));
        sendEvent(message);
    }

    public void receiveMessage(GetRootPathsResponseMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(GetFreeSpaceResponseMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(ComputersMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(TargetComputerUsagesMessage message) {
        sendEvent(message);
    }

    /**
     * Only the alert list is forwarded, wrapped in an AlertMessageEvent.
     */
    public void receiveMessage(AlertListMessage message) {
        sendEvent(new AlertMessageEvent(this, message.getAlerts()));
    }

    /**
     * Nothing is published, so the UI gets no signal for this message.
     */
    public void receiveMessage(ComputerUnauthorizedMessage message) {
        // ignored
    }

    public void receiveMessage(GetChildrenPathsResultMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(GetChildrenFileVersionsResultMessage message) {
        sendEvent(new FileVersionsResultEvent(this, message.getBackupQueryData(), message.getFileVersionSet()));
        sendEvent(message);
    }

    public void receiveMessage(GetAllVersionsResultMessage message) {
        sendEvent(new VersionsResultEvent(this, message.getBackupQueryData(), message.getVersionSet()));
        sendEvent(message);
    }

    public void receiveMessage(SearchFileVersionsResultMessage message) {
        sendEvent(new RestoreFileSearchResultEvent(this, message.getBackupQueryData(), message.getFileVersionSet()));
        sendEvent(message);
    }

    public void receiveMessage(GetHistoryLogResponseMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(RestoreStartedMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(RestoreStoppedMessage message) {
        sendEvent(message);
    }

    public void receiveMessage(ScanStartedMessage message) {
        // The message content is dropped; the ScanStartedEvent carries only this object as source.
        // ScanStoppedMessage likewise becomes a content-free ScanCompletedEvent.
        sendEvent(new ScanStartedEvent( this ));
    }

    public void receiveMessage(ScanStoppedMessage message) {
        sendEvent(new ScanCompletedEvent( this ));
    }

    public void receiveMessage(UpdateLicenseMessage message) {
        sendEvent(message);
    }

    /**
     * This and the request methods below return nothing. Each forwards its arguments to the
     * client, and any reply arrives later through a receiveMessage overload or a supplied receiver
     * or context.
     */
    public void getHistoryLogFile() {
        uiClient.getHistoryLogFile();
    }

    public void removeAlert(String alertId) {
        uiClient.removeAlert(alertId);
    }

    public void getApplicationStatus() {
        uiClient.getApplicationStatus();
    }

    public void login(String firstName, String lastName, String emailAddress, String password, String licenseKey, boolean register, String serverAddress) {
        uiClient.login(firstName, lastName, emailAddress, password, licenseKey, register, serverAddress);
    }

    public void changePassword(String currentPassword, String newPassword) {
        uiClient.changePassword(currentPassword, newPassword);
    }

    public void getRootPaths() {
        uiClient.getRootPaths();
    }

    /**
     * The backup set id is a boxed Long here, unlike the primitive long in getChildrenPaths, so a
     * null id can be passed on to the client.
     */
    public void getRootPaths(Long backupSetId, PathSelectionRules rules, IMessageReceiver receiver) {
        uiClient.getRootPaths(backupSetId, rules, receiver);
    }

    /**
     * startIndex and batchSize page through the children and are passed on unchanged. Context is
     * handed to the client along with the request.
     */
    public void getChildrenPaths(long backupSetId, PathSelectionRules rules, Path parentPath, int startIndex, int batchSize,
                                 IMessageReceiver receiver, Object context) {
        uiClient.getChildrenPaths(backupSetId, rules, parentPath, startIndex, batchSize, receiver, context);
    }

    public void getScanStats() {
        uiClient.getScanStats();
    }

    public void getBackupStats(long targetId) {
        uiClient.getBackupStats(targetId);
    }

    public void getSourceBackupStats(long sourceId) {
        uiClient.getSourceBackupStats(sourceId);
    }

    public void getRestoreStats(long sourceId, long targetId) {
        uiClient.getRestoreStats(sourceId, targetId);
    }

    public void getBackupStatsSummary() {
        uiClient.getBackupStatsSummary();
    }

    /**
     * Always passes true to the client; callers cannot choose that argument.
     */
    public void getComputers() {
        uiClient.getComputers(true);
    }

    public void getRestoreJobs() {
        uiClient.getRestoreJobs();
    }

    public void getChildrenPaths(Path parentPath, Object context) {
        uiClient.getChildrenPaths(parentPath, context);
    }

    /**
     * Overloaded with the batched variant below. This one takes a data password; the other takes
     * the last file id of the previous batch and a batch size instead.
     */
    public void getChildrenFileVersions(long sourceId, long targetId, FileId parentFileId, long timestamp, boolean includeDeleted, String dataPassword) {
        uiClient.getChildrenFileVersions(sourceId, targetId, parentFileId, timestamp, includeDeleted, dataPassword);
    }

    public void searchFileVersions(long sourceId, long targetId, String searchPattern, long fileTimestamp, boolean includeDeleted, String dataPassword) {
        uiClient.searchFileVersions(sourceId, targetId, searchPattern, fileTimestamp, includeDeleted, dataPassword);
    }

    public void getChildrenFileVersions(long sourceId, long targetId, FileId parentFileId, long timestamp, boolean includeDeleted,
                                        FileId batchLastFileId, int batchSize) {
        uiClient.getChildrenFileVersions(sourceId, targetId, parentFileId, timestamp, includeDeleted, batchLastFileId, batchSize);
    }

    /**
     * The private key parameter comes before the batch arguments here but is passed last to the
     * client. Keep this reordering if either signature changes.
     */
    public void searchFileVersions(long sourceId, long targetId, String searchPattern, long fileTimestamp, boolean includeDeleted,
                                   byte privateKey[], FileId batchLastFileId, int batchSize) {
        uiClient.searchFileVersions(sourceId, targetId, searchPattern, fileTimestamp, includeDeleted, batchLastFileId, batchSize,
                privateKey);
    }

    public void fileContentsInterrupt(long sourceId, long targetId, FileId fileId) {
        uiClient.fileContentsInterrupt(sourceId, targetId, fileId);
    }

    public void getAllVersions(long sourceId, long targetId, FileId fileId) {
        uiClient.getAllVersions(sourceId, targetId, fileId);
    }

    public void getFileContents(long sourceId, long targetId, FileId fileId, long fileTimestamp, boolean includeDeleted) {
        uiClient.getFileContents(sourceId, targetId, fileId, fileTimestamp, includeDeleted);
    }

    /**
     * Sends a control action for one restore, identified by restoreId, to the client.
     */
    public void controlRestore(long restoreId, ControlRestoreMessage.Action action) {
        uiClient.controlRestore(restoreId, action);
    }

    /**
     * Forwards the job to the client's addRestore together with the requestor object.
     */
    public void restoreFiles(RestoreJob job, Object requestor) {
        uiClient.addRestore(job, requestor);
    }

    public void getAlerts() {
        uiClient.getAlerts();
    }

    public void getDestinations() {
        log.finer("Get Destinations");
    }

    public void sendCommand(String command) {
        uiClient.sendCommand(command);
    }

    /**
     * The results come back to the receiver, with the command as the context.
     */
    public void sendCommand(String command, IMessageReceiver receiver) {
        uiClient.sendCommand(command, receiver, command);
    }

    /**
     * Nothing is published for completed actions.
     */
    public void receiveMessage(ActionCompletedMessage message) {
        // ignored
    }

    /**
     * The answer to a command sent with no receiver (sendCommand(String): force.idle, auto.idle, ...) is not shown;
     * the command dialog and CommandAction get theirs through their own receiver.
     */
    public void receiveMessage(CommandResponseMessage message) {
        // ignored
    }

    /**
     * The tray's count of new alerts; the desktop shows the alerts themselves (AlertListMessage).
     */
    public void receiveMessage(AlertCountMessage message) {
        // ignored
    }

    /**
     * Ends the JVM at once with status 0. stop() is not called and no event is published, so
     * listeners are not told.
     */
    public void receiveMessage(ShutdownMessage message) {
        log.info("Exiting... (the service is shutting down)");
        System.exit(0);
    }

    /**
     * runUpgradeUI is called on the thread delivering this message. The exit with status 0 happens
     * only after it returns.
     */
    public void receiveMessage(UpgradingMessage message) {
        log.info("The service is upgrading, starting up the UI.  Latest Version:" + message.getNewVersion());
        UpgradeUI.runUpgradeUI(message.getNewVersion());
        log.info("Exiting... (the service is shutting down)");
        System.exit(0);
    }

    public void receiveMessage(UsersMessage message) {
        sendEvent(message);
    }

    /**
     * All invitation fields, including the offer flag, go to the client unchanged.
     */
    public void inviteFriend(String name, String email, String subject, String body, boolean offer) {
        uiClient.inviteFriend(name, email, subject, body, offer);
    }

    public void receiveMessage(FriendInviteResponseMessage msg) {
        sendEvent(msg);
    }

    /**
     * Friends are identified by the int userId here; computers and backups elsewhere use long ids.
     */
    public void removeFriend(int userId) {
        uiClient.removeFriend(userId);
    }

    public void receiveMessage(RemoveFriendResponseMessage msg) {
        sendEvent(msg);
    }

    public void receiveMessage(SaveFriendResponseMessage msg) {
        sendEvent(msg);
    }

    /**
     * The computer guid and resumeTime are passed through unchanged; no check is made here on
     * either value.
     */
    public void pauseBackup(long guid, long resumeTime) {
        uiClient.pauseBackup(guid, resumeTime);
    }

    /**
     * The confirmed flag is forwarded as given; this method does no validation of user or
     * licenseKey.
     */
    public void updateAccountInformation(User user, String licenseKey, boolean confirmed) {
        uiClient.updateAccountInformation(user, licenseKey, confirmed);
    }

    public void receiveMessage(AccountResponseMessage msg) {
        sendEvent(msg);
    }

    public void receiveMessage(GetConfigResponseMessage msg) {
        sendEvent(msg);
    }

    public void getConfig() {
        uiClient.getConfig();
    }

    /**
     * The requestor object goes to the client with the new config. The result comes back as an
     * UpdateConfigResponseMessage through the handler below.
     */
    public void updateConfig(ServiceConfig config, Object requestor) {
        uiClient.updateConfig(config, requestor);
    }

    public void receiveMessage(UpdateConfigResponseMessage msg) {
        sendEvent(msg);
    }

    public void receiveMessage(AddRestoreResponseMessage msg) {
        sendEvent(msg);
    }

    public void ping(String msg) {
        uiClient.ping(msg);
    }

    public void receiveMessage(PingResponseMessage msg) {
        sendEvent(msg);
    }

    /**
     * manifestPath and confirmChangeLocation are forwarded with the computer and its config. The
     * response is republished as SaveDestinationResponseMessage.
     */
    public void saveDestination(long guid, Computer computer, ComputerConfig config, String manifestPath, boolean confirmChangeLocation, Object requestor) {
        uiClient.saveDestination(guid, computer, config, manifestPath, confirmChangeLocation, requestor);
    }

    /**
     * Like saveDestination, but the friend is keyed by an int userId.
     */
    public void saveFriend(int userId, User user, UserConfig config, boolean confirmChangeLocation, Object requestor) {
        uiClient.saveFriend(userId, user, config, confirmChangeLocation, requestor);
    }

    public void receiveMessage(SaveDestinationResponseMessage msg) {
        sendEvent(msg);
    }

    public void receiveMessage(RestoreJobsResponseMessage msg) {
        sendEvent(msg);
    }

    public void receiveMessage(CopyJobResponseMessage msg) {
        sendEvent(msg);
    }

    /**
     * Copy jobs are addressed by jobId only. Both the request and the cancel go straight to the
     * client.
     */
    public void sendCopyJobRequest(long jobId) {
        uiClient.sendCopyJobRequest(jobId);
    }

    public void sendCopyJobCancelRequest(long jobId) {
        uiClient.sendCopyJobCancelRequest(jobId);
    }

    public void sendComputerConnect(long computerGuid) {
        uiClient.sendComputerConnect(computerGuid);
    }

    /**
     * The context object travels with the request.
     */
    public void sendCreateFolder(String path, Object context) {
        uiClient.sendCreateFolder(path, context);
    }

    /**
     * The FileFilter and the parentPaths flag are passed to the client along with the path and
     * context.
     */
    public void sendLoadRemotePath(String path, boolean parentPaths, FileFilter filter, Object context) {
        uiClient.sendLoadRemotePath(path, parentPaths, filter, context);
    }

    public void receiveMessage(LoadRemotePathResponseMessage msg) {
        sendEvent(msg);
    }

    public void receiveMessage(ConnectionDiscoveryStatusMessage msg) {
        sendEvent(msg);
    }

    /**
     * Requests the password salt for a user and server. The reply is republished as
     * PasswordSaltResponseMessage.
     */
    public void getPasswordSalt(String username, String serverAddress, Object context) {
        uiClient.getPasswordSalt(username, serverAddress, context);
    }

    public void receiveMessage(PasswordSaltResponseMessage msg) {
        sendEvent(msg);
    }

    public void updateDataPassword(String dataPassword, boolean privateDataPassword, Object context) {
        uiClient.updateDataPassword(dataPassword, privateDataPassword, context);
    }

    public void receiveMessage(DataPasswordResponseMessage msg) {
        sendEvent(msg);
    }

    /**
     * Unlike the other requests, this overload builds the request message itself. It sends it
     * through the client's generic sendRequest, so the message's contents are set only here.
     */
    public void updateDataPassword(SecurityKeyType type, String password, DataKey key, Object context) {
        SecurityKeyTypeRequestMessage request = new SecurityKeyTypeRequestMessage(type, password, key);
        uiClient.sendRequest(request, context);
    }

    public void receiveMessage(SecurityKeyTypeResponseMessage msg) {
        sendEvent(msg);
    }

    /**
     * Forwards the password with the source object; the reply is republished as
     * UseDataPasswordResponseMessage.
     */
    public void sendUseDataPassword(String password, Object source) {
        uiClient.sendUseDataPassword(password, source);
    }

    public void receiveMessage(UseDataPasswordResponseMessage msg) {
        sendEvent(msg);
    }

    /**
     * The guest is addressed by int userId; the requestor object is passed on with the password.
     */
    public void sendVerifyGuestDataPassword(int userId, String password, Object requestor) {
        uiClient.sendVerifyGuestDataPassword(userId, password, requestor);
    }

    public void receiveMessage(VerifyGuestDataPasswordResponseMessage msg) {
        sendEvent(msg);
    }

    /**
     * Only the requestor is sent; the key arrives in WebLoginKeyResponseMessage.
     */
    public void getWebLoginKey(Object requestor) {
        uiClient.getWebLoginKey(requestor);
    }

    public void receiveMessage(WebLoginKeyResponseMessage msg) {
        sendEvent(msg);
    }
    
    /**
     * The friend offer code is forwarded as given; the outcome comes back as
     * AddFriendDestinationResponseMessage.
     */
    public void sendAddFriendDestination(String friendOfferCode, Object requestor) {
        uiClient.sendAddFriendDestination(friendOfferCode, requestor);
    }

    public void receiveMessage(AddFriendDestinationResponseMessage msg) {
        sendEvent(msg);
    }
    
    /**
     * Sends only the requestor object; the result is republished from
     * ResetBackupCodeResponseMessage.
     */
    public void sendResetBackupCode(Object requestor) {
        uiClient.sendResetBackupCode(requestor);
    }

    /**
     * Republished unchanged, like the other response handlers.
     */
    public void receiveMessage(ResetBackupCodeResponseMessage msg) {
        sendEvent(msg);
    }
    
}
