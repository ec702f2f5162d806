/*
 * Drives the desktop main window: it registers itself as the listener for the window, its panels
 * and the background service, turns user actions into service requests, and turns service replies
 * into updates of the AppModel and the panels. At startup it either opens the window at once for
 * login, or first sends a batch of load requests ending with a ping, whose echoed reply marks the
 * user logged in and opens the window. Many requests carry the UI event that caused them as
 * context, and the matching response handler checks that context's type to choose the panel that
 * shows the result. Three pollers track backup, scan and restore statistics, and the stats
 * handlers tell each poller which reply has arrived.
 */
package com.ixlatra.desktop.controllers;

import com.ixlatra.common.Computer;
import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.desktop.AppTimer;
import com.ixlatra.desktop.DesktopCommand;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.components.Location;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.components.RemoteDirectoryDialog;
import com.ixlatra.desktop.events.AlertMessageEvent;
import com.ixlatra.desktop.events.NextClickEvent;
import com.ixlatra.desktop.events.service.BackupStatsEvent;
import com.ixlatra.desktop.events.service.BackupStatsSummaryEvent;
import com.ixlatra.desktop.events.service.DisconnectedEvent;
import com.ixlatra.desktop.events.service.RestoreStatsEvent;
import com.ixlatra.desktop.events.service.ScanCompletedEvent;
import com.ixlatra.desktop.events.service.ScanStartedEvent;
import com.ixlatra.desktop.messageitems.FriendInviteRequestMessage;
import com.ixlatra.desktop.messageitems.FriendSpaceRequestMessage;
import com.ixlatra.desktop.messageitems.MissingDataPasswordMessage;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.poller.BackupStatsPoller;
import com.ixlatra.desktop.poller.RestoreStatsPoller;
import com.ixlatra.desktop.poller.ScanStatsPoller;
import com.ixlatra.desktop.task.HistoryPanel;
import com.ixlatra.desktop.task.backup.BackupDestination;
import com.ixlatra.desktop.task.backup.BackupDestinationPortlet;
import com.ixlatra.desktop.task.backup.BackupPanel;
import com.ixlatra.desktop.task.backup.BackupSourcePanel;
import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.task.friends.FriendPanel;
import com.ixlatra.desktop.task.restore.RestorePanel;
import com.ixlatra.desktop.task.restore.RestorePanelController;
import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.view.LoginPanel;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPText;
import com.ixlatra.service.backup.BackupStatsSummary;
import com.ixlatra.service.ui.client.BackupDirectoryFilter;
import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.BackupCompletedMessage;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.ChangePasswordResultMessage;
import com.ixlatra.service.ui.message.ComputerConnectedMessage;
import com.ixlatra.service.ui.message.ConnectionDiscoveryStatusMessage;
import com.ixlatra.service.ui.message.ComputerDisconnectedMessage;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.ixlatra.service.ui.message.DataPasswordResponseMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceResponseMessage;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage;
import com.ixlatra.service.ui.message.LoadRemotePathResponseMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.ui.message.PasswordSaltResponseMessage;
import com.ixlatra.service.ui.message.PingResponseMessage;
import com.ixlatra.service.ui.message.RemoveFriendResponseMessage;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.ui.message.RestoreStartedMessage;
import com.ixlatra.service.ui.message.RestoreStoppedMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.ixlatra.service.ui.message.SaveFriendResponseMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeResponseMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.ixlatra.service.ui.message.ScanStatsMessage;
import com.ixlatra.service.ui.message.TargetComputerUsagesMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.ixlatra.service.ui.message.UseDataPasswordResponseMessage;
import com.ixlatra.service.ui.message.UsersMessage;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.exception.DebugException;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.UIListener;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;
import com.renrilin.watcher.SystemWatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

/**
 * The handleEvent overloads are the entry points for events. Each overload takes the one message
 * or event type it names, and handleEvent(IEvent) is the general overload, which only logs.
 */
