/*
 * Serves the service's local UI channel. Desktop ("CPD") and tray ("CPT") clients send request
 * messages, and each type is handled by its own receiveMessage overload. Handlers answer through
 * sendResponse, sendMessage or sendReply, or broadcast service events such as backup, restore,
 * scan, computer and alert changes to every session. The constructor subscribes to the alert,
 * social-network and restore-queue models, so modelChanged rebroadcasts them whenever they notify.
 * Archive queries go to the local BackupServerV1 when this computer is the target, and otherwise
 * to a BackupClientV1 whose later answer comes back through the public send methods. Account,
 * friend and key requests are forwarded to the CPC peer with the UI session id as context, so
 * their final replies are sent from outside this class.
 */
package com.ixlatra.service.ui;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.SecurityKey;
import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.MissingDataPassword;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.HelpNovice;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.ServiceUIConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.common.cpc.message.CPCAccountMessage;
import com.ixlatra.common.cpc.message.CPCDataPasswordRequestMessage;
import com.ixlatra.common.cpc.message.CPCFriendInviteMessage;
import com.ixlatra.common.cpc.message.CPCRemoveFriendMessage;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.common.util.CPValidation;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ComputerUniqueId;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.backup.BackupStatsSummary;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.IModelObserver;
import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.RestoreJobQueue;
import com.ixlatra.service.model.ServiceKeys;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.ui.message.AccountMessage;
import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.ActionCompletedMessage;
import com.ixlatra.service.ui.message.AddFriendDestinationRequestMessage;
import com.ixlatra.service.ui.message.AddFriendDestinationResponseMessage;
import com.ixlatra.service.ui.message.AddRestoreMessage;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.ui.message.AlertCountMessage;
import com.ixlatra.service.ui.message.AlertListMessage;
import com.ixlatra.service.ui.message.AlertRemoveMessage;
import com.ixlatra.service.ui.message.AlertRequestMessage;
import com.ixlatra.service.ui.message.BackupCompletedMessage;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.BackupStatsMessage;
import com.ixlatra.service.ui.message.BackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.BackupStoppedMessage;
import com.ixlatra.service.ui.message.ChangePasswordMessage;
import com.ixlatra.service.ui.message.ChangePasswordResultMessage;
import com.ixlatra.service.ui.message.CommandMessage;
import com.ixlatra.service.ui.message.CommandResponseMessage;
import com.ixlatra.service.ui.message.ComputerConnectRequestMessage;
import com.ixlatra.service.ui.message.ComputerConnectedMessage;
import com.ixlatra.service.ui.message.ComputerDisconnectedMessage;
import com.ixlatra.service.ui.message.ComputerUnauthorizedMessage;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.ControlRestoreMessage;
import com.ixlatra.service.ui.message.CopyJobCancelRequestMessage;
import com.ixlatra.service.ui.message.CopyJobRequestMessage;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.ixlatra.service.ui.message.CreateFolderRequestMessage;
import com.ixlatra.service.ui.message.DataPasswordRequestMessage;
import com.ixlatra.service.ui.message.DataPasswordResponseMessage;
import com.ixlatra.service.ui.message.ExitingMessage;
import com.ixlatra.service.ui.message.FriendInviteMessage;
import com.ixlatra.service.ui.message.FriendInviteResponseMessage;
import com.ixlatra.service.ui.message.GetAllVersionsMessage;
import com.ixlatra.service.ui.message.GetAllVersionsResultMessage;
import com.ixlatra.service.ui.message.GetBackupStatsMessage;
import com.ixlatra.service.ui.message.GetBackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.GetChildrenPathsMessage;
import com.ixlatra.service.ui.message.GetChildrenPathsResultMessage;
import com.ixlatra.service.ui.message.GetComputersMessage;
import com.ixlatra.service.ui.message.GetConfigRequestMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.GetFileContentsMessage;
import com.ixlatra.service.ui.message.GetFileContentsResultMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceResponseMessage;
import com.ixlatra.service.ui.message.GetHistoryLogMessage;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage;
import com.ixlatra.service.ui.message.GetRestoreStatsMessage;
import com.ixlatra.service.ui.message.GetRootPathsMessage;
import com.ixlatra.service.ui.message.GetRootPathsResponseMessage;
import com.ixlatra.service.ui.message.GetScanStatsMessage;
import com.ixlatra.service.ui.message.GetSourceBackupStatsMessage;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.ITrayMessage;
import com.ixlatra.service.ui.message.LoadRemotePathRequestMessage;
import com.ixlatra.service.ui.message.LoadRemotePathResponseMessage;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.ui.message.MigrationChooseUserProfileMessage;
import com.ixlatra.service.ui.message.MigrationImportStartedMessage;
import com.ixlatra.service.ui.message.MigrationImportStoppedMessage;
import com.ixlatra.service.ui.message.MigrationRestoreStoppedMessage;
import com.ixlatra.service.ui.message.PasswordSaltRequestMessage;
import com.ixlatra.service.ui.message.PasswordSaltResponseMessage;
import com.ixlatra.service.ui.message.PauseBackupMessage;
import com.ixlatra.service.ui.message.PauseSystemMessage;
import com.ixlatra.service.ui.message.PingRequestMessage;
import com.ixlatra.service.ui.message.PingResponseMessage;
import com.ixlatra.service.ui.message.RemoveFriendMessage;
import com.ixlatra.service.ui.message.ResetBackupCodeRequestMessage;
import com.ixlatra.service.ui.message.ResetBackupCodeResponseMessage;
import com.ixlatra.service.ui.message.RestoreJobsRequestMessage;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.ui.message.RestoreStartedMessage;
import com.ixlatra.service.ui.message.RestoreStatsMessage;
import com.ixlatra.service.ui.message.RestoreStoppedMessage;
import com.ixlatra.service.ui.message.ResumeSystemMessage;
import com.ixlatra.service.ui.message.SaveDestinationMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.ixlatra.service.ui.message.SaveFriendMessage;
import com.ixlatra.service.ui.message.SaveFriendResponseMessage;
import com.ixlatra.service.ui.message.ScanStartedMessage;
import com.ixlatra.service.ui.message.ScanStatsMessage;
import com.ixlatra.service.ui.message.ScanStoppedMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeRequestMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeResponseMessage;
import com.ixlatra.service.ui.message.ShutdownMessage;
import com.ixlatra.service.ui.message.SourceBackupStatsMessage;
import com.ixlatra.service.ui.message.StatusQueryMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.ixlatra.service.ui.message.StatusTrayMessage;
import com.ixlatra.service.ui.message.StopServiceMessage;
import com.ixlatra.service.ui.message.TargetComputerUsagesMessage;
import com.ixlatra.service.ui.message.TestRepeatMessage;
import com.ixlatra.service.ui.message.TrayPopupMessage;
import com.ixlatra.service.ui.message.UpdateConfigRequestMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.ixlatra.service.ui.message.UpgradingMessage;
import com.ixlatra.service.ui.message.UseDataPasswordRequestMessage;
import com.ixlatra.service.ui.message.UseDataPasswordResponseMessage;
import com.ixlatra.service.ui.message.UsersMessage;
import com.ixlatra.service.ui.message.VerifyGuestDataPasswordRequestMessage;
import com.ixlatra.service.ui.message.VerifyGuestDataPasswordResponseMessage;
import com.ixlatra.service.ui.message.WebLoginKeyRequestMessage;
import com.ixlatra.service.ui.message.WebLoginKeyResponseMessage;
import com.ixlatra.service.upgrade.UpgradeSupport;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.BackupServerV1;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.BackupClientV1;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileVersionSetBatch;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.config.ConfigProperties;
import com.renrilin.crypto.StringHasher;
import com.renrilin.exception.DebugException;
import com.renrilin.io.CopyJob;
import com.renrilin.io.FileUtility;
import com.renrilin.io.WriteAccessTest;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.ui.IServerReceiver;
import com.renrilin.messaging.ui.UIServer;
import com.renrilin.messaging.ui.UISession;
import com.renrilin.os.DiskSpace;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.os.file.MacRootRemotePath;
import com.renrilin.os.file.RemotePath;
import com.renrilin.peer.RemotePeer;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.validation.rules.EmailRule;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * receiveMessage(Message) is the catch-all overload: any message type without a more specific
 * overload here lands in it and is only logged as unhandled, with no reply.
 */
public class UIController extends UIServer implements IServerReceiver, IModelObserver {

    /**
     * One class-level logger. logUserActionRequest and logUserActionResponse write to it at INFO,
     * so every user-driven request and answer leaves a trace in the service log.
     */
    private static final Logger log = Logger.getLogger(UIController.class.getName());

    /**
     * The service facade. Every handler reaches the backup controller, model, configuration, peer
     * and CPC computer through it, and this class keeps no other state of its own.
     */
    private final CPService app;
    /**
     * Daemon timer that runs UIConnectCheckTimerTask. It is null when the configured connect-check
     * delay is zero or negative, so code touching it must allow for null.
     */
    private final Timer uiCheckTimer;

    /**
     * Convenience constructor: passes a null message provider through to the main constructor,
     * which hands it unchanged to UIServer.
     */
    public UIController(CPService app, ILocation location) {
        this(app, null, location);
    }

    /**
     * Observer registration happens before any UI session exists, so model changes made during
     * startup already reach modelChanged. The connect check repeats at a fixed rate: with a delay
     * of 30000 the first run comes after 30000 and then every 30000 after that, in the timer's
     * millisecond units.
     */
    public UIController(CPService app, IMessageProvider provider, ILocation location) {
        super(provider, null, location);
        this.app = app;
        this.app.getModel().getAlerts().addObserver(this);
        this.app.getModel().getSocial().addObserver(this);
        this.app.getModel().getRestoreQueue().addObserver(this);
        long delay = app.getConfig().serviceUI.connectCheck.getValue();
        if (delay > 0) {
            // Created as a daemon (second argument true), so the timer thread alone never keeps
            // the JVM running after the service's other threads finish.
            uiCheckTimer = new Timer("UIConnectCheck", true);
            uiCheckTimer.schedule(new UIConnectCheckTimerTask(location), delay, delay);
        } else {
            uiCheckTimer = null;
        }
    }

    /**
     * Private because only this class logs incoming requests this way. The response variant below
     * is public so code outside can log answers it sends on this controller's behalf.
     */
    private static void logUserActionRequest(Message msg) {
        log.info("UserActionRequest: " + msg);
    }

    public static void logUserActionResponse(Message msg) {
        log.info("UserActionResponse: " + msg);
    }

    @Override
    public void start() throws IOException {
        // The base server is started first, so the address logged below is the one actually being
        // listened on.
        super.start();
        log.info("Interface LISTENING on " + getLocation().getFullAddress());
    }

    /**
     * Shutdown is broadcast before the base server stops, so connected clients learn the service
     * is going away instead of seeing a dropped connection.
     */
    @Override
    public void stop() {
        sendBroadcast(new ShutdownMessage());
        try {
            // A short pause gives the ShutdownMessage a chance to be written out before
            // super.stop() closes the sessions. An interrupt only ends the pause early; shutdown
            // still goes on.
            Thread.sleep(250);
        } catch (InterruptedException e) {
        }
        super.stop();
        log.info("Interface is no longer LISTENING on " + getLocation().getFullAddress());
    }

