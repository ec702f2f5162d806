/*
 * Connects the desktop UI to a background service through one ServiceClient, in both directions.
 * The send methods pass UI requests to that client. The receiveMessage overloads turn incoming
 * service messages into events that go out to this Publisher's listeners. The connecting,
 * connected and stopping flags record the link state. connect(), connected(), disconnected() and
 * stop() update them, so a lost link is reported either as a failed connect or as a disconnect.
 * Most incoming handlers drop their message until setAcceptSecureMessages(true) runs; status,
 * registration, license, ping, shutdown and upgrade messages skip that check.
 */
package com.ixlatra.desktop;

import com.ixlatra.common.Computer;
import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.desktop.ads.Ad;
import com.ixlatra.desktop.events.AlertMessageEvent;
import com.ixlatra.desktop.events.service.BackupStatsEvent;
import com.ixlatra.desktop.events.service.BackupStatsSummaryEvent;
import com.ixlatra.desktop.events.service.ConnectFailedEvent;
import com.ixlatra.desktop.events.service.ConnectedEvent;
import com.ixlatra.desktop.events.service.DisconnectedEvent;
import com.ixlatra.desktop.events.service.RegisterResultEvent;
import com.ixlatra.desktop.events.service.RestoreStatsEvent;
import com.ixlatra.service.ui.client.ServiceClient;
import com.ixlatra.service.ui.message.AccountMessage;
import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.ActionCompletedMessage;
import com.ixlatra.service.ui.message.AddFriendDestinationRequestMessage;
import com.ixlatra.service.ui.message.AddFriendDestinationResponseMessage;
import com.ixlatra.service.ui.message.AddFriendRequestMessage;
import com.ixlatra.service.ui.message.AddFriendResponseMessage;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.ui.message.AlertListMessage;
import com.ixlatra.service.ui.message.AttachArchiveRequestMessage;
import com.ixlatra.service.ui.message.BackupCompletedMessage;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.BackupStatsMessage;
import com.ixlatra.service.ui.message.BackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.BackupStoppedMessage;
import com.ixlatra.service.ui.message.ChangePasswordResultMessage;
import com.ixlatra.service.ui.message.ComputerConnectRequestMessage;
import com.ixlatra.service.ui.message.ComputerConnectedMessage;
import com.ixlatra.service.ui.message.ComputerDisconnectedMessage;
import com.ixlatra.service.ui.message.ComputerUnauthorizedMessage;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.ConnectionDiscoveryStatusMessage;
import com.ixlatra.service.ui.message.ControlRestoreMessage;
import com.ixlatra.service.ui.message.CopyJobCancelRequestMessage;
import com.ixlatra.service.ui.message.CopyJobRequestMessage;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveRequestMessage;
import com.ixlatra.service.ui.message.DeleteArchiveRequestMessage;
import com.ixlatra.service.ui.message.FindArchiveRequestMessage;
import com.ixlatra.service.ui.message.GetAllVersionsResultMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.GetFileContentsResultMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceResponseMessage;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage;
import com.ixlatra.service.ui.message.GetRootPathsResponseMessage;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.LoadRemotePathRequestMessage;
import com.ixlatra.service.ui.message.MoveJobRequestMessage;
import com.ixlatra.service.ui.message.PingResponseMessage;
import com.ixlatra.service.ui.message.RegisterResultMessage;
import com.ixlatra.service.ui.message.RemoveFriendMessage;
import com.ixlatra.service.ui.message.RemoveFriendResponseMessage;
import com.ixlatra.service.ui.message.ResetBackupCodeRequestMessage;
import com.ixlatra.service.ui.message.ResetBackupCodeResponseMessage;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.ui.message.RestoreStartedMessage;
import com.ixlatra.service.ui.message.RestoreStatsMessage;
import com.ixlatra.service.ui.message.RestoreStoppedMessage;
import com.ixlatra.service.ui.message.SaveDestinationMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.ixlatra.service.ui.message.SaveFriendMessage;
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
import com.ixlatra.service.ui.message.UpdateConfigRequestMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.ixlatra.service.ui.message.UpgradingMessage;
import com.ixlatra.service.ui.message.UseDataPasswordRequestMessage;
import com.ixlatra.service.ui.message.UseDataPasswordResponseMessage;
import com.ixlatra.service.ui.message.UserComputerUsagesRequestMessage;
import com.ixlatra.service.ui.message.UsersMessage;
import com.ixlatra.service.ui.message.WebLoginKeyRequestMessage;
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
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.ui.IClientReceiver;

