/*
 * Connects one source computer to one remote v3 backup destination through the IBackupClient
 * contract. It holds the session, the authorization flag, the using-for-backup flag and the
 * not-ready code for that source/target pair. Most backup work becomes either a command run on the
 * client internal runtime through runCmd, or a protobuf message sent over the current session.
 * connectToSession installs a receiver that calls back into this object. Disconnecting and
 * logAndClose clear the per-connection state through reset. Restore work goes to a delegate built
 * in the constructor, and stats read from runtime commands are converted into the v1 stats shape.
 */
package com.renrilin.engine.v3;

import com.ixlatra.service.model.SocialNetworkModel;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupClientV1;
import com.renrilin.backup.BackupEntityContext;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.BackupReadyEvent;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.event.backup.BackupStatsChangedEvent;
import com.renrilin.backup.event.backup.UsingForBackupEvent;
import com.renrilin.backup.event.manifest.OutOfSpaceEvent;
import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.backup.manifest.FileVersionSetBatch;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.message.IBackupServerMessage;
import com.renrilin.backup.message.restore.StartRestoreMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupData;
import com.renrilin.core.CommandException;
import com.renrilin.engine.v3.command.BackupSessionForceRecoveryCmd;
import com.renrilin.engine.v3.command.DumpV3BackupSessionCmd;
import com.renrilin.engine.v3.command.GetOutOfSpaceStatsCmd;
import com.renrilin.engine.v3.command.GetPlanUidsByDestinationCmd;
import com.renrilin.engine.v3.command.GetV3EngineStatsCmd;
import com.renrilin.engine.v3.command.NotifyDestinationBackupNotReadyCmd;
import com.renrilin.engine.v3.command.NotifyDestinationBackupReadyCmd;
import com.renrilin.engine.v3.command.PauseBackupSessionCmd;
import com.renrilin.engine.v3.command.PauseBackupsForDestinationCmd;
import com.renrilin.engine.v3.command.PopulateV3ScanStatsCmd;
import com.renrilin.engine.v3.command.ResumeBackupSessionCmd;
import com.renrilin.engine.v3.command.SetOutOfSpaceStatsCmd;
import com.renrilin.engine.v3.command.UpdateDestinationStatsCmd;
import com.renrilin.engine.v3.messages.BackupClientMessageReceiverV3;
import com.renrilin.engine.v3.stats.V3EngineStatsSummary;
import com.renrilin.exception.DebugException;
import com.renrilin.hash.IDigestValue;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.MessageRequestGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.lang.Bool;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.protos.shared.RestoreMessages;
import com.renrilin.protos.shared.authority.PlanAdministrationMessages;
import com.renrilin.service.ClientCmd;
import com.renrilin.service.IInternalRuntimeProvider;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Pair;
import com.renrilin.utils.Time;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * Many manifest and archive operations of the interface are empty, return fixed values, or throw
 * UnsupportedOperationException. Callers that treat this client like a v1 archive must not expect
 * those operations to do any work.
 */
public class BackupClientV3 implements IBackupClient {

    private static final Logger log = LoggerFactory.getLogger(BackupClientV3.class, "BCV3::");

    private final BackupManager backupManager;
    private final BackupId backupId;
    /**
     * Replaced on connect and cleared on disconnect, so readers copy it into a local variable once
     * and then test that copy. This keeps a concurrent disconnect from nulling it between the
     * check and the use.
     */
    private ISession session;
    private long connectTime;
    /**
     * Set only by authorize() and cleared by reset(). sendMessage and sendRequestMessage refuse to
     * send while it is false, even if a session exists.
     */
    private boolean authorized;
    private volatile boolean authority;
    /**
     * Changed with compareAndSet in setUsingForBackup, so only a real flip from one value to the
     * other triggers the side effects there.
     */
    private final AtomicBoolean usingForBackup = new AtomicBoolean(false);
    /**
     * A null value means the backup is ready, so isBackupReady is simply a null test. It starts as
     * NOT_AVAILABLE, and reset puts it back to that value on every connect and disconnect.
     */
    private volatile BackupNotReadyCode backupNotReadyCode = BackupNotReadyCode.NOT_AVAILABLE;
    private final BackupClientV3RestoreDelegate restoreDelegate;
    private final ComputerGuid sourceGuid;
    private final DestinationGuid targetGuid;
    private final IInternalRuntimeProvider runtimeProvider;
    private final SocialNetworkModel socialNetworkModel;

    public BackupClientV3(BackupEntityContext context, IInternalRuntimeProvider runtimeProvider,
            SocialNetworkModel socialNetworkModel, boolean isUsingForBackup) {
        // Both guid fields below are derived from backupId, so backupId must be assigned before
        // them.
        backupId = new BackupId(context.getSource().getGuid(), context.getTarget().getGuid());
        backupManager = context.getBackupManager();
        // The starting authority flag comes from the target's isCpc value. setAuthority can change
        // it later.
        setAuthority(context.getTarget().isCpc());
        this.runtimeProvider = Preconditions.checkNotNull(runtimeProvider);
        this.socialNetworkModel = Preconditions.checkNotNull(socialNetworkModel);
        usingForBackup.set(isUsingForBackup);

        sourceGuid = ComputerGuid.of(backupId.getSourceGuid());
        targetGuid = DestinationGuid.of(backupId.getTargetGuid());

        // The delegate is created last and receives this object, after every other field has been
        // assigned. Subclasses can override initRestoreDelegate to supply a different delegate.
        restoreDelegate = initRestoreDelegate();
    }