    @Override
    protected void inboundSessionCreated(Session session) {
        // The base class does its session bookkeeping first; this override only adds a log line
        // with the new session id.
        super.inboundSessionCreated(session);
        log.info("UISession Created - " + session.getSessionId());
    }

    @Override
    protected void sessionEnded(Session session) {
        super.sessionEnded(session);
        // Duration is measured from the session's own start time. For example, a session started
        // 90000 ms ago is logged with Time's elapsed-time string for 90000 ms.
        long dur = Time.getNowInMillis() - session.getStartedTime();
        log.info("UISession Ended after " + Time.getElapsedTimeString(dur) + " - " + session.getSessionId());
        // Every session end, normal or not, runs the "auto.idle" service command, so the service
        // reacts each time a UI client goes away.
        app.runCommand("auto.idle");
    }

    /**
     * Short accessor so handlers use the same controller instance as app.getBackup(). Some
     * handlers also call app.getBackupController() directly.
     */
    private BackupController getBackupController() {
        return app.getBackup();
    }

    /**
     * A MessageException from reply is swallowed. A client that has already gone away simply gets
     * no answer, and the finally blocks that call this (SaveDestination, SaveFriend) never throw
     * because of it.
     */
    private void sendReply(RequestMessage request, IResponseMessage response) {
        try {
            request.reply(response);
        } catch (MessageException e) {
        }
    }

    /**
     * The following send methods are called by backup and peer code outside this class. Each wraps
     * the entity's source id, target id and client/server role in an event message and broadcasts
     * it to every connected UI session.
     */
    public void sendBackupStarted(IBackupEntity backupSession) {
        sendBroadcast(new BackupStartedMessage(backupSession.getSourceId(), backupSession.getTargetId(), backupSession.isBackupClient()));
    }

    public void sendBackupStopped(IBackupEntity backupSession) {
        sendBroadcast(new BackupStoppedMessage(backupSession.getSourceId(), backupSession.getTargetId(), backupSession.isBackupClient()));
    }

    public void sendBackupCompleted(IBackupEntity backupSession) {
        sendBroadcast(new BackupCompletedMessage(backupSession.getSourceId(), backupSession.getTargetId(), backupSession.isBackupClient()));
    }

    public void sendRestoreStarted(IBackupEntity backupSession) {
        sendBroadcast(new RestoreStartedMessage(backupSession.getSourceId(), backupSession.getTargetId(), backupSession.isBackupClient()));
    }

    public void sendRestoreStopped(IBackupEntity backupSession, RestoreStats restoreStats, RestoreJob job) {
        // Unlike the other restore and backup events, the stopped event also carries the final
        // restore stats and the job, so the UI can show the outcome without asking again.
        sendBroadcast(new RestoreStoppedMessage(backupSession.getSourceId(), backupSession.getTargetId(), restoreStats, job));
    }

    public void sendComputerConnected(long uid) {
        sendBroadcast(new ComputerConnectedMessage(uid));
    }

    /**
     * nextRetryTime is passed through as given, so the UI can show when the peer layer will next
     * try to reconnect.
     */
    public void sendComputerDisconnected(long uid, IComputer.DisconnectedCode disconnectedCode, long nextRetryTime) {
        sendBroadcast(new ComputerDisconnectedMessage(uid, disconnectedCode, nextRetryTime));
    }

    public void sendComputerUnauthorized(long uid) {
        sendBroadcast(new ComputerUnauthorizedMessage(uid));
    }

    public void sendScanStarted() {
        sendBroadcast(new ScanStartedMessage());
    }

    public void sendScanStopped() {
        sendBroadcast(new ScanStoppedMessage());
    }

    public void sendBackupStatsSummary() {
        // The summary is only built when at least one UI session exists, which spares building a
        // BackupStatsSummary nobody will receive.
        if (isSession()) {
            BackupStatsSummary bss = app.getBackupController().getBackupStatsSummary();
            sendBroadcast(new BackupStatsSummaryMessage(bss));
        }
    }

    /**
     * Carries the request's class. GetComputers broadcasts it after the users, computers and
     * usages messages, so a client can tell that that burst of replies is finished.
     */
    public void sendActionCompleted(Class actionType) {
        sendBroadcast(new ActionCompletedMessage(actionType));
    }

    public void receiveMessage(Message message) {
        log.warning("ServerMessageReceiver: unhandled message=" + message);
    }

    public void receiveMessage(ResumeSystemMessage message) {
        // Resume takes no arguments and sends no reply; any UI change comes from the backup
        // controller's own broadcasts.
        logEntering(message);
        logUserActionRequest(message);
        getBackupController().resume();
    }

    public void receiveMessage(PauseSystemMessage message) {
        logEntering(message);
        logUserActionRequest(message);
        // Minutes become milliseconds: 15 minutes gives 15 * 60 * 1000 = 900000. The cast to long
        // comes before the multiplications, so a large minute count cannot overflow int
        // arithmetic.
        long durationInMillis = (long) message.getMinutes() * 60 * 1000l;
        getBackupController().pause(durationInMillis);
    }

    public void receiveMessage(PauseBackupMessage message) {
        logEntering(message);
        logUserActionRequest(message);
        // A PauseBackupMessage pauses the whole target: backupSetId is null here, so every
        // configured backup set gets the resume time and it is stored in the computer's config.
        pauseBackupTarget(message.getGuid(), null, message.getResumeTime(), message);
    }

    /**
     * Pauses the backup to the target until resumeTime (0 resumes it): one backup set, or every set when backupSetId
     * is null. The target's stats answer the request (none: every client).
     */
    public void pauseBackupTarget(long guid, Long backupSetId, long resumeTime, IMessage message) {
        // An unknown guid ends the method silently: nothing changes and no BackupStatsMessage is
        // sent back.
        BackupClientV1 target = getBackupController().getBackupClientV1(guid);
        if (target != null) {
            BackupStats stats = target.getStats();
            // Only a whole-target pause writes the resume time into the target's stats; a
            // single-set pause leaves it as it was.
            if (backupSetId == null) {
                stats.setResumeTime(resumeTime);
            }
            // Either the one requested set, wrapped in a one-element list, or every backup set id
            // in the backup configuration, so both cases share the loop below.
            Collection<Long> setIds = backupSetId != null ? Arrays.asList(backupSetId)
                    : getBackupController().getConfig().backupSets.keySet();
            for (Long setId : setIds) {
                target.setResumeTimestamp(setId, resumeTime); // the selector reads each set's resume time
            }
            // clear the requested backup target
            getBackupController().setRequestedBackupTarget(null);
            // isPaused is read only after the resume time has been written above, so the stats'
            // current state decides between stopping the backup with PAUSED and asking the
            // controller to favour this target.
            if (stats.isPaused()) {
                // stop immediately
                target.stopBackup(BackupStopCode.PAUSED);
            } else {
                // request this target and flush the scheduled files
                getBackupController().setRequestedBackupTarget(guid);
                // Flushing the scheduled files lets the controller pick them up for the requested
                // target right away instead of at its next scheduled point.
                getBackupController().getBackupSetsManager().flushScheduledFiles(30000);
            }
            // wake up the backup controller
            getBackupController().wakeupSelector(WakeupCode.ServiceCommand);
            // store the paused state in the config (a single set's stays with its archive's properties)
            if (backupSetId == null) {
                // The computer config for this guid is read with get and dereferenced at once, so
                // this branch needs an existing entry for the target's guid.
                ComputerConfig cc = app.getConfig().socialNetwork.computerConfigs.get(guid);
                cc.resumeTime.setValue(resumeTime);
                app.saveConfig();
            }

            // Respond with BackupStats
            BackupStatsMessage response = new BackupStatsMessage(stats);
            sendResponse(message, response);
        }
    }

    /**
     * Lists drive roots for the backup selection tree. The TreeMap is keyed by compare path, so
     * results come back sorted and a root is never listed twice.
     */
    public void receiveMessage(GetRootPathsMessage message) {
        logUserActionRequest(message);

        Map<String, RemotePath> rootPaths = new TreeMap<String, RemotePath>();
        // Add local rootPaths
        List<Volume> rootFiles = RootPaths.getRootFiles();
        boolean isMac = SystemProperties.isOs(Os.Macintosh);
        for (Volume rootFile : rootFiles) {
            // On Macintosh a root is shown under its volume name through MacRootRemotePath;
            // elsewhere the root directory's absolute path is used as a directory RemotePath.
            RemotePath rootPath = isMac
                    ? new MacRootRemotePath(rootFile.getName(), rootFile.getRootDir())
                    : new RemotePath(rootFile.getRootDir().getAbsolutePath(), true);
            rootPath.setExists(true);
            rootPaths.put(rootPath.getComparePath(), rootPath);
        }
        // Add top level non-exist paths
        PathSet backupPaths = app.getConfig().serviceBackup.backup.backupPaths.pathSet.getValue();
        assert (backupPaths != null);
        Collection<Path> paths = backupPaths.getTopLevelPaths();
        for (Path p : paths) {
            // getRoot reduces each top-level backup path to its root key. If that key matches no
            // mounted root, a placeholder is created below.
            String root = getRoot(p.getComparePath());
            if (!rootPaths.containsKey(root)) {
                RemotePath path = new RemotePath(root, true);
                path.setExists(false);
                rootPaths.put(root, path);
            }
        }

        GetRootPathsResponseMessage response = new GetRootPathsResponseMessage(rootPaths.values());
        logUserActionResponse(response);
        sendResponse(message, response);
    }

    /**
     * Examples: "/Volumes/Disk/a/b" gives "/Volumes/Disk/", "C:/x/y" gives "C:/", "/Users/a" gives
     * "/". An empty or null path gives null, and a path with no '/' gives "" because indexOf is -1
     * and substring(0, 0) is empty.
     */
    private static String getRoot(String fullPath) {
        if (!LangUtils.hasValue(fullPath)) {
            return null;
        }
        // Mac VolumesRoot special handling
        if (fullPath.toLowerCase().startsWith("/volumes/")) {
            // The search starts just past the nine-character "/volumes/" prefix, so it finds the
            // slash ending the volume name. With no such slash, for example "/volumes/disk", the
            // code falls through and the default handling returns "/".
            int index = fullPath.indexOf('/', "/volumes/".length());
            if (index > 0) {
                String root = fullPath.substring(0, index + 1);
                return root;
            }
        }
        // default handling
        int index = fullPath.indexOf('/');
        assert (index >= 0);
        String root = fullPath.substring(0, index + 1);
        return root;
    }