import java.io.FileFilter;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * sendEvent is inherited from Publisher. Every handler guarded by acceptSecureMessages makes
 * exactly one sendEvent call once past the check. It passes either the raw message or a desktop
 * event built from it.
 */
public class Services extends Publisher implements IClientReceiver {

    private static final Logger log = Logger.getLogger(Services.class.getName());

    /**
     * host and port are used only to build the Location handed to uiClient in the constructor. The
     * client is created once, so a different endpoint needs a new Services instance.
     */
    private final String host;

    private final int port;

    /**
     * Serves both directions. Every outgoing method delegates to it, and it calls back into this
     * object, which the constructor passes in as its receiver.
     */
    private final ServiceClient uiClient;

    /**
     * True only between a normal return from connect() and the next connected() or disconnected()
     * call. disconnected() uses it to tell a failed attempt from a dropped link.
     */
    private boolean connecting;

    /**
     * Set by connected() and cleared by connect() and disconnected(). It stops connected() from
     * publishing a second ConnectedEvent for the same link.
     */
    private boolean connected;

    /**
     * Set by stop() and never cleared in this class. Once it is true, disconnected() returns at
     * once, so no ConnectFailedEvent or DisconnectedEvent is published afterwards.
     */
    private boolean stopping;

    /**
     * Gate for most incoming handlers, false by default. While it is false, gated messages are
     * logged at FINER and discarded, not queued.
     */
    private boolean acceptSecureMessages;

    /**
     * Shared instance returned by getInstance(). Each constructor call overwrites it, so the most
     * recently built Services is the one returned.
     */
    private static Services self;

    public static Services getInstance() {
        // The assert only fires when assertions are enabled. With them off, a call made before any
        // instance exists returns null.
        assert self != null : "Unable to get Services, instance not created yet.";
        return self;
    }

    public Services(String host, int port) {
        this.host = host;
        this.port = port;
        // Passing this as the receiver is what routes the client's connected, disconnected and
        // receiveMessage callbacks into this object.
        uiClient = new ServiceClient("CPD", this, new Location(this.host, this.port));
        // Assigned last, after uiClient exists, so getInstance() never hands out an instance whose
        // client is still null.
        self = this;
    }

    public void stop() {
        // stopping is set before the client is stopped, so any disconnected() callback that
        // follows finds it true and publishes nothing.
        stopping = true;
        uiClient.stop();
    }

    /**
     * Synchronized like connected() and disconnected(), so a callback from another thread waits
     * until this method has finished setting the flags.
     */
    synchronized public void connect() throws IOException {
        connected = false;
        connecting = false;
        uiClient.connect(IServiceMessage.class);
        // Set only after uiClient.connect returns normally. If it throws IOException, both flags
        // stay false and a later disconnected() publishes nothing, so the caller must report that
        // failure itself.
        connecting = true;

    }

    synchronized public void connected() {
        // Repeat notifications only log a warning. The first one after connect() or disconnected()
        // clears the flag is the only one that registers log categories and publishes
        // ConnectedEvent.
        if (!connected) {
            log.finer("Heard Connected Message");
            connected = true;
            connecting = false;
            // Log categories are registered again on each fresh link: the empty category at
            // default level and the Ad class name at Level.INFO.
            uiClient.addLogCategory("");
            uiClient.addLogCategory(Ad.class.getName(), Level.INFO);
            // Published after the flags change, so a listener that calls isConnected() while
            // handling the event already sees true.
            sendEvent(new ConnectedEvent(this, true));
        } else {
            log.warning("Services already connected!");
        }
    }

