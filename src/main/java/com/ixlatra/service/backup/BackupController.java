/*
 * Runs the service's side of the backup engine. It extends BackupManager, builds the engine
 * context from the service's config and peer layer, and mirrors the social model's computers into
 * two kinds of entity: backup servers, which hold archives for other sources, and backup clients,
 * which send this computer's files to destinations. A connect worker thread and a peer message
 * handshake keep the clients connected and authorized. Engine events flow back out to the UI, the
 * history messages, alerts and the authority computer. Restore jobs move from the persisted
 * restore queue onto clients or servers in queueRestore. The constructor registers checks and
 * observers, setUp wires keys, license and listeners, and start runs the worker.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.Computer;
import com.renrilin.backup.exclusions.SourceCodeExclusionService;
import com.renrilin.backup.handler.rule.BackupRuleFactory;
import com.renrilin.throttle.IThrottlerService;
import com.renrilin.throttle.ThrottlerService;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.BackupArchiveCorruptionAlert;
import com.ixlatra.common.alert.HelpIntroAlert;
import com.ixlatra.common.alert.HelpPersonalizeAlert;
import com.ixlatra.common.alert.HelpWelcomeAlert;
import com.ixlatra.common.alert.MissingDataPassword;
import com.ixlatra.common.alert.RealtimeWatcherAlert;
import com.ixlatra.common.backup.BackupComputer;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.HelpNovice;
import com.renrilin.backup.RunWindow;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.common.cpc.message.CPCBackupLastConnectedMessage;
import com.ixlatra.common.cpc.message.CPCRestoreStatusMessage;
import com.ixlatra.common.peer.message.IPeerBackupSetupMessage;
import com.ixlatra.common.peer.message.SourceBackupConnectedMessage;
import com.ixlatra.common.peer.message.TargetBackupConnectedMessage;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.service.CPService;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.IModelObserver;
import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.RestoreJobQueue;
import com.ixlatra.service.model.ServiceKeys;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.peer.PeerController;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.ixlatra.service.ui.message.RestoreStartedMessage;
import com.ixlatra.service.ui.message.ScanStartedMessage;
import com.ixlatra.service.ui.message.ScanStatsMessage;
import com.renrilin.activity.IUserActivityDriver;
import com.renrilin.activity.IUserActivityListener;
import com.renrilin.activity.UserActivityWatcher;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupManagerContext;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.config.BackupPathsConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.backup.BackupServerV1;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.BackupClientV1;
import com.renrilin.backup.IBackupManager;
import com.renrilin.backup.IBackupServer;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.handler.restoretool.RestoreToolProxy;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.path.IScanStats;
import com.renrilin.backup.path.ScanStatsV3;
import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.keys.BackupSetId;
import com.renrilin.messaging.ISession;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.BackupReadyEvent;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.backup.event.OutOfMemoryEvent;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStatsChangedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.backup.BackupUsageStatsEvent;
import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileBackupRetryEvent;
import com.renrilin.backup.event.backup.UsingForBackupEvent;
import com.renrilin.backup.event.manifest.ArchiveMaintenanceEvent;
import com.renrilin.backup.event.manifest.CacheMaintenanceEvent;
import com.renrilin.backup.event.manifest.CorruptionDetectedEvent;
import com.renrilin.backup.event.manifest.ManifestValidationDoneEvent;
import com.renrilin.backup.event.manifest.ManifestValidationStartedEvent;
import com.renrilin.backup.event.manifest.OutOfSpaceEvent;
import com.renrilin.backup.event.query.AllVersionsEvent;
import com.renrilin.backup.event.query.ChildrenFileVersionsEvent;
import com.renrilin.backup.event.query.FileContentsEvent;
import com.renrilin.backup.event.query.SearchFileVersionsEvent;
import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.event.scan.ScanStartedEvent;
import com.renrilin.backup.event.scan.ScanStatsChangedEvent;
import com.renrilin.backup.event.scan.ScanStoppedEvent;
import com.renrilin.backup.exception.BackupException;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.identity.IBackupSourceIdentity;
import com.renrilin.backup.identity.IBackupTargetIdentity;
import com.renrilin.backup.manifest.source.SourceArchiveProperties;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.target.ArchiveMaintenanceManager;
import com.renrilin.backup.BackupClientV1Factory;
import com.renrilin.backup.message.backup.BackupUsageStatsMessage;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CopyJob;
import com.renrilin.io.FileUtility;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.FileHandlerParams;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.direct.DirectMessageProvider;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.os.win.activity.UserActivityDriver;
import com.renrilin.os.win.vss.VolumeShadowService;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.queue.IJob;
import com.renrilin.queue.JobQueue;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.watcher.SystemWatcher;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The controller implements the engine's listener and manager callbacks itself, so super.setUp
 * receives this object as its manager callback. The same object is registered as user activity
 * listener and model observer. The Listener field wraps it for the config values and the copy
 * queue.
 */