    /**
     * Lists one directory level for the selection tree: real children that exist, plus selected
     * backup paths under this parent that no longer exist. The HashMap means the order sent to the
     * UI is not defined.
     */
    public void receiveMessage(GetChildrenPathsMessage message) {
        logEntering(message);
        logUserActionRequest(message);

        Map<String, RemotePath> childrenPaths = new HashMap<String, RemotePath>();

        Path parent = message.getParentPath();
        assert (parent != null);

        // The parent is turned into a java.io.File through getSafePath, the same conversion
        // GetFreeSpace uses.
        File file = new File(parent.getSafePath());

        // Add real existing children
        if (file.exists() && file.canRead()) {
            assert (file != null);
            assert (file.isDirectory());
            // listFiles returns null when the directory cannot be listed, for example on an I/O
            // error, so a null result simply adds no real children.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    RemotePath childPath = new RemotePath(child);
                    childPath.setExists(true);
                    childrenPaths.put(childPath.getComparePath(), childPath);
                }
            }
        }
        // Add selected non-exist children
        PathSet backupPaths = app.getConfig().serviceBackup.backup.backupPaths.pathSet.getValue();
        assert (backupPaths != null);
        // The selected paths are scanned only when the selection reaches into this parent, which
        // keeps the walk away from folders with nothing selected below them.
        if (backupPaths.isParentOfPathSet(parent.getComparePath(), true)) {
            Collection<Path> paths = backupPaths.getAllSelectedPaths();
            // Find paths with specified parent
            for (Path p : paths) {
                Path currentPath = p;
                // Walks up from each selected path one ancestor at a time until it reaches the
                // entry directly under parent. For a selection three levels down, the walk stops
                // at the first-level folder, which is the entry shown under parent.
                while (currentPath != null) {
                    if (parent.getComparePath().equals(currentPath.getParentPath())) {
                        // found the child of specified parent
                        if (!childrenPaths.containsKey(currentPath.getComparePath())
                                && !childrenPaths.containsKey(currentPath.getComparePath() + "/")) {
                            RemotePath remotePath = new RemotePath(currentPath.getComparePath(), currentPath.isDirectory());
                            remotePath.setExists(false);
                            childrenPaths.put(remotePath.getComparePath(), remotePath);
                        }
                        // Only the level directly under parent matters, so the walk ends at the
                        // first match.
                        break;
                    } else {
                        // check next parent
                        if (LangUtils.hasValue(currentPath.getParentPath())) {
                            // Ancestors are rebuilt as directory Paths (second argument true), so
                            // a missing intermediate folder is offered to the UI as a directory.
                            currentPath = new Path(currentPath.getParentPath(), true);
                        } else {
                            // A path with no parent ends the walk without adding anything, so a
                            // selection outside this parent is ignored.
                            currentPath = null;
                        }
                    }
                }
            }
        }

        sendResponse(message, new GetChildrenPathsResultMessage(childrenPaths.values()));
    }

    /**
     * Routing rule shared by the archive queries below: if the query's target is this computer,
     * the local BackupServerV1 for the source answers at once and the result is broadcast;
     * otherwise the query goes to the remote target through BackupClientV1, and its answer arrives
     * later through sendChildrenFileVersions.
     */
    public void receiveMessage(GetChildrenFileVersionsMessage message) {
        logEntering(message);
        logUserActionRequest(message);

        BackupController bc = getBackupController();
        BackupQueryData backupQueryData = message.getBackupQueryData();
        try {
            if (backupQueryData.getTargetId() == app.getGuid()) {
                BackupServerV1 source = bc.getBackupSource(backupQueryData.getSourceId());
                if (source != null) {
                    bc.getCipher128(source.getSourceId(), message.getDataPassword()); // another user's archive: a wrong data password is refused
                    SecureFileVersionSet set = source.getChildrenFileVersions(backupQueryData);
                    sendChildrenFileVersions(backupQueryData, set); // the desktop decrypts with the backup's key
                } else {
                    // A missing source or target is only logged. The UI gets no reply and no error
                    // message for such a query.
                    log.severe("No source! - " + backupQueryData);
                }
            } else {
                BackupClientV1 target = bc.getBackupClientV1(backupQueryData.getTargetId());
                if (target != null) {
                    // The remote call returns nothing here; the target's reply is handed back to
                    // sendChildrenFileVersions elsewhere.
                    target.getChildrenFileVersions(backupQueryData);
                } else {
                    log.severe("No target! - " + backupQueryData);
                }
            }
        } catch (IOException e) {
            log.log(Level.WARNING, "Exception getting children file versions - backupQueryData=" + backupQueryData, e);
        }
    }

    /**
     * No next file id means the set is complete, that is, the last or only batch.
     */
    public void sendChildrenFileVersions(BackupQueryData backupQueryData, SecureFileVersionSet fileVersionSet) {
        sendChildrenFileVersions(backupQueryData, fileVersionSet, null);
    }

    /**
     * A batch of the children; batchNextFileId is where the next starts (null: the last batch).
     */
    public void sendChildrenFileVersions(BackupQueryData backupQueryData, SecureFileVersionSet fileVersionSet, FileId batchNextFileId) {
        log.entering("UIController", "sendChildrenFileVersions", fileVersionSet);
        // The result is broadcast, not replied. Clients tell which query it answers from the
        // BackupQueryData carried in the message.
        GetChildrenFileVersionsResultMessage result = new GetChildrenFileVersionsResultMessage(backupQueryData, fileVersionSet);
        result.setBatchNextFileId(batchNextFileId);
        sendBroadcast(result);
    }

    public void receiveMessage(SearchFileVersionsMessage message) {
        logEntering(message);
        logUserActionRequest(message);

        BackupController bc = getBackupController();
        BackupQueryData backupQueryData = message.getBackupQueryData();
        // The regex is passed as given to the source or target; the search runs asynchronously and
        // its batches come back through sendSearchFileVersions.
        String searchRegex = message.getSearchRegex();
        try {
            if (backupQueryData.getTargetId() == app.getGuid()) {
                BackupServerV1 source = bc.getBackupSource(backupQueryData.getSourceId());
                if (source != null) {
                    // the result comes as a SearchFileVersionsEvent, sent on by sendSearchFileVersions
                    BackupCiphers ciphers = message.getPrivateKey() != null // the desktop's own key, else its password
                            ? new BackupCiphers(new DataKey(message.getPrivateKey(), false))
                            : bc.getBackupCiphers(source.getSourceId(), message.getDataPassword());
                    source.searchFileVersions(backupQueryData, searchRegex, false, ciphers, newBatch(backupQueryData));
                } else {
                    log.severe("No source! - " + backupQueryData);
                }
            } else {
                BackupClientV1 target = bc.getBackupClientV1(backupQueryData.getTargetId());
                if (target != null) {
                    // For a remote target the search uses the target client's own ciphers; only a
                    // local archive decides between a supplied private key and a data password.
                    target.searchFileVersions(backupQueryData, searchRegex, false, target.getBackupCiphers(), newBatch(backupQueryData));
                } else {
                    log.severe("No target! - " + backupQueryData);
                }
            }
        } catch (RuntimeException e) { // an unknown source or wrong password, a search already running
            log.log(Level.WARNING, "Exception searching file versions - searchRegex=" + searchRegex + ", backupQueryData=" + backupQueryData, e);
        }
    }

    public void sendSearchFileVersions(BackupQueryData backupQueryData, SecureFileVersionSet fileVersionSet) {
        sendSearchFileVersions(backupQueryData, fileVersionSet, true);
    }

    /**
     * A batch of a search's results; done is false while more follow.
     */
    public void sendSearchFileVersions(BackupQueryData backupQueryData, SecureFileVersionSet fileVersionSet, boolean done) {
        log.entering("UIController", "sendSearchFileVersions", fileVersionSet);
        SearchFileVersionsResultMessage result = new SearchFileVersionsResultMessage(backupQueryData, fileVersionSet);
        result.setDone(done);
        sendBroadcast(result);
    }

    /**
     * The batch the query asks for (all when it names none).
     */
    private static FileVersionSetBatch newBatch(BackupQueryData backupQueryData) {
        return new FileVersionSetBatch(backupQueryData.getBatchLastFileId(), backupQueryData.getBatchSize());
    }

    /**
     * Same local-or-remote routing as the children query; a local VersionSet is broadcast through
     * sendAllVersions, and a remote one arrives later through the same method.
     */
    public void receiveMessage(GetAllVersionsMessage message) {
        logEntering(message);
        logUserActionRequest(message);

        BackupController bc = getBackupController();
        BackupQueryData backupQueryData = message.getBackupQueryData();
        try {
            if (backupQueryData.getTargetId() == app.getGuid()) {
                BackupServerV1 source = bc.getBackupSource(backupQueryData.getSourceId());
                if (source != null) {
                    VersionSet set = source.getAllVersions(backupQueryData);
                    sendAllVersions(backupQueryData, set);
                } else {
                    log.severe("No source! - " + backupQueryData);
                }
            } else {
                BackupClientV1 target = bc.getBackupClientV1(backupQueryData.getTargetId());
                if (target != null) {
                    target.getAllVersions(backupQueryData);
                } else {
                    log.severe("No target! - " + backupQueryData);
                }
            }
        } catch (IOException e) {
            log.log(Level.WARNING, "Exception getting all versions - backupQueryData=" + backupQueryData, e);
        }
    }

    public void sendAllVersions(BackupQueryData backupQueryData, VersionSet versionSet) {
        log.entering("UIController", "sendAllVersions", versionSet);
        sendBroadcast(new GetAllVersionsResultMessage(backupQueryData, versionSet));
    }

    /**
     * Same routing again. MessageException is caught as well because asking a remote target can
     * fail at the messaging layer.
     */
    public void receiveMessage(GetFileContentsMessage message) {
        logEntering(message);
        logUserActionRequest(message);

        BackupController bc = getBackupController();
        BackupQueryData backupQueryData = message.getBackupQueryData();
        try {
            if (backupQueryData.getTargetId() == app.getGuid()) {
                BackupServerV1 source = bc.getBackupSource(backupQueryData.getSourceId());
                if (source != null) {
                    FileContents contents = source.getFileContents(backupQueryData);
                    sendFileContents(backupQueryData, contents);
                } else {
                    log.severe("No source! - " + backupQueryData);
                }
            } else {
                BackupClientV1 target = bc.getBackupClientV1(backupQueryData.getTargetId());
                if (target != null) {
                    target.getFileContents(backupQueryData);
                } else {
                    log.severe("No target! - " + backupQueryData);
                }
            }
        } catch (IOException | MessageException e) { // a target not connected
            log.log(Level.WARNING, "Exception getting file contents - e=" + e, e);
        }
    }

    public void sendFileContents(BackupQueryData backupQueryData, FileContents contents) {
        log.entering("UIController", "sendFileContents", contents);
        sendBroadcast(new GetFileContentsResultMessage(backupQueryData, contents));
    }

    /**
     * Handshake sent by each UI client. It tags the session with the client's app code (later read
     * by ExitingMessage and isConnected), may store the user home, may auto-register, and then
     * answers according to the message type recorded on the session.
     */
    public void receiveMessage(StatusQueryMessage message) {
        logEntering(message);
        logUserActionRequest(message);
        AuthorityLocation authLocation = app.getConfig().servicePeer.authority.getValue();
        message.getSession().put(UISession.Property.APP_CODE, message.getAppCode());

        // Only the desktop client ("CPD") clears the new-alert flag, so a tray connection alone
        // does not mark alerts as seen.
        if ("CPD".equals(message.getAppCode())) {
            // reset the new alert flag
            app.getModel().getAlerts().clearNewAlert();
            app.getModel().save();
        }

        // storeUserHome runs only when the client sent a non-empty home path; it may set the
        // stored user home and the default backup selection.
        if (LangUtils.hasValue(message.getUserHome())) {
            storeUserHome(message.getUserHome());
        }

        if (app.getPeer().isAutoRegister()) {
            // useMachineUsername reports whether the authority's username changed. Only then are
            // the config saved and the user's email updated to match, avoiding a save on every
            // status query.
            boolean changed = authLocation.useMachineUsername(message.getUserName());
            if (changed) {
                app.getConfig().save();
                app.getModel().getSocial().getMyUser().setEmail(authLocation.getUsername());
                app.getModel().save();
            }
            log.info("AutoRegister at CPD launch...");
            // While auto-register is on, every status query triggers another autoRegister call,
            // not just the first one.
            app.getPeer().autoRegister();
        }

        // The session's MESSAGE_TYPE_KEY property selects the reply kind. With no type set, or an
        // unrecognised one, nothing is sent and only a warning is logged.
        Class msgType = (Class) message.getSession().get(UISession.Property.MESSAGE_TYPE_KEY);
        if (msgType != null) {
            if (msgType.isAssignableFrom(IServiceMessage.class)) {
                ServiceConfig conf = app.getConfig();
                boolean channelPartner = conf.channelPartner.getValue();
                String password = null;
                boolean autoLogin = conf.serviceUI.autoLogin.getValue();
                boolean loginDeferred = app.getModel().isLoginDeferred();
                // The stored auto-login password hash is handed to the client only when auto-login
                // is enabled and the model is not in a deferred-login state; otherwise the
                // response carries null.
                if (autoLogin && !loginDeferred) {
                    password = conf.serviceUI.autoLoginPasswordHash.getValue();
                }
                User user = app.getModel().getSocial().getMyUser();
                UpdateLicenseMessage licMsg = buildLicenseMessage(false);
                StatusResponseMessage response = new StatusResponseMessage(user, authLocation, channelPartner, app.isUpgrading(), password, licMsg, conf.serviceUI.getLocale().toString());
                sendResponse(message, response);
                logUserActionResponse(response);
            } else if (msgType.isAssignableFrom(ITrayMessage.class)) {
                // The tray only needs the authorization and upgrade flags, so it gets the smaller
                // StatusTrayMessage.
                StatusTrayMessage response = new StatusTrayMessage(app.getModel().isAuthorized(), app.isUpgrading());
                sendResponse(message, response);
            } else {
                log.log(Level.WARNING, "Unknown message type, " + msgType.getName());
            }
        } else {
            log.log(Level.WARNING, "No message type set.");
        }
    }

    public void receiveMessage(AddRestoreMessage message) {
        logEntering(message);
        logUserActionRequest(message);
        // The response here only carries the outcome; createRestoreJob does the checks and
        // queuing. At most one error is copied in, the first one found.
        AddRestoreResponseMessage response = new AddRestoreResponseMessage();
        Enum<?> error = createRestoreJob(message.getJob());
        if (error != null) {
            response.addError(error);
        }
        sendMessage(message, response);
        logUserActionResponse(response);
    }

    /**
     * Queues the restore when its location can take it (as the UI's restore request does, and a migration's
     * restore); null, or the error.
     */
    public Enum<?> createRestoreJob(RestoreJob job) {
        // This response object is never sent; it only collects errors, and its first error id
        // becomes the return value.
        AddRestoreResponseMessage response = new AddRestoreResponseMessage();
        try {
            // Make sure that the location has enough space
            long freeSpace = 0;
            if (LangUtils.hasValue(job.getRestorePath())) {
                File location = new File(job.getRestorePath());
                if (location.canWrite()) {
                    long bytes = job.getNumBytesToRestore();
                    freeSpace = DiskSpace.getFreeSpace(location);
                    if (freeSpace >= bytes) {
                        // Space is good, check if location is writeable
                        try {
                            WriteAccessTest writeTest = new WriteAccessTest(location.getAbsolutePath());
                            // The write test is run as well as canWrite, and any throwable from it
                            // counts as read-only.
                            writeTest.performTest();
                        } catch (Throwable e) {
                            response.addError(CPErrors.Restore.READ_ONLY);
                        }
                    } else {
                        response.addError(CPErrors.Restore.NO_SPACE);
                    }
                } else {
                    response.addError(CPErrors.Restore.READ_ONLY);
                }
            }

            if (response.isSuccess()) {
                getBackupController().addRestore(job);
            }
        } catch (Throwable e) { // Catch everything to ensure a response
            log.log(Level.WARNING, "Unable to start restore. " + e.getMessage(), e);
            response.addError(CPErrors.Global.SYSTEM);
        }
        // Only the first error is returned even if several were added. As built above, at most one
        // restore error can be added before the job is queued.
        return response.isSuccess() ? null : (Enum<?>) response.getErrors().get(0).getId();
    }

    public void sendMigrationImportStarted(Enum<?> error) {
        sendBroadcast(new MigrationImportStartedMessage(error));
    }

    public void sendMigrationImportStopped(Enum<?> error) {
        sendBroadcast(new MigrationImportStoppedMessage(error));
    }

    public void sendMigrationRestoreStopped(Enum<?> error) {
        sendBroadcast(new MigrationRestoreStoppedMessage(error));
    }

    public void sendMigrationChooseUserProfileMessage(Enum<?> error, List<String> userProfiles) {
        sendBroadcast(new MigrationChooseUserProfileMessage(error, userProfiles));
    }

    /**
     * This computer takes over the guid of the device a migration restored (its authorization ends; it signs in
     * again under that guid); null, or the error.
     */
    public Enum<?> replaceDevice(long guid) {
        if (guid == app.getGuid()) {
            return null;
        }
        try {
            // Deauthorizes the given guid with the "replaceDevice" reason, then broadcasts the
            // license so clients see the change at once. Any throwable becomes SYSTEM instead of
            // propagating to the migration code.
            app.deauthorize(guid, false, null, "replaceDevice");
            sendComputerLicense(false);
            return null;
        } catch (Throwable e) {
            log.log(Level.WARNING, "Unable to replace device, guid=" + guid + ", " + e, e);
            return CPErrors.Global.SYSTEM;
        }
    }

    /**
     * Starts, stops or removes a queued restore by id. No reply is sent; the restore queue's
     * observer path (modelChanged) rebroadcasts the job list.
     */
    public void receiveMessage(ControlRestoreMessage message) {
        logEntering(message);
        logUserActionRequest(message);
        if (message.getAction().equals(ControlRestoreMessage.Action.REMOVE)) { // REMOVE
            app.getBackupController().removeRestore(message.getRestoreId());
        } else if (message.getAction().equals(ControlRestoreMessage.Action.START)) { // START
            app.getBackupController().startRestore(message.getRestoreId());
        } else if (message.getAction().equals(ControlRestoreMessage.Action.STOP)) { // STOP
            app.getBackupController().stopRestore(message.getRestoreId());
        } else {
            assert (false);
        }
    }

    public void receiveMessage(GetComputersMessage message) {
        logEntering(message);
        // sendSocial replies with users, computers and target usages. The ActionCompleted
        // broadcast after it marks the end of that burst for the client.
        sendSocial(message);
        sendActionCompleted(message.getClass());
    }

    /**
     * With a null request, as modelChanged passes, the same three messages go out with a null
     * request. The order is always users, computers, target usages, then the backup controller
     * resends its peer-related messages.
     */
    private void sendSocial(IMessage request) {
        SocialNetworkModel social = app.getModel().getSocial();
        // Send users
        List<User> users = social.getUsers();
        // 0 is sent as the user id when the model has no own user yet.
        int userId = social.getMyUser() != null ? social.getMyUser().getUserId() : 0;
        UsersMessage response = new UsersMessage(userId, users);
        sendMessage(request, response);

        // Send computers
        List<Computer> computers = social.getComputers();
        // Add peer data for connected computers
        for (Computer c : computers) {
            long connectedTimeInMillis = app.getPeer().getConnectedTimeInMillis(c.getGuid());
            c.setConnectedTimeInMillis(connectedTimeInMillis);
            IComputer.DisconnectedCode disconnected = app.getPeer().getDisconnectedCode(c.getGuid());
            c.setDisconnectedCode(disconnected);
            c.setReconnectTime(app.getPeer().getNextRetryTime(c.getGuid()));
        }
        ComputersMessage response1 = new ComputersMessage(computers, true);
        sendMessage(request, response1);

        // Send target usages
        List<TargetComputerUsage> targetComputerUsages = social.getTargetComputerUsages();
        TargetComputerUsagesMessage response2 = new TargetComputerUsagesMessage(targetComputerUsages);
        sendMessage(request, response2);

        // tell the backup controller to resend peer related messages
        getBackupController().resendMessages(request);
    }

    public void receiveMessage(GetHistoryLogMessage message) {
        logEntering(message);
        logUserActionRequest(message);

        // The history file is found from the configured pattern through HistoryLogger.getFile; the
        // log line records whether it exists and its length before reading.
        String pattern = app.getConfig().historyLog.getPattern();
        File file = HistoryLogger.getFile(pattern);
        log.info(String.format("Retrieve History; file=%1$s, exists=%2$b, length=%3$d, path=%4$s", file.getName(), file.exists(), file.length(), file.getPath()));

        byte[] historyBytes;
        try {
            historyBytes = FileUtility.readBytes(file.getAbsolutePath());
        } catch (FileNotFoundException e) {
            historyBytes = new byte[0];
        } catch (IOException e) {
            log.log(Level.WARNING, e.toString(), e);
            historyBytes = new byte[0];
        }

        GetHistoryLogResponseMessage response = new GetHistoryLogResponseMessage(historyBytes);
        sendResponse(message, response);
        logUserActionResponse(response);
    }

    public void receiveMessage(GetScanStatsMessage message) {
        logEntering(message);

        // Get the scan stats
        ScanStats scanStats = getBackupController().getScanStats();

        // Send a scan stats message
        if (scanStats != null) {
            sendScanStats(message, scanStats);
        } else {
            log.warning("No scan stats!");
        }
    }

    /**
     * Shared with the backup controller, which can push scan stats with a null message outside of
     * a request.
     */
    public void sendScanStats(IMessage message, ScanStats scanStats) {

        // Send a scan stats message
        sendMessage(message, new ScanStatsMessage(scanStats));
    }

    public void receiveMessage(GetBackupStatsMessage message) {
        logEntering(message);

        // Get the backup stat(s)
        if (message.getTargetId() > 0) {
            BackupClientV1 target = getBackupController().getBackupClientV1(message.getTargetId());
            if (target == null) {
                log.finer("Unable to get backup stats, unknown targetId=" + message.getTargetId() + ". ");
                return;
            }
            sendBackupStats(message, target);
        } else {
            List targets = getBackupController().getBackupClientsV1();
            for (Iterator iter = targets.iterator(); iter.hasNext();) {
                BackupClientV1 target = (BackupClientV1) iter.next();
                sendBackupStats(message, target);
            }
        }
    }

    /**
     * Sends every backup entity's stats, clients and sources alike, with a null message.
     */
    public void sendAllBackupStats() {
        List<IBackupEntity> entities = getBackupController().getBackupEntities();
        for (IBackupEntity entity : entities) {
            sendBackupStats(null, entity);
        }
    }

    public void sendBackupStats(IMessage message, IBackupEntity entity) {

        // Send a backup stats message
        BackupStats stats = entity.getStats();
        sendMessage(message, new BackupStatsMessage(stats));
    }

    public void receiveMessage(GetSourceBackupStatsMessage message) {
        logEntering(message);

        // Get the backup stat(s)
        long sourceId = message.getSourceId();
        // Same rule for the source side: a positive id gives one SourceBackupStatsMessage, zero or
        // negative gives one per known source, and an unknown id gives nothing.
        if (sourceId > 0) {
            BackupServerV1 source = getBackupController().getBackupSource(sourceId);

            if (source == null) {
                log.finer("Unable to get backup stats, unknown sourceId=" + sourceId + ". ");
                return;
            }
            BackupStats stats = source.getStats();
            sendResponse(message, new SourceBackupStatsMessage(stats));
        } else {
            List sources = getBackupController().getBackupSources();
            for (Iterator iter = sources.iterator(); iter.hasNext();) {
                BackupServerV1 source = (BackupServerV1) iter.next();
                BackupStats stats = source.getStats();

                // Send a backup stats message
                sendResponse(message, new SourceBackupStatsMessage(stats));
            }
        }
    }

    public void receiveMessage(GetBackupStatsSummaryMessage message) {
        logEntering(message);
        // Send a backup stats summary message
        sendResponse(message, new BackupStatsSummaryMessage(getBackupController().getBackupStatsSummary()));
    }

    /**
     * Every path, including the early returns for upgrading and already-authorized, goes through
     * the finally block, so this request always gets a response. When the CPC request was sent,
     * the finally still sends the object that was passed to sendCPCPasswordSaltRequestMessage.
     */
    public void receiveMessage(PasswordSaltRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        PasswordSaltResponseMessage response = new PasswordSaltResponseMessage();
        try {

            // Fail if upgrading
            if (app.isUpgrading()) {
                response.addError(CPErrors.Global.UPGRADING);
                return;
            }

            // Verify if already authenticated
            if (app.getModel().isAuthorized()) {
                String password = app.getModel().getPassword();
                assert (LangUtils.hasValue(password));
                User user = app.getModel().getSocial().getMyUser();
                String email = user.getEmail();
                byte[] salt = StringHasher.C42.getSalt(password);
                boolean ldap = user.isLdap();
                response.setPasswordSalt(email, salt, ldap);
                return;
            }

            // Handle authorized servers
            Computer cpc = app.getCPC();
            // A client-supplied server address that differs, ignoring case, from the current CPC
            // address replaces the authority address and is saved. notifyObservers then makes
            // modelChanged rebroadcast the social data with the new address.
            if (LangUtils.hasValue(msg.getServerAddress()) && !cpc.getFullAddress().equalsIgnoreCase(msg.getServerAddress())) {
                AuthorityLocation auth = app.getConfig().servicePeer.authority.getValue();
                auth.setAddress(msg.getServerAddress());
                app.saveConfig();
                // update computer in social network
                cpc.setAddress(auth.getFullAddress());
                app.getModel().getSocial().notifyObservers();
            }

            // A false result means the request could not be sent to the CPC, which becomes
            // CPC_UNAVAILABLE with the CPC's address as the error argument.
            boolean result = app.getPeer().sendCPCPasswordSaltRequestMessage(msg.getUsername(), response);

            if (!result) {
                response.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
            } else {
                return;
            }
        } catch (Throwable e) { // Catch everything to ensure a response
            log.log(Level.WARNING, e.toString(), e);
            response.addError(CPErrors.Global.SYSTEM);
        } finally {
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    }

    /**
     * Validates locally, then either confirms an already-authorized user against the stored hash
     * or passes the login or registration to the CPC peer. The finally block sends nothing; every
     * response is sent inside the try, and a successful peer call sends none from here.
     */
    public void receiveMessage(LoginRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        LoginResponseMessage response = new LoginResponseMessage();
        try {

            // A registration without its own key uses the registration key stored in the authority
            // config.
            if (msg.isRegister() && !LangUtils.hasValue(msg.getRegistrationKey())) {
                String regKey = app.getConfig().servicePeer.authority.getValue().getRegistrationKey();
                msg.setRegistrationKey(regKey);
            }

            String email = msg.getUsername();
            // Validation errors build up instead of returning at once; they are all sent together
            // at the check below.
            if (!LangUtils.hasValue(email) || !LangUtils.hasValue(msg.getPassword())) {
                response.addError(CPErrors.Global.SYSTEM);
            }

            if (msg.isRegister()) {
                // For a channel-partner install, registration skips the email-format and name
                // checks; the password rule still applies.
                if (!app.getConfig().channelPartner.getValue()) {
                    if (LangUtils.hasValue(email) && !EmailRule.isValidEmail(email)) {
                        response.addError(CPErrors.Global.SYSTEM);
                    }
                    if (!LangUtils.hasValue(msg.getFirstName()) || !LangUtils.hasValue(msg.getLastName())) {
                        response.addError(CPErrors.Global.SYSTEM);
                    }
                }

                if (!CPValidation.isValidPassword(msg.getPassword())) {
                    response.addError(CPErrors.Global.SYSTEM);
                }
            }

            // not connected to the CP Central
            IComputer.DisconnectedCode dcode = app.getPeer().getDisconnectedCode(app.getCPC().getGuid());
            // Any error disconnect code from the CPC blocks login. NEW_VERSION becomes
            // CPC_VERSION_NEW; every other error code becomes CPC_VERSION_OLD.
            if (CPRule.isErrorDisconnectCode(dcode)) {
                if (dcode.equals(IComputer.DisconnectedCode.NEW_VERSION)) {
                    response.addError(CPErrors.Login.CPC_VERSION_NEW, app.getCPC().getFullAddress());
                } else {
                    response.addError(CPErrors.Login.CPC_VERSION_OLD, app.getCPC().getFullAddress());
                }
            }

            if (!response.isSuccess()) {
                // Do not try to login because errors were already found
                sendResponse(msg, response);
                return;
            }

            // Verify password if already authorized
            if (app.getModel().isAuthorized() && LangUtils.hasValue(app.getModel().getPassword())) {
                boolean ldap = app.getModel().getSocial().getMyUser().isLdap();
                if (!ldap && app.getModel().isPasswordMatch(msg.getPassword())) {
                    // password matches the stored one
                    sendResponse(msg, response);

                    if (app.getModel().isLoginDeferred()) {
                        app.getModel().setLoginDeferred(false);
                        app.getModel().save();
                        log.config("ServiceModel.loginDeferred=false");
                    }
                    return;
                } else if (!app.getPeer().isCPCConnected()) {
                    response.addError(CPErrors.Login.INCORRECT_LOGIN_PASSWORD);
                    sendResponse(msg, response);
                    return;
                }
            }

            // Handle authorized servers
            Computer cpc = app.getCPC();
            // Same server-address update as in the password-salt handler, done before contacting
            // the peer so the login goes to the new address.
            if (LangUtils.hasValue(msg.getServerAddress()) && !cpc.getFullAddress().equalsIgnoreCase(msg.getServerAddress())) {
                AuthorityLocation auth = app.getConfig().servicePeer.authority.getValue();
                auth.setAddress(msg.getServerAddress());
                app.saveConfig();
                // update computer in social network
                cpc.setAddress(auth.getFullAddress());
                app.getModel().getSocial().notifyObservers();
            }

            CPErrors.Error error = null;
            if (msg.isRegister()) {
                // The original message is passed to register and login so the peer side can answer
                // this UI session itself; a null error means that answer is on its way and nothing
                // is sent here.
                error = app.getPeer().register(msg.getFirstName(), msg.getLastName(), msg.getUsername(), msg.getPassword(), msg.getRegistrationKey(), msg);
            } else {
                error = app.getPeer().login(msg.getUsername(), msg.getPassword(), msg);
            }

            if (error != null) {
                response.addError(error);
                sendResponse(msg, response);
            } else {
                return;
            }
        } finally {
            // Runs on every exit, including the success paths that send nothing here. When the
            // response has no errors and auto-login is on, the model's current password hash is
            // stored as the auto-login hash and saved.
            if (response.isSuccess()) {
                ServiceUIConfig config = app.getConfig().serviceUI;
                if (config.autoLogin.getValue()) {
                    config.autoLoginPasswordHash.setValue(app.getModel().getPassword());
                    app.saveConfig();
                }
            }
            logUserActionResponse(response);
        }
    }

    // Save the user home
    private void storeUserHome(String userHome) {
        // Collects changes and saves the config at most once at the end, and only when something
        // changed.
        boolean saveConfig = false;

        ServiceConfig sc = app.getConfig();
        // Save the users home path if needed and if it exists
        boolean valid = false;
        // "Unknown" is the marker for an unusable home. A path that does not exist is replaced
        // with it and counts as not valid, so it is never added as a backup path.
        if (!"Unknown".equals(userHome)) {
            File homeDir = new File(userHome);
            valid = homeDir.exists();
            if (!valid) {
                log.warning("User home does not exist, setting as Unknown!  userHome=" + userHome);
                userHome = "Unknown";
            }
        }
        // The user home is stored only when the config has none yet; a later, different home does
        // not overwrite it.
        boolean needsUserHome = !LangUtils.hasValue(sc.userHome.getValue());
        if (needsUserHome) {
            saveConfig = true;
            log.info("Setting userHome = " + userHome);
            sc.userHome.setValue(userHome);
        }

        // Set the users home as the default backup path if needed and if it exists
        PathSet backupPaths = sc.serviceBackup.backup.backupPaths.pathSet.getValue();
        // A default selection is applied only when nothing is selected and the user has not
        // cleared the selection, so an empty choice made on purpose is kept.
        boolean needsDefaultPath = (backupPaths.getTopLevelPaths().size() == 0 && !backupPaths.isCleared());
        if (needsDefaultPath) {
            saveConfig = true;
            if (valid) {
                log.info("No default backup path, using " + userHome);
                sc.serviceBackup.backup.backupPaths.pathSet.addPath(new Path(userHome, true));
            } else {
                log.info("Unknown user home, setting backup paths as cleared.");
                // Marking the selection cleared makes later calls skip this branch, so an unknown
                // home does not cause repeated attempts.
                sc.serviceBackup.backup.backupPaths.pathSet.getValue().setCleared(true);
            }
            // The backup sets are rebuilt after either outcome, so the controller works from the
            // new selection.
            getBackupController().getBackupSetsManager().updateBackupSets();
        }

        if (saveConfig) {
            sc.save();
        }
    }

    public void receiveMessage(GetConfigRequestMessage msg) {
        sendConfigResponse(msg);
    }

    /**
     * Called with null from SaveDestination and SaveFriend to push the refreshed config after a
     * save. A conversion failure still sends a response, carrying SYSTEM and no XML.
     */
    public void sendConfigResponse(IMessage requestMessage) {
        GetConfigResponseMessage response = new GetConfigResponseMessage();
        try {
            String xml = app.getConfig().toXmlString();
            response.setConfigXml(xml);
        } catch (Exception e) {
            DebugException de = new DebugException("Unable to convert ServiceConfig to XML.", e);
            log.log(Level.WARNING, "" + de.getMessage(), de);
            response.addError(CPErrors.Global.SYSTEM);
        }
        sendMessage(requestMessage, response);
    }

    public void receiveMessage(UpdateConfigRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        // The same props instance is passed to both fromXml calls and to the final toXmlString, so
        // the XML sent back is written with the same properties object used to read the client's
        // XML.
        ConfigProperties props = new ConfigProperties();

        ServiceConfig config = app.getConfig();
        // The old backup listen location is captured before anything is applied, for the
        // comparison below.
        ILocation oldBackupLocation = config.getLocation();

        UpdateConfigResponseMessage response = new UpdateConfigResponseMessage();
        try {
            String xml = msg.getConfigXml();

            // check the backup listen address if that property changed
            ServiceConfig newConfig = new ServiceConfig();
            newConfig.fromXml(config.toXmlString()); // first load ALL params
            newConfig.fromXml(xml, props);
            ILocation newBackupLocation = newConfig.getLocation();
            // Only when backup listening is on and the address changed is the new address tried by
            // starting and at once stopping a throwaway UIServer on it; a bind failure gives
            // LOCATION_BIND_FAILED and leaves the live config untouched.
            if (newConfig.servicePeer.listenForBackup.getValue() && !oldBackupLocation.getFullAddress().equals(newBackupLocation.getFullAddress())) {
                try {
                    MessageProvider mp = new MessageProvider();
                    UIServer server = new UIServer(mp, null, newBackupLocation);
                    server.start();
                    server.stop();
                } catch (IOException e) {
                    log.warning("Unable to change backup listen port, something else is already bound to the port " + newBackupLocation.getPort());
                    response.addError(CPErrors.PreferencesPanel.LOCATION_BIND_FAILED);
                }
            }

            // The live config changes only when the bind check passed. The path set's OS is then
            // set to this system's, and the auto-login hash follows the auto-login setting: copied
            // from the model when enabled, cleared when disabled.
            if (response.isSuccess()) {
                // update most of the properties
                config.fromXml(xml, props);
                config.serviceBackup.backup.backupPaths.pathSet.getValue().setOs(SystemProperties.getOs());
                if (config.serviceUI.autoLogin.getValue()) {
                    String modelPasswordHash = app.getModel().getPassword();
                    config.serviceUI.autoLoginPasswordHash.setValue(modelPasswordHash);
                } else {
                    config.serviceUI.autoLoginPasswordHash.setValue(null);
                }

                config.save(true);
                HistoryLogger.info(UIController.class.getSimpleName() + ".configSaved");
            }
        } catch (Exception e) {
            DebugException de = new DebugException("Unable to update config.", e);
            log.log(Level.WARNING, "" + de.getMessage(), de);
            response.addError(CPErrors.Global.SYSTEM);
        }
        // send back the results/updated values
        try {
            // The reply always carries the live config as XML. After a failure it shows the values
            // still in effect, so the client can reset its fields.
            String newXml = config.toXmlString(props);
            response.setConfigXml(newXml);
        } catch (Exception e) {
            log.log(Level.WARNING, e.toString(), e);
        }
        sendResponse(msg, response); // reply regardless of config save
        logUserActionResponse(response);
        // update the peer configuration
        if (response.isSuccess()) {
            app.getPeer().sendCPCStoreConfig();
        }
    }

    public void receiveMessage(GetFreeSpaceMessage message) {
        logUserActionRequest(message);

        // On any failure the response still goes out, carrying 0 free bytes for the path.
        Path path = message.getPath();
        long freeSpace = 0;
        try {
            freeSpace = DiskSpace.getFreeSpace(new File(path.getSafePath()));
        } catch (Exception e) {
            log.log(Level.WARNING, "Exception getting free space for path=" + path + ", " + e, e);
        }

        GetFreeSpaceResponseMessage response = new GetFreeSpaceResponseMessage(path, freeSpace);
        sendResponse(message, response);
    }

    private static void logEntering(IServiceMessage message) {
        log.entering("UIController", "receiveMessage", new Object[] { message });
    }

    public void receiveMessage(GetRestoreStatsMessage message) {
        logEntering(message);
        // The local case answers only when the source is running a restore job; the remote case
        // only when the target has one. In every other case, including null stats, no reply is
        // sent.
        if (message.getTargetId() == app.getGuid()) {
            BackupServerV1 source = getBackupController().getBackupSource(message.getSourceId());
            if (source != null && source.isRestoreJob()) {
                RestoreStats stats = source.getLocalRestoreStats();
                if (stats != null) {
                    sendResponse(message, new RestoreStatsMessage(stats));
                }
            }
        } else {
            BackupClientV1 target = getBackupController().getBackupClientV1(message.getTargetId());
            if (target != null && target.getRestoreJob() != null) {
                RestoreStats stats = target.getRemoteRestoreStats();
                if (stats != null) {
                    sendResponse(message, new RestoreStatsMessage(stats));
                }
            }
        }
    }

    /**
     * Replies with a fixed six-token list, so a client can check a round trip of a message that
     * carries a list.
     */
    public void receiveMessage(TestRepeatMessage message) {
        List<String> tokens = new ArrayList<String>();
        tokens.add("one");
        tokens.add("two");
        tokens.add("three");
        tokens.add("four");
        tokens.add("five");
        tokens.add("six");
        TestRepeatMessage rmsg = new TestRepeatMessage(tokens);
        sendResponse(message, rmsg);
    }

    /**
     * Broadcast version of the license state; replaceDevice also calls it, and the status query
     * embeds the same message in its reply.
     */
    public void sendComputerLicense(boolean updateConfigPassword) {
        log.entering("UIController", "sendComputerLicense");
        UpdateLicenseMessage response = buildLicenseMessage(updateConfigPassword);
        sendBroadcast(response);
    }

    private UpdateLicenseMessage buildLicenseMessage(boolean updateConfigPassword) {
        // Build the license message with the current license, authentication state and password flags
        ILicense lic = app.getModel().isAuthorized() ? app.getModel().getLicense() : null;
        boolean authenticated = app.getModel().isAuthenticated();
        UpdateLicenseMessage licMsg = new UpdateLicenseMessage();
        licMsg.setAuthenticated(authenticated);
        licMsg.setLicense(lic);
        licMsg.setPassword(app.getModel().getPassword());
        licMsg.setUpdateConfigPassword(updateConfigPassword);
        // Reports whether the keys use a private data password, so the UI knows which password
        // prompts to show.
        licMsg.setDataPassword(app.getModel().getKeys().isPrivateDataPassword());
        return licMsg;
    }

    public void receiveMessage(ChangePasswordMessage msg) {
        log.entering("UIController", "receiveMessage");
        logUserActionRequest(msg);
        ChangePasswordResultMessage response = new ChangePasswordResultMessage();
        // The session id goes to the peer with the change so the outcome can be routed back to
        // this session. Only an immediate error is answered here; otherwise this method sends
        // nothing.
        CPErrors.Error error = app.getPeer().changePassword(msg.getCurrentPasswordHash(), msg.getNewPassword(), msg.getSession().getSessionId());
        if (error != null) {
            response.addError(error);
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    }

    /**
     * Called by the three models registered in the constructor. Alerts broadcast the list and a
     * count of 1 or 0 for a new desktop alert; social changes resend users, computers and usages;
     * restore-queue changes broadcast the job list.
     */
    public void modelChanged(Model model) {
        log.entering("UIController", "modelChanged");
        if (model instanceof AlertModel) {
            AlertModel alerts = app.getModel().getAlerts();
            sendBroadcast(new AlertListMessage(alerts.list(), alerts.isNewAlert()));
            // The count here ignores whether a desktop client is connected, unlike the
            // AlertRequest reply, which gives 0 while "CPD" is connected.
            sendBroadcast(new AlertCountMessage(alerts.isNewDesktopAlert() ? 1 : 0));
        } else if (model instanceof SocialNetworkModel) {
            sendSocial(null);
        } else if (model instanceof RestoreJobQueue) {
            sendRestoreJobs(null);
        }
    }

    public void receiveMessage(AlertRemoveMessage msg) {
        log.entering("UIController", "receiveMessage");
        logUserActionRequest(msg);
        // Removing an alert also clears the new-alert flag and saves. notifyObservers then
        // rebroadcasts the list through modelChanged, which is the only answer the client gets.
        app.getModel().getAlerts().remove(msg.getId());
        app.getModel().getAlerts().clearNewAlert();
        app.getModel().save();
        app.getModel().getAlerts().notifyObservers();
    }

    public void receiveMessage(AlertRequestMessage msg) {
        AlertModel alerts = app.getModel().getAlerts();
        sendResponse(msg, new AlertListMessage(alerts.list(), alerts.isNewAlert()));
        // A desktop alert is reported only when no "CPD" session is connected; with the desktop
        // open the count is 0.
        boolean showDesktopAlert = !isConnected("CPD") && alerts.isNewDesktopAlert();
        sendResponse(msg, new AlertCountMessage(showDesktopAlert ? 1 : 0));
    }

    public void receiveMessage(CommandMessage msg) {
        logUserActionRequest(msg);
        String commandFlat = msg.getCommand();
        if (!LangUtils.hasValue(commandFlat)) {
            return;
        }
        // Commands are split on commas after trimming the whole string only. "a,b" runs "a" then
        // "b", while "a, b" passes " b" with its leading space to runCommand.
        final String[] split = commandFlat.trim().split("[,]");
        List<String> commands = Arrays.asList(split);
        List<CommandResult> results = new ArrayList<CommandResult>();
        for (Iterator iter = commands.iterator(); iter.hasNext();) {
            String cmd = (String) iter.next();
            // Results from every command are collected in order into one list, so the client gets
            // a single CommandResponseMessage for the whole line.
            results.addAll(app.runCommand(cmd));
        }
        sendResponse(msg, new CommandResponseMessage(results)); // the results go back to the asking desktop
    }

    public void receiveMessage(StopServiceMessage msg) {
        // Calls the static CPService.stop directly, with no reply to the client.
        CPService.stop();
    }

    public void receiveMessage(ExitingMessage msg) {
        log.info("UIClient exited normally.");
        // Marks the session as closed by the client itself, a flag recorded on the session
        // alongside the app code.
        msg.getSession().put(UISession.Property.DISCONNECT_NORMALLY, Boolean.TRUE);
        String ac = (String) msg.getSession().get(UISession.Property.APP_CODE);
        boolean cpdExited = LangUtils.hasValue(ac) && ac.equals("CPD");
        // The "still running" tray popup is shown at most once: only when the desktop client exits
        // while a tray ("CPT") is connected and the STILL_RUNNING tip has not been recorded yet.
        // The tip is recorded and saved straight after the broadcast.
        if (cpdExited) {
            // Send a StillRunning to show if needed
            boolean cptConnected = isConnected("CPT");
            boolean firstTime = !app.getConfig().helpNovice.is(HelpNovice.STILL_RUNNING);
            if (cptConnected && firstTime) {
                sendBroadcast(new TrayPopupMessage(TrayPopupMessage.Popup.STILL_RUNNING));
                app.getConfig().helpNovice.add(HelpNovice.STILL_RUNNING);
                app.saveConfig();
            }
        }
    }

    public void receiveMessage(FriendInviteMessage msg) {
        logUserActionRequest(msg);
        // Needs a CPC connection (connectCPC with false). Without one the client gets
        // CPC_UNAVAILABLE at once; with one, the invite goes to the CPC with the session id as
        // context, and the reply is sent when the CPC answers.
        RemotePeer cpc = app.getPeer().connectCPC(false);
        if (cpc == null) {
            FriendInviteResponseMessage response = new FriendInviteResponseMessage();
            response.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
            sendResponse(msg, response);
            logUserActionResponse(response);
            return;
        }

        CPCFriendInviteMessage cpcMsg = new CPCFriendInviteMessage(msg.getName(), msg.getEmail(), msg.getSubject(), msg.getBody(), msg.isOffer());
        app.getPeer().sendRequest(cpc, cpcMsg, Long.valueOf(msg.getSession().getSessionId()));
    }

    /**
     * Applies up to three independent changes in order: manifest location, computer config, and
     * the destination record at the CPC. Every exit goes through the finally block, which replies
     * with sendReply, so exactly this response object is the final answer.
     */
    public void receiveMessage(SaveDestinationMessage msg) {
        logUserActionRequest(msg);
        SaveDestinationResponseMessage response = new SaveDestinationResponseMessage();
        try {
            // Update manifest storage path (as needed)
            String newManifestPath = msg.getManifestPath();
            if (LangUtils.hasValue(newManifestPath)) {
                ComputerConfig currentComputerConfig = app.getConfig().socialNetwork.computerConfigs.get(msg.getGuid());
                String currentManifestPath = currentComputerConfig.manifestPath.getValue();
                // A manifest move is considered only when the new path differs from the stored
                // one. It must be an existing, readable and writable directory that also passes a
                // write test, or the request ends with INVALID_MANIFEST_PATH before any other
                // change.
                if (!newManifestPath.equals(currentManifestPath)) {
                    File file = new File(newManifestPath);
                    if (!FileUtility.isDirectory(file) || !file.exists() || !file.canRead() || !file.canWrite()) {
                        response.addError(CPErrors.Global.INVALID_MANIFEST_PATH);
                        return;
                    }
                    try {
                        WriteAccessTest test = new WriteAccessTest(newManifestPath);
                        test.performTest();
                    } catch (Throwable e) {
                        response.addError(CPErrors.Global.INVALID_MANIFEST_PATH);
                        return;
                    }
                    // The move runs as a copy job; its CopyJobResponseMessage is sent straight
                    // away, before the final response, so the UI can track progress.
                    SourceManifestCopyJob job = getBackupController().moveSourceManifest(msg.getGuid(), newManifestPath, msg.isConfirmChangeLocation());
                    // respond with copy queue message
                    CopyJobResponseMessage jobMsg = new CopyJobResponseMessage();
                    jobMsg.setJob(job);
                    sendMessage(msg, jobMsg);
                }
            }

            // Save computer config changes (as supplied)
            ComputerConfig computerConfig = msg.getConfig();
            // A supplied computer config replaces the stored one and is saved. The refreshed
            // config is then sent with a null request, and the CPC is asked to store it.
            if (computerConfig != null) {
                app.getConfig().socialNetwork.computerConfigs.replace(computerConfig);
                app.getConfig().save(true);
                sendConfigResponse(null);
                // update the peer configuration
                app.getPeer().sendCPCStoreConfig(true, null);
            }

            // Save central computer changes (as supplied)
            Computer destination = msg.getDestination();
            if (destination == null) {
                return;
            }

            // Stop using the backup target when the destination is no longer a target
            if (!destination.isTarget()) {
                BackupClientV1 target = getBackupController().getBackupClientV1(destination.getGuid());
                if (target != null) {
                    target.setUsingForBackup(destination.isTarget(), true);
                }
            }

            // As in the other CPC forwards, false means the save could not be sent and becomes
            // CPC_UNAVAILABLE; true returns, and the finally block still sends the response.
            boolean result = app.getPeer().sendCPCSaveComputerMessage(destination, response);
            if (!result) {
                response.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
            } else {
                return;
            }
        } catch (Throwable e) {
            log.log(Level.WARNING, e.getMessage(), e);
            response.addError(CPErrors.Global.SYSTEM);
        } finally {
            sendReply(msg, response);
            logUserActionResponse(response);
        }
    }

    /**
     * Same structure as SaveDestination for a friend: validate a changed manifest path, replace
     * and save the user config, then send the friend record to the CPC. The finally block always
     * replies.
     */
    public void receiveMessage(SaveFriendMessage msg) {
        logUserActionRequest(msg);
        SaveFriendResponseMessage response = new SaveFriendResponseMessage();
        try {

            // Save friend config changes (as supplied)
            UserConfig userConfig = msg.getConfig();
            if (userConfig != null) {

                // Set data manifest storage path (as needed)
                String newManifestPath = msg.getConfig().manifestPath.getValue();
                UserConfig currentUserConfig = app.getConfig().socialNetwork.userConfigs.get(msg.getUserId());
                String currentManifestPath = currentUserConfig.manifestPath.getValue();
                if (!newManifestPath.equals(currentManifestPath)) {
                    File file = new File(newManifestPath);
                    // The path checks match those for destinations. Unlike SaveDestination, no
                    // manifest data is moved here; only the new path is saved with the config.
                    if (!FileUtility.isDirectory(file) || !file.exists() || !file.canRead() || !file.canWrite()) {
                        response.addError(CPErrors.Global.INVALID_MANIFEST_PATH);
                        return;
                    }
                    try {
                        WriteAccessTest test = new WriteAccessTest(newManifestPath);
                        test.performTest();
                    } catch (Throwable e) {
                        response.addError(CPErrors.Global.INVALID_MANIFEST_PATH);
                        return;
                    }
                }

                // Set from msg
                app.getConfig().socialNetwork.userConfigs.replace(userConfig);
                app.getConfig().save(true);
                sendConfigResponse(null);
                // update the peer configuration
                app.getPeer().sendCPCStoreConfig(true, null);
            }

            // Save central friend changes (as supplied)
            if (msg.getUser() == null) {
                return;
            }

            boolean result = app.getPeer().sendCPCSaveFriendMessage(msg.getUser(), response);
            if (!result) {
                response.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
            } else {
                return;
            }
        } catch (Throwable e) {
            log.log(Level.WARNING, e.getMessage(), e);
            response.addError(CPErrors.Global.SYSTEM);
        } finally {
            sendReply(msg, response);
            logUserActionResponse(response);
        }
    }

    public void receiveMessage(RemoveFriendMessage msg) {
        logUserActionRequest(msg);
        RemotePeer cpc = app.getPeer().connectCPC(false);
        if (cpc == null) {
            // The unavailable error is sent as a SaveFriendResponseMessage, the same response type
            // used when saving a friend.
            SaveFriendResponseMessage response = new SaveFriendResponseMessage();
            response.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
            sendResponse(msg, response);
            logUserActionResponse(response);
            return;
        }

        // Only the user id is forwarded; the session id travels as context so the CPC's answer can
        // be routed back to this session.
        CPCRemoveFriendMessage cpcMsg = new CPCRemoveFriendMessage(msg.getUserId());
        app.getPeer().sendRequest(cpc, cpcMsg, Long.valueOf(msg.getSession().getSessionId()));
    }

    public void receiveMessage(AccountMessage msg) {
        logUserActionRequest(msg);
        RemotePeer cpc = app.getPeer().connectCPC(false);
        if (cpc == null) {
            AccountResponseMessage response = new AccountResponseMessage();
            response.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
            sendResponse(msg, response);
            logUserActionResponse(response);
            return;
        }

        // Forwards the user, license key and transfer flag to the CPC; as with the other forwards,
        // the answer is sent when the CPC replies.
        CPCAccountMessage cpcMsg = new CPCAccountMessage(msg.getUser(), msg.getLicenseKey(), msg.isTransferAllowed());
        app.getPeer().sendRequest(cpc, cpcMsg, Long.valueOf(msg.getSession().getSessionId()));
    }

    public void sendUpgradingMessage(Long latestVersion) {
        log.entering("UIController", "sendUpgradingMessage", latestVersion);

        // Copy the upgrade dependencies before announcing the upgrade
        if (UpgradeSupport.copyDependencies()) {

            // A null version is sent as an empty string, so clients always receive a string.
            String latestVersionString = latestVersion == null ? "" : latestVersion.toString();
            sendBroadcast(new UpgradingMessage(latestVersionString));
            // Give the UpgradingMessage time to reach the clients
            try {
                // Same short pause as in stop, so the broadcast can reach clients before the
                // upgrade proceeds.
                Thread.sleep(250);
            } catch (InterruptedException e) {
            }
        } else {
            log.warning("Failed to copy upgrade dependencies!");
        }
    }

    public void receiveMessage(PingRequestMessage msg) {
        // Echoes the client's text back unchanged.
        sendResponse(msg, new PingResponseMessage(msg.getMessage()));
    }

    /**
     * With a request the job list is sent as a direct reply, and reply failures are ignored. With
     * null, as modelChanged passes, it is broadcast to every session.
     */
    public void sendRestoreJobs(RestoreJobsRequestMessage msg) {
        RestoreJobsResponseMessage response = new RestoreJobsResponseMessage();
        response.setJobs(app.getModel().getRestoreQueue().list());
        if (msg != null) {
            try {
                msg.reply(response);
            } catch (MessageException e) {
            }
        } else {
            sendBroadcast(response);
        }
    }

    public void receiveMessage(RestoreJobsRequestMessage msg) {
        sendRestoreJobs(msg);
    }

    public void receiveMessage(CopyJobRequestMessage msg) {
        // Job id 0 means all jobs: one CopyJobResponseMessage per non-null job in the copy queue.
        // A specific id that is not found sends nothing.
        if (msg.getJobId() == 0) { // get all
            List<CopyJob> jobs = app.getModel().getCopyQueue().list();
            for (CopyJob j : jobs) {
                if (j != null) {
                    CopyJobResponseMessage jobMsg = new CopyJobResponseMessage();
                    jobMsg.setJob(j);
                    sendMessage(msg, jobMsg);
                }
            }
        } else {
            CopyJob job = app.getModel().getCopyQueue().getJob(msg.getJobId());
            if (job != null) {
                CopyJobResponseMessage jobMsg = new CopyJobResponseMessage();
                jobMsg.setJob(job);
                sendMessage(msg, jobMsg);
            }
        }
    }

    public void receiveMessage(CopyJobCancelRequestMessage msg) {
        logUserActionRequest(msg);
        // The job returned by cancel is saved with the model and sent through the service's UI
        // with a null request, and this request gets no direct reply.
        CopyJob job = app.getModel().getCopyQueue().cancel(msg.getJobId());
        app.getModel().save();
        CopyJobResponseMessage jobMsg = new CopyJobResponseMessage();
        jobMsg.setJob(job);
        app.getUI().sendMessage(null, jobMsg);
        logUserActionResponse(jobMsg);
    }

    public void receiveMessage(ComputerConnectRequestMessage msg) {
        // Asks the peer layer to connect to the computer, then replies with the social data, which
        // shows the connection state as known right now.
        app.getPeer().connect(msg.getGuid());
        sendSocial(msg);
    }

    public void receiveMessage(CreateFolderRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);
    }

    public void receiveMessage(LoadRemotePathRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        // With isParentPaths the answer holds every root and its children, then each ancestor of
        // the requested path with its children, so the client can open the tree at that path in
        // one round trip; otherwise only the children of the path itself.
        String currentPath = msg.getPath();
        List<RemotePath> paths = new ArrayList<RemotePath>();
        if (msg.isParentPaths()) {
            // Add local rootPaths
            List<Volume> rootFiles = RootPaths.getRootFiles();
            boolean isMac = SystemProperties.isOs(Os.Macintosh);
            for (Volume rootFile : rootFiles) {
                RemotePath rootPath = isMac
                        ? new MacRootRemotePath(rootFile.getName(), rootFile.getRootDir())
                        : new RemotePath(rootFile.getRootDir().getAbsolutePath(), true);
                rootPath.setExists(true);
                // The list deduplicates with contains, which depends on RemotePath equality and
                // costs a linear scan for each addition.
                if (!paths.contains(rootPath)) {
                    paths.add(rootPath);
                    addChildren(new File(rootPath.getComparePath()), msg.getFilter(), paths);
                }
            }

            // Walks from the requested path up to its filesystem root through getParent. A level
            // that does not exist or cannot be read is skipped, but the walk still goes on upward.
            while (LangUtils.hasValue(currentPath)) {
                File file = new File(currentPath);
                if (file.exists() && file.canRead()) {
                    assert (file != null);
                    assert (file.isDirectory());

                    // Mac Volumes Root
                    if ("/Volumes/".equals(Path.getComparePath(file.getAbsolutePath(), true))) {
                        // filter this specific path as a parent
                        currentPath = file.getParent();
                        continue;
                    }
                    // For "/Users/a/docs" the ancestors come after the roots, deepest first:
                    // "/Users/a/docs", "/Users/a", "/Users", each followed by its children; "/" is
                    // already present from the roots and is skipped.
                    RemotePath path = new RemotePath(file.getAbsolutePath(), true);
                    path.setExists(true);
                    if (!paths.contains(path)) {
                        paths.add(path);
                        addChildren(file, msg.getFilter(), paths);
                    }
                }
                currentPath = file.getParent();
            }
        } else {
            File file = new File(currentPath);
            addChildren(file, msg.getFilter(), paths);
        }

        LoadRemotePathResponseMessage response = new LoadRemotePathResponseMessage(paths);
        sendResponse(msg, response);
        logUserActionResponse(response);
    }

    /**
     * A null filter lists every entry, following File.listFiles. Children that no longer exist,
     * cannot be read or are the "/Volumes/" container are left out, and entries already in the
     * list are not added again.
     */
    private void addChildren(File file, FileFilter filter, List<RemotePath> paths) {
        if (file.exists() && file.canRead()) {
            File[] children = file.listFiles(filter);
            if (children != null) {
                for (File child : children) {
                    RemotePath childPath = new RemotePath(child);
                    // Mac Volumes Root
                    if (child.exists() && child.canRead() && !"/Volumes/".equals(childPath.getComparePath())) {
                        childPath.setExists(true);
                        if (!paths.contains(childPath)) {
                            paths.add(childPath);
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks a data password before asking the CPC to take it. Every failure ends with a response
     * to this client; success sends nothing here, and the CPC's answer is handled later using the
     * context passed along.
     */
    public void receiveMessage(DataPasswordRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        // Verify if we have a backup key
        if (app.getModel().getKeys().getBackupKey1() == null) {
            // No key to compare against, can't verify
            DataPasswordResponseMessage response = new DataPasswordResponseMessage();
            response.addError(CPErrors.Global.SYSTEM, app.getCPC().getFullAddress());
            sendResponse(msg, response);
            logUserActionResponse(response);
            return;
        }

        // Verify password only if not a private data password
        if (!msg.isPrivateDataPassword()) {
            // Verify password
            boolean valid = StringHasher.checkPassword(msg.getDataPassword(), app.getModel().getPassword());
            if (!valid) {
                DataPasswordResponseMessage response = new DataPasswordResponseMessage();
                response.addError(CPErrors.Global.SYSTEM, app.getCPC().getFullAddress());
                sendResponse(msg, response);
                logUserActionResponse(response);
                return;
            }
        }

        // Verify if CPC is connected
        RemotePeer cpc = app.getPeer().connectCPC(false);
        if (cpc == null) {
            DataPasswordResponseMessage response = new DataPasswordResponseMessage();
            response.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
            sendResponse(msg, response);
            logUserActionResponse(response);
            return;
        }

        ServiceKeys keys = app.getModel().getKeys();
        // the backup key is only passed for non-private data passwords
        SecurityKey key1 = !msg.isPrivateDataPassword() ? keys.getBackupKey1() : null;
        SecurityKey key2 = keys.getBackupKey1().buildEncryptedKey(msg.getDataPassword());

        // Send the data password and keys to the CP Central for validation
        CPCDataPasswordRequestMessage cpcMsg = new CPCDataPasswordRequestMessage(key1, key2, msg.isPrivateDataPassword());
        // The session id, key2 and the private flag travel as context, so the handler of the CPC's
        // reply can answer this session and store key2 only when the CPC accepts it.
        app.getPeer().sendRequest(cpc, cpcMsg, new Object[] { Long.valueOf(msg.getSession().getSessionId()), key2, msg.isPrivateDataPassword() });
    }

    /**
     * The data key as the desktop's restore reads it: how it is protected (the identity's key type), whether the backup
     * holds it, the key itself (none under a private password) and, under a private password, the secure data key
     * that password opens.
     */
    public void receiveMessage(SecurityKeyTypeRequestMessage msg) {
        logEntering(msg);
        final ComputerUniqueId id = app.getComputerUniqueId();
        final ServiceKeys keys = app.getModel().getKeys();
        // The secure data key is included only when the key type is PrivatePassword and a
        // protected key exists; in every other case the response carries null in its place.
        final boolean asked = id.getSecurityKeyType() == SecurityKeyType.PrivatePassword && keys.getBackupKey2() != null;
        sendResponse(msg, new SecurityKeyTypeResponseMessage(id.getSecurityKeyType(), keys.getBackupKey1() != null, id.getDataKey(),
                asked ? new SecureDataKey(keys.getBackupKey2().getBytes()) : null));
    }

    /**
     * Unlocks the backup key with a data password the user enters. The finally block always sends
     * the response: an empty one on success, INCORRECT_PASSWORD when decryption fails, or SYSTEM
     * on any throwable.
     */
    public void receiveMessage(UseDataPasswordRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        UseDataPasswordResponseMessage response = new UseDataPasswordResponseMessage();
        try {
            ServiceKeys keys = app.getModel().getKeys();
            if (keys.getBackupKey1() != null) {
                // We already have the key, let's not set it again
                assert (false) : "We shouldn't be receiving this message if we already have a backup key.";

                // When a backup key is already present, the missing-data-password alert is
                // removed, the model saved and observers notified, so the alert list is broadcast
                // again.
                app.getModel().getAlerts().remove(MissingDataPassword.GUID);
                app.getModel().save();
                app.getModel().getAlerts().notifyObservers();
                return;
            }

            // decryptBackupKey reports success as a boolean rather than throwing, so a wrong
            // password becomes INCORRECT_PASSWORD instead of SYSTEM.
            boolean success = getBackupController().decryptBackupKey(msg.getDataPassword());
            if (!success) {
                response.addError(CPErrors.UseDataPassword.INCORRECT_PASSWORD);
            }
        } catch (Throwable e) { // Catch everything to ensure a response
            log.log(Level.WARNING, e.toString(), e);
            response.addError(CPErrors.Global.SYSTEM);
        } finally {
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    }

    /**
     * Checks a data password for restoring this user's own archives or a friend's. A valid
     * password for a computer with no stored backup key also unlocks that key. The finally block
     * always sends the verification response.
     */
    public void receiveMessage(VerifyGuestDataPasswordRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        VerifyGuestDataPasswordResponseMessage response = new VerifyGuestDataPasswordResponseMessage(msg);
        try {
            BackupController bc = getBackupController();
            byte[] bytes;
            // For the user's own id the password opens backupKey2 directly. For another user the
            // backup controller looks up that user's data key, and a null result in either case
            // means the password is wrong.
            if (msg.getUserId() == app.getModel().getSocial().getMyUser().getUserId()) {
                // Verify our own stuff
                bytes = app.getModel().getKeys().getBackupKey2().getKey(msg.getDataPassword());
            } else {
                // Verify for any of our friends
                bytes = bc.getDataKey(msg.getUserId(), msg.getDataPassword());
            }
            if (bytes != null) {
                // It was a valid key
                ServiceKeys keys = app.getModel().getKeys();
                // A correct password also restores a missing backup key. On success an extra
                // UseDataPasswordResponseMessage is sent before the verification response, so the
                // client sees the key as in use.
                if (keys.getBackupKey1() == null) {
                    // None stored? Store it now
                    boolean key1Set = bc.decryptBackupKey(msg.getDataPassword());
                    if (key1Set) {
                        UseDataPasswordResponseMessage useResponse = new UseDataPasswordResponseMessage();
                        sendResponse(msg, useResponse);
                    }
                }
            } else {
                // dataPassword was invalid, exit with error...
                response.addError(CPErrors.Restore.INCORRECT_GUEST_PASSWORD);
            }
        } catch (Throwable e) { // Catch everything to ensure a response
            log.log(Level.WARNING, e.toString(), e);
            response.addError(CPErrors.Global.SYSTEM);
        } finally {
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    }

    /**
     * CPC forward with the usual rule: false gives CPC_UNAVAILABLE, any throwable gives SYSTEM,
     * and the finally block sends the response on every path. Unlike the neighbouring handlers,
     * neither request nor response is logged as a user action.
     */
    public void receiveMessage(WebLoginKeyRequestMessage msg) {
        logEntering(msg);
        WebLoginKeyResponseMessage response = new WebLoginKeyResponseMessage();
        try {
            boolean result = app.getPeer().sendCPCWebLoginKeyRequestMessage(response);
            if (!result) {
                response.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
            } else {
                return;
            }
        } catch (Throwable e) { // Catch everything to ensure a response
            log.log(Level.WARNING, e.toString(), e);
            response.addError(CPErrors.Global.SYSTEM);
        } finally {
            sendResponse(msg, response);
        }
    }

    public void receiveMessage(AddFriendDestinationRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        AddFriendDestinationResponseMessage response = new AddFriendDestinationResponseMessage();
        try {
            // Only the friend offer code is sent to the CPC; the same always-respond finally
            // pattern applies.
            boolean result = app.getPeer().sendCPCAddFriendDestinationRequestMessage(msg.getFriendOfferCode(), response);
            if (!result) {
                response.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
            } else {
                return;
            }
        } catch (Throwable e) { // Catch everything to ensure a response
            log.log(Level.WARNING, e.toString(), e);
            response.addError(CPErrors.Global.SYSTEM);
        } finally {
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    }

    public void receiveMessage(ResetBackupCodeRequestMessage msg) {
        logEntering(msg);
        logUserActionRequest(msg);

        ResetBackupCodeResponseMessage response = new ResetBackupCodeResponseMessage();
        try {
            // Same CPC forward pattern with no request data beyond the response object the peer
            // fills.
            boolean result = app.getPeer().sendCPCResetBackupCodeRequestMessage(response);
            if (!result) {
                response.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
            } else {
                return;
            }
        } catch (Throwable e) { // Catch everything to ensure a response
            log.log(Level.WARNING, e.toString(), e);
            response.addError(CPErrors.Global.SYSTEM);
        } finally {
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    }

}