    synchronized public void disconnected() {
        // Sorts a drop using the flags. During a stop it stays silent. While connecting it becomes
        // ConnectFailedEvent, and on an established link it becomes DisconnectedEvent. With
        // neither flag set, such as on a second callback after a drop was already reported,
        // nothing is published, so each loss is reported at most once.
        if (stopping) {
            // intentionally disconnected, do nothing
            return;
        }
        if (connecting) {
            // unable to connect
            connected = false;
            connecting = false;
            sendEvent(new ConnectFailedEvent(this));
        } else if (connected) {
            // disconnected
            log.info("DISCONNECTED!");
            connected = false;
            connecting = false;
            sendEvent(new DisconnectedEvent(this));
        }
    }

    synchronized public boolean isConnecting() {
        // Synchronized like the methods that write the flag, so callers on other threads read the
        // latest value.
        return connecting;
    }

    synchronized public boolean isConnected() {
        return connected;
    }

    /*
     * *********************************************************************************************
     * Message Receiver
     * *********************************************************************************************
     */

    @Override
    public void receiveMessage(Message message) {
        // Generic entry point of the receiver interface. It only logs the message at WARNING and
        // publishes nothing.
        log.warning("ClientMessageReceiver: unhandled message=" + message);
    }

    // GENERAL *****************************************************************

    public void receiveMessage(StatusResponseMessage msg) {
        // Not gated: status responses reach listeners as the raw message even while
        // acceptSecureMessages is false.
        sendEvent(msg);
    }

    @Deprecated
    public void receiveMessage(RegisterResultMessage message) {
        // TODO Once verified that this is not needed anymore, we can delete this.
        sendEvent(new RegisterResultEvent(this, message.getResultCode()));
    }

    public void receiveMessage(ChangePasswordResultMessage message) {
        // Gate pattern repeated by most handlers below. When the gate is closed the message is
        // logged at FINER and dropped. The isLoggable check skips building the log string when
        // FINER is off.
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }

        sendEvent(message);
    }

    // COMPUTER CONNECTION *****************************************************

    public void receiveMessage(ComputerConnectedMessage message) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }

        // Connection changes for remote computers go out as the raw message, so listeners register
        // for the message type itself.
        sendEvent(message);
    }

    public void receiveMessage(ComputerDisconnectedMessage message) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }

        sendEvent(message);
    }

    // COMPUTER BACKUPS ********************************************************

    public void receiveMessage(BackupStartedMessage message) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(BackupStoppedMessage message) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(BackupCompletedMessage message) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }

        // Backup start, stop and completion messages all pass through unchanged once past the
        // gate.
        sendEvent(message);
    }

    public void receiveMessage(ScanStatsMessage message) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(RestoreStatsMessage message) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }
        // Only getRestoreStats() is carried on, wrapped in RestoreStatsEvent. Listeners for this
        // data subscribe to the event type, not to the message.
        sendEvent(new RestoreStatsEvent(this, message.getRestoreStats()));
    }

    public void receiveMessage(BackupStatsMessage message) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }
        // The target and source ids are read from the stats object and passed separately, so
        // listeners can filter on them without unpacking. A null stats object would throw
        // NullPointerException here.
        sendEvent(new BackupStatsEvent(this, message.getBackupStats().getTargetId(), message.getBackupStats().getSourceId(),
                message.getBackupStats()));
    }

    public void receiveMessage(SourceBackupStatsMessage message) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }
        // Builds the same BackupStatsEvent as the BackupStatsMessage handler, so listeners cannot
        // tell which of the two messages it came from.
        sendEvent(new BackupStatsEvent(this, message.getBackupStats().getTargetId(), message.getBackupStats().getSourceId(),
                message.getBackupStats()));
    }

    public void receiveMessage(BackupStatsSummaryMessage message) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }
        // Only getStats() reaches listeners, inside BackupStatsSummaryEvent.
        sendEvent(new BackupStatsSummaryEvent(this, message.getStats()));
    }

    public void receiveMessage(GetFileContentsResultMessage message) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }

        // File browsing results (contents, children, versions, search) are published as the raw
        // message once past the gate.
        sendEvent(message);
    }

    public void receiveMessage(GetRootPathsResponseMessage message) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(GetFreeSpaceResponseMessage message) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(ComputersMessage message) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(TargetComputerUsagesMessage message) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(AlertListMessage message) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }

        // Only the alert list is passed on, inside AlertMessageEvent, and the message object
        // itself is not published.
        sendEvent(new AlertMessageEvent(this, message.getAlerts()));
    }

    /**
     * Dropped without logging whatever the gate says, so this message never reaches a listener
     * through this class.
     */
    public void receiveMessage(ComputerUnauthorizedMessage message) {
        // Ignored
    }

    public void receiveMessage(GetChildrenFileVersionsResultMessage message) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(GetAllVersionsResultMessage message) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(SearchFileVersionsResultMessage message) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(GetHistoryLogResponseMessage message) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }
        sendEvent(message);
    }

    public void receiveMessage(RestoreStartedMessage message) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(RestoreStoppedMessage message) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(ScanStartedMessage message) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(ScanStoppedMessage message) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(UpdateLicenseMessage message) {
        // Not gated: license updates are published even while acceptSecureMessages is false.
        sendEvent(message);
    }

    /*
     * *********************************************************************************************
     * Send messages
     * *********************************************************************************************
     */

    /*
     * Generic service commands
     */
    public void getHistoryLogFile() {
        // The outgoing methods from here on only delegate to uiClient and return nothing. Any
        // reply arrives later through one of the receiveMessage overloads, not as a return value.
        uiClient.getHistoryLogFile();
    }

    public void removeAlert(String alertId) {
        // The alert id string goes to the client as given, with no check for null or empty.
        uiClient.removeAlert(alertId);
    }

    public void getApplicationStatus() {
        uiClient.getApplicationStatus();
    }

    public void changePassword(String currentPassword, String newPassword) {
        uiClient.changePassword(currentPassword, newPassword);
    }

    public void getRootPaths(Long backupSetId, PathSelectionRules rules, IMessageReceiver receiver) {
        // The caller supplies its own IMessageReceiver here. The boxed Long id may be null and
        // goes to the client unchanged.
        uiClient.getRootPaths(backupSetId, rules, receiver);
    }

    public void getScanStats(Long backupSetId) {
        uiClient.getScanStats(backupSetId);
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

    public void getComputers() {
        // The client is always called with true, so callers cannot choose the other value through
        // this class.
        uiClient.getComputers(true);
    }

    public void getRestoreJobs() {
        uiClient.getRestoreJobs();
    }

    public void getChildrenPaths(long backupSetId, PathSelectionRules rules, Path parentPath, int startIndex, int batchSize,
                                 IMessageReceiver receiver, Object context) {
        // startIndex and batchSize go through without checks, so zero or negative values reach the
        // client as given. The context object is forwarded untouched.
        uiClient.getChildrenPaths(backupSetId, rules, parentPath, startIndex, batchSize, receiver, context);
    }

    public void getChildrenFileVersions(long sourceId, long targetId, FileId parentFileId, long timestamp, boolean includeDeleted,
                                        FileId batchLastFileId, int batchSize) {
        // Paging here is keyed by a FileId (batchLastFileId) instead of the integer startIndex
        // that getChildrenPaths uses.
        uiClient.getChildrenFileVersions(sourceId, targetId, parentFileId, timestamp, includeDeleted, batchLastFileId, batchSize);
    }

    public void searchFileVersions(long sourceId, long targetId, String searchPattern, long fileTimestamp, boolean includeDeleted,
                                   byte privateKey[], FileId batchLastFileId, int batchSize) {
        // The argument order differs from this method's signature: privateKey moves to the end of
        // the client call, after batchSize. Keep this mapping if either signature changes.
        uiClient.searchFileVersions(sourceId, targetId, searchPattern, fileTimestamp, includeDeleted, batchLastFileId, batchSize,
                privateKey);
    }

    public void getAllVersions(long sourceId, long targetId, FileId fileId) {
        uiClient.getAllVersions(sourceId, targetId, fileId);
    }

    public void getFileContents(long sourceId, long targetId, FileId fileId, long fileTimestamp, boolean includeDeleted) {
        uiClient.getFileContents(sourceId, targetId, fileId, fileTimestamp, includeDeleted);
    }

    public void fileContentsInterrupt(long sourceId, long targetId, FileId fileId) {
        uiClient.fileContentsInterrupt(sourceId, targetId, fileId);
    }

    public void controlRestore(long restoreId, ControlRestoreMessage.Action action) {
        // Sends the restore id and the chosen ControlRestoreMessage.Action. This class does not
        // check whether the restore id exists.
        uiClient.controlRestore(restoreId, action);
    }

    public void restoreFiles(RestoreJob job, Object requestor) {
        // Maps onto the client's addRestore, with the requestor object passed along with the job.
        uiClient.addRestore(job, requestor);
    }

    public void getAlerts() {
        uiClient.getAlerts();
    }

    public void getDestinations() {
        // Only logs at FINER. Nothing is sent to the client, so no reply follows from this call.
        log.finer("Get Destinations");
    }

    public void sendCommand(String command, Object receiver) {
        Level logLevel = Level.INFO;
        // The two idle commands are logged at FINER and every other command at INFO. For example,
        // "auto.idle" produces a FINER entry and "status" an INFO entry.
        if ("force.idle".equals(command) || "auto.idle".equals(command))
            logLevel = Level.FINER;

        log.log(logLevel, "Sent '" + command + "' to service.");

        // The command string is passed twice, as the command and again as the last argument, along
        // with the caller's receiver.
        uiClient.sendCommand(command, receiver, command);
    }

    public void receiveMessage(ActionCompletedMessage message) {
        // Nothing at this time
    }

    public void receiveMessage(ShutdownMessage message) {
        // Not gated: a shutdown message ends the JVM with status 0 without calling stop(), so no
        // DisconnectedEvent or other event is published first.
        log.info("Exiting... (the service is shutting down)");
        System.exit(0);
    }

    // UI Upgrade
    public void receiveMessage(UpgradingMessage message) {
        log.info("The service is upgrading, starting up the UI.  Latest Version:" + message.getNewVersion());
        // Runs the upgrade UI in this thread. The exit below happens only after runUpgradeUI
        // returns; if it throws, the exception propagates and the process keeps running.
        UpgradeUIApp.runUpgradeUI(message.getNewVersion());
        log.info("Exiting... (the service is shutting down)");
        System.exit(0);
    }

    public void receiveMessage(UsersMessage message) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + message.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }
        // The user list is published as the raw message once past the gate.
        sendEvent(message);
    }

    // REMOVE FRIEND ***********************************************************

    public void removeFriend(int userId) {
        // Uses sendMessage, not sendRequest, so no requestor or context travels with the message.
        uiClient.sendMessage(new RemoveFriendMessage(userId));
    }

    public void receiveMessage(RemoveFriendResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }
        // Friend removal and save replies both reach listeners unchanged.
        sendEvent(msg);
    }

    // SAVE FRIEND *************************************************************

    public void receiveMessage(SaveFriendResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }
        sendEvent(msg);
    }

    // PAUSE BACKUP ************************************************************
    public void pauseBackup(long guid, Long backupSetId, long resumeTime) {
        // backupSetId is a boxed Long and may be null. All three values go to the client
        // unchanged.
        uiClient.pauseBackup(guid, backupSetId, resumeTime);
    }

    // ACCOUNT INFORMATION*********************************************************

    public void updateAccountInformation(User user, String licenseKey, boolean confirmed) {
        // Sent with a null requestor, so no caller object travels with the request. The reply
        // reaches listeners only through the gated AccountResponseMessage handler.
        uiClient.sendRequest(new AccountMessage(user, licenseKey, confirmed), null);
    }

    public void receiveMessage(AccountResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }
        sendEvent(msg);
    }

    // GET CONFIG **************************************************************

    public void receiveMessage(GetConfigResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }
        // Config replies are published as the raw message. Configuration is therefore only seen
        // once the gate is open.
        sendEvent(msg);
    }

    public void getConfig() {
        uiClient.getConfig();
    }

    // UPDATE CONFIG ***********************************************************

    public void updateConfig(ServiceConfig config, Object requestor) {
        // Uses the client's own updateConfig. The variant below builds the request itself, so it
        // can attach the two extra strings.
        uiClient.updateConfig(config, requestor);
    }

    public void updateConfigWithTweet(ServiceConfig config, String status, String follower, Object requestor) {
        // status and follower travel in the same UpdateConfigRequestMessage as the config, passed
        // as given.
        uiClient.sendRequest(new UpdateConfigRequestMessage(config, status, follower), requestor);
    }

    public void receiveMessage(UpdateConfigResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }

        sendEvent(msg);
    }

    // ADD RESTORE *************************************************************

    public void receiveMessage(AddRestoreResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }

        sendEvent(msg);
    }

    // PING ********************************************************************

    public void ping(String msg) {
        uiClient.ping(msg);
        // The log entry is written after the client call returns, so a call that throws leaves no
        // PING line.
        log.info("PING " + msg + " sent");
    }

    public void receiveMessage(PingResponseMessage msg) {
        // Not gated: ping replies are published even while acceptSecureMessages is false.
        sendEvent(msg);
    }

    // SAVE_DESTINATION ********************************************************

    public void saveDestination(long guid, Computer computer, ComputerConfig config, Object requestor) {
        // Carries the guid, the computer and its config in one request, tagged with the requestor.
        uiClient.sendRequest(new SaveDestinationMessage(guid, computer, config), requestor);
    }

    public void saveFriend(int userId, User user, UserConfig config, boolean confirmChangeLocation, Object requestor) {
        // confirmChangeLocation is passed inside the request; this class applies no rule to it.
        uiClient.sendRequest(new SaveFriendMessage(userId, user, config, confirmChangeLocation), requestor);
    }

    public void receiveMessage(SaveDestinationResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }
        sendEvent(msg);
    }

    public void receiveMessage(RestoreJobsResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }
        sendEvent(msg);
    }

    public void receiveMessage(CopyJobResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }
        sendEvent(msg);
    }

    public void sendMoveJobRequest(SourceManifestCopyJob job, String newArchiveLocation, Object context) {
        // Wraps the job and its new location into one request. The context object is forwarded
        // with it.
        MoveJobRequestMessage request = new MoveJobRequestMessage(job, newArchiveLocation);
        uiClient.sendRequest(request, context);
    }

    public void sendCopyJobRequest(long jobId) {

        CopyJobRequestMessage request = new CopyJobRequestMessage();
        // This overload identifies the job by id only and sends without a context object. The
        // overload below identifies it by source and target GUIDs and carries a context.
        request.setJobId(jobId);
        uiClient.sendRequest(request);
    }

    public void sendCopyJobRequest(long sourceGuid, long targetGuid, Object context) {
        CopyJobRequestMessage request = new CopyJobRequestMessage();
        request.setSource(sourceGuid, targetGuid);
        uiClient.sendRequest(request, context);
    }

    public void sendCopyJobCancelRequest(long jobId) {
        CopyJobCancelRequestMessage request = new CopyJobCancelRequestMessage(jobId);
        // Like removeFriend, cancellation uses sendMessage, so no context is attached.
        uiClient.sendMessage(request);
    }

    public void sendComputerConnect(long computerGuid) {
        ComputerConnectRequestMessage request = new ComputerConnectRequestMessage(computerGuid);
        // Sent with a null requestor; the computer GUID is the only data.
        uiClient.sendRequest(request, null);
    }

    public void sendLoadRemotePath(String path, boolean parentPaths, FileFilter filter, IMessageReceiver receiver, Object context) {
        LoadRemotePathRequestMessage request = new LoadRemotePathRequestMessage(path, parentPaths, filter);
        // The only send method here that gives the client both a receiver and a context object.
        // The FileFilter travels inside the request.
        uiClient.sendRequest(request, receiver, context);
    }

    public void receiveMessage(ConnectionDiscoveryStatusMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }
        // Discovery status is published as the raw message once past the gate.
        sendEvent(msg);
    }

    public void updateDataPassword(SecurityKeyType type, String password, DataKey key, Object context) {
        // The key type, password and DataKey go in a single request; nothing here checks them.
        SecurityKeyTypeRequestMessage request = new SecurityKeyTypeRequestMessage(type, password, key);
        uiClient.sendRequest(request, context);
    }

    public void receiveMessage(SecurityKeyTypeResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }
        sendEvent(msg);
    }

    public void sendUseDataPassword(String password, Object source) {
        UseDataPasswordRequestMessage request = new UseDataPasswordRequestMessage(password);
        // The password is wrapped on its own. The source object comes back with the reply context.
        uiClient.sendRequest(request, source);
    }

    public void receiveMessage(UseDataPasswordResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }
        sendEvent(msg);
    }

    public void getWebLoginKey(Object requestor) {
        WebLoginKeyRequestMessage request = new WebLoginKeyRequestMessage();
        // The request carries no data of its own; the requestor is the only extra value sent.
        uiClient.sendRequest(request, requestor);
    }

    public void receiveMessage(WebLoginKeyResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }
        sendEvent(msg);
    }

    public void sendAddFriendDestination(String offer, Object requestor) {
        // The offer string goes through as given. The AddFriend request below takes the same input
        // but builds a different message type.
        AddFriendDestinationRequestMessage request = new AddFriendDestinationRequestMessage(offer);
        uiClient.sendRequest(request, requestor);
    }

    public void receiveMessage(AddFriendDestinationResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }
        sendEvent(msg);
    }

    public void sendAddFriend(String offer, Object requestor) {
        AddFriendRequestMessage request = new AddFriendRequestMessage(offer);
        uiClient.sendRequest(request, requestor);
    }

    public void receiveMessage(AddFriendResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }
        sendEvent(msg);
    }

    public void sendResetBackupCode(Object requestor) {
        ResetBackupCodeRequestMessage request = new ResetBackupCodeRequestMessage();
        // Carries no data; the reply arrives through the gated ResetBackupCodeResponseMessage
        // handler.
        uiClient.sendRequest(request, requestor);
    }

    public void receiveMessage(ResetBackupCodeResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isLoggable(Level.FINER))
                log.log(Level.FINER, "Received " + msg.getClass().getSimpleName() + " while not logged in. Ignored message.");

            return;
        }
        sendEvent(msg);
    }

    // Deals with importing archives
    public void sendCreateFolder(String path, Object context) {
        // The target path is logged at INFO before the request is built, so the log shows the
        // attempt even if sending fails.
        log.info("Send request to CPS to create folder at " + path);
        CreateFolderArchiveRequestMessage request = new CreateFolderArchiveRequestMessage(path);
        uiClient.sendRequest(request, context);

    }

    public void sendFindArchiveRequest(String location, Object context) {
        log.info("Send request to CPS to retrieve archive details from " + location);
        // The location is logged at INFO, then sent with the caller's context.
        FindArchiveRequestMessage request = new FindArchiveRequestMessage(location);
        uiClient.sendRequest(request, context);
    }

    public void sendAttachArchiveRequest(Properties details, Long childGuid, Object context) {
        // childGuid is a boxed Long and may be null. It goes out unchanged with the archive
        // Properties.
        AttachArchiveRequestMessage request = new AttachArchiveRequestMessage(details, childGuid);
        uiClient.sendRequest(request, context);
    }

    public void sendDeleteArchiveRequest(Properties archive) {
        DeleteArchiveRequestMessage request = new DeleteArchiveRequestMessage(archive);
        // Sent without a context object, unlike the other archive requests.
        uiClient.sendRequest(request);
    }

    public void sendRequest(IRequestMessage request, Object context) {
        // Lets callers send request types that have no dedicated method. The request and context
        // are forwarded as they are.
        uiClient.sendRequest(request, context);
    }

    public void sendUserComputerUsagesRequest(IMessageReceiver messageReceiver) {
        UserComputerUsagesRequestMessage request = new UserComputerUsagesRequestMessage();
        // The receiver fills the second, context position of the two-argument sendRequest, the
        // same slot other methods use for a requestor.
        uiClient.sendRequest(request, messageReceiver);

    }

    /**
     * @param acceptSecureMessages
     *            the acceptSecureMessages to set
     */
    public void setAcceptSecureMessages(boolean acceptSecureMessages) {
        // Affects only messages that arrive later. Messages dropped while the gate was closed are
        // not replayed, so any data needed must be requested again after it opens.
        this.acceptSecureMessages = acceptSecureMessages;
    }
}