    protected BackupClientV3RestoreDelegate initRestoreDelegate() {
        return new BackupClientV3RestoreDelegate(this);
    }

    public ComputerGuid getSourceGuid() {
        return sourceGuid;
    }

    public DestinationGuid getTargetGuid() {
        return targetGuid;
    }

    @Override
    public ArchiveType getArchiveType() {
        return ArchiveType.ARCHIVE_V3;
    }

    @Override
    public boolean isBackupClient() {
        return true;
    }

    @Override
    public boolean isSameOwner() {
        return false;
    }

    @Override
    public boolean isChild() {
        return false;
    }

    @Override
    public boolean isThisComputer() {
        return false;
    }

    @Override
    public void connectToSession(final ISession session) {
        // The runtime check comes before anything else, so an unauthorized runtime leaves the old
        // session and state untouched.
        if (!runtimeProvider.isAuthorizedRuntime()) {
            return;
        }
        if (session.isClosed()) {
            log.warn("{}. connect() called but session is CLOSED {}", getIdPair(), session);
            return;
        }
        // reset runs before the new session is stored. It stops backup and restore, clears
        // authorization and marks the destination not ready, so every fresh connection must be
        // authorized and readied again.
        reset();
        this.session = session;
        this.connectTime = Time.getNowInMillis();
        // Only IBackupServerMessage messages on this session reach the v3 receiver, which is
        // wrapped in a MessageReceiverProxy.
        session.setMessageReceiver(new MessageReceiverProxy(new BackupClientMessageReceiverV3(this)),
                IBackupServerMessage.class);
    }

    /**
     * Clears connection state but not the session field itself. disconnectFromSession nulls the
     * session before calling reset, while connectToSession and logAndClose leave it for the caller
     * to replace or close.
     */
    private void reset() {
        stop(BackupStopCode.DISCONNECT);
        authorized = false;
        // Going through backupNotReady also notifies the runtime and may fire a
        // BackupNotReadyEvent, instead of only setting the field.
        backupNotReady(BackupNotReadyCode.NOT_AVAILABLE);
        connectTime = 0;
        setCacheMaintenanceStats(null);
    }

    @Override
    public boolean disconnectFromSession(final ISession session, DisconnectReason reason) {
        if (!runtimeProvider.isAuthorizedRuntime()) {
            return false;
        }
        final ISession mySession = this.session;
        // A null argument, as passed by closeEntity, skips this check and disconnects whatever
        // session is current. A mismatched session id returns false and keeps the current session.
        if (session != null && mySession != null && session.getSessionId() != mySession.getSessionId()) {
            log.warn("{} Session doesn't match during disconnect. disconnected session={}", getIdPair(), session);
            return false;
        }
        this.session = null;
        reset();
        // The pending restore job is dropped on disconnect, so a later backupReady has no job to
        // start until setRestoreJob runs again.
        restoreDelegate.clearRestoreJob();
        sendStatsChangedEvent();
        log.info("{} DISCONNECTED. {}", getIdPair(), session);

        return true;
    }

    @Override
    public void authorize() {
        authorized = true;
    }

    public boolean isSiteLocal() {
        ISession session = getSession();
        if (session != null) {
            return session.isSiteLocal();
        }
        return false;
    }

    public boolean isDirect() {
        // No direct connections.
        return false;
    }

    public boolean isNear() {
        return isDirect() || isSiteLocal();
    }