public class BackupController extends BackupManager implements IPeerAgent, IBackupListener,
        IUserActivityListener, IBackupManager, IModelObserver, JobQueue.Listener {
    protected static final Logger log = Logger.getLogger(BackupController.class.getName());

    // How frequently to tell the backup authority we've connected.
    private static final String LAST_CONNECTED_KEY_PREFIX = "lastConnected.";
    /**
     * One hour in milliseconds (1000 × 60 × 60 = 3,600,000). Without forceSend,
     * sendLastConnectedToAuthority skips a target whose last report on the current authority
     * session is younger than this.
     */
    private static final long LAST_CONNECTED_FREQUENCY = 1000 * 60 * 60;

    private final CPService app;
    /**
     * The schedule, status, entity, restore and sleep checks are all registered with SystemWatcher
     * in the constructor. The same instances are also run directly from methods here, such as
     * resetBackupStatusCheck and initBackupSchedule.
     */
    private final BackupSchedule schedule = new BackupSchedule(this);
    private final BackupStatusCheck statusCheck;
    private final BackupEntityCheck entityCheck = new BackupEntityCheck(this);
    private final RestoreCheck restoreCheck = new RestoreCheck(this);
    private final SystemSleepCheck systemSleepCheck;

    /**
     * Stays null on platforms without an activity driver (see initActivityWatcher). In that case
     * setActive only logs, so such a system keeps the idle (high) rate it was given at setup.
     */
    private UserActivityWatcher uaw;

    /**
     * Set by forceIdle and cleared by autoIdle. While it is true, setActive refuses to switch to
     * the low rate, even when the watcher reports the user as active.
     */
    private boolean forceIdle;

    private final BackupHistoryMessages history;

    /**
     * Started by start only when it is not already running, and stopped by stop.
     */
    private final BackupConnectWorker connectWorker;

    /**
     * Given as the listener to the config values, the retention policy and the copy queue. It
     * wraps this controller, and tearDown removes it from the same config values that setUp
     * registered it on.
     */
    private final IListener listener = new Listener(this);

    // Signalled whenever a backup entity stops backing up or restoring.
    private final transient ReentrantLock entityStoppedLock = new ReentrantLock();
    /**
     * The backup-stopped, backup-completed and restore-stopped handlers call signalAll under
     * entityStoppedLock. waitForEntityToStop awaits this condition before a manifest move closes
     * the source's files.
     */
    private final transient Condition entityStoppedCondition = entityStoppedLock.newCondition();

    /** The backup work's throttler (BackupManagerContext's supplier hands out this one). */
    private static final IThrottlerService THROTTLER = new ThrottlerService();

    /** There are no source-code exclusion rules, so a backup set's selection alone decides. */
    private static final SourceCodeExclusionService NO_SOURCE_CODE_EXCLUSIONS = (path, backupSetId) -> false;

    /**
     * Construction only wires things together. It registers this object as observer of the social
     * model and the restore queue, adds the five checks to SystemWatcher and opens the backup and
     * restore file logs. Keys, license and the backup entities are set up later, in setUp.
     */
    public BackupController(CPService app, IMessageProvider provider) {
        super(
                new BackupManagerContext(app.getPeerLayer(), new BackupComputer(app.getMyComputer()), app.getConfig().serviceBackup.backup, new VolumeWatcher(), new BackupClientV1Factory(), new ArchiveMaintenanceManager(), () -> null, () -> THROTTLER, null, () -> NO_SOURCE_CODE_EXCLUSIONS));
        this.app = app;
        // Both checks need the app, so they are built after super and after the app field is
        // assigned.
        statusCheck = new BackupStatusCheck(this, this.app);
        systemSleepCheck = new SystemSleepCheck(this.app);

        // On Windows the volume shadow service is cleaned up at construction, but only when it
        // reports itself available. Other systems skip this step.
        if (SystemProperties.isOs(Os.Windows)) {
            // if the VSS service is available, clean it up
            boolean vssAvailable = VolumeShadowService.getInstance().isAvailable();
            if (vssAvailable) {
                VolumeShadowService.getInstance().cleanup();
            }
        }
        // Both observers call back into modelChanged, which ignores every change until isSetUp is
        // true.
        getApp().getModel().getSocial().addObserver(this);
        getApp().getModel().getRestoreQueue().addObserver(this);
        // The thread name carries this instance's hash code, so each controller's worker has its
        // own name, such as BCW-12345678.
        connectWorker = new BackupConnectWorker("BCW-" + hashCode());
        history = new BackupHistoryMessages(this);

        // Each check is polled by SystemWatcher from now on.
        SystemWatcher.addSystemCheck(schedule);
        SystemWatcher.addSystemCheck(statusCheck);
        SystemWatcher.addSystemCheck(entityCheck);
        SystemWatcher.addSystemCheck(restoreCheck);
        SystemWatcher.addSystemCheck(systemSleepCheck);

        FileHandlerParams backupFilesLog = app.getConfig().serviceBackup.backupFilesLog.getValue();
        String pattern = backupFilesLog.getPattern();
        // ensurePath runs on the absolute form of the log file pattern before the logger is
        // initialized with that pattern. The restore files log below repeats the same two steps in
        // the same order.
        FileUtility.ensurePath(new File(pattern).getAbsolutePath());
        BackupFilesLogger.init(backupFilesLog);

        FileHandlerParams restoreFilesLog = app.getConfig().serviceBackup.restoreFilesLog.getValue();
        String restoreFilesPattern = restoreFilesLog.getPattern();
        FileUtility.ensurePath(new File(restoreFilesPattern).getAbsolutePath());
        RestoreFilesLogger.init(restoreFilesLog);
    }

    /**
     * Runs the entity check at once, instead of waiting for SystemWatcher to poll it.
     */
    public void performBackupEntityCheck() {
        entityCheck.performCheck();
    }

    /*
     * IPeerAgent interface
     */

    public void startUp(Session session) throws AgentStartUpException {
        // Every peer session gets a receiver for the backup setup messages. BackupSetupReceiver
        // turns those messages into connectSource and authorizeTarget calls.
        session.setMessageReceiver(new MessageReceiverProxy(new BackupSetupReceiver()),
                IPeerBackupSetupMessage.class);
    }

    public void tearDown(Session session) throws AgentTearDownException {
    }

    /*
     * IBackupManager interface
     */

    public boolean isHostedDestination() {
        return false;
    }

    /**
     * The properties always describe this computer's own user, whatever sourceGuid is passed. They
     * combine the user's email and organization ids, the model's password, this computer's guid,
     * the bytes of backup key 2 and the private data password flag.
     */
    public BackupSourceIdentityProperties getBackupSourceIdentityProperties(long sourceGuid) {
        ServiceModel model = getApp().getModel();
        User myUser = model.getSocial().getMyUser();
        String email = myUser.getEmail();
        String orgName = myUser.getOrgName();
        int orgId = myUser.getOrgId();
        int parentOrgId = myUser.getParentOrgId();
        String userPassword = model.getPassword();
        long guid = getSelf().getGuid();
        ServiceKeys keys = model.getKeys();
        byte[] dataKey = keys.getBackupKey2().getBytes();
        boolean privateDataPassword = keys.isPrivateDataPassword();
        BackupSourceIdentityProperties sourceProps = new BackupSourceIdentityProperties(email,
                                                                                        orgName,
                                                                                        orgId,
                                                                                        parentOrgId,
                                                                                        userPassword,
                                                                                        guid,
                                                                                        dataKey,
                                                                                        privateDataPassword);
        return sourceProps;
    }

    public BackupSchedule getSchedule() {
        return schedule;
    }

    public SystemSleepCheck getSystemSleepCheck() {
        return systemSleepCheck;
    }

    /*
     * BackupManager: what the engine asks of the program's backup manager
     */

    /** Scan stats by backup set, as the scanners report them (IScanProxy). */
    private final Map<BackupSetId, IScanStats> scanStats = new ConcurrentHashMap<BackupSetId, IScanStats>();

    /**
     * Wraps raw key bytes as a V1 archive key without metadata. A null argument returns null, so
     * setUp, setPrivateKeys and decryptBackupKey can pass a missing key straight through.
     */
    private static IArchiveKey toArchiveKey(byte[] key) {
        return key == null ? null
                : ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1).createArchiveKeyFactory().createWithoutMetadata(key);
    }

    /** This generation encrypts with 128-bit Blowfish (getCipher128). */
    public BackupCiphers.CipherCode getFileCipherCode() {
        return BackupCiphers.CipherCode.BLOWFISH_128;
    }

    /**
     * Blocks use the same 128-bit Blowfish code as whole files.
     */
    public BackupCiphers.CipherCode getBlockCipherCode() {
        return BackupCiphers.CipherCode.BLOWFISH_128;
    }

    /**
     * Delegates to the schedule, whose busy flag setActive and setIdle keep up to date.
     */
    public boolean isSystemBusy() {
        return schedule.isSystemBusy();
    }

    /** This generation has no battery rule. */
    public boolean isBatteryBlocked() {
        return false;
    }

    /** The scan runs on the scan time of the config (validateBackupConfig); nothing delays it further. */
    public boolean shouldDelayScan() {
        return false;
    }

    protected long getScanStartupDelay() {
        return 0;
    }

    /**
     * Both arguments are ignored: every backup set gets the same next time, taken from
     * getNextBackupTimestamp.
     */
    public long calculateNextBackupTimestamp(Long backupSetId, boolean backupNowFailure) {
        return getNextBackupTimestamp();
    }

    /** This generation has no restore tool (restores run in the service, queueRestore). */
    public RestoreToolProxy getRestoreToolProxy(String username, Consumer<RestoreToolProxy> callback) {
        return null;
    }

    public void resetRestoreToolProxy(String username, RestoreToolProxy proxy) {
    }

    /**
     * Only checks that the service has a config object. None of the config's values are inspected.
     */
    public boolean isConfigValid() {
        return app.getConfig() != null;
    }

    /**
     * V1 and V3 stats share one map keyed by backup set. A later report for a set replaces the
     * earlier one, whatever its version.
     */
    public void setV1ScanStats(BackupSetId backupSetId, ScanStats stats) {
        scanStats.put(backupSetId, stats);
    }

    public void setV3ScanStats(BackupSetId backupSetId, ScanStatsV3 stats) {
        scanStats.put(backupSetId, stats);
    }

    /**
     * Returns null for a backup set that has not reported any stats yet.
     */
    public IScanStats getActiveScanStats(BackupSetId backupSetId) {
        return scanStats.get(backupSetId);
    }

    /** Whether a backup set's scan is running. */
    public boolean isScanInProgress() {
        // Only ScanStats (V1) entries are considered. V3 stats stored by setV3ScanStats never
        // count as a running scan here.
        for (IScanStats stats : scanStats.values()) {
            if (stats instanceof ScanStats && ((ScanStats) stats).isScanning()) {
                return true;
            }
        }
        return false;
    }

    /** The scan stats of the set that scans, else of the first set (the UI shows one scan). */
    public ScanStats getScanStats() {
        // Example: with set A idle and set B scanning, B is returned. With A and C both idle, the
        // first one met in the map's iteration order is returned. With no V1 stats at all, the
        // result is null.
        ScanStats first = null;
        for (IScanStats stats : scanStats.values()) {
            if (stats instanceof ScanStats) {
                if (((ScanStats) stats).isScanning()) {
                    return (ScanStats) stats;
                }
                first = first == null ? (ScanStats) stats : first;
            }
        }
        return first;
    }

    /** The archives this computer holds for others (the V1 servers). */
    public List<BackupServerV1> getBackupSources() {
        // Filters the engine's servers down to BackupServerV1; any other server kind is left out.
        List<BackupServerV1> sources = new ArrayList<BackupServerV1>();
        for (IBackupServer server : getBackupServers()) {
            if (server instanceof BackupServerV1) {
                sources.add((BackupServerV1) server);
            }
        }
        return sources;
    }

    public BackupServerV1 getBackupSource(long sourceId) {
        IBackupServer server = getBackupServer(sourceId);
        // Returns null both for an unknown source id and for a server that is not a
        // BackupServerV1.
        return server instanceof BackupServerV1 ? (BackupServerV1) server : null;
    }

    public List<IBackupEntity> getBackupEntities() {
        // Builds a fresh list on every call, with servers first and clients after.
        // deleteBackupComputers iterates this copy, so deleting entities does not disturb its
        // loop.
        List<IBackupEntity> entities = new ArrayList<IBackupEntity>(getBackupServers());
        entities.addAll(getBackupClients());
        return entities;
    }

    /** A hosted target: the computer is a host (BackupComputer.isHosted). */
    private boolean isHosted(BackupClientV1 target) {
        // An unknown computer counts as not hosted.
        Computer c = app.getComputer(target.getTargetId());
        return c != null && c.isHost();
    }

    /** Whether an entity now sending or restoring talks over a site-local session (no rate limit then). */
    private boolean isCurrentBackupEntitySiteLocal() {
        // Used by getHighBandwidth and getLowBandwidth. A single entity that is backing up or
        // remote restoring over a site-local session is enough to lift the limit for all
        // transfers.
        for (IBackupEntity entity : getBackupEntities()) {
            ISession session = entity.getSession();
            if ((entity.isBackingUp() || entity.isRemoteRestoring()) && session != null && session.isSiteLocal()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isSourceBackupAllowed() {
        // A missing license means no source backup. With a license, either the peer or the hosted
        // source permission is enough.
        return getLicense() != null
                && (getLicense().isAuthorized(C42PermissionBackup.Source.PEER) || getLicense().isAuthorized(C42PermissionBackup.Source.HOSTED));

    }

    /**
     * The steps run in a fixed order. The scan time is corrected before rules and keys are set.
     * The engine's setUp runs before throttling, the activity watcher and the schedule. The sleep
     * and status checks run last, so they see the new state. Any Throwable is logged, and the
     * steps after it are skipped. decryptBackupKey calls this method once the keys become
     * available.
     */
    public void setUp() {
        try {
            validateBackupConfig();
            // the handler rules, with the configured no-compression patterns first (BackupQueue picks a rule per file)
            BackupRuleFactory.initialize(app.getConfig().serviceBackup.backup.noCompressionPatterns.getValue());
            final ServiceModel sm = app.getModel();
            // Key 1, opened with KEY1_PASSWORD, becomes the engine's archive key. Without key 1
            // the value is null, and toArchiveKey passes the null on.
            byte[] key =
                    sm.getKeys().getBackupKey1() != null ? sm.getKeys().getBackupKey1().getKey(com.ixlatra.common.SecurityKey.KEY1_PASSWORD) : null;
            byte[] ekey =
                    sm.getKeys().getBackupKey2() != null ? sm.getKeys().getBackupKey2().getBytes() : null;
            ILicense lic = sm.getLicense();
            // Targets come from every computer that the social model marks as an available target.
            // Sources come from non-CPC computers whose user is offered. Both kinds are built
            // through createBackupComputer.
            Collection<IBackupTargetIdentity> availableTargetComputers =
                    getAvailableTargetComputers();
            Collection<IBackupSourceIdentity> possibleSourceComputer =
                    getPossibleSourceComputers();
            // This controller is passed as the engine's manager callback. The raw Collection casts
            // bridge the identity subtypes to the engine's parameter types.
            super.setUp(lic, (Collection) possibleSourceComputer, (Collection) availableTargetComputers, this, toArchiveKey(key));
            initThrottleService(); // the backup work's throttler at the idle/active priority

            // Copy-queue events reach the JobStartedEvent and JobStoppedEvent handlers, which
            // drive manifest moves.
            sm.getCopyQueue().addListeners(listener);
            initActivityWatcher();
            initBackupSchedule();
            systemSleepCheck.performCheck();
            statusCheck.performCheck();

            // Each config value notifies the Listener of one kind of modify event, and the
            // matching handleEvent methods near the end of the class react to it. tearDown removes
            // every one of these registrations.
            ServiceConfig config = app.getConfig();
            config.serviceBackup.minutesUntilWarning.addListener(listener,
                    ServiceBackupConfig.Events.MinutesUntilWarningModifiedEvent.class);
            config.serviceBackup.minutesUntilSevere.addListener(listener,
                    ServiceBackupConfig.Events.MinutesUntilSevereModifiedEvent.class);
            config.serviceBackup.highBandwidthRate.addListener(listener,
                    ServiceBackupConfig.Events.HighBandwidthRateModifiedEvent.class);
            config.serviceBackup.lowBandwidthRate.addListener(listener,
                    ServiceBackupConfig.Events.LowBandwidthRateModifiedEvent.class);
            config.serviceBackup.backupRunWindow.addListener(listener,
                    ServiceBackupConfig.Events.BackupRunWindowModifiedEvent.class);
            config.serviceBackup.backup.backupPaths.pathSet.addListener(listener,
                    BackupPathsConfig.Events.PathSetModifiedEvent.class);
            config.serviceBackup.backup.listenForRetentionPolicyChanges(listener);
            config.serviceBackup.backup.manifestPath.addListener(listener,
                    BackupConfig.Events.ManifestPathModifiedEvent.class);

            AlertModel alerts = sm.getAlerts();
            // The realtime watcher alert is dropped at each setup. watcherUnavailable adds it back
            // if the watcher is reported missing.
            alerts.remove(RealtimeWatcherAlert.GUID);

            sm.save();
        } catch (Throwable e) {
            log.log(Level.SEVERE, "Exception setting up BackupController! " + e, e);
        }
    }

    @Override
    public synchronized void enableBackup(boolean enable, BackupNotReadyCode notReadyCode) {
        if (enable) {
            validateBackupConfig();
        }
        super.enableBackup(enable, notReadyCode);
    }

    /**
     * Example: a run window starting at 22:00, with a scanTime of 03:00 that CPRule judges to be
     * outside it, resets scanTime to 22:00 and saves the config. A scan time inside the window is
     * kept as is.
     */
    private void validateBackupConfig() {
        RunWindow window = app.getConfig().serviceBackup.backupRunWindow.getValue();
        String scanTime = app.getConfig().serviceBackup.backup.scanTime.getValue();

        if (!CPRule.isScanTimeWithinBackupSchedule(window, scanTime)) {
            app.getConfig().serviceBackup.backup.scanTime.setValue(window.getStartTimeOfDay());
            getApp().saveConfig();
        }
    }

    public void licenseChanged() {
        // Reads the license from the model on each call, so callers only need to invoke this after
        // the model's license has changed.
        ILicense lic = app.getModel().getLicense();
        super.setLicense(lic);
    }

    /**
     * Only Windows and Mac have an activity driver. On other systems uaw stays null and idle() is
     * applied once. The high bandwidth rate then stays in force, because setActive requires the
     * watcher.
     */
    private void initActivityWatcher() {
        IUserActivityDriver driver = null;
        if (SystemProperties.isOs(Os.Windows)) {
            driver = new UserActivityDriver();
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            driver = new com.renrilin.os.mac.activity.UserActivityDriver();
        }
        if (driver != null) {
            long userIdleDelay = app.getConfig().userIdleDelay.getValue();
            uaw = new UserActivityWatcher(driver);
            uaw.addListener(this);
            // The watcher starts with the configured user idle delay, and active() is applied at
            // once. The controller therefore begins in active mode until the watcher reports idle.
            uaw.start(userIdleDelay, 1000, 10000);
            active();
        } else {
            idle();
        }
    }

    /**
     * Called from setUp after initActivityWatcher. The schedule starts without running, takes the
     * configured window, and is paused again for whatever remains of a pause that pause() stored
     * before a restart.
     */
    private void initBackupSchedule() {
        schedule.start(false); // do not start automatically
        long now = Time.getNowInMillis();
        updateSchedule(false);
        long resumeTime = app.getModel().getAppState().getResumeSystemTime();
        // Example: a resume time stored for 20 minutes from now pauses the schedule for those 20
        // minutes. A time already past, or the 0 that resume() stores, leaves the schedule
        // unpaused.
        if (resumeTime > now) {
            schedule.pauseSystem(resumeTime - now, false);
        }
        schedule.performCheck();
    }

    @Override
    public void tearDown() {
        // The engine is torn down first. Then the watcher and every config listener that setUp
        // added are released.
        super.tearDown();
        if (uaw != null) {
            uaw.removeListener(this);
            uaw.stop();
        }

        ServiceConfig config = app.getConfig();
        config.serviceBackup.minutesUntilWarning.removeListener(listener);
        config.serviceBackup.minutesUntilSevere.removeListener(listener);
        config.serviceBackup.highBandwidthRate.removeListener(listener);
        config.serviceBackup.lowBandwidthRate.removeListener(listener);
        config.serviceBackup.backupRunWindow.removeListener(listener);
        config.serviceBackup.backup.backupPaths.pathSet.removeListener(listener);
        config.serviceBackup.backup.manifestPath.removeListener(listener);
        config.serviceBackup.backup.stopListeningForRetentionPolicyChanges(listener);
    }

    public CPService getApp() {
        return app;
    }

    /**
     * Builds a fresh BackupComputer for each qualifying computer on every call, so the manifest
     * path and allotment reflect the current config.
     */
    private Collection<IBackupSourceIdentity> getPossibleSourceComputers() {
        List<IBackupSourceIdentity> sources = new ArrayList<IBackupSourceIdentity>();
        SocialNetworkModel sm = app.getModel().getSocial();
        Collection<Computer> computers = sm.getComputers();
        for (Computer c : computers) {
            if (isPossibleBackupSource(c)) {
                BackupComputer bc = createBackupComputer(c);
                sources.add(bc);
            }
        }
        return sources;
    }

    /**
     * CPC computers never qualify. The computer's user must be present in the social model,
     * because isOffered is called directly on the lookup result.
     */
    private boolean isPossibleBackupSource(Computer c) {
        return !c.isCpc() && app.getModel().getSocial().getUser(c.getUserId()).isOffered();
    }

    private Collection<IBackupTargetIdentity> getAvailableTargetComputers() {
        List<IBackupTargetIdentity> targets = new ArrayList<IBackupTargetIdentity>();
        Collection<Computer> computers = app.getModel().getSocial().getComputers();
        for (Computer c : computers) {
            if (isAvailableTarget(c)) {
                BackupComputer bc = createBackupComputer(c);
                targets.add(bc);
            }
        }
        return targets;
    }

    /**
     * Defers entirely to the computer's own flag. getAvailableTargetComputers,
     * toggleBackupComputers and deleteBackupComputers all use this same test.
     */
    public boolean isAvailableTarget(Computer c) {
        return c.isAvailableTarget();
    }

    @Override
    public void watcherUnavailable() {
        ServiceModel sm = app.getModel();
        AlertModel alerts = sm.getAlerts();
        String osCode = SystemProperties.getOs().toString();
        log.info("Realtime file watcher is NOT AVAILABLE - osCode=" + osCode);
        alerts.add(new RealtimeWatcherAlert(osCode));
        sm.save();
        alerts.notifyObservers(); // force the alert notification
    }

    /**
     * Decision order: a running scan keeps the stored status. Missing backup permission, a
     * destination that is backing up, or a complete backup each return SAFE at once. Otherwise the
     * newest last-backup time among the destinations in use decides, less the minutes the system
     * slept. The finally block logs the status and reason on every return path.
     */
    public CPRule.BackupStatus determineCurrentBackupStatus() {
        long now = Time.getNowInMillis();
        CPRule.BackupStatus newStatus = CPRule.BackupStatus.SAFE;
        String reason = "Unknown";
        try {
            boolean scanning = isScanInProgress();
            if (scanning) {
                // preserve current status
                reason = "Scanning...";
                newStatus = app.getConfig().serviceBackup.backupStatus.get();
                return newStatus;
            }
            if (!isSourceBackupAllowed()) {
                reason = "No backup permissions.";
                return CPRule.BackupStatus.SAFE;
            }

            // Long.MIN_VALUE means no destination in use has reported a backup. The lastBackupTime
            // < 1 test below then yields SAFE, and minutes is only read in the other branch.
            long lastBackupTime = Long.MIN_VALUE;
            List targets = getBackupClientsV1();
            for (int i = 0; i < targets.size(); i++) {
                BackupClientV1 target = (BackupClientV1) targets.get(i);
                BackupStats stats = target.getManifestMgr().createBackupStats();
                if (target.isUsingForBackup()) {
                    if (target.isBackingUp()) {
                        reason = "Active backup.";
                        return CPRule.BackupStatus.SAFE;
                    }
                    if (CPRule.isBackupComplete(stats, scanning, false)) {
                        reason = "Backup complete.";
                        return CPRule.BackupStatus.SAFE;
                    }
                    if (lastBackupTime < stats.getLastBackupTimestamp()) {
                        lastBackupTime = stats.getLastBackupTimestamp();
                    }
                }
            }
            int sleep = systemSleepCheck.getSleepMinutes();
            // Example: a last backup 150 minutes ago with 30 minutes of sleep gives 120. With
            // warning at 60 and severe at 240, that is WARNING; 240 or more would be SEVERE.
            int minutes = (int) ((now - lastBackupTime) / 60000L) - sleep;
            int warning = getApp().getConfig().serviceBackup.minutesUntilWarning.getValue();
            int severe = getApp().getConfig().serviceBackup.minutesUntilSevere.getValue();
            if (lastBackupTime < 1) {
                newStatus = CPRule.BackupStatus.SAFE;
                reason = "No backup destination selected.";
            } else {
                if (minutes < warning) {
                    newStatus = CPRule.BackupStatus.SAFE;
                } else if (minutes < severe) {
                    newStatus = CPRule.BackupStatus.WARNING;
                } else {
                    newStatus = CPRule.BackupStatus.SEVERE;
                }

                // These durations are turned back into milliseconds only to build the log's reason
                // text.
                String elapsedDuration = Time.getElapsedTimeString(minutes * 60000L);
                String warningDuration = Time.getElapsedTimeString(warning * 60000L);
                String severeDuration = Time.getElapsedTimeString(severe * 60000L);
                String sleepDuration = Time.getElapsedTimeString(sleep * 60000L);
                reason = MessageFormat.format("Last backup {0} ago  (warning={1}, severe={2}, sleep={3}).",
                                              elapsedDuration,
                                              warningDuration,
                                              severeDuration,
                                              sleepDuration);
            }
        } finally {
            log.log(Level.INFO, "BackupStatus is {0}.  {1}", new Object[] { newStatus, reason });
        }
        return newStatus;
    }

    /**
     * Reads target.getStats() rather than fresh manifest stats, unlike
     * determineCurrentBackupStatus. Returns -1 when no destination in use has a timestamp.
     */
    public long getLastBackupTimestamp() {
        long lastBackupTime = -1;
        List targets = getBackupClientsV1();
        for (int i = 0; i < targets.size(); i++) {
            BackupClientV1 target = (BackupClientV1) targets.get(i);
            BackupStats stats = target.getStats();
            if (target.isUsingForBackup()) {
                if (target.isBackingUp()) {
                    // making this hack so that it doesn't flip status; "lying" that we're using right now
                    return Time.getNowInMillis();
                }
                if (lastBackupTime < stats.getLastBackupTimestamp()) {
                    lastBackupTime = stats.getLastBackupTimestamp();
                }
            }
        }
        return lastBackupTime;
    }

    /**
     * Activity codes are added as flags: 64 when the model is authorized, 4 when the schedule
     * runs, 16 while scanning, 32 for a validating destination, 1 for a destination that is
     * backing up, 8 for the first remote restore, and 2 for a source sending to this computer.
     */
    public BackupStatsSummary getBackupStatsSummary() {
        BackupStatsSummary summary = new BackupStatsSummary();
        if (app.getModel().isAuthorized()) {
            summary.addActivities(64);
        }
        if (schedule.isRunning()) {
            summary.addActivities(4);
        }
        if (isScanInProgress()) {
            summary.addActivities(16);
        }
        // schedule stats
        summary.setResumeSystemTime(schedule.getResumeSystemTime());
        summary.setSystemBusy(schedule.isSystemBusy());

        summary.setScanStats(getScanStats());
        // Starts at Integer.MAX_VALUE, so the first destination with a real count (0 or more)
        // falls below it.
        int leastTodo = Integer.MAX_VALUE; // required for calculating least work
        List targets = getBackupClientsV1();
        for (int i = 0; i < targets.size(); i++) {
            BackupClientV1 tgt = (BackupClientV1) targets.get(i);
            BackupStats tgtStats = tgt.getStats();
            if (tgt.isValidating()) {
                summary.addActivities(32);
            }

            /**
             * Identify backup target for which to report stats: Order of precedence:
             * 1. If any target is backing up, use that.
             * Else, return from target that has the least things left to backup.
             */
            if (!summary.isActivities(1) && tgt.isUsingForBackup()) {
                if (tgt.isBackingUp()) {
                    summary.addActivities(1);
                }
                int remaining = tgtStats.getNumRemainingFilesToBackup();
                // Example: destination 0, in use with 10 files left, is taken first (i == 0).
                // Destination 1 with 3 left replaces it. A later destination that is backing up
                // sets flag 1 and is taken, and the guard above then skips every destination after
                // it. A count of -1 never lowers leastTodo.
                if (i == 0 || summary.isActivities(1) || ((remaining < leastTodo) && (remaining > -1))) {
                    if (tgtStats.getNumRemainingFilesToBackup() > -1) {
                        // targets without remaining-file stats do not count as least work
                        leastTodo = tgtStats.getNumRemainingFilesToBackup();
                    }
                    summary.setBackupStats(tgtStats, getLicense());
                }
            }

            // last backup time
            if (summary.getLastBackupTime() < tgtStats.getLastBackupTimestamp()) {
                summary.setLastBackupTime(tgtStats.getLastBackupTimestamp());
            }

            if (tgt.isRemoteRestoring() && !summary.isActivities(8)) {
                summary.addActivities(8);
                summary.setRestoringFromComputer(tgt.getTargetId());
            }
        }
        // The status is read from config as the status check stored it; it is not recomputed here.
        CPRule.BackupStatus sts = app.getConfig().serviceBackup.backupStatus.get();
        summary.setBackupStatus(sts);
        List sources = getBackupSources();
        for (int i = 0; i < sources.size(); i++) {
            BackupServerV1 src = (BackupServerV1) sources.get(i);
            // Only the first source found backing up is reported as the receiving computer.
            if (src.isBackingUp()) {
                summary.addActivities(2);
                summary.setReceivingComputer(src.getSourceId());
                break;
            }
        }

        return summary;
    }

    /**
     * Replays the state a newly connected UI client missed. This covers start messages for backups
     * and restores running on connected destinations, backups arriving from sources, and either
     * scan started or the latest scan stats. Every message is sent in reply to request.
     */
    public void resendMessages(IMessage request) {
        log.entering("BackupController", "resendBackupMessages");
        List<BackupClientV1> targets = getBackupClientsV1();
        for (int i = 0; i < targets.size(); i++) {
            BackupClientV1 tgt = targets.get(i);
            if (tgt.isConnected()) {
                if (tgt.isBackingUp()) {
                    getApp().getUI().sendMessage(request,
                                                 new BackupStartedMessage(tgt.getSourceId(),
                                                                          tgt.getTargetId(),
                                                                          true));
                }
                if (tgt.isRemoteRestoring()) {
                    getApp().getUI().sendMessage(request,
                                                 new RestoreStartedMessage(tgt.getSourceId(),
                                                                           tgt.getTargetId(),
                                                                           true));
                }
            }
        }
        List<BackupServerV1> sources = getBackupSources();
        for (int i = 0; i < sources.size(); i++) {
            BackupServerV1 src = sources.get(i);
            if (src.isConnected() && src.isBackingUp()) {
                getApp().getUI().sendMessage(request,
                                             new BackupStartedMessage(src.getSourceId(),
                                                                      src.getTargetId(),
                                                                      false));
            }
        }
        if (isScanInProgress()) {
            getApp().getUI().sendMessage(request, new ScanStartedMessage());
        } else {
            ScanStats scanStats = getScanStats();
            if (scanStats != null) {
                getApp().getUI().sendMessage(request, new ScanStatsMessage(scanStats));
            } else {
                log.warning("No scan stats!");
            }
        }
    }

    @Override
    public synchronized void start() {
        super.start();
        // The worker is started only if it is not already running, so repeated start calls leave a
        // single worker thread.
        if (!connectWorker.isRunning()) {
            connectWorker.start();
        }
        // update the local UI because the state has changed.
        app.getUI().sendBackupStatsSummary();
    }

    @Override
    public synchronized void stop() {
        // The worker is always stopped here. A later start runs it again, because start checks
        // isRunning.
        super.stop();
        connectWorker.stop();
        // update the local UI because the state has changed.
        app.getUI().sendBackupStatsSummary();
    }

    /** Wakes the connect worker: the targets are connected again now (Authorizer, after a login). */
    public void wakeupConnector() {
        connectWorker.wakeup();
    }

    /**
     * The resume time is persisted in the app state before the schedule is paused, so
     * initBackupSchedule can restore the remaining pause after a restart. Example: a one-hour
     * pause stores now + 3,600,000 ms.
     */
    public void pause(long durationInMillis) {
        app.getModel().getAppState().setResumeSystemTime(Time.getNowInMillis() + durationInMillis);
        app.getModel().save();
        getSchedule().pauseSystem(durationInMillis, true);
        // respond to the message immediately so that the UI updates quickly.
        app.getUI().sendBackupStatsSummary();
    }

    /**
     * Does nothing unless the schedule is paused. Clearing the stored time to 0 keeps
     * initBackupSchedule from pausing again after a restart.
     */
    public void resume() {
        BackupSchedule sch = getSchedule();
        if (sch.isSystemPaused()) {
            app.getModel().getAppState().setResumeSystemTime(0);
            app.getModel().save();
            sch.resumeSystem(true);
            // respond to the message immediately so that the UI updates quickly.
            app.getUI().sendBackupStatsSummary();
        }
    }

    /**
     * Gives the target priority in the selector for its highest-priority backup set (the selector takes one set), or,
     * with no guid, clears the priority of every target.
     */
    public void setRequestedBackupTarget(Long guid) {
        // A guid with no configured backup set leaves every target's priority unchanged.
        if (guid == null) {
            for (IBackupClient client : getBackupClients()) {
                clearRequestedBackupTarget(client, null);
            }
        } else {
            final BackupSetConfig set = getConfig().backupSets.getHighestPriorityBackupSet(guid);
            if (set != null) {
                super.setRequestedBackupTarget(getBackupClient(guid), set.getId());
            }
        }
    }

    /**
     * Lets the config handlers re-run the status check at once after the warning or severe minutes
     * change.
     */
    public void resetBackupStatusCheck() {
        statusCheck.performCheck();
    }

    /**
     * A null entity stands for a change that affects everything, such as a scan starting or
     * stopping: the status check runs and all stats are sent. For a given entity, the status check
     * runs only when it is a client that is backing up.
     */
    private void backupActivity(IBackupEntity entity) {
        if (entity == null || (entity.isBackupClient() && entity.isBackingUp())) {
            statusCheck.performCheck();
        }
        if (entity != null) {
            app.getUI().sendBackupStats(null, entity);
        } else {
            // Use this so that all listeners get all backup stats
            app.getUI().sendAllBackupStats();
        }
        // respond to the event immediately so that the UI updates quickly.
        app.getUI().sendBackupStatsSummary();
    }

    // -------------------------------------------
    // ---------------- RESTORES -----------------
    // -------------------------------------------

    public void addRestore(RestoreJob job) {
        // Two rules are checked first: the target must be known to the social model, and a hosted
        // target needs the hosted backup permission. Either failure throws RuntimeException before
        // anything is queued. A job targeting this computer is wrapped as SecureRestoreJob, and
        // queueRestore relies on that when it casts such jobs for startLocalRestore.
        RestoreJob secureRestoreJob = job;
        Computer target = app.getModel().getSocial().getComputer(job.getTargetId());
        if (target == null) {
            throw new RuntimeException("Unable to restore, unknown target=" + job.getTargetId());
        }
        // check permission to restore from hosted
        if (target.isHost()
                && !app.getModel().getLicense().isAuthorized(C42PermissionBackup.Backup.HOSTED)) {
            throw new RuntimeException("Unable to restore, permission denied. Must have admin.backup.hosted");
        }
        if (job.getTargetId() == app.getGuid()) {
            // restoring to ourselves uses a secure job
            secureRestoreJob = SecureRestoreJob.wrap(job);
        }
        app.getModel().getRestoreQueue().add(secureRestoreJob);
        app.getModel().save(); // persist
    }

    /**
     * queueRestore cancels, the next time it runs, any entity whose job id is no longer in the
     * queue. Removing the job is therefore what stops a running restore.
     */
    public void removeRestore(long id) {
        app.getModel().getRestoreQueue().remove(id); // remove
        app.getModel().save(); // persist
    }

    /**
     * Resets the resume time to 0. The job's id is set as the requested restore only around the
     * notifyObservers call, and is reset to 0 before the save, so it is not stored in the model.
     */
    public synchronized void startRestore(long id) {
        RestoreJob job = app.getModel().getRestoreQueue().get(id);
        job.setResumeTime(0);
        app.getModel().getRestoreQueue().setRequestedRestoreId(id);
        app.getModel().getRestoreQueue().notifyObservers();
        app.getModel().getRestoreQueue().setRequestedRestoreId(0);
        app.getModel().save();
    }

    /**
     * Sets the resume time to Long.MAX_VALUE instead of removing the job, so startRestore can
     * later reset it to 0 and reuse the same queued job.
     */
    public void stopRestore(long id) {
        RestoreJob job = app.getModel().getRestoreQueue().get(id);
        job.setResumeTime(Long.MAX_VALUE);
        app.getModel().save();
        app.getModel().getRestoreQueue().notifyObservers(); // ensure it stops immediately
    }

    // -------------------------------------------
    // ---------------- HANDLERS -----------------
    // -------------------------------------------

    @Override
    public void handleEvent(FileBackupDoneEvent event) {
        // The engine handles the event first; the line in the backup files log is written
        // afterwards.
        super.handleEvent(event);
        BackupFilesLogger.info(event);
    }

    /**
     * Retries are only logged as warnings; this handler does not call the engine's handler.
     */
    public void handleEvent(FileBackupRetryEvent event) {
        BackupFilesLogger.warning(event);
    }

    @Override
    public void handleEvent(FileRestoreDoneEvent event) {
        super.handleEvent(event);
        // Only client entities are logged, so restores served from archives held here do not
        // appear in the restore files log.
        if (event.getBackupEntity() instanceof BackupClientV1) {
            // this code only runs on the source
            RestoreFilesLogger.info(event);
        }
    }

    @Override
    public void handleEvent(FileRestoreFailedEvent event) {
        super.handleEvent(event);
        if (event.getBackupEntity() instanceof BackupClientV1) {
            // this code only runs on the source
            RestoreFilesLogger.warning(event);
        }
    }

    /**
     * Scan events carry no entity, so backupActivity(null) re-runs the status check and sends all
     * stats.
     */
    public void handleEvent(ScanStartedEvent event) {
        app.getUI().sendScanStarted();
        backupActivity(null);
        history.scanStarted();
    }

    public void handleEvent(ScanStoppedEvent event) {
        app.getUI().sendScanStopped();
        backupActivity(null);

        // The history records whether the scan completed, together with the final scan stats.
        history.scanStopped(event.isCompleted(), event.getScanStats());
    }

    public void handleEvent(ScanStatsChangedEvent event) {
        app.getUI().sendScanStats(null, event.getScanStats()); // all UI clients
    }

    @Override
    public void handleEvent(ArchiveMaintenanceEvent event) {
        super.handleEvent(event);
        IBackupEntity entity = event.getBackupEntity();
        app.getUI().sendBackupStats(null, entity);
        // Archive maintenance is recorded in the history with its stats. Cache maintenance below
        // only refreshes the UI.
        history.maintainArchive(entity, event.getStats());
    }

    @Override
    public void handleEvent(CacheMaintenanceEvent event) {
        super.handleEvent(event);
        IBackupEntity entity = event.getBackupEntity();
        app.getUI().sendBackupStats(null, entity);
    }

    @Override
    public void handleEvent(BackupReadyEvent event) {
        super.handleEvent(event);
        app.getUI().sendBackupStats(null, event.getBackupEntity());
    }

    /**
     * Corruption always goes into the history. A server entity, meaning another source's archive
     * held here, also triggers an alert to the authority.
     */
    public void handleEvent(CorruptionDetectedEvent event) {
        IBackupEntity entity = event.getBackupEntity();
        // this is the history entry ...
        history.corruptionDetected(entity,
                                   event.getTimestamp(),
                                   event.getNumFilesRemoved(),
                                   event.getNumBadBlocks());
        // if this corrupt backup was detected for us ... send an appropriate alert ...
        if (!entity.isBackupClient()) {
            BackupArchiveCorruptionAlert alert =
                    new BackupArchiveCorruptionAlert(entity.getSourceId(),
                            entity.getTargetId(),
                            event.getTimestamp(),
                            event.getNumFilesRemoved(),
                            event.getNumBadBlocks());
            log.info("CorruptionDetectedEvent SENDING alert to CPC - " + alert);
            app.getPeer().sendCPCAlert(alert);
        }
    }

    @Override
    public void handleEvent(UsingForBackupEvent event) {
        // A destination the user starts (or stops) backing up to joins (or leaves) the backup sets, and the desktops
        // are given the config.
        if (event.getBackupEntity().isBackupClient()) {
            BackupSetsConfigMap sets = app.getConfig().serviceBackup.backup.backupSets;
            long guid = event.getBackupEntity().getTargetId();
            // Example: starting to use destination 42 adds 42 to the backup sets. The config is
            // saved and sent to the UI only when addDestination or removeDestination returns true.
            // The engine's handler runs after that, and starting use also sends the authority a
            // forced last-connected report.
            if (event.isUsing() ? sets.addDestination(guid) : sets.removeDestination(guid)) {
                getApp().saveConfig();
                getApp().getUI().sendConfigResponse(null);
            }
        }
        super.handleEvent(event);
        if (event.isUsing()) {
            sendLastConnectedToAuthority(event.getBackupEntity().getTargetId(), true);
        }
    }

    @Override
    public void handleEvent(BackupStartedEvent event) {
        // systemSleepCheck is reset here and at every stop or completion. Its sleep minutes are
        // what determineCurrentBackupStatus subtracts.
        super.handleEvent(event);
        systemSleepCheck.reset();
        app.getUI().sendBackupStarted(event.getBackupEntity());
        backupActivity(event.getBackupEntity());
        history.backupStarted(event.getBackupEntity());
    }

    @Override
    public void handleEvent(BackupStoppedEvent event) {
        super.handleEvent(event);
        // A completed backup takes the backupCompleted path instead. Both paths end by signalling
        // the condition that waitForEntityToStop waits on.
        if (event.isCompleted()) {
            backupCompleted(event);
            return;
        }
        systemSleepCheck.reset();
        app.getUI().sendBackupStopped(event.getBackupEntity());
        backupActivity(event.getBackupEntity());
        history.backupStopped(event.getBackupEntity(),
                              false,
                              event.getStopReasonCode(),
                              event.getRetries(), event.getBackupSetId());
        try {
            // signalAll runs under the lock, so a manifest move waiting in waitForEntityToStop
            // rechecks the entity's state. If the thread is interrupted while taking the lock, the
            // handler returns without signalling.
            entityStoppedLock.lockInterruptibly();
            entityStoppedCondition.signalAll();
        } catch (InterruptedException e) {
            return;
        } finally {
            entityStoppedLock.unlock();
        }
    }

    /**
     * Mirrors the stopped path, but sends a completed message and records the stop with
     * BackupStopCode.NONE.
     */
    private void backupCompleted(BackupStoppedEvent event) {
        systemSleepCheck.reset();
        app.getUI().sendBackupCompleted(event.getBackupEntity());
        backupActivity(event.getBackupEntity());
        history.backupStopped(event.getBackupEntity(), true, BackupStopCode.NONE, event.getRetries(), event.getBackupSetId());
        try {
            entityStoppedLock.lockInterruptibly();
            entityStoppedCondition.signalAll();
        } catch (InterruptedException e) {
            return;
        } finally {
            entityStoppedLock.unlock();
        }
    }

    @Override
    public void handleEvent(RestoreStartedEvent event) {
        // The UI gets the start, the entity's stats and a summary. For a client, the authority is
        // also told that the restore began.
        super.handleEvent(event);

        IBackupEntity entity = event.getBackupEntity();
        // this is the actual UI data
        app.getUI().sendRestoreStarted(entity);
        app.getUI().sendBackupStats(null, entity);
        app.getUI().sendBackupStatsSummary();
        history.restoreStarted(entity, event.getRestoreJob());

        if (entity instanceof BackupClientV1) {
            // when we restore from another computer ...
            // inform cpc that we have started the restore.
            sendRestoreStatusToAuthority((BackupClientV1) entity, false, event.getRestoreJob());
        }
    }

    /**
     * Nothing is sent when the authority has no connected client here, or when the restoring
     * target is the authority itself. Send errors are logged only at FINE level.
     */
    private final void sendRestoreStatusToAuthority(BackupClientV1 target, boolean completed,
            RestoreJob job) {
        BackupClientV1 authorityTarget = getBackupClientV1(getApp().getCPC().getGuid());
        if (authorityTarget != null && authorityTarget.isConnected()) {
            if (target.getTargetId() != authorityTarget.getTargetId()) {
                try {
                    authorityTarget.sendMessage(new CPCRestoreStatusMessage(completed, job));
                } catch (Exception e) {
                    if (log.isLoggable(Level.FINE)) {
                        log.fine("Exception sending restore status to CPC - completed=" + completed
                                + ", job=" + job);
                    }
                }
            }
        }
    }

    @Override
    public void handleEvent(RestoreStoppedEvent event) {
        super.handleEvent(event);
        // The job is looked up by the stats' restore id. A job still in the queue causes the model
        // to be saved and the queue's observers to be notified.
        RestoreJob job =
                app.getModel().getRestoreQueue().get(event.getRestoreStats().getRestoreId());
        if (job != null) {
            app.getModel().save();
            app.getModel().getRestoreQueue().notifyObservers();
        }
        IBackupEntity entity = event.getBackupEntity();
        app.getUI().sendRestoreStopped(entity, event.getRestoreStats(), event.getRestoreJob());
        app.getUI().sendBackupStats(null, entity);
        app.getUI().sendBackupStatsSummary();
        history.restoreStopped(entity,
                               event.getRestoreStats(),
                               event.getRestoreJob().isCompleted(),
                               event.getRestoreJob().getResumeTime());
        // Only a completed job that is still in the queue is reported to the authority as
        // completed.
        if (entity instanceof BackupClientV1 && (job != null) && job.isCompleted()) {
            sendRestoreStatusToAuthority((BackupClientV1) entity, true, job);
        }
        // Runs queueRestore so that a waiting job can be placed on the entity that just finished.
        queueRestore();
        try {
            entityStoppedLock.lockInterruptibly();
            entityStoppedCondition.signalAll();
        } catch (InterruptedException e) {
            return;
        } finally {
            entityStoppedLock.unlock();
        }
    }

    public void handleEvent(ManifestValidationStartedEvent event) {
        IBackupEntity backupEntity = event.getBackupEntity();
        app.getUI().sendBackupStats(null, backupEntity);
        // Do not record validation started in history.
    }

    @Override
    public void handleEvent(ManifestValidationDoneEvent event) {
        super.handleEvent(event);
        IBackupEntity backupEntity = event.getBackupEntity();
        app.getUI().sendBackupStats(null, backupEntity);
    }

    @Override
    public void handleEvent(OutOfSpaceEvent event) {
        super.handleEvent(event);
        IBackupEntity backupEntity = event.getBackupEntity();
        OutOfSpaceStats oos = event.getOutOfSpaceStats();
        if (oos != null) {
            // at times this is null and we don't care, ignore it
            history.outOfSpace(backupEntity, oos);
        }
        app.getUI().sendBackupStats(null, backupEntity);
    }

    @Override
    public void handleEvent(BackupNotReadyEvent event) {
        super.handleEvent(event);
        IBackupEntity backupEntity = event.getBackupEntity();
        if (backupEntity.isUsingForBackup()) {
            // don't record the fact that we aren't ready IF we aren't using this remote
            history.backupNotReady(backupEntity, event.getNotReadyCode());
        }
        app.getUI().sendBackupStats(null, backupEntity);
    }

    /**
     * Query results go straight to the UI together with the query data that identifies the
     * request. The next three handlers do the same for other kinds of query.
     */
    public void handleEvent(ChildrenFileVersionsEvent event) {
        app.getUI().sendChildrenFileVersions(event.getBackupQueryData(), event.getFileVersionSet());
    }

    public void handleEvent(AllVersionsEvent event) {
        app.getUI().sendAllVersions(event.getBackupQueryData(), event.getVersionSet());
    }

    public void handleEvent(SearchFileVersionsEvent event) {
        app.getUI().sendSearchFileVersions(event.getBackupQueryData(), event.getFileVersionSet());
    }

    public void handleEvent(FileContentsEvent event) {
        app.getUI().sendFileContents(event.getBackupQueryData(), event.getFileContents());
    }

    /**
     * Logs the error with its stack and a dump of all threads, runs the service's "dump all"
     * command, and then restarts the service.
     */
    public void handleEvent(OutOfMemoryEvent event) {
        Object source = event.getSource();
        OutOfMemoryError oom = event.getOutOfMemoryError();
        String message = event.getMessage();
        StringWriter oomStack = new StringWriter();
        PrintWriter oomWriter = new PrintWriter(oomStack, true);
        oom.printStackTrace(oomWriter);
        String text = "OutOfMemoryError occurred...RESTARTING!" + " message=" + message + ", source="
                + source + ", oomStack=" + oomStack;
        log.log(Level.SEVERE, text, new DebugException( // capture debug info
                text,
                new Object[] { "stack dump=" + ThreadUtils.dumpThreads(true) }));
        getApp().runCommand("dump all");
        // restart the service after an OutOfMemoryError
        getApp().restart();
    }

    /**
     * A stats change only refreshes the UI for that entity.
     */
    public void handleEvent(BackupStatsChangedEvent event) {
        IBackupEntity entity = event.getBackupEntity();
        app.getUI().sendBackupStats(null, entity);
    }

    /**
     * Sent only when the event asks for it, the entity is a client, and a client for the authority
     * exists. Send errors are logged at FINE level.
     */
    public void handleEvent(BackupUsageStatsEvent event) {
        IBackupEntity entity = event.getBackupEntity();
        if (event.isSendToAuthority() && (entity instanceof BackupClientV1)) {
            // report the usage stats to cpc
            BackupClientV1 authorityTarget = getBackupClientV1(getApp().getCPC().getGuid());
            if (authorityTarget != null) {
                try {
                    authorityTarget.sendMessage(new BackupUsageStatsMessage(event.getBackupUsageStats()));
                } catch (Exception e) {
                    if (log.isLoggable(Level.FINE)) {
                        log.fine("Exception sending backup usage stats to CPC - usageStats="
                                + event.getBackupUsageStats());
                    }
                }
            }
        }
    }

    /**
     * Tells the authority, through its BackupClientV1, that this computer is connected to the given
     * target. Nothing is sent unless the target exists, is authorized and is used for backup, and
     * the authority target is connected with a session. Send errors are logged only at fine level.
     */
    public final void sendLastConnectedToAuthority(long targetGuid, boolean forceSend) {
        BackupClientV1 target = getBackupClientV1(targetGuid);
        if (target != null && target.isAuthorized() && target.isUsingForBackup()) {
            // try to send lastConnected
            BackupClientV1 authorityTarget = getBackupClientV1(getApp().getCPC().getGuid());
            if (authorityTarget != null && authorityTarget.isConnected()) {
                try {
                    ISession s = authorityTarget.getSession();
                    if (s != null) {
                        // Example: with forceSend false and a previous report 40 minutes ago on
                        // this session, 2,400,000 ms is not above LAST_CONNECTED_FREQUENCY, so
                        // nothing is sent; at 61 minutes it is sent. A session with no record
                        // sends at once.
                        long now = System.currentTimeMillis();
                        boolean okToSend = false;
                        if (forceSend) {
                            // can force send to CPC
                            okToSend = true;
                        } else {
                            // only send if the last one is old enough
                            Long prevLastConn = getLastConnectedTime((Session) s, targetGuid);
                            if (prevLastConn == null
                                    || ((now - prevLastConn) > LAST_CONNECTED_FREQUENCY)) {
                                okToSend = true;
                            }
                        }
                        if (okToSend) {
                            // inform cpc that we are connected to this target.
                            authorityTarget.sendMessage(new CPCBackupLastConnectedMessage(targetGuid));
                            // The time is stored on the authority session itself, so a new session
                            // starts with no record and the next call sends.
                            setLastConnectedTime((Session) s, targetGuid, now);
                        }
                    }
                } catch (Exception e) {
                    if (log.isLoggable(Level.FINE)) {
                        log.fine("Exception sending last connected to CPC - targetGuid="
                                + targetGuid);
                    }
                }
            }
        }
    }

    /*
     * IUserActivityListener interface
     */

    public final void active() {
        // Both callbacks only log and delegate; the rates themselves are applied in setActive and
        // setIdle.
        log.info("UAW:: User is ACTIVE... lowBandwidth=" + getLowBandwidth()
                + " B/s, activeThrottleRate=" + getConfig().activeThrottleRate.getValue());
        setActive();
    }

    public final void idle() {
        log.info("UAW:: User is IDLE... highBandwidth=" + getHighBandwidth()
                + " B/s, idleThrottleRate=" + getConfig().idleThrottleRate.getValue());
        setIdle(false);
    }

    @Override
    public void setActive() {
        // Without a watcher nothing changes here, so systems without an activity driver stay on
        // the idle rate set in initActivityWatcher.
        if (uaw != null) {
            if (!forceIdle) {
                super.setActive();
                int lowRate = getLowBandwidth();
                setGlobalWriteRateLimit(lowRate);
                // An active throttle rate of 0 marks the system as busy for the schedule. setIdle
                // always clears that flag.
                boolean busy = getConfig().activeThrottleRate.getValue() == 0;
                schedule.setSystemBusy(busy);
            } else {
                log.info("Force idle mode is on.");
            }
        } else {
            log.finer("UserActivityWatcher is DISABLED.");
        }
    }

    /**
     * Switches the engine to idle, raises the write limit to the high bandwidth rate and clears
     * the schedule's busy flag.
     */
    public void setIdle(boolean force) {
        super.setToIdle();
        int highRate = getHighBandwidth();
        setGlobalWriteRateLimit(highRate);
        schedule.setSystemBusy(false);
    }

    public void forceIdle() {
        log.info("UI:: FORCE IDLE... highBandwidth=" + getHighBandwidth()
                + " B/s, idleThrottleRate=" + getConfig().idleThrottleRate.getValue());
        // The flag is set before setIdle, so a later active() from the watcher is turned away by
        // setActive.
        forceIdle = true;
        setIdle(true);
    }

    public void autoIdle() {
        log.info("UI:: AUTO IDLE... lowBandwidth=" + getLowBandwidth() + " B/s, activeThrottleRate="
                + getConfig().activeThrottleRate.getValue());
        // Clearing the flag and calling setActive applies the low rate at once, if the watcher
        // exists. Later watcher reports take over again after that.
        forceIdle = false;
        setActive();
    }

    /**
     * Example: 100.0 KB/s in config gives 102,400 B/s. A negative value becomes 0 (unlimited), and
     * so does any site-local transfer.
     */
    private int getHighBandwidth() {
        float rateInKiloBytes = app.getConfig().serviceBackup.highBandwidthRate.getValue();
        // 0 means unlimited
        int highRate = (int) (rateInKiloBytes * 1024.0F);
        if (highRate < 0) {
            highRate = 0;
        }
        if (isCurrentBackupEntitySiteLocal()) {
            log.finer("getHighBandwidth(): Target is LOCAL. Using unlimited bandwidth.");
            highRate = 0;
        }
        return highRate;
    }

    /**
     * Example: a configured -1 with an average send rate of 200,000 B/s gives 50,000 B/s. An
     * average of 40,000 B/s gives 10,000, which is raised to the 16,384 floor. A value of 0 or
     * more is used as is after the KB-to-bytes conversion.
     */
    private int getLowBandwidth() {
        float rateInKiloBytes = app.getConfig().serviceBackup.lowBandwidthRate.getValue();
        // 0 means unlimited
        int lowRate = (int) (rateInKiloBytes * 1024.0F);
        if (lowRate < 0) {
            int minRate = 16 * 1024; // 16 KB/s
            double avg = super.getAverageSendRate();
            lowRate = (int) (avg * .25); // use 25% of average
            if (lowRate < minRate) {
                lowRate = minRate;
            }
        }
        if (isCurrentBackupEntitySiteLocal()) {
            log.finer("getLowBandwidth(): Target is LOCAL. Using unlimited bandwidth.");
            lowRate = 0;
        }
        return lowRate;
    }

    /**
     * Retrieves the next backup time.
     *
     * @return next backup time in milliseconds.
     */
    public final long getNextBackupTimestamp() {
        long next;
        long now = System.currentTimeMillis();
        ILicense lic = getLicense();
        ServiceConfig config = getApp().getConfig();
        // There are three cases. With the realtime permission, the next backup is now plus the
        // watcher's no-activity interval. An always-on window gives now plus one day (86,400,000
        // ms). Otherwise it is the next occurrence of the window's start time.
        if (lic.isAuthorized(C42PermissionBackup.Backup.REALTIME)) {
            long changedFileDelay =
                    config.serviceBackup.backup.watcherNoActivityInterval.getValue();
            next = now + changedFileDelay;
            log.info("getNextBackupTimestamp(): REAL-TIME; RULE: 'next = now + changedFileDelay'; next="
                    + new Date(next)
                    + ", changedFileDelay="
                    + changedFileDelay
                    + ", now="
                    + new Date(now));
        } else {
            RunWindow runWindow =
                    app.getConfig().serviceBackup.backupRunWindow.getValue();
            if (runWindow.isAlways()) {
                next = now + 86400000L;
                log.info("getNextBackupTimestamp(): BASIC; RUN ALWAYS; RULE: 'next = now + Time.DAY'; next="
                        + new Date(next)
                        + ", now="
                        + new Date(now));
            } else {
                String startTimeOfDay = runWindow.getStartTimeOfDay();
                // getFutureDate falls back to now plus one day when the start time cannot be
                // parsed.
                next = getFutureDate(startTimeOfDay, now);
                log.info("getNextBackupTimestamp(): BASIC; SCHEDULE; RULE: 'next = getFutureDate(startTimeOfDay, now)'; next="
                        + new Date(next)
                        + ", now="
                        + new Date(now)
                        + ", startTimeOfDay="
                        + startTimeOfDay);
            }
        }
        return next;
    }

    /**
     * This method should be used to adjust the next backup timestamp in the manifest. It will only do this for
     * schedule-based backups since that is when it would need to be adjusted.
     */
    private void adjustNextBackupTimestamp() {
        ILicense lic = getLicense();
        if (!lic.isAuthorized(C42PermissionBackup.Backup.REALTIME)) {
            ServiceConfig config = getApp().getConfig();
            RunWindow runWindow = config.serviceBackup.backupRunWindow.getValue();
            if (!runWindow.isAlways()) {
                String startTimeOfDay = runWindow.getStartTimeOfDay();
                long now = System.currentTimeMillis();
                long next = getFutureDate(startTimeOfDay, now);
                log.info("adjustNextBackupTimestamp(): Adjusting next backup time because of a schedule change. BASIC; SCHEDULE; RULE: 'next = getFutureDate(startTimeOfDay, now)'; next="
                        + new Date(next)
                        + ", now="
                        + new Date(now)
                        + ", startTimeOfDay="
                        + startTimeOfDay
                        + ", runWindow="
                        + runWindow);
                List<BackupClientV1> targets = getBackupClientsV1();
                for (BackupClientV1 target : targets) {
                    if (target.isUsingForBackup()) {
                        try {
                            SourceArchiveProperties props =
                                    target.getManifestMgr().getProperties();
                            for (FileTodoStats todo : target.getStats().getAllFileTodoStats()) { // per backup set
                                props.setNextBackupTimestamp(todo.getBackupSetId(), next).store();
                                todo.setNextBackupTimestamp(next);
                            }
                            target.getStats().setNextBackupTimestamp(next);
                            getApp().getUI().sendBackupStats(null, target);
                        } catch (IOException e) {
                            DebugException d =
                                    new DebugException("Exception adjusting next backup timestamp! "
                                        + target + ", " + e, e);
                            log.log(Level.WARNING, d.getMessage(), d);
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: with startTimeOfDay 22:00, Time.getFutureDate yields the next 22:00 after time. An
     * unparseable value returns time + 86,400,000.
     */
    private long getFutureDate(String startTimeOfDay, long time) {
        try {
            Date nextStartDate = Time.getFutureDate(startTimeOfDay, new Date(time));
            return nextStartDate.getTime();
        } catch (ParseException e) {
            DebugException d =
                    new DebugException("Exception getting future date! startTimeOfDay=" + startTimeOfDay
                        + ", " + e, e);
            // fall back to one day later so that we don't recalculate this again immediately
            log.log(Level.WARNING, d.getMessage(), d);
            return time + 86400000L;
        }
    }

    @Override
    public void log() {
        super.log();
        schedule.log();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass()))
              .append("@")
              .append(hashCode())
              .append("[ ");
        buffer.append(super.toString());
        buffer.append(" ]");
        return buffer.toString();
    }

    /**
     * A missing window is treated as an always-on window covering all weekdays. The immediately
     * flag passes through to the schedule; setup and config changes both pass false. Blank start
     * or end times are logged and leave the schedule unchanged, as does a ParseException.
     */
    private void updateSchedule(boolean immediately) {
        RunWindow runWindow = app.getConfig().serviceBackup.backupRunWindow.getValue();
        if (runWindow == null) {
            runWindow = new RunWindow(true, "00:00", "00:00", java.util.EnumSet.allOf(com.renrilin.utils.Weekday.class));
        }
        if (runWindow.isAlways()) {
            schedule.setScheduleAlways(immediately);
        } else {
            String start = runWindow.getStartTimeOfDay();
            String end = runWindow.getEndTimeOfDay();
            if (!LangUtils.hasValue(start) || !LangUtils.hasValue(end)) {
                log.log(Level.WARNING, "Invalid schedule; start=" + start + ", end=" + end);
            } else {
                try {
                    schedule.setSchedule(start, end, immediately);
                } catch (ParseException e) {
                    log.log(Level.WARNING,
                            "Unable to update schedule, invalid time format. " + e.getMessage(),
                            e);
                }
            }
        }
    }

    /**
     * @param sourceId
     * @return any source identities that are related to another source computer by the same user id.
     */
    protected Collection<IBackupSourceIdentity> getRelatedSourceIdentities(long sourceId) {
        Collection<IBackupSourceIdentity> otherComputers = new ArrayList<IBackupSourceIdentity>();
        Computer computer = app.getComputer(sourceId);
        if (computer != null) {
            int userId = computer.getUserId();
            Collection<IBackupSourceIdentity> allSourceComputers = getPossibleSourceComputers();
            for (IBackupSourceIdentity otherComputer : allSourceComputers) {
                assert (otherComputer instanceof BackupComputer);
                BackupComputer backupComputer = (BackupComputer) otherComputer;
                // The source itself is excluded by guid. The assert relies on
                // getPossibleSourceComputers building only BackupComputer instances.
                if ((computer.getGuid() != otherComputer.getGuid())
                        && (userId == backupComputer.getComputer().getUserId())) {
                    otherComputers.add(otherComputer);
                }
            }
        } else {
            log.warning("Computer not found or no enc user id for sourceId=" + sourceId
                    + ", sourceComputer=" + computer);
        }
        return otherComputers;
    }


    /*
     * MODEL OBSERVING
     */

    public void modelChanged(Model model) {
        // Ignored until setUp has run. For the social model, entities are created or toggled
        // first, then those that no longer qualify are deleted, then the remaining servers get new
        // manifest paths and quotas, and finally the selector is woken with UsingForBackup.
        log.entering("BackupController", "modelChanged");
        if (!super.isSetUp()) {
            log.fine("BackupController is NOT setup...returning");
            return;
        }
        if (model instanceof SocialNetworkModel) {
            log.fine(model.getClass().getSimpleName() + " has changed, updating backup entities.");
            SocialNetworkModel sm = (SocialNetworkModel) model;
            Collection<User> users = sm.getUsers();
            Collection<Computer> computers = sm.getComputers();
            toggleBackupComputers(computers);
            deleteBackupComputers(sm);
            updateBackupComputers(users, computers);
            wakeupSelector(WakeupCode.UsingForBackup);
        } else if (model instanceof RestoreJobQueue) {
            log.fine(model.getClass().getSimpleName() + " has changed.");
            queueRestore();
        }
    }

    /**
     * Go through the restore jobs, stop the ones that are no longer wanted and start the ones that can run.
     */
    public synchronized void queueRestore() {
        log.entering(getClass().getName(), "queueRestore");
        // Before start, queued jobs are left untouched.
        if (!isStarted()) {
            log.finer("queueRestore() do nothing, not started");
            log.exiting(getClass().getName(), "queueRestore");
            return;
        }

        RestoreJobQueue queue = app.getModel().getRestoreQueue();

        // cancel when request canceled or queue item no longer exists as requested restores
        StringBuilder logBuffer = new StringBuilder();
        // The requested job, set by startRestore, wins. Below, another job for the same target or
        // source is stopped or skipped as long as the requested job is available.
        RestoreJob requestedJob = queue.getRequested();
        List<BackupClientV1> targets = getBackupClientsV1();
        for (BackupClientV1 target : targets) {
            RestoreJob targetJob = target.getRestoreJob();
            if (targetJob == null) {
                continue;
            }
            // Phase one, for running client restores. A canceled job, or one no longer in the
            // queue, is stopped with true. A job displaced by the requested one, or no longer
            // available, is stopped with false.
            if ((targetJob.isCanceled()) || (queue.get(targetJob.getRestoreId()) == null)) {
                target.stopRestore(true);
                appendQueueRestoreLogLine(logBuffer, targetJob, "CANCEL", "user canceled");
            } else if (requestedJob != null && requestedJob.isAvailable(null)
                    && (targetJob.getRestoreId() != requestedJob.getRestoreId())
                    && (targetJob.getTargetId() == requestedJob.getTargetId())) {
                target.stopRestore(false);
                appendQueueRestoreLogLine(logBuffer,
                                              targetJob,
                                              "STOP",
                                              "user requested another restore");
            } else if (!targetJob.isAvailable(null)) {
                target.stopRestore(false);
                appendQueueRestoreLogLine(logBuffer, targetJob, "STOP", "no longer available");
            }
        }
        List<BackupServerV1> sources = getBackupSources();
        // The same three rules apply to jobs running on servers, matched by source id instead of
        // target id. A job missing from the queue is also marked canceled.
        for (BackupServerV1 source : sources) {
            RestoreJob job = source.getRestoreJob();
            if (job == null) {
                continue;
            }
            if ((job.isCanceled()) || (queue.get(job.getRestoreId()) == null)) {
                job.setCanceled(true);
                source.stopLocalRestore();
                appendQueueRestoreLogLine(logBuffer, job, "CANCEL", "user canceled");
            } else if (requestedJob != null && requestedJob.isAvailable(null)
                    && (job.getRestoreId() != requestedJob.getRestoreId())
                    && (job.getSourceId() == requestedJob.getSourceId())) {
                source.stopLocalRestore();
                appendQueueRestoreLogLine(logBuffer,
                                              job,
                                              "STOP",
                                              "user requested another restore");
            } else if (!job.isAvailable(null)) {
                source.stopLocalRestore();
                appendQueueRestoreLogLine(logBuffer, job, "STOP", "no longer available");
            }
        }
        if (log.isLoggable(Level.FINER) && logBuffer.length() > 0) {
            log.finer("Cancel Restores:\n" + "Cancel Restores:\n" + logBuffer);
        }

        boolean wakeupBackupSelector = false;
        logBuffer = new StringBuilder();
        List<RestoreJob> jobs = queue.list();
        List<RestoreJob> cleanupJobs = new ArrayList<RestoreJob>();
        // Phase two places the queued jobs. Example: a job whose target id is this computer's guid
        // and whose source is 7 runs on the server for source 7, while a job for target 9 goes to
        // client 9. An unknown server or client sends the job to the cleanup list. An unavailable
        // job, one yielding to the requested job, or a busy entity is skipped.
        for (RestoreJob job : jobs) {
            // A job whose target id is this computer's guid is served from an archive held here,
            // so it runs through the matching BackupServerV1 rather than a BackupClientV1.
            if (job.getTargetId() == app.getGuid()) {
                // this computer holds the archive; restore it locally for the source
                long sourceId = job.getSourceId();
                BackupServerV1 source = getBackupSource(sourceId);
                if (source == null) {
                    cleanupJobs.add(job);
                    appendQueueRestoreLogLine(logBuffer, job, "REMOVE", "unknown source");
                    continue;
                }
                if (!job.isAvailable(logBuffer)) {
                    // this message is written to the logBuffer
                    continue;
                }
                if (requestedJob != null && requestedJob.isAvailable(null)
                        && (job.getRestoreId() != requestedJob.getRestoreId())
                        && (job.getSourceId() == requestedJob.getSourceId())) {
                    appendQueueRestoreLogLine(logBuffer, job, "SKIP", "let requested win");
                    continue;
                }
                if (source.isRestoreJob()) {
                    if (source.getRestoreJob().equals(job)) {
                        appendQueueRestoreLogLine(logBuffer, job, "SKIP", "already queued");
                    } else {
                        appendQueueRestoreLogLine(logBuffer,
                                                      job,
                                                      "SKIP",
                                                      "source already has a job");
                    }
                    continue;
                }
                appendQueueRestoreLogLine(logBuffer, job, "QUEUED", "available");
                try {
                    // A null key from a wrong password is raised as an exception. Like any other
                    // failure here, it is only logged, and the job stays in the queue.
                    byte[] dataKey = getDataKey(job.getUserId(), job.getDataPassword());
                    if (dataKey == null) {
                        throw new DebugRuntimeException("incorrect password.");
                    }
                    // The cast holds for jobs queued through addRestore, which wraps every job
                    // that targets this computer as a SecureRestoreJob.
                    source.startLocalRestore((SecureRestoreJob) job, dataKey);
                } catch (Throwable e) {
                    log.log(Level.WARNING, "Unable to queue restore job, " + e.getMessage(), e);
                }
                continue;
            }
            // Not me, must be remote target
            long targetId = job.getTargetId();
            BackupClientV1 target = getBackupClientV1(targetId);
            if (target == null) {
                cleanupJobs.add(job);
                appendQueueRestoreLogLine(logBuffer, job, "REMOVE", "unknown target");
                continue;
            }
            if (!job.isAvailable(logBuffer)) {
                // this message is written to the logBuffer
                continue;
            }
            if (requestedJob != null && requestedJob.isAvailable(null)
                    && (job.getRestoreId() != requestedJob.getRestoreId())
                    && (job.getTargetId() == requestedJob.getTargetId())) {
                appendQueueRestoreLogLine(logBuffer, job, "SKIP", "let requested win");
                continue;
            }
            if (target.getRestoreJob() != null) {
                if (target.getRestoreJob().equals(job)) {
                    appendQueueRestoreLogLine(logBuffer, job, "SKIP", "already queued");
                } else {
                    appendQueueRestoreLogLine(logBuffer,
                                                  job,
                                                  "SKIP",
                                                  "target already has a job");
                }
                continue;
            }
            appendQueueRestoreLogLine(logBuffer, job, "QUEUED", "available");
            // A job that already has a data key keeps it. Otherwise a key is derived from the
            // job's user and data password, and a null result leaves the job without one.
            final byte[] dataKey = job.hasDataKey() ? null : getDataKey(job.getUserId(), job.getDataPassword());
            if (dataKey != null) {
                job.setDataKey(new com.renrilin.backup.DataKey(dataKey, false)); // the files decrypt as a local restore's do
            }
            target.setRestoreJob(job);
            // The selector is woken only once, after the loop, if at least one client received a
            // job.
            wakeupBackupSelector = true;
        }
        if (log.isLoggable(Level.FINER) && logBuffer.length() > 0) {
            log.finer("Queue Restores:\n" + "Queue Restores:\n" + logBuffer);
        }
        if (wakeupBackupSelector) {
            wakeupSelector(WakeupCode.RestoreStopped);
        }
        // perform cleanup of invalid jobs.
        boolean changed = false;
        // Cleanup runs only after the loop over the queue's list has finished. The model is saved
        // only if something was actually removed.
        for (RestoreJob job : cleanupJobs) {
            RestoreJob removedJob = queue.remove(job.getRestoreId());
            changed |= (removedJob != null);
        }
        if (changed) {
            app.getModel().save();
        }
        log.exiting(getClass().getName(), "queueRestore");
    }

    /**
     * Example: action QUEUED, why "available", target 1001 and restore id 42 give "    QUEUED
     * (available) - job=42, target=1001". The # pattern prints ids without grouping separators.
     * Note that {3} is the restore id and {2} the target id.
     */
    private void appendQueueRestoreLogLine(StringBuilder logBuilder, RestoreJob job, String action,
            String why) {
        String msg =
                MessageFormat.format("    {0} ({1}) - job={3,number,#}, target={2,number,#}\n",
                                     action,
                                     why,
                                     job.getTargetId(),
                                     job.getRestoreId());
        logBuilder.append(msg);
    }

    /**
     * An entity is deleted when its computer is unknown or no longer qualifies. Any entity that is
     * not a BackupServerV1 is handled as a BackupClientV1.
     */
    private void deleteBackupComputers(SocialNetworkModel sm) {
        List backupEntities = getBackupEntities();
        for (Iterator iterator = backupEntities.iterator(); iterator.hasNext(); ) {
            IBackupEntity backup = (IBackupEntity) iterator.next();
            // The computer is looked up by the entity's remote id. A server is kept only while its
            // computer is a possible source; any other entity is kept only while its computer is
            // an available target.
            Computer c = sm.getComputer(backup.getRemoteId());
            if (backup instanceof BackupServerV1) {
                if (c == null || !isPossibleBackupSource(c)) {
                    log.fine("Deleting non-offered BackupServerV1! " + backup);
                    deleteBackupServer((BackupServerV1) backup);
                }
            } else {
                if (c == null || !isAvailableTarget(c)) {
                    log.fine("Deleting unavailable BackupClientV1! " + backup);
                    deleteBackupClient((BackupClientV1) backup);
                }
            }
        }
    }

    /**
     * Creates a BackupServerV1 or BackupClientV1 for each qualifying computer that has none yet, then
     * sets whether it is used from the computer's source and target flags. Creation failures are
     * logged and that entity is skipped. The intro alert is raised once: the INTRO flag is saved
     * to config after the loop, so later calls skip it.
     */
    private void toggleBackupComputers(Collection<Computer> computers) {
        boolean alertGenerated = false;
        AlertModel alerts = app.getModel().getAlerts();
        for (Computer c : computers) {

            // create backup sources if not previously known
            if (isPossibleBackupSource(c)) {
                BackupServerV1 source = getBackupSource(c.getGuid());
                if (source == null) {
                    BackupComputer bc = createBackupComputer(c);
                    try {
                        source = (BackupServerV1) createBackupServer(bc);
                    } catch (BackupException e) {
                        log.log(Level.WARNING,
                                "Unable to create backup source, " + e.getMessage(),
                                e);
                    }
                }
                if (source != null) {
                    // Whether a server is used follows the computer's source flag on every pass,
                    // not only when the server is created.
                    source.setUsingForBackup(c.isSource(), true);
                }
            }

            if (isAvailableTarget(c)) {
                BackupClientV1 target = getBackupClientV1(c.getGuid());
                if (target == null) {
                    BackupComputer bc = createBackupComputer(c);
                    try {
                        target = (BackupClientV1) createBackupClient(bc);
                        // A new client that is already in use for backup makes the backup sets
                        // manager refresh its sets.
                        if (target.isUsingForBackup()) {
                            getBackupSetsManager().updateBackupSets();
                        }
                    } catch (BackupException e) {
                        log.log(Level.WARNING,
                                "Unable to create backup target, " + e.getMessage(),
                                e);
                    }
                }
                if (target != null) {
                    target.setUsingForBackup(c.isTarget(), true);
                    // This is one of the targets for our backup; maybe we should generate some alerts
                    if (c.isTarget()) {
                        // Only send alerts if this is one of the accounts that I am backing up to
                        boolean firstTime = !app.getConfig().helpNovice.is(HelpNovice.INTRO);
                        if (firstTime) {
                            alerts.addReplace(new HelpIntroAlert());
                            alerts.remove(HelpWelcomeAlert.GUID);
                            alerts.remove(HelpPersonalizeAlert.GUID);
                            alertGenerated = true;
                        }
                    }
                }
            }
        }
        if (alertGenerated) {
            // The model is saved and alert observers are notified first. Only then is INTRO
            // recorded and the config saved.
            app.getModel().save();
            alerts.notifyObservers(); // force the alert notification
            app.getConfig().helpNovice.add(HelpNovice.INTRO);
            getApp().saveConfig();
        }
    }

    /**
     * Only computers that already have a BackupServerV1 get a new manifest path and quota. Computers
     * are matched to users by user id.
     */
    private void updateBackupComputers(Collection<User> users, Collection<Computer> computers) {
        for (User user : users) {
            for (Computer computer : computers) {
                if (computer.getUserId() == user.getUserId()) {
                    BackupServerV1 backupSource = getBackupSource(computer.getGuid());
                    if (backupSource != null) {
                        try {
                            BackupComputer bc = createBackupComputer(computer);
                            // buildManifestPath gets a freshly built BackupComputer, so a changed
                            // config path for the computer or its user reaches the existing server
                            // here. An IOException on one server is logged, and the rest continue.
                            String manifestPath = buildManifestPath(bc);
                            backupSource.updateManifestPath(manifestPath);

                            // update the quota too
                            backupSource.setAllottedCapacity(bc.getAllotted(),
                                                             bc.isAllottedForAllRelated());
                        } catch (IOException e) {
                            log.log(Level.WARNING,
                                    "Exception updating a backup source: " + backupSource + ", e="
                                            + e,
                                    e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when the source is unknown or when only the configured location changes.
     * Otherwise it returns a job, either already stopped with an error or queued on the file
     * copier. The checks run in this order: the destination lies inside an archive; an archive for
     * this source already exists at the destination; whether any data needs moving at all.
     */
    public SourceManifestCopyJob moveSourceManifest(long sourceGuid, String manifestPath,
            boolean confirmChangeLocation) {
        log.info(String.format("Move manifest; guid=%1$d, path=%2$s, confirm=%3$b",
                               sourceGuid,
                               manifestPath,
                               confirmChangeLocation));
        BackupServerV1 source = getBackupSource(sourceGuid);
        if (source == null) {
            log.warning("Unable to move manifest, the source doesn't exist. sourceGuid=" + sourceGuid);
            return null;
        }

        String sourcePath = source.getManifestMgr().getManifestPath();
        SourceManifestCopyJob job = new SourceManifestCopyJob(sourceGuid, sourcePath, manifestPath);

        // check if we are putting it inside another archive, if so then replace "manifestPath"
        File destFile = new File(manifestPath + "/" + "cp.properties");
        // Example: choosing /data/backup/123, which holds a cp.properties, switches manifestPath
        // to /data/backup, provided that both /data/backup/123 and /data/backup exist. Otherwise
        // the job stops with Error.SYSTEM.
        if (destFile.exists()) {
            // the path points into an archive; use its parent directory instead
            File dest = new File(manifestPath);
            if (!dest.exists() || dest.getParentFile() == null || !dest.getParentFile().exists()) {
                // We can't move our manifest, we would overwrite an existing archive!
                DebugException e = new DebugException("Unable to move manifest, attempt to move into an existing archive.");
                log.log(Level.WARNING, "" + e.toString(), e);
                log.log(Level.WARNING, "  Unable to move manifest, destination=" + destFile);
                log.log(Level.WARNING, "  Unable to move manifest, parent=" + dest);
                if (dest != null) {
                    log.log(Level.WARNING, "  Unable to move manifest, parent.exists=" + dest.exists());
                }
                log.log(Level.WARNING, "  Unable to move manifest, parent.parent=" + dest.getParentFile());
                if (dest.getParentFile() != null) {
                    log.log(Level.WARNING,
                            "  Unable to move manifest, parent.parent.exists=" + dest.getParentFile()
                                                                                     .exists());
                }
                job.setError(CopyJob.Error.SYSTEM);
                job.stop(true);
                return job;
            }
            manifestPath = dest.getParent();
            log.fine("  Attempt to put archive inside another archive, use parent dir. manifestPath=" + manifestPath);
        }

        // check to make sure there isn't already an archive in the chosen destination.  If there is
        // an existing archive then abort the copy.
        destFile = new File(manifestPath + "/" + sourceGuid + "/" + "cp.properties");
        // Continuing the example, an existing /data/backup/<sourceGuid>/cp.properties means this
        // source already has an archive there. The properties of both archives are attached to the
        // job, which then stops with FILE_ALREADY_EXISTS.
        if (destFile.exists()) {
            log.fine("  Unable to move manifest, archive already exists in that location. destFile="
                    + destFile);
            BackupServerProperties dstManifestProps = new BackupServerProperties(destFile);
            job.setConfictDestinationManifestProperties(dstManifestProps);
            String srcPropsFilename = source.getManifestMgr().getPropertiesFilePath();
            File srcFile = new File(srcPropsFilename);
            BackupServerProperties srcManifestProps = new BackupServerProperties(srcFile);
            job.setConfictSourceManifestProperties(srcManifestProps);
            job.setError(CopyJob.Error.FILE_ALREADY_EXISTS);
            job.stop(true);
            return job;
        }

        // When confirmed, or when the source archive is missing, only the configured location
        // changes and no data is moved.
        boolean changeLocation = confirmChangeLocation;
        if (!changeLocation) {
            File manifestFile = new File(sourcePath);
            changeLocation = !manifestFile.exists();
            if (changeLocation) {
                log.fine("  Move manifest, source archive is missing. Simply change location (no data moved). manifestPath="
                        + manifestPath);
            }
        }

        if (changeLocation) {
            log.fine("  Move manifest, simply change location (no data moved). manifestPath="
                    + manifestPath);
            // The computer config must exist for sourceGuid here. The new path is saved as
            // non-default, and the social observers are notified so that modelChanged passes it on
            // to the servers.
            ComputerConfig config = getApp().getConfig().socialNetwork.computerConfigs.get(sourceGuid);
            config.manifestPath.setValue(manifestPath);
            config.manifestPathDefault.setValue(false);
            getApp().saveConfig();
            getApp().getModel().getSocial().notifyObservers(); // push changes to backup sources and targets.
            app.getUI().sendConfigResponse(null); // Update the UI config.
            return null;
        }
        log.info("Moving manifest, " + job);
        // The copy itself runs on the file copier. JobStartedEvent makes the source not ready
        // before the copy, and JobStoppedEvent stores the new path when the copy succeeds.
        app.getFileCopier().add(job);
        return job;
    }

    /**
     * Capacity rule: for a computer of this computer's own user, the computer's configured
     * allocation is used and is not shared across related computers. For another user's computer,
     * the user's total offered bytes are used, flagged as covering all related computers.
     */
    private BackupComputer createBackupComputer(Computer c) {
        boolean own = c.getUserId() == app.getMyComputer().getUserId();
        User user = app.getModel().getSocial().getUser(c.getUserId());
        ComputerConfig computerConfig = app.getConfig().socialNetwork.computerConfigs.get(c.getGuid());
        BackupComputer bc = new BackupComputer(c);
        if (own) {
            // if this is our own computer then we decide the total allocation size
            bc.setAllotted(computerConfig.allocatedCapacity.getValue(), false);
        } else {
            // for other computers we resize based upon the total offered
            bc.setAllotted(user.getOfferedBytes(), true); // send total offered for user
        }
        // The manifest path falls back from the computer config to the user config, and then to
        // the global backup config. Only for a source computer is a fallback value written back to
        // the computer config, marked as default, with the config saved.
        ComputerConfig conf = app.getConfig().socialNetwork.computerConfigs.get(c.getGuid());
        String manifestPath = conf.manifestPath.getValue();
        if (!LangUtils.hasValue(manifestPath)) {
            UserConfig userConf = app.getConfig().socialNetwork.userConfigs.get(c.getUserId());
            if (userConf != null) {
                manifestPath = userConf.manifestPath.getValue();
            }
            if (!LangUtils.hasValue(manifestPath)) {
                manifestPath = app.getConfig().serviceBackup.backup.manifestPath.getValue();
            }
            if (LangUtils.hasValue(manifestPath) && c.isSource()) {
                // populate the source computer's config with this default manifest path
                computerConfig.manifestPath.setValue(manifestPath);
                computerConfig.manifestPathDefault.setValue(true);
                getApp().saveConfig();
            }
        }
        assert LangUtils.hasValue(manifestPath) : "Unable to determine manifest path for computer; guid="
                + c.getGuid()
                + ", userId="
                + c.getUserId();
        bc.setManifestPath(manifestPath);
        // Each entity gets the configured maximum number of versions and the computer config's
        // resume time.
        bc.setNumVersions(app.getConfig().serviceBackup.backup.maxVersions.getValue());
        // Get the resume time
        bc.setResumeTime(computerConfig.resumeTime.getValue());
        return bc;
    }

    /**
     * Starts the peer handshake for a remote destination. A hosted destination waits for the CPC
     * login. Then the client is connected on the remote peer's session, and
     * SourceBackupConnectedMessage tells the other side, whose receiver calls connectSource and
     * answers with TargetBackupConnectedMessage, which leads to authorizeTarget here. A missing
     * peer or session is only logged, and the connect worker retries later.
     */
    protected void connectTarget(BackupClientV1 backupTarget) {
        if (isHosted(backupTarget) && !getApp().getPeer().isCPCLoggedIn()) {
            log.info("Not logged into CPC, skipping connect to backupTarget=" + backupTarget);
            return;
        }
        PeerController pc = app.getPeer();
        long targetGuid = backupTarget.getRemoteId();
        RemotePeer remotePeer = pc.getRemotePeer(targetGuid);
        if (remotePeer != null) {
            Session session = remotePeer.getSession();
            if (session != null) {
                connectClient(getSelf().getGuid(), targetGuid, session);
                // tell the source that we've connected to him
                pc.sendMessage(remotePeer, new SourceBackupConnectedMessage());
            } else {
                log.warning("RemotePeer's Session is MISSING while connecting backupTarget=" + backupTarget);
            }
        } else {
            log.warning("RemotePeer is MISSING while connecting backupTarget=" + backupTarget);
        }
    }

    /**
     * Target side of the handshake: without the target permission, nothing happens. The server is
     * connected first. The source is told with TargetBackupConnectedMessage only when a remote
     * peer exists, since direct sessions pass null. The server is authorized last.
     */
    protected void connectSource(long sourceGuid, Session session, RemotePeer remotePeer) {
        ILicense lic = getApp().getModel().getLicense();
        if (!lic.isAuthorized(C42PermissionBackup.Backup.TARGET)) {
            if (log.isLoggable(Level.FINE)) {
                log.fine("DENIED! Unable to connect to source.  No permission: admin.backup.target - sourceGuid="
                        + sourceGuid);
            }
            return;
        }
        boolean connected = connectServer(sourceGuid, getSelf().getGuid(), session);
        if (!connected) {
            log.warning("FAILED to connect remote source!  We are their target. sourceGuid="
                    + sourceGuid);
            return;
        }
        if (remotePeer != null) {
            // notify the source that we are connected and authorize us...
            app.getPeer().sendMessage(remotePeer, new TargetBackupConnectedMessage());
        }
        // Last step is to authorize the source.
        authorizeServer(sourceGuid, getSelf().getGuid());
        log.info("BACKUP SOURCE CONNECTED! " + getApp().getMyComputer().getGuid() + " to source "
                + sourceGuid);
    }

    /**
     * Used when source and target are the same identity. One DirectMessageProvider links the local
     * BackupServerV1 and the BackupClientV1 through a local and a remote session, with no peer in
     * between.
     */
    protected void connectDirectTarget(BackupClientV1 backupTarget) {
        assert (!isHosted(backupTarget));
        long guid = backupTarget.getTargetId();
        BackupServerV1 backupSource = getBackupSource(guid);
        if (backupSource != null) {
            try {
                DirectMessageProvider directMessageProvider = new DirectMessageProvider();
                // One provider drives both ends. The local listener connects the server once its
                // session is ready; the remote listener connects the client when its session is
                // created and authorizes it when ready. An IOException is logged with the target.
                directMessageProvider.openLocalSession(new BackupSourceDirectSessionListener(backupSource));
                directMessageProvider.openRemoteSession(new BackupTargetDirectSessionListener(backupTarget));
            } catch (IOException e) {
                DebugException d =
                        new DebugException("Exception in connectDirectTarget for " + backupTarget
                            + ", " + e, e);
                log.log(Level.WARNING, d.getMessage(), d);
            }
        } else {
            log.warning("connectDirectTarget: BackupServerV1 is MISSING for guid=" + guid);
        }
    }

    /**
     * Last step of the source side, reached both from the peer handshake and from a direct
     * session. The client is authorized, and the authority gets a forced last-connected report for
     * this target.
     */
    public BackupClientV1 authorizeTarget(long targetGuid) {
        BackupClientV1 backupTarget = (BackupClientV1) authorizeClient(targetGuid, getSelf().getGuid(), targetGuid);
        log.info("BACKUP TARGET CONNECTED! " + getApp().getMyComputer().getGuid() + " to target "
                + targetGuid);
        sendLastConnectedToAuthority(targetGuid, true);
        return backupTarget;
    }

    /**
     * Server end of a direct connection. The source id is captured at construction, and
     * connectSource runs with no remote peer once the session is ready.
     */
    private class BackupSourceDirectSessionListener implements ISessionListener {
        private final BackupServerV1 source;
        private final long guid;

        public BackupSourceDirectSessionListener(BackupServerV1 source) {
            this.source = source;
            this.guid = this.source.getSourceId();
        }

        public void sessionCreated(Session session) {
            // do nothing
        }

        public void sessionReady(Session session) {
            connectSource(guid, session, null);
        }

        public void sessionEnded(Session session) {
            // do nothing
        }
    }

    /**
     * Client end of a direct connection: connectClient when the session is created, then
     * authorizeTarget when it is ready.
     */
    private class BackupTargetDirectSessionListener implements ISessionListener {
        private final BackupClientV1 target;
        private final long guid;

        public BackupTargetDirectSessionListener(BackupClientV1 target) {
            this.target = target;
            this.guid = this.target.getTargetId();
        }

        public void sessionCreated(Session session) {
            connectClient(getSelf().getGuid(), guid, session);
        }

        public void sessionReady(Session session) {
            authorizeTarget(guid);
        }

        public void sessionEnded(Session session) {
            // do nothing
        }
    }

    /**
     * Receives the two handshake messages from peer sessions. A SourceBackupConnectedMessage from
     * an unknown computer is dropped silently. A TargetBackupConnectedMessage from an unknown or
     * unavailable computer is logged as a warning.
     */
    public class BackupSetupReceiver {

        public void receiveMessage(SourceBackupConnectedMessage msg) {
            RemotePeer remotePeer = msg.getRemotePeer();
            Computer remoteComputer = getComputer(remotePeer);
            if (remoteComputer == null) {
                return;
            }
            connectSource(remoteComputer.getGuid(), remotePeer.getSession(), remotePeer);
        }

        public void receiveMessage(TargetBackupConnectedMessage msg) {
            RemotePeer remotePeer = msg.getRemotePeer();
            Computer remoteComputer = getComputer(remotePeer);
            if (remoteComputer != null && remoteComputer.isAvailableTarget()) {
                authorizeTarget(remoteComputer.getGuid());
            } else {
                String debugMessage =
                        "TargetBackupConnectedMessage: RemotePeer not found or not an available target! - remotePeer=" + remotePeer;
                log.log(Level.WARNING,
                        debugMessage,
                        new DebugException(debugMessage, new Object[] { msg }));
            }
        }

        /**
         * Maps a peer to its social-model computer by guid; returns null when the computer is
         * unknown.
         */
        private Computer getComputer(RemotePeer remotePeer) {
            return BackupController.this.getApp()
                                        .getModel()
                                        .getSocial()
                                        .getComputer(remotePeer.getGuid());
        }
    }

    /**
     * A worker to ensure we are connected to each of our targets.
     */
    private class BackupConnectWorker extends AWorker {

        public BackupConnectWorker(String threadName) {
            super(threadName);
        }

        /**
         * Each pass checks every V1 client. Example: a client disconnected for 45 s is
         * reconnected, since that exceeds 30,000 ms. A connected client still unauthorized after 2
         * minutes waits, and after 5 minutes (300,000 ms) it is reconnected. Same-identity clients
         * connect directly; others connect only when the peer layer is connected to them.
         */
        protected void doWork() throws Exception {
            BackupController bc = BackupController.this;
            PeerController pc = bc.getApp().getPeer();
            List<BackupClientV1> backupTargets = bc.getBackupClientsV1();
            for (BackupClientV1 target : backupTargets) {
                long lastConnDuration = System.currentTimeMillis() - target.getConnectTime();
                // not connected for 30 seconds or not authorized for 5 minutes
                if ((!target.isConnected() && lastConnDuration > 30000)
                        || (!target.isAuthorized() && lastConnDuration > 300000)) {
                    if (target.isSameIdentity()) {
                        connectDirectTarget(target);
                    } else if (pc.isConnected(target.getRemoteId())) {
                        connectTarget(target);
                    } else if (BackupController.log.isLoggable(Level.FINER)) {
                        BackupController.log.finer("BackupClientV1 needs to connect but the peer is not connected! - target="
                                + target
                                + ", remotePeer="
                                + pc.getRemotePeer(target.getRemoteId()));
                    }
                }
            }
            // Waits on the worker's monitor for up to 5 s between passes.
            synchronized (this) {
                wait(5000); // check every 5 seconds
            }
        }

        /**
         * Returns true after logging; every exception from a pass is logged at WARNING with its
         * stack.
         */
        protected boolean handleException(Throwable e) {
            // log all exceptions from the connector thread
            BackupController.log.log(Level.WARNING, "Exception connection backup! " + e, e);
            return true;
        }
    }

    /**
     * Changes to the warning or severe minutes re-run the status check. Bandwidth changes run
     * idleCheck. Run window changes adjust the next backup times and reschedule.
     */
    public void handleEvent(ServiceBackupConfig.Events.MinutesUntilWarningModifiedEvent event) {
        resetBackupStatusCheck();
    }

    public void handleEvent(ServiceBackupConfig.Events.MinutesUntilSevereModifiedEvent event) {
        resetBackupStatusCheck();
    }

    public void handleEvent(ServiceBackupConfig.Events.HighBandwidthRateModifiedEvent event) {
        idleCheck();
    }

    public void handleEvent(ServiceBackupConfig.Events.LowBandwidthRateModifiedEvent event) {
        idleCheck();
    }

    public void handleEvent(ServiceBackupConfig.Events.BackupRunWindowModifiedEvent event) {
        // before updating the schedule ensure the next backup time is not outdated
        adjustNextBackupTimestamp();
        updateSchedule(false);
        // perform a backup check for the change in schedule
        getSchedule().performCheck();
    }

    /**
     * A changed path set is recorded in the history, and every destination is revalidated.
     * Retention changes only revalidate.
     */
    public void handleEvent(BackupPathsConfig.Events.PathSetModifiedEvent event) {
        history.updateBackupPaths(getConfig().backupPaths.pathSet.getValue());
        validateTargets();
    }

    public void handleEvent(BackupConfig.Events.RetentionPolicyModifiedEvent event) {
        validateTargets();
    }

    /**
     * Marks every V1 client as needing validation, then wakes the selector once with
     * ValidateTargets.
     */
    private void validateTargets() {
        List<BackupClientV1> targets = getBackupClientsV1();
        // force manifest maintenance
        for (BackupClientV1 target : targets) {
            target.setValidationNeeded(true);
        }
        wakeupSelector(WakeupCode.ValidateTargets);
    }

    public void handleEvent(BackupConfig.Events.ManifestPathModifiedEvent event) {
        // Reruns the whole social-model update, because the global manifest path is the last
        // fallback in createBackupComputer.
        modelChanged(app.getModel().getSocial()); // create, update, and delete backup sources
    }

    /**
     * Every copy job is reported to the UIs. A manifest move also makes its source not ready with
     * MANIFEST_MOVED, waits up to about 30 s for running work to stop, and closes the manifest
     * files before the copy proceeds.
     */
    public void handleEvent(JobQueue.JobStartedEvent event) {
        IJob job = event.getJob();
        if (job instanceof CopyJob) {
            // notify the UIs of the new job...
            CopyJobResponseMessage jobMsg = new CopyJobResponseMessage();
            jobMsg.setJob((CopyJob) job);
            getApp().getUI().sendMessage(null, jobMsg);
        }
        log.info("STARTED " + job);
        if (job instanceof SourceManifestCopyJob) {
            SourceManifestCopyJob sourceJob = (SourceManifestCopyJob) job;
            BackupServerV1 source = getBackupSource(sourceJob.getSourceGuid());
            if (source == null) {
                // should never get here because there should be one source per move operation and
                // the user should NOT be able to delete a source during a move operation.
                // But it doesn't hurt to be careful.
                DebugException e = new DebugException("Unable to stop source before moving manifest, the source doesn't exist. sourceGuid="
                        + sourceJob.getSourceGuid(), new Object[] { sourceJob });
                log.log(Level.WARNING, e.toString(), e);
                return;
            }
            source.backupNotReady(BackupNotReadyCode.MANIFEST_MOVED);

            // Need to be sure the running restore or backup has stopped before closing our files.
            waitForEntityToStop(source);
            source.getManifestMgr().closeFiles(); // close any open files for the move.
        }
    }

    /**
     * Wait for the entity running restore or running backup to stop.
     */
    private void waitForEntityToStop(IBackupEntity entity) {
        if (log.isLoggable(Level.FINER)) {
            log.finer("Waiting for IBackupEntity to stop running. sourceGuid="
                    + entity.getIdPair());
        }
        String warn = null;
        Stopwatch sw = null;
        // Give up after 30 seconds.
        final long MAX_WAIT_ELAPSED_TIME = 30 * 1000L;
        // Each await lasts up to 35 s, 5 s past the 30 s limit, and the elapsed time is checked
        // after every wake-up. Example: if a backup stops after 12 s, the signalAll from its stop
        // handler ends the wait. If it keeps running, the loop gives up at or after 30 s with a
        // warning.
        final long MAX_WAIT_TIME = MAX_WAIT_ELAPSED_TIME + 5000; // (+ padding for loop cycle)
        try {
            entityStoppedLock.lockInterruptibly();
            sw = new Stopwatch();
            // The entity's state is rechecked while holding the lock, so a signal sent between
            // checks cannot slip by. A wake-up that finds the entity still busy simply loops.
            while (entity.isRemoteRestoring() || entity.isBackingUp()) {
                entityStoppedCondition.await(MAX_WAIT_TIME, TimeUnit.MILLISECONDS);
                if (sw.getElapsed() >= MAX_WAIT_ELAPSED_TIME) {
                    warn = "Unable to wait for IBackupEntity to stop, we have already waited "
                            + Time.getElapsedTimeString(sw.getElapsed())
                            + ". "
                            + entity.getIdPair();
                    break;
                }
            }
        } catch (InterruptedException e) {
            warn =
                    "Unable to wait for BackupServerV1 to stop we were interrupted. "
                            + entity.getIdPair();
        } finally {
            entityStoppedLock.unlock();
        }
        if (LangUtils.hasValue(warn)) {
            log.log(Level.WARNING, warn);
        }
    }

    public void handleEvent(JobQueue.JobUpdateEvent event) {
        // nothing to do on job updates.
    }

    /**
     * A job that stops without being done only logs and returns, with no UI message. A completed
     * manifest move stores the destination as a non-default path, notifies the social observers so
     * that the servers pick it up, and cancels the job in the copy queue. A failed or canceled
     * move makes the source ready again.
     */
    public void handleEvent(JobQueue.JobStoppedEvent event) {
        IJob job = event.getJob();
        if (!job.isDone()) {
            log.info("STOPPED " + job);
            return;
        } else {
            log.info("COMPLETED " + job);
            if (job instanceof SourceManifestCopyJob) {
                SourceManifestCopyJob sourceJob = (SourceManifestCopyJob) job;
                if (!sourceJob.isError() && !sourceJob.isCanceled()) {
                    // store the new setting
                    ComputerConfig config = getApp().getConfig().socialNetwork.computerConfigs.get(sourceJob.getSourceGuid());
                    config.manifestPath.setValue(sourceJob.getDestination());
                    config.manifestPathDefault.setValue(false);
                    getApp().saveConfig();

                    getApp().getModel().getSocial().notifyObservers();
                    // remove the job from the queue, otherwise it resumes with 100%
                    getApp().getModel().getCopyQueue().cancel(job.getId());
                    app.getUI().sendConfigResponse(null); // Update the UI config.
                } else {
                    // re-enable our source for backup if we didn't complete the move
                    BackupServerV1 source = getBackupSource(sourceJob.getSourceGuid());
                    if (source != null) {
                        source.backupReady(BackupNotReadyCode.MANIFEST_MOVED);
                    }
                }
            }
        }
        if (job instanceof CopyJob) {
            // notify the UIs of the job...
            CopyJobResponseMessage jobMsg = new CopyJobResponseMessage();
            jobMsg.setJob((CopyJob) job);
            getApp().getUI().sendMessage(null, jobMsg);
        }
    }

    /**
     * Last-connected times are kept on the authority session under "lastConnected." plus the
     * target guid, such as lastConnected.42, so each session has its own record.
     */
    private static final Long getLastConnectedTime(Session authoritySession, long targetGuid) {
        String key = LAST_CONNECTED_KEY_PREFIX + targetGuid;
        Long lastConnected = (Long) authoritySession.get(key);
        return lastConnected;
    }

    private static final void setLastConnectedTime(Session authoritySession, long targetGuid,
            long lastConnectedTime) {
        String key = LAST_CONNECTED_KEY_PREFIX + targetGuid;
        authoritySession.put(key, new Long(lastConnectedTime));
    }

    /**
     * The backup keys changed (CPCReceiver, a new data password): key 1, the data key, becomes the
     * engine's data key. Key 2 (the data key under the data password) has no place in the engine; the
     * model keeps it.
     */
    public void setPrivateKeys(byte[] key1, byte[] key2) {
        setDataKey(toArchiveKey(key1), false, false);
    }

    /**
     * Decrypts the backup keys with the given data password and sets up the backup if it isn't yet.
     * 
     * @param password to use to decrypt
     * @return true if the keys were decrypted, false otherwise
     */
    public boolean decryptBackupKey(String password) {
        ServiceModel model = app.getModel();
        ServiceKeys keys = model.getKeys();
        // A wrong password returns false with nothing changed.
        boolean success = keys.decryptBackupKey(password);
        if (!success) {
            return false;
        }
        assert keys.isBackupKeys() : "The backup keys should be correct now.";
        model.getAlerts().remove(MissingDataPassword.GUID);
        // grab the keys needed for setting up the backup
        setDataKey(toArchiveKey(keys.getBackupKey1().getKey(com.ixlatra.common.SecurityKey.KEY1_PASSWORD)), false, false);
        // Key 1 has just become the engine's data key. setUp then runs if it has not yet. The
        // model is saved and alert observers are notified only on success.
        if (!isSetUp() && keys.isBackupKeys()) {
            // set up now that the keys are available
            setUp();
        }
        model.save();
        model.getAlerts().notifyObservers(); // force the alert notification
        return true;
    }

    /**
     * For this computer's user, the key comes straight from the model and dataPassword is not
     * used. For another user, the first server of that user that holds a secure data key is
     * unlocked with dataPassword. No such key throws; a wrong password returns null.
     */
    public byte[] getDataKey(int userId, String dataPassword) {
        // for my user, simply pull data key from the model
        if (userId == app.getModel().getSocial().getMyUser().getUserId()) {
            byte[] bytes =
                    app.getModel()
                       .getKeys()
                       .getBackupKey1()
                       .getKey(com.ixlatra.common.SecurityKey.KEY1_PASSWORD);
            return bytes;
        }

        SecureDataKey key2 = null;
        List<BackupServerV1> sources = getBackupSources();
        for (BackupServerV1 s : sources) {
            Computer c = app.getModel().getSocial().getComputer(s.getSourceId());
            if (c.getUserId() != userId) {
                continue;
            }
            // as soon as we find "a" dataKey, we're done.
            key2 = (SecureDataKey) s.getSecureDataKey();
            if (key2 != null) {
                break;
            }
        }
        if (key2 == null) {
            throw new DebugRuntimeException("Unable to get data key, no data key found in any sources for user. userId="
                    + userId);
        }
        DataKey dataKey = key2.getDataKey(dataPassword);
        byte[] dataKeyBytes = dataKey != null ? dataKey.array() : null;
        if (dataKeyBytes != null) {
            return dataKeyBytes;
        }
        // dataPassword did not unlock the backup key
        return null;
    }

    /**
     * Picks the key by the same rules as getDataKey, except that this computer's user gets the
     * engine's own data key instead of the model's. An unknown source or a wrong password throws.
     */
    public Blowfish128 getCipher128(long sourceId, String dataPassword) {
        Computer c = app.getModel().getSocial().getComputer(sourceId);
        if (c == null) {
            throw new DebugRuntimeException("Unable to find private security key, unknown source. sourceId=" + sourceId);
        }
        int userId = c.getUserId();
        if (userId == app.getModel().getSocial().getMyUser().getUserId()) {
            return new Blowfish128(getDataKey().getRawKey());
        }
        byte[] bytes = getDataKey(userId, dataPassword);
        if (bytes == null) {
            throw new DebugRuntimeException("Unable to decrypt private security key, incorrect password for user. userId="
                    + userId);
        }
        Blowfish128 cipher128 = new Blowfish128(bytes);
        return cipher128;
    }

    /**
     * The ciphers that read a source's archive held here (UIController's local browse and search), by
     * getCipher128's rules: this computer's user gets the manager's own ciphers (dataPassword is
     * ignored); another user's source the key its data password unlocks. Throws for an unknown source
     * or a wrong password.
     */
    public BackupCiphers getBackupCiphers(long sourceId, String dataPassword) {
        Computer c = app.getModel().getSocial().getComputer(sourceId);
        if (c == null) {
            throw new DebugRuntimeException("Unable to find private security key, unknown source. sourceId=" + sourceId);
        }
        if (c.getUserId() == app.getModel().getSocial().getMyUser().getUserId()) {
            return getBackupCiphers();
        }
        byte[] bytes = getDataKey(c.getUserId(), dataPassword);
        if (bytes == null) {
            throw new DebugRuntimeException("Unable to decrypt private security key, incorrect password for user. userId="
                    + c.getUserId());
        }
        // The derived key is wrapped as a DataKey flagged false, the same way queueRestore sets a
        // remote restore's key.
        return new BackupCiphers(new DataKey(bytes, false));
    }
}