public class MainWindowController implements BackupDestinationPortlet.Event.Listener, SettingsPanel.Event.Listener,
        FriendPanel.Event.Listener, MainWindow.Event.Listener, LoginPanel.Event.Listener {
    /**
     * Logs under the CPDesktop class name rather than this class, so its output follows
     * that logger's level and handlers.
     */
    private static final Logger log = Logger.getLogger(com.ixlatra.desktop.CPDesktop.class.getName());

    /**
     * Named after the BackupStats class, so FINER tracing of each backup stats payload is switched
     * by that logger's level rather than by this controller's logger.
     */
    private static final Logger bslog = Logger.getLogger(BackupStats.class.getName());

    /**
     * Named after the ScanStats class, so tracing of each scan stats payload follows that logger's
     * level.
     */
    private static final Logger slog = Logger.getLogger(ScanStats.class.getName());

    /**
     * Serves both as the AppTimer key that measures model loading and as the ping payload. A ping
     * reply that echoes this exact text marks the end of loadModel's request batch.
     */
    private static final String MODEL_LOADED = "ModelLoaded";

    private final MainWindow mainWindow;
    private final RestorePanelController restorePanelController;
    private final AppModel appModel;
    private final Services services;
    /**
     * A UIListener built around this controller and the window's shell. The same instance is
     * registered with the window, its panels and the services, so all of their events reach the
     * handleEvent overloads here.
     */
    private final IListener listener;

    /**
     * Started in the constructor and never stopped in this class. BackupStatsEvent replies report
     * to it by target id or by source id.
     */
    private final BackupStatsPoller backupPoller;
    /**
     * Started by ScanStartedEvent and stopped by ScanCompletedEvent. Each ScanStatsMessage in
     * between calls received() on it.
     */
    private final ScanStatsPoller scanPoller;
    /**
     * Registered with SystemWatcher but not started here. Restore stats replies report their
     * restore id to it.
     */
    private final RestoreStatsPoller restorePoller;

    // pause duration in milliseconds (one day)
    private static long BACKUP_PAUSE_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * Listeners and pollers are set up before the login check, so that replies to the requests
     * sent by loadModel reach a fully built controller.
     */
    public MainWindowController(MainWindow mainWindow, AppModel appModel, Services services) {
        this.mainWindow = mainWindow;
        this.appModel = appModel;
        this.services = services;
        this.listener = new UIListener(this, mainWindow.getShell());
        this.mainWindow.setListener(listener);

        // restore panel controller
        this.restorePanelController = new RestorePanelController(mainWindow.getRestorePanel());

        // register listeners
        this.mainWindow.addListeners(listener);
        // The backup panel passes only the event classes listed here on to the listener. Other
        // events it raises never reach this controller.
        this.mainWindow.getBackupPanel().addListener(
                                                     listener,
                                                     new Class[] { MessageItem.Event.MessageItemCloseEvent.class,
                                                             FriendSpaceRequestMessage.FriendSpaceRequestReplyEvent.class,
                                                             FriendInviteRequestMessage.FriendInviteRequestReplyEvent.class,
                                                             MessageItem.Event.MessageItemShowPanelEvent.class,
                                                             MissingDataPasswordMessage.UseDataPasswordEvent.class,
                                                             RemoteDirectoryDialog.Event.LoadPathEvent.class,
                                                             Location.Event.RequestCopyJobEvent.class,
                                                             Location.Event.CancelCopyJobEvent.class,
                                                             BackupSourcePanel.Event.SaveBackupSourceEvent.class,
                                                             FriendPanel.Event.ShowPanelEvent.class });
        this.mainWindow.getPreferencesPanel().addListener(listener);
        this.mainWindow.getTaskList().addListener(listener);
        this.mainWindow.getBackupPanel().getDestinations().addListener(listener);
        // The friend panel may be absent, so it is wired only when the window provides one.
        if (this.mainWindow.getFriendPanel() != null) {
            this.mainWindow.getFriendPanel().addListener(listener);
        }
        // The restore panel forwards only UseDataPasswordEvent to this controller.
        this.mainWindow.getRestorePanel().addListener(listener, MissingDataPasswordMessage.UseDataPasswordEvent.class);

        // Without services the controller still wires the UI, but it receives no service messages.
        if (services != null) {
            services.addListener(listener, IEvent.class);
        }

        // poller to update the model with stats from the service when appropriate
        backupPoller = new BackupStatsPoller(services, this.appModel.getBackupStats(),
                                             this.appModel.getDesktopProperties());
        // Each poller is handed to SystemWatcher as a system check. Only the backup poller is
        // started at once; the other two start on later events.
        SystemWatcher.addSystemCheck(backupPoller);
        backupPoller.go(); // always polling backup stats

        // poller to update the model with stats from the service when appropriate
        scanPoller = new ScanStatsPoller(services, this.appModel.getDesktopProperties());
        SystemWatcher.addSystemCheck(scanPoller);

        // poller to update the model with stats from the service when appropriate
        restorePoller = new RestoreStatsPoller(services, this.appModel.getRestoreJobQueueModel(),
                                               this.appModel.getDesktopProperties());
        SystemWatcher.addSystemCheck(restorePoller);

        // If the user is already logged in and authorized, the window stays closed until the model
        // has loaded and the ping reply opens it. Otherwise it opens now, so the login panel can
        // be used.
        boolean loggedIn = this.appModel.isLoggedInAndAuthorized();
        if (loggedIn) {
            loadModel();
        } else {
            this.mainWindow.open();
        }
    }

    public MainWindow getMainWindow() {
        return mainWindow;
    }

    /**
     * Load all the models.
     */
    private void loadModel() {
        // Callers reach this method only once the licence is authorized. The assertion checks this
        // only when assertions are enabled.
        assert appModel.getLicenseModel().isAuthorized();

        // Each call below only sends a request, and the results arrive later as messages handled
        // in this class. The ping is sent last, and its reply (matched on MODEL_LOADED) closes the
        // load and stops the timer.
        AppTimer.begin(MODEL_LOADED);
        services.getConfig();
        services.getComputers();
        services.getBackupStatsSummary();
        services.getAlerts();
        services.getRestoreJobs();
        services.updateDataPassword(null, null, null, null); // no type: asks the service's data key
        services.ping(MODEL_LOADED);
    }

    public AppModel getAppModel() {
        return appModel;
    }

    // //////////////////////////////////////////////////////////////////////////
    // Top Level Events
    // //////////////////////////////////////////////////////////////////////////

    public void handleEvent(IEvent event) {
        // Logs at FINE level any event that is passed to this general overload.
        log.fine("Unhandled event=" + event);
    }

    /**
     * A successful login only starts loadModel. The user counts as logged in once the ping reply
     * arrives. A failure shows its errors only while the login panel is still the current panel;
     * otherwise it is just dropped.
     */
    public void handleEvent(LoginResponseMessage event) {
        if (event.isSuccess()) {
            log.info("Login Successfull!");
            loadModel();
        } else if (mainWindow.getCurrentPanel() instanceof LoginPanel) {
            log.info("Login Failed!");
            final LoginPanel panel = (LoginPanel) mainWindow.getCurrentPanel();
            panel.showErrors(event.getErrors());
        }
    }

    public void handleEvent(PingResponseMessage msg) {
        // Pings with any other payload are ignored. Both the auto-login start and a fresh login
        // end here: the licence model is flagged logged in, and the window opens only if it is not
        // already open.
        if (msg.getMessage().equals(MODEL_LOADED)) {
            AppTimer.end(MODEL_LOADED);
            appModel.getLicenseModel().setLoggedIn(true);
            appModel.getLicenseModel().notifyUpdate();
            if (!mainWindow.isOpen()) {
                mainWindow.open();
            }
        }
    }

    public void handleEvent(UpdateLicenseMessage event) {
        // When the message asks for it, the password it carries is also stored as the config's
        // auto-login hash, before the licence model takes the same password.
        if (event.isUpdateConfigPassword()) {
            appModel.getConfigModel().getConfig().serviceUI.autoLoginPasswordHash.setValue(event.getPassword());
        }
        appModel.getLicenseModel().setLicense(event.getLicense(), event.isAuthenticated(), event.getPassword());
        appModel.getSystem().setDataPassword(event.isDataPassword());
        // The loggedIn flag stays false until the ping reply, so an authorized licence that has
        // not yet loaded triggers loadModel. A licence that was logged in but is no longer
        // authorized clears the flag and notifies listeners.
        if (appModel.isLoggedInAndAuthorized()) {
            if (!appModel.getLicenseModel().isLoggedIn()) {
                loadModel();
            }
        } else if (appModel.getLicenseModel().isLoggedIn()) {
            // Deauthorized: no longer logged in (the window goes back to the login panel).
            appModel.getLicenseModel().setLoggedIn(false);
            appModel.getLicenseModel().notifyUpdate();
        }
    }

    public void handleEvent(StatusResponseMessage msg) {
        // The status the start asks for carries the service's licence, as an UpdateLicenseMessage does.
        handleEvent(msg.getLicenseMessage());
    }

    /**
     * The service's data key: the system model takes it, the restore panel its secure form (for the data password).
     */
    public void handleEvent(SecurityKeyTypeResponseMessage msg) {
        appModel.getSystem().setSecurityKey(msg.getType(), msg.isDataKeyExists(), msg.getDataKey());
        mainWindow.getRestorePanel().setSecureDataKey(msg.getSecureDataKey());
    }

    public void handleEvent(GetConfigResponseMessage msg) {
        // A failed config fetch leaves the current config model untouched.
        if (msg.isSuccess()) {
            appModel.getConfigModel().setConfig(msg.getConfigXml());
        }
    }

    public void handleEvent(NextClickEvent event) {
        // The Next click only switches the window to the login panel, with no panel data.
        mainWindow.showPanel(LoginPanel.class, null);
    }

    public void handleEvent(AlertMessageEvent event) {
        // The alert list is replaced with the received alerts, then views are notified so they
        // redraw.
        appModel.getAlertsListModel().updateMessages(event.getAlerts());
        appModel.getAlertsListModel().notifyUpdate();
    }

    public void handleEvent(DisconnectedEvent event) {
        log.log(Level.WARNING, "Disconnected from CrashPlanService");
        // SWT's MessageBox.open blocks until the user confirms. Only after that is the display
        // closed, which ends the UI.
        final MessageBox messageBox = new MessageBox(mainWindow.getShell(), SWT.ICON_ERROR | SWT.OK);
        // The application name is fetched first, so it can be filled into the connect-failed text.
        final String appName = CPText.getString("application.name", new Object[0]);
        messageBox.setText(CPText.getString("error.critical.title", new Object[0]));
        messageBox.setMessage(CPText.getString("error.connect.failed", new Object[] { appName }));
        messageBox.open();
        mainWindow.getShell().getDisplay().close();
    }

    public void handleEvent(UsersMessage message) {
        // The user list is stored together with the id of this user, and then every user's
        // connection state is re-announced.
        appModel.getUsers().setUsers(message.getMyUserId(), message.getUsers().toArray(new User[] {}));
        appModel.getSocial().notifyAllUserConnected();
    }

    public void handleEvent(ComputersMessage message) {
        final ComputerListModel computerListModel = appModel.getSocial().getComputers();
        computerListModel.setComputers(message.getComputers().toArray(new Computer[] {}));
        appModel.getSocial().notifyAllUserConnected();
        // Backup stats for computers no longer in the list are cleaned up before fresh stats are
        // requested below.
        appModel.getBackupStats().cleanup(computerListModel, appModel.getModelNotifyPoller());
        for (Computer c : message.getComputers()) {
            // A computer that is both a target and a source gets both stats requests. For example,
            // one such computer sends getBackupStats and then getSourceBackupStats for the same
            // guid.
            if (c.isTarget() || c.isAvailableTarget()) {
                services.getBackupStats(c.getGuid());
            }
            if (c.isSource()) {
                services.getSourceBackupStats(c.getGuid());
            }
        }
    }

    public void handleEvent(TargetComputerUsagesMessage message) {
        // All previous usages are cleared first, so the message replaces the usage data rather
        // than adding to it.
        appModel.getSocial().getComputers().clearUsages();
        final Collection<TargetComputerUsage> usages = message.getTargetComputerUsages();
        for (TargetComputerUsage usage : usages) {
            final ComputerModel cm = appModel.getComputer(usage.getSourceGuid());
            // A usage whose source guid matches no known computer is skipped.
            if (cm != null) {
                cm.addUsage(usage);
            }
        }
    }

    // //////////////////////////////////////////////////////////////////////////
    // MessageItem Events
    // //////////////////////////////////////////////////////////////////////////

    public void handleEvent(MessageItem.Event.MessageItemCloseEvent event) {
        // The source of the close event is the MessageItem, whose message id tells the service
        // which alert to remove.
        final MessageItem messageItem = (MessageItem) event.getSource();
        services.removeAlert(messageItem.getMessageId());
    }

    public void handleEvent(MessageItem.Event.MessageItemShowPanelEvent event) {
        // The panel name is compared ignoring case, but the tab name below must match a
        // SettingsPanel.Tabs constant exactly. An unknown tab name makes Enum.valueOf throw
        // IllegalArgumentException after the panel has already been shown.
        if (SettingsPanel.class.getSimpleName().equalsIgnoreCase(event.getPanelName())) {
            final SettingsPanel panel = mainWindow.getPreferencesPanel();
            mainWindow.showTask(panel, event);
            final SettingsPanel.Tabs tab = Enum.valueOf(SettingsPanel.Tabs.class, event.getTabName());
            panel.selectTab(tab);
        }
    }

    public void handleEvent(DestinationsPanel.Event.ShowPanelEvent event) {
        // The destinations view opens through ActionManager, not through showTask as the other
        // panels do.
        ActionManager.run(new ShowDestinationsAction());
    }

    public void handleEvent(HistoryPanel.Event.ShowPanelEvent event) {
        // The panel is shown first and the log is requested after it. The content arrives later in
        // GetHistoryLogResponseMessage.
        mainWindow.showTask(mainWindow.getHistoryPanel(), event);
        if (services != null) {
            services.getHistoryLogFile();
        }
    }

    public void handleEvent(BackupPanel.Event.ShowPanelEvent event) {
        // The shell takes focus before the backup panel is shown.
        mainWindow.getShell().forceFocus();
        mainWindow.showTask(mainWindow.getBackupPanel(), event);
    }

    public void handleEvent(SettingsPanel.Event.ShowPanelEvent event) {
        // Unsaved edits are reverted, so the panel shows the stored settings each time it opens.
        mainWindow.getPreferencesPanel().revert();
        mainWindow.showTask(mainWindow.getPreferencesPanel(), event);
    }

    public void handleEvent(RestorePanel.Event.ShowPanelEvent event) {
        // The restore controller is reset for the computer guid carried by the event before the
        // restore panel is shown.
        restorePanelController.reset(event.getGuid());
        mainWindow.getShell().forceFocus();
        mainWindow.showTask(mainWindow.getRestorePanel(), event);
    }

    public void handleEvent(FriendPanel.Event.ShowPanelEvent event) {
        mainWindow.showTask(mainWindow.getFriendPanel(), event);
    }

    public void handleEvent(ComputerConnectedMessage event) {
        log.info("Computer connected " + event.getGuid());
        ComputerModel c = appModel.getSocial().getComputers().getComputer(event.getGuid());
        // A missing model, an empty one, or one already marked connected is ignored, so a repeated
        // connected message does not reset the connection time.
        if (c != null && !c.isEmpty() && !c.isConnected()) {
            c.setConnectedTimeInMillis(Time.getNowInMillis());
            c.notifyUpdate();
            appModel.getSocial().notifyUserConnected(c.getUserId());
        }
    }

    /** This computer's connection discovery: the Network tab shows it. */
    public void handleEvent(ConnectionDiscoveryStatusMessage event) {
        // Without a model for this computer the status is dropped.
        ComputerModel c = appModel.getSocial().getMyComputer();
        if (c != null) {
            c.setConnectionDiscoveryStatus(event.getStatus());
            c.notifyUpdate();
        }
    }

    public void handleEvent(ComputerDisconnectedMessage event) {
        log.info("Computer disconnected " + event.getGuid());
        ComputerModel c = appModel.getSocial().getComputers().getComputer(event.getGuid());
        if (c != null) {
            // A connected time of zero is stored together with the disconnect code and the next
            // retry time from the message.
            c.setConnectedTimeInMillis(0);
            c.setDisconnectedCode(event.getDisconnectedCode());
            c.setReconnectTime(event.getNextRetryTime());
            c.notifyUpdate();
            appModel.getSocial().notifyUserConnected(c.getUserId());
        }
    }

    // //////////////////////////////////////////////////////////////////////////
    // Stats Events
    // //////////////////////////////////////////////////////////////////////////

    public void handleEvent(GetHistoryLogResponseMessage event) {
        // The history bytes are split into lines. Empty bytes give an empty list, which still
        // replaces the model's messages.
        LinkedList<String> messages = new LinkedList<String>();
        final ByteArrayInputStream is = new ByteArrayInputStream(event.getHistoryBytes());
        Scanner input = null;
        try {
            // The bytes are decoded as UTF-8, and nextLine strips the line terminators. For
            // example, the bytes of "a\nb\n" give two entries, "a" and "b".
            input = new Scanner(is, "UTF8");
            while (input.hasNextLine()) {
                String line = input.nextLine();
                messages.add(line);
            }
        } finally {
            // The Scanner is closed first and the byte stream after it. An IOException on close is
            // only logged, so the parsed lines are still used.
            if (input != null) {
                input.close();
            }
            try {
                is.close();
            } catch (IOException e) {
                log.log(Level.WARNING, e.toString(), e);
            }
        }
        log.log(Level.INFO, "History received with {0} lines.", messages.size());
        appModel.getHistoryModel().setMessages(messages);
        appModel.getHistoryModel().notifyUpdate();
    }

    public void handleEvent(ScanStartedEvent event) {
        // Scan stats are polled only while a scan is running.
        scanPoller.go();
    }

    public void handleEvent(ScanCompletedEvent event) {
        scanPoller.stop();
    }

    public void handleEvent(ScanStatsMessage event) {
        if (slog.isLoggable(Level.FINER)) {
            slog.finer(event.getScanStats().toString());
        }
        // The poller is told a reply arrived before the model is updated and notified.
        scanPoller.received();
        appModel.getScanStats().setScanStats(event.getScanStats());
        appModel.getScanStats().notifyUpdate();
    }

    public void handleEvent(BackupStartedMessage event) {
        // The started id is added to the target set or to the source set, depending on which side
        // this computer has in the backup.
        if (event.isTarget()) {
            appModel.getBackupStats().addTarget(event.getTargetId());
        } else {
            appModel.getBackupStats().addSource(event.getSourceId());
        }
    }

    public void handleEvent(BackupCompletedMessage event) {
        if (event.isTarget()) {
            appModel.getBackupStats().removeTarget(event.getTargetId());
            // The finished id is removed, then final stats are requested for it. Those arrive as a
            // BackupStatsEvent.
            services.getBackupStats(event.getTargetId());
        } else {
            appModel.getBackupStats().removeSource(event.getSourceId());
            services.getSourceBackupStats(event.getSourceId());
        }
    }

    // listen for backup stats and update the monitor model
    public void handleEvent(BackupStatsEvent event) {
        if (bslog.isLoggable(Level.FINER)) {
            bslog.finer(event.getBackupStats().toString());
        }
        // update model
        if (event.isBackupTarget()) {
            // The poller is credited with the id that answered, by target or by source, depending
            // on the backup side.
            backupPoller.receiveTarget(event.getTargetId());
        } else {
            backupPoller.receiveSource(event.getSourceId());
        }
        // The stats are stored together with the computer list, which the model receives alongside
        // them.
        appModel.getBackupStats().setBackupStats(event.getBackupStats(), appModel.getComputers());

    }

    public void handleEvent(BackupStatsSummaryEvent event) {
        final BackupStatsSummary statsSummary = event.getBackupStatsSummary();
        // The summary is stored as it arrives, with no null check.
        appModel.getSystem().setBackupStatsSummary(statsSummary);
    }

    public void handleEvent(RestoreStartedMessage event) {
        // Restore stats are requested only when the started message reports isTarget.
        if (event.isTarget()) {
            final long targetId = event.getTargetId();
            final long sourceId = event.getSourceId();
            services.getRestoreStats(sourceId, targetId);
        }
    }

    public void handleEvent(RestoreStoppedMessage event) {
        // A stopped message without stats is ignored. Otherwise it is handled exactly like
        // RestoreStatsEvent below: the poller gets the restore id, and the job queue model gets
        // the stats.
        if (event.getRestoreStats() != null) {
            restorePoller.receive(event.getRestoreStats().getRestoreId());
            appModel.getRestoreJobQueueModel().setRestoreStats(event.getRestoreStats());
        }
    }

    public void handleEvent(RestoreStatsEvent event) {
        if (event.getRestoreStats() != null) {
            restorePoller.receive(event.getRestoreStats().getRestoreId());
            appModel.getRestoreJobQueueModel().setRestoreStats(event.getRestoreStats());
        }
    }

    // //////////////////////////////////////////////////////////////////////////
    // Response Events
    // //////////////////////////////////////////////////////////////////////////

    public void handleEvent(ChangePasswordResultMessage msg) {
        // Password change results only show their errors on the settings panel, with no computer
        // name.
        mainWindow.getPreferencesPanel().showErrors(msg.getErrors(), null);
    }

    /**
     * Account results also pass the licence key's computer name to the settings panel's error
     * display.
     */
    public void handleEvent(AccountResponseMessage msg) {
        mainWindow.getPreferencesPanel().showErrors(msg.getErrors(), msg.getLicenseKeyComputerName());
    }

    /**
     * Friend removal results show their errors on the friend panel.
     */
    public void handleEvent(RemoveFriendResponseMessage msg) {
        mainWindow.getFriendPanel().showErrors(msg.getErrors());
    }

    // //////////////////////////////////////////////////////////////////////////
    // Form Events
    // //////////////////////////////////////////////////////////////////////////

    public void handleEvent(FriendSpaceRequestMessage.FriendSpaceRequestReplyEvent event) {
        final UserModel userModel = appModel.getSocial().getUsers().getUser(event.getFriendUserId());
        if (userModel != null) {
            // The user object is cloned, so the changes below stay off the model's copy. The reply
            // event is passed as the save context.
            final User friend = (User) userModel.getUserObject().clone();
            if (event.isAccept()) {
                friend.setOffered(true);
                services.saveFriend(friend.getUserId(), friend, null, false, event);
            } else {
                // A declined space request sets the request space code to "D", while an accepted
                // one sets offered to true instead.
                friend.setRequestSpaceCode("D");
                services.saveFriend(friend.getUserId(), friend, null, false, event);
            }
        } else {
            // An unknown friend id is only logged as a warning, and nothing is saved.
            final DebugException e = new DebugException(
                                                        "Unable to handle FriendSpaceRequestReplyEvent, unknown friend, friendUserId="
                                                                + event.getFriendUserId());
            log.log(Level.WARNING, e.toString(), e);
        }
        // remove the alert
        final MessageItem messageItem = (MessageItem) event.getSource();
        services.removeAlert(messageItem.getMessageId());
    }

    public void handleEvent(FriendInviteRequestMessage.FriendInviteRequestReplyEvent event) {
        final UserModel userModel = appModel.getSocial().getUsers().getUser(event.getFriendUserId());
        if (userModel != null) {
            // The user object is cloned before its friendship status is changed, and the reply
            // event becomes the save context.
            final User friend = (User) userModel.getUserObject().clone();
            if (event.isAccept()) {
                // An accepted invite sets the friendship status code to "A", and a declined one
                // sets it to "D".
                friend.setFriendshipStatus("A");
                services.saveFriend(friend.getUserId(), friend, null, false, event);
            } else {
                friend.setFriendshipStatus("D");
                services.saveFriend(friend.getUserId(), friend, null, false, event);
            }
        } else {
            final DebugException e = new DebugException(
                                                        "Unable to handle FriendInviteRequestReplyEvent, unknown friend, friendUserId="
                                                                + event.getFriendUserId());
            log.log(Level.WARNING, e.toString(), e);
        }
        // remove the alert
        final MessageItem messageItem = (MessageItem) event.getSource();
        // As with space requests, the invite alert is removed whether or not the friend was found.
        services.removeAlert(messageItem.getMessageId());
    }

    public void handleEvent(BackupDestination.Event.StartUsingEvent event) {
        // The computer object is cloned and marked as a target before saving. The event is the
        // context, so SaveDestinationResponseMessage forwards the reply to the destinations view.
        final Computer computer = (Computer) event.getComputer().getComputerObject().clone();
        computer.setTarget(true);
        services.saveDestination(computer.getGuid(), computer, null, null, false, event);
    }

    public void handleEvent(BackupDestination.Event.ControlBackupDestinationEvent event) {
        final ComputerModel cm = event.getComputer();
        if (cm != null) {
            // Nothing is sent unless stats for this target exist.
            final BackupStats bs = appModel.getBackupStats().getTargetBackupStats(cm.getGuid()).getStats();
            if (bs != null) {
                // A pause sends a resume time one day ahead: at now = 1,000 ms it sends 1,000 +
                // 86,400,000 = 86,401,000. A resume sends 0.
                long resumeAt = event.isPause() ? (Time.getNowInMillis()+BACKUP_PAUSE_MILLIS) : 0;
                services.pauseBackup(cm.getGuid(), resumeAt);
            }
        }
    }

    public void handleEvent(SaveFriendResponseMessage msg) {
        // Only a request from the Friend Panel shows the errors there;
        // replies to space or invite requests need no update.
        final Object requestor = msg.getContext();
        // The reply is routed by the type of the context passed to saveFriend. Only a
        // FriendSubmitEvent leads to a visible update.
        if (requestor instanceof FriendPanel.Event.FriendSubmitEvent) {
            mainWindow.getFriendPanel().showErrors(msg.getErrors());
        } else if (requestor instanceof FriendSpaceRequestMessage.FriendSpaceRequestReplyEvent) {
            // nothing to do here
        } else if (requestor instanceof FriendInviteRequestMessage.FriendInviteRequestReplyEvent) {
            // nothing to do here
        }
    }

    /**
     * Each changed part of the settings goes out as its own request, and each request increments
     * the panel's response count. For example, a submit with a config and a current password hash
     * sends updateConfig and changePassword and increments the count twice.
     */
    public void handleEvent(SettingsPanel.Event.SettingsSubmitEvent event) {
        if (event.getConfig() != null) {
            services.updateConfig(event.getConfig(), event);
            mainWindow.getPreferencesPanel().incrementResponses();
        }
        // Account information is sent when either a user or a non-empty licence key is present.
        if ((event.getUser() != null) || LangUtils.hasValue(event.getLicenseKey())) {
            services.updateAccountInformation(event.getUser(), event.getLicenseKey(), event.isLicenseConfirmed());
            mainWindow.getPreferencesPanel().incrementResponses();
        }
        if (LangUtils.hasValue(event.getCurrentPasswordHash())) {
            services.changePassword(event.getCurrentPasswordHash(), event.getNewPassword());
            mainWindow.getPreferencesPanel().incrementResponses();
        }
        // The data password request carries the event as context, so its reply can be tied back to
        // this submit.
        if (event.hasDataPassword()) {
            services.updateDataPassword(event.getDataPassword(), event.isPrivateDataPassword(), event);
            mainWindow.getPreferencesPanel().incrementResponses();
        }
        // A computer in the submit is saved as a destination, with the submit event as context.
        // SaveDestinationResponseMessage then shows its errors on the settings panel.
        if (event.getComputer() != null) {
            services.saveDestination(event.getComputer().getGuid(), event.getComputer(), null, null, false, event);
            mainWindow.getPreferencesPanel().incrementResponses();
        }
    }

    public void handleEvent(UpdateConfigResponseMessage msg) {
        if (msg.isSuccess()) {
            // We successfully updated and got back a new config file.
            // We will update the config model.
            appModel.getConfigModel().setConfig(msg.getConfigXml());
        }

        // This came from the Preference Panel.
        final Object requestor = msg.getContext();
        // Errors are shown on the settings panel only when the update came from a settings submit,
        // but a successful config is stored in every case.
        if (requestor instanceof SettingsPanel.Event.SettingsSubmitEvent) {
            mainWindow.getPreferencesPanel().showErrors(msg.getErrors(), null);
        }
    }

    public void handleEvent(FriendPanel.Event.FriendSubmitEvent e) {
        // The submit event itself is the context, so SaveFriendResponseMessage shows the reply's
        // errors on the friend panel.
        services.saveFriend(e.getUserId(), e.getUser(), e.getUserProps(), e.isConfirmChangeLocation(), e);
    }

    public void handleEvent(BackupSourcePanel.Event.SaveBackupSourceEvent event) {
        // The save carries the config, the manifest path and the change-location confirmation,
        // with the event as context, so the reply's errors reach the backup source panel.
        services.saveDestination(event.getGuid(), event.getSourceComputer(), event.getConfig(), event.getManifestPath(),
                                 event.isConfirmChangeLocation(), event);
    }

    public void handleEvent(SaveDestinationResponseMessage msg) {
        // Who generated this event
        final Object requestor = msg.getContext();
        // The destination reply is routed by the context's type: start-using goes to the
        // destinations view, a backup source save to the backup panel, and a settings submit to
        // the settings panel. Any other context is ignored.
        if (requestor instanceof BackupDestination.Event.StartUsingEvent) {
            mainWindow.getBackupPanel().getDestinations().handleEvent(msg);
        } else if (requestor instanceof BackupSourcePanel.Event.SaveBackupSourceEvent) {
            mainWindow.getBackupPanel().showErrorsSaveBackupSource(msg.getErrors());
        } else if (requestor instanceof SettingsPanel.Event.SettingsSubmitEvent) {
            mainWindow.getPreferencesPanel().showErrors(msg.getErrors(), null);
        }
    }

    public void handleEvent(LoginPanel.Event.LoginFormSubmitEvent event) {
        // All the form fields, including the new-user flag and the server address, go to the
        // service in one login call. The result comes back as LoginResponseMessage.
        services.login(event.getFirstName(), event.getLastName(), event.getUsername(), event.getPassword(),
                       event.getRegistrationKey(), event.isNewUser(), event.getServerAddress());
    }

    public void handleEvent(LoginPanel.Event.PasswordSaltRequestEvent event) {
        // Request the password salt from the service and put the loginPanel in the context.
        services.getPasswordSalt(event.getUsername(), event.getServerAddress(), event.getSource());
    }

    // //////////////////////////////////////////////////////////////////////////
    // Other Stuff Events
    // //////////////////////////////////////////////////////////////////////////

    public void handleEvent(GetFreeSpaceResponseMessage msg) {
    }

    // //////////////////////////////////////////////////////////////////////////
    // AppEvents from App Execution
    // //////////////////////////////////////////////////////////////////////////

    public void handleEvent(MainWindow.Event.AppShowEvent event) {
    }

    public void handleEvent(MainWindow.Event.AppCloseEvent event) {
    }

    public void handleEvent(MainWindow.Event.AppCommandEvent event) {
        // DesktopCommand.runAll processes the command text. Only a non-empty result is forwarded
        // to the service.
        final String commands = DesktopCommand.runAll(event.getCommand());
        if (LangUtils.hasValue(commands)) {
            services.sendCommand(commands);
        }
    }

    public void handleEvent(MainWindow.Event.AppActivatedEvent event) {
        // Activating the window sends "force.idle", and deactivating it sends "auto.idle".
        services.sendCommand("force.idle");
    }

    public void handleEvent(MainWindow.Event.AppDeactivatedEvent event) {
        services.sendCommand("auto.idle");
    }

    public void handleEvent(FriendPanel.Event.RemoveFriendEvent event) {
        // Only the user id is sent. The result arrives as RemoveFriendResponseMessage.
        services.removeFriend(event.getUserId());
    }

    public void handleEvent(RestoreJobsResponseMessage msg) {
        // The job list is stored first, then restore stats are requested once per target id.
        appModel.getRestoreJobQueueModel().setJobs(msg.getJobs(), appModel.getComputers());
        final Set<Long> sentTargets = new HashSet<>();
        for (RestoreJob job : msg.getJobs()) {
            // For jobs with targets 5, 5 and 7, two requests are sent, and each uses the source id
            // of the first job seen for that target.
            if (!sentTargets.contains(job.getTargetId())) { // request restore stats only once for one target
                sentTargets.add(job.getTargetId());
                services.getRestoreStats(job.getSourceId(), job.getTargetId());
            }
        }
    }

    public void handleEvent(CopyJobResponseMessage msg) {
        // Only replies for SourceManifestCopyJob are passed to the backup panel; other copy jobs
        // are ignored.
        if (msg.getJob() instanceof SourceManifestCopyJob) {
            mainWindow.getBackupPanel().handleEvent(msg);
        }
    }

    public void handleEvent(Location.Event.RequestCopyJobEvent event) {
        // Only the job id goes to the service, both for a copy request and for a cancel.
        services.sendCopyJobRequest(event.getJobId());
    }

    public void handleEvent(Location.Event.CancelCopyJobEvent event) {
        services.sendCopyJobCancelRequest(event.getJobId());
    }

    public void handleEvent(RemoteDirectoryDialog.Event.LoadPathEvent event) {
        // The listing is limited by a new BackupDirectoryFilter. The event is the context, so the
        // reply can find the dialog and the requested path.
        services.sendLoadRemotePath(event.getPath(), event.isParentPaths(), new BackupDirectoryFilter(), event);
    }

    public void handleEvent(RemoteDirectoryDialog.Event.CreateFolderEvent event) {
        // Folder creation also passes its event as the context.
        services.sendCreateFolder(event.getPath(), event);
    }

    public void handleEvent(LoadRemotePathResponseMessage event) {
        // The context is cast to the LoadPathEvent sent by the LoadPathEvent handler, and that
        // event's source is the dialog that receives the paths.
        final RemoteDirectoryDialog.Event.LoadPathEvent requestEvent = (RemoteDirectoryDialog.Event.LoadPathEvent) event.getContext();
        final RemoteDirectoryDialog dlg = (RemoteDirectoryDialog) requestEvent.getSource();
        dlg.loadPaths(requestEvent.getPath(), requestEvent.isParentPaths(), event.getPaths());
    }

    public void handleEvent(PasswordSaltResponseMessage event) {
        // The reply is applied only when its context is the LoginPanel passed by the salt request.
        // On success the salt and the LDAP flag go to the panel; on failure its errors do.
        final Object source = event.getContext();
        if (source instanceof LoginPanel) {
            final LoginPanel panel = (LoginPanel) source;
            if (event.isSuccess()) {
                // Set the password salt on the login panel.
                panel.setPasswordSalt(event.getUsername(), event.getPasswordSalt(), event.isLdap());
            } else {
                // We received an invalid response back - show errors.
                panel.showErrors(event.getErrors());
            }
        }
    }

    /**
     * Data password results show their errors on the settings panel.
     */
    public void handleEvent(DataPasswordResponseMessage msg) {
        mainWindow.getPreferencesPanel().showErrors(msg.getErrors(), null);
    }

    public void handleEvent(MissingDataPasswordMessage.UseDataPasswordEvent event) {
        // The event's source, the missing-data-password form, goes along as context, so the
        // reply's errors can be shown on that form.
        services.sendUseDataPassword(event.getPassword(), event.getSource());
    }
    
    public void handleEvent(UseDataPasswordResponseMessage msg) {
        final Object source = msg.getContext();
        // A reply whose context is not that form is ignored.
        if (source instanceof MissingDataPasswordMessage) {
            final MissingDataPasswordMessage form = (MissingDataPasswordMessage) source;
            form.showErrors(msg.getErrors());
            
        }
    }

}