    @Override
    public int getDistance() {
        if (isDirect()) {
            return 0;
        } else if (isSiteLocal()) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public int compareDistance(IBackupEntity other) {
        final int thisDistance = getDistance();
        final int otherDistance = other.getDistance();
        // Returns -1, 0 or 1 by distance. For example, this site-local client (1) against a remote
        // entity at distance 2 returns -1, so the nearer entity sorts first.
        return thisDistance < otherDistance ? -1 : thisDistance == otherDistance ? 0 : 1;
    }

    @Override
    public long getConnectTime() {
        return connectTime;
    }

    //////////////////////////////////////////////////////////////////
    // BEGIN IBackupEntity Interface
    //////////////////////////////////////////////////////////////////

    @Override
    public void closeEntity(DisconnectReason reason) {
        this.stop(BackupStopCode.CLOSED);
        this.disconnectFromSession(null, reason);
        restoreDelegate.close();
    }

    @Override
    public long dumpManifest(long dumpTimestamp, boolean includeDetails, boolean decryptFiles) {
        return 0;
    }

    @Override
    public void verifyBlockManifest(final boolean deep) {
    }

    @Override
    public void diagnoseBlockManifest(final boolean verifyChecksums, final boolean dumpToCSV) {
    }

    @Override
    public void repairFileManifest() {
    }

    //////////////////////////////////////////////////////////////////
    // BEGIN IBackupClient Interface
    //////////////////////////////////////////////////////////////////

    @Override
    public boolean isConnected() {
        // must be protective
        ISession s = session;
        return s != null && !s.isClosed();
    }

    @Override
    public boolean isBlacklisted() {
        // must be protective
        ISession s = session;
        return s != null && s.isBlacklisted();
    }

    @Override
    public boolean isBackupReady() {
        return backupNotReadyCode == null;
    }

    @Override
    public boolean isAuthorized() {
        return authorized;
    }

    @Override
    public boolean isUsingForBackup() {
        return usingForBackup.get();
    }

    @Override
    public BackupClientStats getStats() {
        // Without an authorized runtime, or when the summary command returns null, an empty stats
        // object holding only the two ids is returned.
        if (!runtimeProvider.isAuthorizedRuntime()) {
            return new BackupClientStats(getSourceId(), getTargetId());
        }

        // Plans are looked up first, because the summary command is scoped to this destination's
        // plans and to this single target.
        final Set<PlanUid> plans = runCmd(new GetPlanUidsByDestinationCmd(targetGuid));
        final V3EngineStatsSummary statsSummaries = runCmd(new GetV3EngineStatsCmd(plans, Collections.singleton(targetGuid)));
        if (statsSummaries == null) {
            return new BackupClientStats(getSourceId(), getTargetId());
        }

        final List<V3EngineStatsSummary.DestinationStatsSummary> destinationStatsList = statsSummaries.getDestinationStats();
        final List<OutOfSpaceStats> outOfSpaceStatsList = statsSummaries.getOutOfSpaceStats();

        // More than one entry is only logged. findAny below still picks one of them, so the choice
        // among several is unspecified.
        if (destinationStatsList.size() > 1) {
            log.warn("GetV3EngineStatsCmd found more than one DestinationStatsSummary. There should be at most one for the destination {}. DestinationStatsSummaries={}", targetGuid,
                    destinationStatsList);
        }
        if (outOfSpaceStatsList.size() > 1) {
            log.warn("GetV3EngineStatsCmd found more than one OutOfSpaceStats. There should be at most one for the destination {}. DestinationStatsSummaries={}", targetGuid,
                    outOfSpaceStatsList);
        }

        final List<V3EngineStatsSummary.PlanStatsSummary> planStats = statsSummaries.getPlanStats();
        final List<V3EngineStatsSummary.BackupSessionStatsSummary> backupSessionStats = statsSummaries.getBackupSessionStats();
        final Optional<V3EngineStatsSummary.DestinationStatsSummary> destinationStats = destinationStatsList.stream().findAny();
        final Optional<OutOfSpaceStats> outOfSpaceStats =
            outOfSpaceStatsList.stream().filter(stats -> stats != null && stats.getReason() != null).findAny();
        return V3ToV1StatsUtil.buildV1Stats(getSourceId(), getTargetId(),
                backupNotReadyCode, destinationStats, outOfSpaceStats, planStats, backupSessionStats, getBackupManager(), socialNetworkModel);
    }

    @Override
    public RestoreStats getRemoteRestoreStats() {
        return restoreDelegate.getRemoteRestoreStats();
    }

    @Override
    public void sendEvent(IBackupEvent event) {
        backupManager.sendEvent(event);
    }

    @Override
    public void sendEventSynchronously(IBackupEvent event) {
        backupManager.sendEventSynchronously(event);
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public long getSessionId() {
        ISession mySession = session;
        return mySession != null ? mySession.getSessionId() : 0L;
    }

    @Override
    public void closeSession(CloseSessionReason reason) {
        ISession mySession = session;
        if (mySession != null) {
            mySession.close();
        }
    }

    @Override
    public void closeSession(CloseSessionReason reason, Throwable exception) {
        ISession mySession = session;
        if (mySession != null) {
            mySession.close(reason.name(), exception);
        }
    }

    @Override
    public boolean isLocalBackup() {
        return isDirect();
    }

    @Override
    public boolean isCloud() {
        return isHostedCloud();
    }

    @Override
    public boolean isValidating() {
        // Each call rebuilds stats through runtime commands, just like isInUse, isBackingUp and
        // getLastBackupTimestamp.
        return getStats().isValidating();
    }

    @Override
    public void shutdownRestore() {
        restoreDelegate.shutdownRestore();
    }

    @Override
    public void cancelSearchFileVersions(int searchId, long searchQueueTimeoutMs) {
        // no search to cancel (searchFileVersions is a noop)
    }

    @Override
    public void sendStartRestoreMessage(RestoreJob restoreJob) throws MessageException {
        sendMessage(new StartRestoreMessage(SecureRestoreJob.wrap(restoreJob)));
    }

    @Override
    public void sendStopRestoreMessage(RestoreJob restoreJob) throws MessageException {
        // The stop request uses the v3 proto message built from the wrapped job. The start request
        // above uses the StartRestoreMessage type instead.
        sendMessage(ProtoFactory.wrapMessage(com.renrilin.protos.shared.v3.RestoreMessages.BackupClientStopRestoreByRestoreJobMessage
                .newBuilder().setSecureRestoreJob(BackupV3ProtoAdapter.toProto(SecureRestoreJob.wrap(restoreJob))).build()));
    }

    @Override
    public void setSendUnencryptedPath(boolean sendUnencryptedPath) {
        // the v3 engine sends the files, not this client
    }

    @Override
    public void sendMessage(IMessage message) throws MessageException {
        // must be protective
        ISession mySession = session;
        // Fails with a MessageException, not silently, when there is no session or authorize() has
        // not run since the last reset. Most callers here catch it and only log it.
        if (mySession == null || !authorized) {
            throw new MessageException("BCV3:: " + getIdPair()
                    + " Attempting to send a message and BackupClientV3 is NOT connected or remote is NOT authorized! - message="
                    + message + ", authorized=" + authorized + ", session=" + mySession);
        }
        mySession.sendMessage(message);
    }

    private void sendRequestMessage(final IMessage message) throws MessageException {
        // must be protective
        final ISession mySession = session;
        if (mySession == null || !authorized) {
            throw new MessageException("BCV3:: " + getIdPair()
                    + " Attempting to send a reqeust message and BackupClientV3 is NOT connected or remote is NOT authorized! - message="
                    + message + ", authorized=" + authorized + ", session=" + mySession);
        }
        // The message is cast to IRequestMessage, so any caller must pass a request-type message.
        // Each caller in this class passes the wrapped result of a Request builder.
        mySession.sendRequest((IRequestMessage) message, null, getBackupId());
    }

    @Override
    public BackupId getBackupId() {
        return backupId;
    }

    @Override
    public long getSourceId() {
        return backupId.getSourceGuid();
    }

    @Override
    public long getTargetId() {
        return backupId.getTargetGuid();
    }

    @Override
    public String getIdPair() {
        return getBackupId().toString();
    }

    @Override
    public long getRemoteId() {
        return getTargetId();
    }

    @Override
    public boolean isInUse() {
        BackupClientStats stats = getStats();
        // This checks validation, backup and remote restore activity. The first two come from one
        // getStats call, and the third comes from the restore delegate.
        return stats.isValidating() || stats.isBackingUp() || isRemoteRestoring();
    }

    @Override
    public boolean isBackingUp() {
        BackupClientStats stats = getStats();
        return stats.isBackingUp();
    }

    @Override
    public boolean isArchiveBeingMaintained() {
        return false;
    }

    @Override
    public boolean isRemoteRestoring() {
        RestoreStats remoteRestoreStats = getRemoteRestoreStats();
        return remoteRestoreStats != null && remoteRestoreStats.isRestoring();
    }

    @Override
    public BackupManager getBackupManager() {
        return backupManager;
    }

    @Override
    public boolean isAuthority() {
        return authority;
    }

    @Override
    public void setAuthority(boolean authority) {
        this.authority = authority;
    }

    public boolean isHosted() {
        return true;
    }

    public boolean isHostedCloud() {
        // isHosted always returns true, so this only checks whether the target id is one of
        // BackupClientV1.CLOUD_TARGETS.
        return isHosted() && LangUtils.in(getTargetId(), BackupClientV1.CLOUD_TARGETS);
    }

    @Override
    public void setValidationNeeded(boolean validationNeeded, boolean v3ValidationRequired) {
        // Force a recovery if validation is needed
        if (validationNeeded && v3ValidationRequired && isUsingForBackup()) {
            boolean forceRecoverySuccessful = runCmd(new BackupSessionForceRecoveryCmd(targetGuid));
            if (!forceRecoverySuccessful) {
                // A failed forced recovery is only logged. The resume below still runs in either
                // case.
                log.warn("Failed to force recovery for targetGuid={}", targetGuid);
            }

            // After forcing recovery, resume the backup session
            runCmd(new ResumeBackupSessionCmd(targetGuid));
        }
    }

    @Override
    public void setCacheMaintenanceStats(ArchiveMaintenanceStats stats) {
        // nothing to do
    }

    @Override
    public void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats) {
        // nothing to do
    }

    @Override
    public boolean setUsingForBackup(boolean usingForBackup, boolean okToDeleteManifest) {
        if (isUsingForBackup() && !usingForBackup) {
            log.debug("{} No longer using target for backup...stopping backup (if any)", getIdPair());
            // stopBackup is empty in this class, so turning usage off issues no stop command here.
            stopBackup(BackupStopCode.NOT_USING);
        } else if (!isUsingForBackup() && usingForBackup) {
            log.debug("{} Start using target for backup...", getIdPair());
        }
        // The compare-and-set succeeds only when the stored flag equals the opposite of the
        // requested value. For example, with the flag at false, a request for true swaps false for
        // true and returns changed. A repeated request for true finds true, fails, and leaves
        // every side effect below skipped.
        boolean changed = this.usingForBackup.compareAndSet(!usingForBackup, usingForBackup);
        if (changed) {
            // The ready notification is sent only if the backup is already ready. Otherwise
            // backupReady sends it later, when readiness arrives.
            if (usingForBackup && isBackupReady()) {
                log.info("Using for backup - {}", getIdPair());
                runCmd(new NotifyDestinationBackupReadyCmd(targetGuid));
            }

            sendEventSynchronously(new UsingForBackupEvent(this, usingForBackup));

            // Any out-of-space state is cleared when usage flips in either direction. Resume times
            // are cleared on a freshly fetched stats object.
            if (getStats().isOutOfSpace()) {
                // Reset out-of-space
                setOutOfSpace(null);
            }
            getStats().clearResumeTimes();
        }

        return changed;
    }

    private void stop(BackupStopCode stopReasonCode) {
        stopBackup(stopReasonCode);
        // Passing false stops every restore of this destination's plans without marking them
        // cancelled.
        stopRestore(false);
    }

    @Override
    public void stopBackup(BackupStopCode stopReasonCode) {
    }

    @Override
    public void updateAndSendBackupUsageStats(final boolean sendToAuthority, final boolean done,
            final Long... backupSetIds) {
    }

    void updateAndSendBackupUsageStats(long archiveBytes) {
        // Destination stats are updated only while the remote is authorized and the target is used
        // for backup. Otherwise the byte count is dropped.
        if (isAuthorized() && isUsingForBackup()) {
            runCmd(new UpdateDestinationStatsCmd(targetGuid, archiveBytes));
        }
    }

    @Override
    public void setNextBackupTimestamp(final Long backupSetId, final String msg) {
    }

    @Override
    public void setResumeTimestamp(final Long backupSetIdValue, final long resumeTimestamp) {
        BackupSetId backupSetId = BackupSetId.of(backupSetIdValue);
        // A resume time in the future pauses the session, and any time at or before now resumes
        // it. For example, with now at 1000, 5000 pauses while 1000 or 0 resumes.
        boolean pause = resumeTimestamp > Time.getNowInMillis();
        if (pause) {
            runCmd(new PauseBackupSessionCmd(backupSetId, targetGuid));
        } else {
            runCmd(new ResumeBackupSessionCmd(backupSetId, targetGuid));
        }
    }

    @Override
    public BackupNotReadyCode getBackupNotReadyCode() {
        return backupNotReadyCode;
    }

    @Override
    public void backupReady(final BackupNotReadyCode notReadyCode) {
        // The code is cleared first, so isBackupReady already reports true for every step below.
        // The parameter holds the previous code and is used only in the log line.
        backupNotReadyCode = null;
        log.info("{} = Backup ready! (Previously not ready: {}) using={}, blacklisted={}", getIdPair(), notReadyCode,
                usingForBackup.get(), isBlacklisted());

        if (usingForBackup.get()) {
            runCmd(new NotifyDestinationBackupReadyCmd(targetGuid));
        }

        final OutOfSpaceStats oss = getStats().getOutOfSpace();
        // Out-of-space is cleared unless it is a quota driven by the authority, which stays in
        // place across readiness changes.
        if (oss == null || !oss.isAuthorityDrivenQuota()) {
            setOutOfSpace(null);
        }

        sendEvent(new BackupReadyEvent(this)); //Backup ready
        // A restore job stored while the destination was not ready is started now. A job without a
        // plan uid is only logged and is left in the delegate.
        if (restoreDelegate.hasRestoreJob()) {
            Optional<PlanUid> jobPlanUid = restoreDelegate.getRestoreJob().getPlanUid();
            if (jobPlanUid.isPresent()) {
                log.info("Starting restore for plan {}", jobPlanUid.get());
                restoreDelegate.startRestore(jobPlanUid.get());
            } else {
                log.warn("RestoreJob has no PlanUID - not starting a restore job");
            }
        }
    }

    @Override
    public void backupNotReady(BackupNotReadyCode notReadyCode) {
        BackupNotReadyCode existing = backupNotReadyCode;
        // The new code is stored before the runtime is notified, so
        // notifyDestinationBackupReadyStatus sees it and sends the not-ready command.
        backupNotReadyCode = notReadyCode;
        log.info("{} = Backup NOT ready!", getIdPair());

        notifyDestinationBackupReadyStatus();

        // The event fires only when the code actually changes. For example, two calls in a row
        // with NOT_AVAILABLE notify the runtime twice but send only one BackupNotReadyEvent.
        if (existing == null || existing != notReadyCode) {
            sendEvent(new BackupNotReadyEvent(this, notReadyCode));
        }
    }

    public void notifyDestinationBackupReadyStatus() {
        // Nothing is sent while the target is not used for backup. That matters during reset, when
        // a disconnected client is marked not ready.
        if (!usingForBackup.get()) {
            log.debug("Not using for backup. Ignoring destination backup ready status. {}", getIdPair());
            return;
        }
        // The ready notification is not gated on the runtime check, but the not-ready notification
        // is sent only on an authorized runtime.
        if (backupNotReadyCode == null) {
            runCmd(new NotifyDestinationBackupReadyCmd(targetGuid));
        } else if (runtimeProvider.isAuthorizedRuntime()) {
            runCmd(new NotifyDestinationBackupNotReadyCmd(targetGuid));
        }
    }

    @Override
    public void validateManifest() {
        throw new UnsupportedOperationException("validateManifest is unsupported for V3");
    }

    @Override
    public void replaceManifest() {
        throw new UnsupportedOperationException("replaceManifest is unsupported for V3");
    }

    @Override
    public void clearManifest() {
        throw new UnsupportedOperationException("clearManifest is unsupported for V3");
    }

    @Override
    public void dataKeyChanged(IDigestValue dataKeyChecksum) {
        boolean dataKeyChecksumPresent = dataKeyChecksum != null;
        boolean isUsingForBackup = usingForBackup.get();
        boolean isAuthorized = runtimeProvider.isAuthorizedRuntime();
        final Boolean backupsInactive;

        // All three conditions must hold: a checksum is present, the target is used for backup,
        // and the runtime is authorized. Otherwise only a log line is written and no message is
        // sent.
        if (dataKeyChecksumPresent && isUsingForBackup && isAuthorized) {
            // Backups are paused first. If some are still active the result is only logged, and
            // the data key message is sent anyway.
            backupsInactive = runCmd(new PauseBackupsForDestinationCmd(targetGuid));
            if (!backupsInactive) {
                log.info("One or more backups still active for dest={}, continue sending data key changed message", targetGuid);
            }

            Set<PlanUid> destinationPlans = runCmd(new GetPlanUidsByDestinationCmd(targetGuid));
            if (destinationPlans != null && !destinationPlans.isEmpty()) {
                // One message is sent per plan on this destination. A send failure for one plan is
                // logged, and the loop moves on to the next plan.
                for (PlanUid plan : destinationPlans) {
                    try {
                        sendMessage(ProtoFactory.wrapMessage(BackupClientV3MessageFactory
                                        .buildBackupClientV3DataKeyChangedMessage(dataKeyChecksum, getSourceGuid(), getTargetGuid(), plan)));
                    } catch (MessageException e) {
                        log.infoWithDebugStack("Failed while sending data key changed msg! message={}, planUid={}, backupClientV3=()",
                                e, e.getMessage(), plan, this);
                    }
                }
            } else {
                log.warn("Data Key Changed, but no PlanUIDs were found for destination {}", targetGuid);
            }
        } else {
            log.info("Failed to change data key dataKeyChecksumPresent={}, isUsingForBackup={}, isAuthorized={}, sourceGuid={} targetGuid={}",
                    dataKeyChecksumPresent, isUsingForBackup, isAuthorized, sourceGuid, targetGuid);
        }
    }

    @Override
    public void maintainArchive(final boolean required) {
        // One start-maintenance message is sent per plan of this destination, with the same
        // required flag for each. A failure for one plan is logged and does not stop the others.
        Set<PlanUid> destinationPlans = runCmd(new GetPlanUidsByDestinationCmd(targetGuid));
        if (destinationPlans != null && !destinationPlans.isEmpty()) {
            for (PlanUid plan : destinationPlans) {
                try {
                    sendMessage(ProtoFactory.wrapMessage(BackupClientV3MessageFactory.buildStartArchiveMaintenanceMessage(plan, required)));
                } catch (MessageException e) {
                    log.infoWithDebugStack("Failed while sending start maintenance msg! message={}, planUid={}, backupClientV3=()",
                            e, e.getMessage(), plan, this);
                }
            }
        } else {
            log.warn("Data Key Changed, but no PlanUIDs were found for destination {}", targetGuid);
        }
    }

    @Override
    public RestoreJob getRestoreJob() {
        return restoreDelegate.getRestoreJob();
    }

    @Override
    public void setRestoreJob(RestoreJob job) {
        // The job is accepted only if it has at least one restore group and a plan uid. Otherwise
        // it is dropped with a warning and any job already in the delegate stays.
        Optional<RestoreJob.RestoreGroup> firstRestoreGroup = job.getRestoreGroups().stream().findFirst();
        if (!firstRestoreGroup.isPresent()) {
            log.warn("Unable to set restore job. No restore group is present. job={} ", job);
            return;
        }

        Optional<PlanUid> planUid = job.getPlanUid();
        if (!planUid.isPresent()) {
            log.warn("Unable to set restore job. PlanUid is not present. restoreGroup={} job={}", firstRestoreGroup, job);
            return;
        }

        // The delegate stores the job under its plan uid. backupReady later starts it using the
        // same plan uid.
        restoreDelegate.setRestoreJob(planUid.get(), job);
    }

    @Override
    public void stopRestore(boolean cancelled) {
        // The plans come from the social network model, not from the runtime command that getStats
        // and maintainArchive use.
        Set<PlanUid> plansToStop = socialNetworkModel.getPlanUidsForDestination(getTargetGuid());
        plansToStop.stream().forEach(planUid -> {
            restoreDelegate.stopRestore(planUid, cancelled);
        });
    }

    @Override
    public void getChildrenFileVersions(final BackupQueryData query) throws IOException {
        Optional<BackupSetId> backupSetId = query.getBackupSetId();

        Set<PlanUid> planUids = new HashSet<>();
        // With a backup set id, at most one plan is used. Without one, every plan for the query's
        // source and this target is queried together.
        if (backupSetId.isPresent()) {
            socialNetworkModel.getPlanUidForBackupSetId(query.getSourceId(), backupSetId.get()).ifPresent(planUid -> planUids.add(planUid));
        } else {
            final Set<PlanUid> planUidsForDestination = socialNetworkModel.getPlanUidsForSourceAndTarget(query.getSourceId(), targetGuid.asPrimitive());
            log.debug("Query has no BackupSetId, getting all plans for destination. backupSetId={} targetGuid={} query={} planUids={}", backupSetId, targetGuid,
                    query,
                    planUidsForDestination);
            planUids.addAll(planUidsForDestination);
        }

        if (planUids.isEmpty()) {
            log.info("PlanUid not found getting children file versions, backupSetId={} targetGuid={} query={}", backupSetId, targetGuid, query);
            return;
        }

        // The query's file id is translated into a v3 file id separately for each plan, so each
        // pair carries the id valid within that plan.
        Set<Pair<PlanUid, FileId>> planFilePairs =
            planUids.stream().map(planUid -> new Pair<>(planUid, V3BackupAdapter.getV3FileId(query.getFileId(), planUid))).collect(Collectors.toSet());

        PlanAdministrationMessages.GetPlanFileChildrenRequest msg = BackupClientV3MessageFactory.buildGetPlanFileChildrenRequest(planFilePairs, query.getTimestamp(),
                query.isIncludeDeleted(), Optional.empty(), query.getBatchSize());
        try {
            // One request covers all plan/file pairs. A send failure is logged here instead of
            // being thrown, despite the IOException in the signature.
            sendRequestMessage(ProtoFactory.wrapMessage(msg));
        } catch (MessageException e) {
            log.info("Failed while sending get children msg! {}, {}", e.getMessage(), this);
        }
    }

    @Override
    public void getAllVersions(BackupQueryData query) {
        Optional<BackupSetId> backupSetId = query.getBackupSetId();
        // A query without a backup set id is logged and ignored. Unlike getChildrenFileVersions,
        // this method does not fall back to querying all plans.
        if (!backupSetId.isPresent()) {
            log.info("Query has no BackupSetId. targetGuid={} query={}", targetGuid, query);
            return;
        }

        Optional<PlanUid> planUid = socialNetworkModel.getPlanUidForBackupSetId(query.getSourceId(), backupSetId.get());
        if (!planUid.isPresent()) {
            log.info("PlanUid not found getting all versions. targetGuid={} query={}", targetGuid, query);
            return;
        }

        FileId fileId = V3BackupAdapter.getV3FileId(query.getFileId(), planUid.get());
        // The batch version is passed as null, and only the query's batch size limits the reply.
        byte[] batchVersion = null;
        PlanAdministrationMessages.GetPlanFileVersionsRequest msg =
            BackupClientV3MessageFactory.buildGetPlanFileVersionsRequest(planUid.get(), fileId, batchVersion, query.getBatchSize());

        try {
            sendRequestMessage(ProtoFactory.wrapMessage(msg));
        } catch (MessageException e) {
            log.info("Failed while sending get all versions msg! {}, {}", e.getMessage(), this);
        }
    }

    @Override
    public MessageRequestGuid searchFileVersions(BackupQueryData backupQueryData, String searchRegex, boolean fileNameOnly, BackupCiphers ciphers, FileVersionSetBatch batch) {
        //noop
        return null;
    }

    @Override
    public void getFileContents(BackupQueryData query) throws MessageException {
        Optional<BackupSetId> backupSetId = query.getBackupSetId();
        // The same backup set id and plan lookup as getAllVersions. Either one missing ends the
        // call with only a log line.
        if (!backupSetId.isPresent()) {
            log.info("Query has no BackupSetId. targetGuid={} query={}", targetGuid, query);
            return;
        }

        Optional<PlanUid> planUid = socialNetworkModel.getPlanUidForBackupSetId(query.getSourceId(), backupSetId.get());
        if (!planUid.isPresent()) {
            log.info("PlanUid not found getting file contents. targetGuid={} query={}", targetGuid, query);
            return;
        }

        FileId fileId = V3BackupAdapter.getV3FileId(query.getFileId(), planUid.get());
        RestoreMessages.FileTreeMetadataRequest msg = BackupClientV3MessageFactory.buildFileTreeMetadataRequest(planUid.get(), fileId, query.getTimestamp(), query.isIncludeDeleted());

        try {
            // The MessageException named in the signature is caught here and only logged, so
            // callers never see a send failure.
            sendRequestMessage(ProtoFactory.wrapMessage(msg));
        } catch (MessageException e) {
            log.info("Failed while sending get file tree metadata msg! {}, {}", e.getMessage(), this);
        }
    }

    @Override
    public void deleteBackupFileTodoSet(Long backupSetId) {
        // Doesn't do anything.
    }

    @Override
    public boolean setOutOfSpace(OutOfSpaceStats outOfSpaceStats) {
        // Stats are reported as changed only when they move between absent and present. For
        // example, replacing one non-null stats object with another returns false and stores
        // nothing, so the first reason stays in effect until it is cleared with null.
        OutOfSpaceStats current = runCmd(new GetOutOfSpaceStatsCmd(targetGuid));
        boolean changed = (current != null && outOfSpaceStats == null) || (current == null && outOfSpaceStats != null);
        if (changed) {
            log.info(getIdPair() + " "
                    + (outOfSpaceStats != null ? "Out of space - " + outOfSpaceStats : "Not out of space"));
            // The new value is stored in the runtime before the event is sent, so listeners that
            // read stats see the updated state.
            runCmd(new SetOutOfSpaceStatsCmd(targetGuid, outOfSpaceStats));
            sendEvent(new OutOfSpaceEvent(this, outOfSpaceStats));
        }
        return changed;
    }

    @Override
    public void setBackupSystemStarted(final boolean backupSystemStarted) {
        // should be ignored
    }

    @Override
    public void sendBackupReadyCheck() {
    }

    void sendBackupStarted(PlanUid planUid) {
        try {
            // Package-private and called from outside this class. A send failure, including not
            // being connected or authorized, is logged and not raised.
            sendMessage(ProtoFactory.wrapMessage(BackupClientV3MessageFactory.buildBackupClientV3StartedMessage(sourceGuid, targetGuid, planUid)));
        } catch (MessageException e) {
            log.info("Failed while sending backup started msg! {}, {}", e.getMessage(), this);
        }
    }

    void sendBackupStopped(PlanUid planUid, BackupStopCode backupStopCode, final long lastBackupTimestamp, final long lastCompletedBackupTimestamp) {
        try {
            // Carries both the last backup timestamp and the last completed backup timestamp for
            // the plan, along with the stop code.
            sendMessage(ProtoFactory
                    .wrapMessage(BackupClientV3MessageFactory
                            .buildBackupClientV3StoppedMessage(sourceGuid, targetGuid, planUid, backupStopCode, lastBackupTimestamp,
                                    lastCompletedBackupTimestamp)));
        } catch (MessageException e) {
            log.info("Failed while sending backup stopped msg! {}, {}", e.getMessage(), this);
        }
    }

    @Override
    public void restoreStarted() {
        restoreDelegate.restoreStarted();
    }

    @Override
    public void restoreStopped(final boolean completed, final boolean error, final long sessionTimestamp) {
        restoreDelegate.restoreStopped(completed, error, sessionTimestamp);
    }

    @Override
    public void restoreNotReady() {
        restoreDelegate.restoreNotReady();
    }

    @Override
    public void fileRestoreStarted(final SecureFileVersion secureFileVersion, final short ruleId, final int numBlocks,
            final RestoreMetadata restoreMetadata) {
        // ruleId is not passed on, since the delegate's method takes no rule id.
        restoreDelegate.fileRestoreStarted(secureFileVersion, numBlocks, restoreMetadata);
    }

    @Override
    public void fileRestoreFailed(final SecureFileVersion secureFileVersion) {
        // No extra failure detail is available at this level, so an empty Optional is passed.
        restoreDelegate.fileRestoreFailed(secureFileVersion, Optional.empty());
    }

    @Override
    public void restoreBackupData(final BackupData backupData) {
        restoreDelegate.restoreBackupData(backupData);
    }

    @Override
    public boolean initializeArchive() {
        // do nothing
        return false;
    }

    @Override
    public void closeArchiveFiles() {
        throw new UnsupportedOperationException("closeArchiveFiles is unsupported for V3");
    }

    @Override
    public void clearArchiveFileCache() {
        throw new UnsupportedOperationException("clearArchiveFileCache is unsupported for V3");
    }

    @Override
    public void resetArchiveProperties() {
        throw new UnsupportedOperationException("resetArchiveProperties is unsupported for V3");
    }

    @Override
    public String getArchiveFolderPath() {
        return null;
    }

    @Override
    public BackupClientStats initArchiveStats() {
        return null;
    }

    @Override
    public long getLastBackupTimestamp() throws IOException {
        return getStats().getLastBackupTimestamp();
    }

    @Override
    public void logArchiveInfo() {
        // do nothing
    }

    @Override
    public void deleteArchiveFiles() {
        // do nothing
    }

    void sendStatsChangedEvent() {
        sendEvent(new BackupStatsChangedEvent(this));
    }

    @VisibleForTesting
    protected <T> T runCmd(ClientCmd<T> command) throws CommandException {
        // A CommandException is thrown when no client runtime is present. Each caller that does
        // not catch it passes that failure upward.
        if (runtimeProvider.getClientRuntime().isPresent()) {
            return runtimeProvider.getClientRuntime().get().run(command);
        } else {
            throw new CommandException("Client internal runtime NOT READY! {}", this);
        }
    }

    @Override
    public void logAndClose(final String msg, final Throwable e) {
        if (e instanceof MessageException) {
            // Don't log a stack trace here
            log.warn("MessageException: {}, {}", msg, e.getMessage());
        } else {
            // Treat all other exceptions as severe
            DebugException d = new DebugException(msg + " ...closing, e=" + e, e);
            log.warn(d.getMessage(), d);
        }
        // reset runs before the session is closed, so authorization and ready state are already
        // cleared when close side effects happen. The session field is not nulled here.
        reset();
        this.closeSession(CloseSessionReason.UNKNOWN, e);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BCV3[").append(getIdPair());
        sb.append(", backupConnected=").append(Bool.toChar(isConnected()));
        sb.append(", authorized=").append(Bool.toChar(isAuthorized()));
        sb.append(", usingForBackup=").append(Bool.toChar(isUsingForBackup()));
        sb.append(", backupReady=").append(Bool.toChar(isBackupReady()));
        sb.append(", con=").append(Time.getTimeString(connectTime));
        sb.append(", restoreUtil=").append(restoreDelegate);
        sb.append(", session=").append(session);
        if (isAuthority()) {
            sb.append(", authority=t");
        }

        sb.append(", hosted=").append(Bool.toChar(isHosted()));
        if (isHostedCloud()) {
            sb.append(", hostedCloud=").append(Bool.toChar(true));
        }
        // Appending stats calls getStats, which runs runtime commands on an authorized runtime.
        // Any log line that prints this object therefore pays that cost.
        sb.append(", stats=").append(getStats());

        sb.append(" ]");
        return sb.toString();
    }

    @Override
    public void dumpState() {
        if (isAuthorized() && isUsingForBackup()) {
            // The session dump command runs only while the remote is authorized and the target is
            // used for backup.
            runCmd(new DumpV3BackupSessionCmd(targetGuid));
        }
    }

    public Boolean populateV3ScanStats() {
        // Returns false without running anything when the backup manager prefers v1 stats.
        // Otherwise it runs the populate command and returns true.
        if (getBackupManager().shouldUseV1Stats()) {
            return false;
        } else {
            runCmd(new PopulateV3ScanStatsCmd(backupManager));
            return true;
        }
    }

}
