/*
 * Runs one maintenance pass over a backup archive's manifests: an optional block-manifest verify,
 * then five ordered steps that prune file versions, drop unneeded blocks, compact the file
 * manifest, compact the block archive and verify file archives. Remote version-reduction
 * transactions (started, point, completed) drive the work; each apply method records the
 * transaction and updates the persisted archive properties, and the point and completed methods
 * then call execute. MaintenanceJobState decides which steps are due, and a persisted
 * startEntryNum lets step 1 resume part way through the file manifest. remoteTransaction must hold
 * the right type before reductionStarted or commitReductionPoint runs, or they throw.
 */
package com.renrilin.backup.manifest.source

import com.renrilin.backup.handler.BlockRestoreChecksumTool
import com.renrilin.backup.identity.ArchiveType
import com.renrilin.backup.manifest.AgentManifest
import com.renrilin.backup.manifest.BackupArchiveProperties
import com.renrilin.backup.manifest.BackupArchiveProperties.ReduceState
import com.renrilin.backup.manifest.BackupArchiveProperties.ReduceState.STEP_1_PRUNE_FILES
import com.renrilin.backup.manifest.BackupArchiveProperties.ReduceState.STEP_5_VERIFY_FILES
import com.renrilin.backup.manifest.FileHistory
import com.renrilin.backup.manifest.ManifestManager
import com.renrilin.backup.manifest.OutOfSpaceStats
import com.renrilin.backup.manifest.file.CompactFileManifestNowRule
import com.renrilin.backup.manifest.file.CorruptFileManifestException
import com.renrilin.backup.manifest.file.FMFEntryBuffer
import com.renrilin.backup.manifest.file.FileManifest
import com.renrilin.backup.manifest.file.FileManifestEntry
import com.renrilin.backup.manifest.file.FileManifestEntryRemovedException
import com.renrilin.backup.manifest.file.InvalidFileIdException
import com.renrilin.backup.manifest.file.MissingParentException
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats.StepStats
import com.renrilin.backup.manifest.maintenance.ClearTxLogException
import com.renrilin.backup.manifest.maintenance.ClientFileVerifier
import com.renrilin.backup.manifest.maintenance.ClientMaintenanceProgressControls.Step2ProgressControl
import com.renrilin.backup.manifest.maintenance.ClientMaintenanceProgressControls.Step3ProgressControl
import com.renrilin.backup.manifest.maintenance.ClientMaintenanceProgressControls.VerifyBlocksProgressControl
import com.renrilin.backup.manifest.maintenance.ClientVerifyBlocksProcedure
import com.renrilin.backup.manifest.maintenance.IBaseArchiveMaintenanceJob
import com.renrilin.backup.manifest.maintenance.IClientArchiveV1MaintenanceResource
import com.renrilin.backup.manifest.maintenance.IFileVerifier
import com.renrilin.backup.manifest.maintenance.MaintenanceJobState
import com.renrilin.backup.manifest.maintenance.VerifyAndMarkBlocksProcedure
import com.renrilin.backup.manifest.transaction.IVersionReductionTransaction
import com.renrilin.backup.manifest.transaction.MissingParent
import com.renrilin.backup.manifest.transaction.VersionReductionCompleted
import com.renrilin.backup.manifest.transaction.VersionReductionPoint
import com.renrilin.backup.manifest.transaction.VersionReductionStarted
import com.renrilin.backup.retention.LimitVersionOverTimeRetentionPolicy
import com.renrilin.backup.retention.RetentionPolicy
import com.renrilin.exception.DebugException
import com.renrilin.exception.DebugRuntimeException
import com.renrilin.io.Control
import com.renrilin.io.ControlException
import com.renrilin.io.DataFileTooLargeException
import com.renrilin.io.path.FileId
import com.renrilin.io.path.SecurePathSet
import com.renrilin.keys.ArchiveGuid
import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.throttle.IThrottlerInstance
import com.renrilin.utils.SizedMap
import com.renrilin.utils.Stopwatch
import com.google.common.annotations.VisibleForTesting

import java.io.IOException
import java.util.ArrayList
import java.util.Date

/**
 * Verifies the blocks in the manifest.  Verifies the checksums
 * in the file archives.
 *
 */
class SourceMaintenanceJob(
    resource: SourceMaintenanceResource,
    control: Control
) : IBaseArchiveMaintenanceJob {

    /**
     * Supplies the manifest manager, receives stats and out-of-space reports, and is cast to
     * IClientArchiveV1MaintenanceResource for every file verifier, so it must implement that
     * interface as well.
     */
    private val resource: SourceMaintenanceResource

    /**
     * Checked once per file-manifest entry, so an interruption surfaces as ControlException. It is
     * also wrapped by the three progress controls, and it throttles FMF repair when it is an
     * IThrottlerInstance.
     */
    private val control: Control
    /**
     * Handed to the block-manifest verify in verifyBlockManifest.
     */
    private val verifyBlocksControl: VerifyBlocksProgressControl = VerifyBlocksProgressControl(this, control)
    /**
     * Handed to the block manifest's removeReductionBlocks in step 2.
     */
    private val step2Control: Step2ProgressControl = Step2ProgressControl(this, control)
    /**
     * Handed to the file manifest's compact in step 3.
     */
    private val step3Control: Step3ProgressControl = Step3ProgressControl(this, control)

    /**
     * One buffer reused by every ClientFileVerifier that processFile creates, instead of one
     * buffer per entry.
     */
    private val entryBuffer: FMFEntryBuffer = FMFEntryBuffer()
    private var executeDate: Date? = null
    /**
     * Epoch-millisecond deadlines for setStatsPeriodically. Because they start at zero, the first
     * call pushes stats at once and marks them for remote send.
     */
    private var statsNextTime: Long = 0L
    private var statsNextRemoteTime: Long = 0L

    private val manifestManager: ManifestManager
    /**
     * Missing parent ids that already have a MissingParent transaction. isSelected checks this set
     * so each id gets one transaction; this class never clears it.
     */
    private val missingParentIds: MutableSet<FileId> = hashSetOf()

    /* initialized in init() */
    private var lastMaintenanceTimestamp: Long = 0L
    /**
     * Set by processFiles when the whole file manifest was walked. finishedFiles reads it to reset
     * the resume point, and finishedRun reads it as the completion flag when reduction is off.
     */
    private var completedFiles = false

    /**
     * Reloaded from SourceArchiveProperties by init on every run. When true, init creates a
     * ClientVerifyBlocksProcedure, and finishedRun records the verify timestamp and clears the
     * persisted flag.
     */
    private var verifyBlocks = true
    private var checksumBlocks = true
    /**
     * These three are passed unchanged to each ClientFileVerifier; this class never reassigns them
     * after construction.
     */
    private var verifySourceLength = false
    private var verifyRestore = false
    private var restoreTool: BlockRestoreChecksumTool<*>? = null
    private var verifyBlocksProcedure: ClientVerifyBlocksProcedure? = null

    /**
     * Set to the wall clock in init when reduction is enabled; here it is only reported through
     * toString.
     */
    private var lastReduceTxTimestamp: Long = 0L
    private var retentionPolicy: RetentionPolicy? = null
    /**
     * Captured by setExecuteDate from a LimitVersionOverTimeRetentionPolicy. reduce uses them to
     * skip the policy for files whose newest version predates the previous year. They stay zero
     * until such a policy is seen, and a zero lastMod disables that skip.
     */
    private var retentionPolicyLastMod: Long = 0L
    private var retentionPolicyBeginningOfPrevYear: Long = 0L
    /* path cache used during reduction, saves so many gets from manifest */
    private var secureComparePathCache: SizedMap<FileId, String>? = null
    /* debugging only, used when calculating the secure compare path */
    private val debuggingFileIds: MutableList<FileId> = ArrayList()
    /* used during reduction to filter out unselected files */
    private var pathSets: Array<SecurePathSet>? = null

    /* reduction - resume point */
    private var startEntryNum = 0

    /* These variables track the version reduction point */
    private var numToProcess = 0
    /**
     * Id of the last entry counted into the current point. trackProgress compares it with
     * confirmLastFileId, which is the id the VersionReductionPoint expects the walk to end on.
     */
    private var lastFileId: FileId? = null
    private var confirmLastFileId: FileId? = null
    /**
     * Entries counted since the last commit. commitReductionPoint adds it into startEntryNum and
     * resets it to zero.
     */
    private var numInPoint = 0

    /* These variables track the totals - not just for point */
    private var numNotSelected = 0
    /**
     * Running totals for the whole reduction. They are reloaded from props when a point resumes
     * mid-manifest, and finishedFiles writes them back. Their persisted copies are zeroed whenever
     * step 1 starts over at entry 0.
     */
    private var numDeleted = 0
    private var numWithVersionsRemoved = 0

    /* Remote version reduction transaction currently being applied */
    private var remoteTransaction: IVersionReductionTransaction? = null
    /**
     * Decides which steps are due and holds keepBlockState and the bad-file and failed-block
     * counts. It is created with the target archive's guid.
     */
    private val jobState: MaintenanceJobState

    /**
     * Reused from the resource only while a reduction is under way past QUEUED; see the init
     * block.
     */
    val stats: ArchiveMaintenanceStats

    init {
        this.resource = resource
        this.control = control
        val manifestManager = resource.manifestManager
        this.manifestManager = manifestManager
        // This call may return null; with null props, any stats already stored on the resource are
        // kept.
        val props = manifestManager.getPropertiesWithoutInitializing()
        jobState = MaintenanceJobState(ArchiveGuid.of(manifestManager.getTargetId()))
        jobState.setProps(props)
        var stats = resource.getArchiveMaintenanceStats()
        // Starts fresh stats when none are stored, or when the reduce state is OFF or only QUEUED,
        // so an earlier reduction's counts do not leak into a new one. Any other state, such as
        // STEP_1_PRUNE_FILES, keeps the stored stats so a resumed reduction carries on with its
        // figures.
        if (stats == null || props != null && (props.getReduceState() == ReduceState.OFF
                        || props.getReduceState() == ReduceState.QUEUED)
        ) {
            val createMsg = "Creating new maint stats."
            log.info(msg(createMsg))
            stats = ArchiveMaintenanceStats(manifestManager.getSourceId(), manifestManager.getTargetId())
        }
        this.stats = stats
    }

    /**
     * Lets a caller supply a shared path cache. If none is set, init creates one of 10000 entries
     * when reduction is enabled.
     */
    fun setSecurePathCache(securePathCache: SizedMap<FileId, String>?) {
        this.secureComparePathCache = securePathCache
    }

    /**
     * Sets the stats every 1 sec and sends to remote every 4.99 sec.
     */
    override fun setStatsPeriodically() {
        val now: Long = System.currentTimeMillis()
        // Pushes at most once per STATS_SET_INTERVAL and flags a remote send at most once per
        // REMOTE_STATS_SET_INTERVAL. Example: calls at start, +500, +1200 and +6000 ms push at
        // start (remote), skip +500, push at +1200 (local only) and push at +6000 (remote).
        if (now > statsNextTime) {
            var sendRemote = false
            if (now > statsNextRemoteTime) {
                statsNextRemoteTime = now + REMOTE_STATS_SET_INTERVAL
                sendRemote = true
            }
            stats.setSendRemote(sendRemote)
            statsNextTime = now + STATS_SET_INTERVAL
            resource.setArchiveMaintenanceStats(stats)
        }
    }

    /**
     * Each adjust method only changes one step's completed counter. setStatsPeriodically or
     * setStats does the actual push to the resource.
     */
    override fun adjustVerifyNumCompleted(adjustment: Long) {
        stats.verify().adjustNumCompleted(adjustment)
    }

    override fun adjustStep2NumCompleted(adjustment: Long) {
        stats.step2().adjustNumCompleted(adjustment)
    }

    override fun adjustStep3NumCompleted(adjustment: Long) {
        stats.step3().adjustNumCompleted(adjustment)
    }

    override fun adjustStep4NumCompleted(adjustment: Long) {
        stats.step4().adjustNumCompleted(adjustment)
    }

    /**
     * Enables reduction.
     *
     * @param retentionPolicy - controls the number of versions and age of the versions to keep
     * @param pathSets        - determines if the file is "selected" or not
     */
    fun enableReduce(retentionPolicy: RetentionPolicy?, pathSets: Collection<SecurePathSet?>?) {
        // Marks reduction as wanted. init turns it off again for the run if the persisted reduce
        // state is OFF.
        jobState.setReduceEnabled(true)
        this.retentionPolicy = retentionPolicy
        if (retentionPolicy == null) {
            log.warn(msgR("NULL retention policy...skipping file reduction! retentionPolicy=null"))
        }
        // When pathSets is null or is rejected as empty, this.pathSets stays null, and isSelected
        // then treats every file as selected.
        if (pathSets == null) {
            log.warn(msgR("NULL secure path sets...skipping file reduction! pathSets=null"))
            this.pathSets = null
        } else {
            val pathSetArray = pathSets.toTypedArray() as Array<SecurePathSet>
            // isSetEmpty rejects the whole array if any single set has no paths. Example: two sets
            // where the second is empty are both dropped.
            if (isSetEmpty(pathSetArray)) {
                log.warn(msgR("EMPTY secure path set...skipping file reduction! pathSets=$pathSets"))
                this.pathSets = null
            } else {
                this.pathSets = pathSetArray
            }
        }
    }

    @Throws(IOException::class)
    fun applyReductionStartedTx(started: VersionReductionStarted) {
        log.info(msgR("Applying VR STARTED - $started"))
        // Recorded first because reductionStarted, called at the end, throws unless
        // remoteTransaction is a VersionReductionStarted.
        this.remoteTransaction =  started
        val props = manifestManager.getProperties() as SourceArchiveProperties
        val reduceState = props.getReduceState()
        // This only warns; the state is forced to QUEUED either way.
        if (reduceState != ReduceState.OFF) {
            log.warn(msgR("VR STARTED: UNEXPECTED!!! - reduceState=$reduceState"))
        }
        props.setVerifyBlocks(started.isVerifyBlocks)
        log.info(msgR("VR STARTED: Setting reduce state to QUEUED. keepBlockState=" + started.keepBlockState
                + ", verifyBlocks=" + started.isVerifyBlocks))
        props.setReduceState(ReduceState.QUEUED)
        props.store()
        // Starts the job state as reducing with the transaction's verify flag. reductionStarted
        // then clears the resume point only if the job state allows a start. No step executes
        // here.
        jobState.startRun(props, true, started.isVerifyBlocks)
        jobState.setKeepBlockState(started.keepBlockState)
        reductionStarted(props)
    }

    @Throws(IOException::class, ClearTxLogException::class)
    fun applyReductionPointTx(point: VersionReductionPoint) {
        log.info(msgR("Applying VR POINT - $point"))
        this.remoteTransaction =  point
        // The point's starting entry becomes the resume index for processFiles, and numToProcess
        // caps how many entries this point covers.
        this.startEntryNum = point.getStartingEntryNumber()
        this.numToProcess = point.getNumberOfEntries()
        confirmLastFileId = point.fileId
        val props = manifestManager.getProperties()
        jobState.setProps(props)
        // A nonzero start means earlier points already ran, so the running totals are reloaded
        // from props instead of continuing from this instance's values.
        if (startEntryNum > 0) {
            numNotSelected = props.getNumNotSelected()
            numDeleted = props.getNumDeleted()
            numWithVersionsRemoved = props.getNumWithVersionsRemoved()
            val msg = "CONTINUING - startEntryNum=$startEntryNum, " +
                "numNotSelected=$numNotSelected, " +
                "numDeleted=$numDeleted, numWithVersionsRemoved=$numWithVersionsRemoved"
            log.info(msg(msg))
        }
        val reduceState = props.getReduceState()
        // A point is applied only in step 1, so any other state is overwritten and persisted
        // before executing.
        if (reduceState != STEP_1_PRUNE_FILES) {
            log.info(msgR("VR POINT: ReduceState is not STEP_1, setting to STEP_1 - reduceState=$reduceState"))
            props.setReduceState(STEP_1_PRUNE_FILES)
                .store()
        }
        val keepBlockState: Byte = props.getKeepBlockState()
        // Only parity is compared. Example: props hold 3 and the point carries 4; 3 % 2 = 1 and 4
        // % 2 = 0 differ, so the job state adopts 4. Props 2 and point 4 match, so nothing
        // changes.
        if (keepBlockState % 2 != point.keepBlockState % 2) {
            var msg = "VR POINT: UNEXPECTED!!! keepBlockState parity DOES NOT MATCH!"
            msg = "$msg keepBlockState=$keepBlockState, point=$point"
            log.warn(msgR(msg))
            // match the reduction tx's keepBlockState
            jobState.setKeepBlockStateFromReductionTx(point.keepBlockState)
        }
        // Runs the full step sequence; the persisted reduce state and the job state decide which
        // steps actually do work.
        val executeDate = getExecuteDateFromTimestampInHours(point.executeTimestampInHours)
        execute(executeDate)
    }

    @Throws(IOException::class, ClearTxLogException::class)
    fun applyReductionCompletedTx(completed: VersionReductionCompleted) {
        log.info(msgR("Applying VR COMPLETED - $completed"))
        this.remoteTransaction =  completed
        val props = manifestManager.getProperties()
        // Completion jumps straight to step 2 and stores the transaction's keepBlockState before
        // executing, so the remaining steps see it.
        props.setReduceState(ReduceState.STEP_2_PRUNE_BLOCKS)
        props.setKeepBlockState(completed.keepBlockState)
        props.store()
        val executeDate = getExecuteDateFromTimestampInHours(completed.executeTimestampInHours)
        execute(executeDate)
    }

    /**
     * Stores the execute date and initializes the calculator of a
     * LimitVersionOverTimeRetentionPolicy with it.
     */
    private fun setExecuteDate(executeDate: Date?) {
        this.executeDate = executeDate
        // Only this policy type receives the execute date. Its calculator is initialized for an
        // ARCHIVE_V1 archive, and its last-modified time and previous-year boundary are cached for
        // reduce.
        if (this.retentionPolicy != null && retentionPolicy is LimitVersionOverTimeRetentionPolicy) {
            val rp = retentionPolicy as LimitVersionOverTimeRetentionPolicy
            rp.initCalculator(executeDate, null, ArchiveType.ARCHIVE_V1, ArchiveGuid.of(0))
            retentionPolicyLastMod = rp.lastModified
            retentionPolicyBeginningOfPrevYear = rp.beginningOfPrevYear
            log.info(msgR("setExecuteDate(): retentionPolicy=$retentionPolicy"))
        }
    }

    private fun getExecuteDateFromTimestampInHours(timestampInHours: Int): Date {
        // Converts whole hours since the epoch to milliseconds. The Long literal makes the product
        // a Long, so it cannot overflow Int. Example: 10 hours gives 36,000,000 ms.
        return Date(timestampInHours * 3600000L)
    }

    /**
     * Sets up the job with the current props.
     *
     */
    @Throws(IOException::class)
    private fun init(manifest: AgentManifest, props: BackupArchiveProperties) {
        // execute calls this on every run, after the manifest opens and before any step runs. It
        // pushes a running status first.
        setStats(true)
        jobState.setProps(props)

        lastMaintenanceTimestamp = props.getLastMaintenanceTimestamp()
        var msg: String
        // A reduction requested through enableReduce is checked against the persisted state; OFF
        // switches it back off for this run.
        if (jobState.isReduceEnabled()) {
            val reduceState = props.getReduceState()
            jobState.setReduceEnabled(reduceState != ReduceState.OFF)
            if (jobState.isReduceEnabled()) {
                msg = "init(): Reduce is enabled - reduceState=$reduceState"
                log.info(msgR(msg))
                // The resume point is cleared only when the job state starts fresh from QUEUED.
                // reductionStarted repeats that check and needs remoteTransaction to be a
                // VersionReductionStarted.
                if (jobState.startNewMaintenanceFromQueuedState()) {
                    reductionStarted(props)
                }

                msg = "init(): pathSets=" + pathSets.contentToString()
                log.info(msgR(msg))
                msg = "init(): retentionPolicy=$retentionPolicy"
                log.info(msgR(msg))
                // Keeps a cache set through setSecurePathCache; otherwise creates one holding
                // 10000 entries, the same value as PATH_CACHE_SIZE.
                if (this.secureComparePathCache == null) {
                    this.secureComparePathCache = SizedMap(10000)
                }
                lastReduceTxTimestamp = System.currentTimeMillis()
            } else {
                msg = "init(): Told to reduce but reduce state is OFF! reduceState=$reduceState"
                log.warn(msgR(msg))
            }
        }
        // This cast fails for properties that are not SourceArchiveProperties.
        verifyBlocks = (props as SourceArchiveProperties).isVerifyBlocks()
        log.info(msg("init(): verifyBlocks=$verifyBlocks"))
        if (verifyBlocks) {
            stats.setDeepMaintenance(true)
            val verifyBlocksLoadFactor = manifestManager.getConfig().getVerifyBlocksLoadFactor()
            log.info(msg("init(): verifyBlocksLoadFactor=$verifyBlocksLoadFactor"))
            // Created per run with the configured load factor. It is shared by every file verifier
            // and by VerifyAndMarkBlocksProcedure, and finishedFiles resets it when a walk
            // completes.
            verifyBlocksProcedure =
                ClientVerifyBlocksProcedure(true, manifest, control, verifyBlocksLoadFactor)
        }
        // startRun receives the final reduce and verify flags, which the step guards in execute
        // depend on.
        jobState.startRun(props, jobState.isReduceEnabled(), verifyBlocks)
        // Stats show the duration accumulated by earlier runs of this reduction.
        val runDuration: Long = props.getRunDuration()
        stats.setDuration(runDuration)
    }

    /**
     * Resets the resume point and the run duration when a reduction starts.
     *
     */
    @Throws(IOException::class)
    private fun reductionStarted(props: BackupArchiveProperties) {
        // Both applyReductionStartedTx and init can reach this method; the job state decides
        // whether a reset happens.
        if (!jobState.shouldStartReduction()) {
            return
        }
        setStats(true)
        val st = remoteTransaction
        // Any other current transaction is an error here and throws DebugRuntimeException.
        if (st !is VersionReductionStarted) {
            val msg = "INVALID REMOTE TRANSACTION! Expecting VersionReductionStarted - remoteTransaction=$remoteTransaction"
            throw DebugRuntimeException(msgR(msg))
        }
        log.info(msgR("Setting to STEP_1, keepBlockState=" + jobState.getKeepBlockState() + " & clearing resume point."))
        jobState.afterStartReduction()
        // Clears the resume point, the corruption-email flag and the accumulated duration, both in
        // props and in memory, so step 1 begins at entry 0.
        props.setStartEntryNum(0)
        props.setCorruptionEmailSent(false)
        props.setRunDuration(0)
        stats.setDuration(0)
        props.store()
        startEntryNum = 0
    }

    /**
     * @return true if the job is completed, false if interrupted
     */
    @Throws(ClearTxLogException::class)
    private fun execute(executeDate: Date?): Boolean {
        // Returns false when the manifest cannot be opened, when the run is interrupted, or when
        // finishedRun judges the run incomplete.
        val st = Stopwatch()
        var completed = false
        var bmfCacheCleared = false
        val mgr = manifestManager
        val manifest = mgr.openManifest()
        if (manifest != null) {
            try {
                try {
                    setExecuteDate(executeDate)
                    log.info(msg("START EXECUTING executeDate=$executeDate"))
                    // Index building is skipped while the FMF is flagged for repair; processFiles
                    // repairs it before walking it.
                    if (mgr.getProperties().isFmfRepairNeeded()) {
                        val notbuilding = "Not building indexes at start of job, FMF needs repair"
                        log.info(msg(notbuilding))
                    } else {
                        val buildindx = "Building indexes at start of job"
                        log.info(msg(buildindx))
                        val fileManifest: FileManifest? = manifest.getFileManifest()
                        fileManifest!!.buildIndexes()
                    }
                    // The calls below run in this fixed order. Each returns at once unless the job
                    // state says its step is due, so a resumed job skips the steps already done.
                    init(manifest, mgr.getProperties())
                    bmfCacheCleared = verifyBlockManifest(manifest, mgr.getProperties())

                    // Step 1 - iterate through the FMF and reduce versions
                    processFiles(manifest, mgr.getProperties(), STEP_1_PRUNE_FILES)

                    // Step 2 - iterate through the BMF and remove unneeded blocks
                    removeReductionBlocks(manifest, mgr.getProperties())

                    // Step 3 - compact the file manifest
                    compactFiles(manifest, mgr.getProperties())

                    // Step 4 - compact the block archive
                    compactBlockArchive(manifest, mgr.getProperties())

                    // Step 5 - verify the file archives (checksums)
                    processFiles(manifest, mgr.getProperties(), STEP_5_VERIFY_FILES)
                } catch (e: ControlException) {
                    // An interruption through the control ends the steps early, but the run is
                    // still recorded by finishedRun.
                    log.info(msg("INTERRUPTED"))
                } catch (e: ClearTxLogException) {
                    // Propagates past finishedRun, so this run is not recorded. The finally still
                    // closes the manifest, and the validation request below is not reached.
                    throw e // rethrow since caller handles
                } catch (e: Throwable) {
                    // Any other failure, including DataFileTooLargeException from compaction, is
                    // logged, and the run is still finished.
                    val s = msg("Problem maintaining manifest! - $e")
                    log.warn(s, e)
                }
                val duration = st.stop()
                completed = finishedRun(duration)
            } finally {
                // Closes the manifest whatever happened, before validation is requested.
                manifestManager.closeManifest(manifest)
                manifestManager.closeFilesIfUnused()
            }
            val entityMsg = ", bmfCacheCleared=$bmfCacheCleared"
            log.info(msg("DONE EXECUTING - completed=$completed, time(ms)=${st.elapsed}$entityMsg"))
            // A cleared BMF cache asks the resource for validation, once the manifest is closed.
            if (bmfCacheCleared) {
                resource.validationNeeded()
            }
        } else {
            log.info(msg("Failed to open the Manifest...skipping"))
        }
        return completed
    }

    @Throws(IOException::class)
    private fun setStats(running: Boolean) {
        val props = manifestManager.getProperties()
        val reduceState = props.getReduceState()
        // The persisted reduce state must be non-null; the !! throws otherwise.
        setStats(running, reduceState!!)
    }

    private fun setStats(running: Boolean, reduceState: ReduceState) {
        stats.setRunning(running)
        // reduceStateChanged is true only for this one push and is reset straight after, so only
        // the push that carries a new state reports a change.
        val stateChanged: Boolean = stats.getReduceState() != reduceState
        stats.setReduceStateChanged(stateChanged)
        stats.setReduceState(reduceState)
        setStats()
        stats.setReduceStateChanged(false)
    }

    fun setStats() {
        // Always requests a remote send, unlike setStatsPeriodically.
        stats.setSendRemote(true)
        resource.setArchiveMaintenanceStats(stats)
    }

    /**
     * verifies the block manifest if needed
     * @return true if block manifest cache is cleared, else false
     */
    @Throws(IOException::class)
    private fun verifyBlockManifest(manifest: AgentManifest, props: BackupArchiveProperties): Boolean {
        var cleared = false
        // Runs only when the job state asks for block verification and step 1 is not resuming
        // (startEntryNum 0), so a resumed point does not verify the BMF again.
        val ok: Boolean? = jobState.shouldVerifyBlocks()
        if (ok == true && startEntryNum == 0) {
            setStats(true)
            val numRecords = manifest.getBlockManifest().getNumRecords()
            // required=false is passed straight to the block manifest's verify.
            val required = false
            log.info(msg("Running BMF verify. numRecords=$numRecords, required=$required"))
            val verifyStats = stats.verify()
            stats.setVerifyingBlockManifest(true)
            verifyStats.start()
            verifyStats.setTotal(numRecords)
            setStats()
            val numBlocksRemoved =
                manifest.getBlockManifest().verify(required, verifyBlocksControl)
            // If any block was removed, the BMF cache is cleared and its record number is reset to
            // 0. The true return makes execute request validation.
            if (numBlocksRemoved > 0) {
                log.warn(msg("Blocks were removed during BMF verify, clearing BMF cache!"))
                manifest.getBlockManifest().clear()
                (props as SourceArchiveProperties).setBmfRecordNumber(0)
                    .store()
                cleared = true
            }
        }
        return cleared
    }

    /**
     * Step 1 - iterate through the FMF
     *
     */
    //<editor-fold desc="processFiles">
    @VisibleForTesting
    @Throws(Exception::class)
    fun processFiles(
        manifest: AgentManifest,
        props: BackupArchiveProperties,
        targetReduceState: ReduceState?
    ) {
        var retryForRepair: Boolean
        // Allows at most one retry. A CorruptFileManifestException flags repair and loops; the
        // second pass repairs and sets repaired, which ends the loop even if corruption recurs. If
        // the first pass already repaired, no retry happens.
        var repaired = false
        do {
            retryForRepair = false
            // Used for both step 1 and step 5; the job state decides whether the target state is
            // due now.
            if (!jobState.shouldProcessFiles(targetReduceState)) {
                return
            }
            val st = Stopwatch()
            completedFiles = false
            var entryIndex = -1
            var numProcessed = 0
            try {
                val fmf = manifest.getFileManifest()
                val fmfRepairNeeded: Boolean = props.isFmfRepairNeeded()

                // Repair FMF
                if (fmfRepairNeeded) {
                    // After repair, the tx log has been cleared and the walk restarts from entry
                    // 0.
                    repaired = true
                    repairFileManifest(manifest, props, "PROCESS FILES")

                    // reset props
                    props.setStartEntryNum(0)
                    .store()
                    startEntryNum = 0
                }

                // Reset the stats
                if (startEntryNum == 0) {
                    // A walk from entry 0 zeroes the persisted totals; the in-memory counters are
                    // not reset here.
                    log.info(msg("Resetting the process files stats."))
                    props.setNumNotSelected(0)
                    props.setNumDeleted(0)
                    props.setNumWithVersionsRemoved(0)
                    props.store()
                }

                var numEntries = fmf.getNumEntries()
                val stepStats =
                    if (jobState.isStep1 == true) stats.step1() else stats.step5()
                stepStats.start()
                stepStats.setTotal(numEntries)
                stepStats.setStart(startEntryNum)
                setStats(true)

                // Iterate over the manifest entries
                val outOf = if (numToProcess > 0) numToProcess else numEntries
                // outOf only feeds the progress logs: the point's size when set, otherwise the
                // whole manifest.
                var step = msg("Start processing files.  step={}, reduceEnabled={}, outOf={}, numEntries={}, startEntryNum={}")

                val buildingAndNumEntries = if (jobState.isStep1 == true) "STEP1" else "STEP5"
                log.info(step, buildingAndNumEntries, jobState.isReduceEnabled(), outOf, numEntries, startEntryNum)
                val iter = fmf.fileManifestEntryIterator(true)

                while (iter.hasNext()) {
                    val entry: FileManifestEntry = iter.next() as FileManifestEntry
                    entryIndex++
                    control.check()
                    // Entries before the resume point are still iterated but skipped; they count
                    // toward neither numProcessed nor the point.
                    if (entryIndex < startEntryNum) {
                        continue
                    } else if (entryIndex == startEntryNum && startEntryNum > 0) {
                        step = "Found resume point at entryIndex=$entryIndex"
                        log.info(msgShort(step))
                    }
                    // process the entry
                    val ok: Boolean
                    // If the FM Entry is not removed, then process the entry.
                    if (!entry.isRemoved()) {
                        // Removed entries skip processFile but still count as processed, so the
                        // resume point moves past them.
                        ok = processFile(manifest, entry)
                    } else {
                        // fm entry is removed, so don't process it and set resume point.
                        ok = true
                        if (log.isTraceEnabled) {
                            log.trace(msgShort("FMF Entry is removed. $entry"))
                        }
                    }
                    // Make sure we were able to process the entry
                    if (ok) {
                        // count the entry
                        numInPoint++
                        lastFileId = entry.fileId
                    } else {
                        // A false from processFile, such as a truncated history, aborts the walk
                        // with ClearTxLogException, which execute rethrows.
                        var msg = "File verification FAILED!, clearing TX log to trigger cache replacement!"
                        msg = msgShort(msg)
                        log.warn(msg)
                        throw ClearTxLogException(msg)
                    }
                    numProcessed++
                    if (numProcessed % 10000 == 0) {
                        // Logged at every 10000th processed entry, for example at 10000 and 20000.
                        log.info(msg("IN-PROGRESS  $numProcessed/$outOf, entryIndex=$entryIndex"))
                    }
                    val proceed = trackProgress(stepStats!!)
                    // trackProgress returns false once this point's quota is reached.
                    if (!proceed) {
                        // done processing file, break out
                        break
                    }
                }
                fmf.checkOpen()

                // Recalculate the number of entries if nothing was processed
                if (numProcessed == 0) {
                    // With nothing processed, the entry count is recounted from the manifest
                    // before completion is judged.
                    numEntries = fmf.calcNumEntries()
                }

                // completed when the iterator is exhausted and every entry was seen
                completedFiles = ((!iter.hasNext()) && (entryIndex + 1 >= numEntries))
                // Completion needs an exhausted iterator and entryIndex + 1 >= numEntries.
                // Example: 5 entries walked to the end leave entryIndex 4, and 4 + 1 >= 5, so the
                // walk is complete. A break after entry 2 leaves it incomplete.
                finishedFiles(props)
                step =
                    "DONE processing files. completedFiles=$completedFiles, time(ms)=${st.stop()}, numProcessed=$numProcessed"
                log.info(msg(step))
            } catch (e: CorruptFileManifestException) {
                log.warn(msg("CorruptFileManifestException! Indicating FMF repair needed... $e"))
                props.setFmfRepairNeeded(true)
                .store()
                retryForRepair = true
            }
        } while (retryForRepair && !repaired)
    }

    @Throws(ClearTxLogException::class, IOException::class)
    private fun trackProgress(stepStats: StepStats): Boolean {
        if (jobState.isPruningFilesThisStep() == true) {
            // Counts only in the pruning step; in step 5 this method always lets the walk go on.
            stepStats.adjustNumCompleted(1)
            setStatsPeriodically()
            // numInPoint is incremented before this call, so with numToProcess 0 the walk never
            // stops early. Example: with numToProcess 3, the walk stops after the third counted
            // entry.
            if (numToProcess == numInPoint) {
                log.info(msgR("Reached number to process, breaking...numToProcess=$numToProcess"))

                // check the last file id and break out of the loop if we got what we expected
                if (confirmLastFileId != null) {
                    // When the point names a last file id, the walk must have ended on exactly
                    // that entry; a mismatch throws ClearTxLogException.
                    val match =
                        confirmLastFileId!!.equals(lastFileId)
                    if (!match) {
                        val errStr = msgR("Last FileId match FAILED!, clearing TX log to trigger cache replacement!")
                        log.warn(errStr)
                        throw ClearTxLogException(errStr)
                    }
                }
                return false // done processing file, break out
            }
        }
        return true
    }

    /**
     * Clears the tx log and repairs the file manifest.
     */
    @Throws(IOException::class)
    private fun repairFileManifest(manifest: AgentManifest, props: BackupArchiveProperties, msg: String) {
        // Clears the transaction log before the repair, and throttles the repair when the control
        // is also a throttler. The repair-needed flag is cleared only after repair returns.
        log.info(this.msg("FMF repair is needed. Clearing Tx and resetting resume point. $msg"))
        manifest.txLog.clear()
        val throttler: IThrottlerInstance? = control as? IThrottlerInstance
        manifest.getFileManifest().repair(throttler)
        props.setFmfRepairNeeded(false)
        .store()
    }

    @Throws(IOException::class)
    private fun commitReductionPoint(props: BackupArchiveProperties) {
        // Example: startEntryNum 100 with 50 counted entries persists 150 and leaves numInPoint at
        // 0. A point with nothing counted skips the type check and stores nothing.
        if (numInPoint > 0) {
            val st = remoteTransaction
            // Only a VersionReductionPoint may commit; any other current transaction throws.
            if (st !is VersionReductionPoint) {
                val msg = "INVALID REMOTE TRANSACTION! Expecting VersionReductionPoint - remoteTransaction=$remoteTransaction"
                throw DebugRuntimeException(msgR(msg))
            }
            startEntryNum += numInPoint
            numInPoint = 0
            props.setStartEntryNum(startEntryNum).store()
        } else {
            log.debug(msgR("No entries to commit"))
        }
    }

    @Throws(IOException::class)
    private fun finishedFiles(props: BackupArchiveProperties) {
        // Pruning commits the point first, which leaves numInPoint at 0.
        if (jobState.isPruningFilesThisStep() == true) {
            // No-op if numInPoint == 0
            commitReductionPoint(props)
        }
        // A completed walk clears the resume point and the source-length flag, advances the job
        // state and resets the verify procedure.
        if (completedFiles) {
            props.setVerifySourceLength(false)
            props.setStartEntryNum(0)
            startEntryNum = 0
            jobState.afterProcessFiles()
            verifyBlocksProcedure?.reset()
        } else {
            // After a pruning commit, numInPoint is 0, so this stores startEntryNum. In step 5, it
            // adds the entries counted this run.
            props.setStartEntryNum(startEntryNum + numInPoint)
        }
        props.setNumNotSelected(numNotSelected)
        props.setNumDeleted(numDeleted)
        props.setNumWithVersionsRemoved(numWithVersionsRemoved)
        props.setNumBadFiles(jobState.getNumBadFiles())
        props.setNumBlocksFailedVerify(jobState.getNumBlocksFailedVerify())
        props.store()
    }
    //</editor-fold>

    /**
     * Step 2 - iterate through the BMF and remove unused reduction blocks
     */
    //<editor-fold desc="removeReductionBlocks">
    @Throws(IOException::class)
    private fun removeReductionBlocks(manifest: AgentManifest, props: BackupArchiveProperties) {
        // Runs only when the job state says block removal is due.
        if (!jobState.shouldRemoveReductionBlocks()) {
            return
        }
        setStats(true)

        // if fmfRepairNeeded, skip STEP_2 and revert back to STEP_1
        val fmfRepairNeeded: Boolean = props.isFmfRepairNeeded()
        // A pending FMF repair sends the reduction back to step 1 without advancing the job state,
        // so no blocks are removed on this run.
        if (fmfRepairNeeded) {
            log.warn(msgR("FMF repair needed during STEP_2_PRUNE_BLOCKS.  Skip and revert back to STEP_1_PRUNE_FILES!"))
            props.setReduceState(ReduceState.STEP_1_PRUNE_FILES).store()
            return
        }
        val blockManifest = manifest.getBlockManifest()
        val numRecords: Long = blockManifest.getNumRecords()
        val step2 = stats.step2()
        step2.start()
        step2.setTotal(numRecords)
        setStats()
        // The job state supplies the predicate that decides which reduction blocks may be removed.
        val canRemoveReductionBlockFn = jobState.getCanRemoveReductionBlockFn()
        val numRemoved: Long = blockManifest.removeReductionBlocks(canRemoveReductionBlockFn, step2Control)
        log.info(msgR("Marked blocks removed - numRemoved=$numRemoved"))
        jobState.afterRemoveReductionBlocks()
    }

    //</editor-fold>
    /**
     * Step 3 - compact the file manifest
     */
    //<editor-fold desc="compactFiles">
    @Throws(IOException::class)
    private fun compactFiles(manifest: AgentManifest, props: BackupArchiveProperties) {
        if (!jobState.shouldCompactFiles()) {
            return
        }
        setStats(true)
        // Repeats after each repair until a compaction pass ends without
        // CorruptFileManifestException. There is no attempt limit; attempt only feeds the log.
        var compact = true
        var attempt = 0
        while (compact) {
            compact = false
            attempt++
            val rule = CompactFileManifestNowRule()
            log.info(msg("Compacting FMF... attempt=$attempt, $rule"))
            val fmf = manifest.getFileManifest()
            val numEntries: Int = fmf.getNumEntries()
            val step3 = stats.step3()
            step3.start()
            step3.setTotal(numEntries)
            setStats()
            try {
                // Compact
                fmf.compact(rule, step3Control)
            } catch (e: DataFileTooLargeException) {
                // Running out of space is reported to the resource as INSUFFICIENT_COMPACT_SPACE
                // and rethrown, so afterCompactFiles is not called and the job state does not
                // advance.
                log.warn("Insufficent space to perform compaction.", e)
                val stats = OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.INSUFFICIENT_COMPACT_SPACE)
                resource.setOutOfSpace(stats)
                throw e
            } catch (e: CorruptFileManifestException) {
                repairFileManifest(manifest, props, "COMPACT FILES")
                compact = true
            }
        }
        jobState.afterCompactFiles()
        props.store()
    }
    //</editor-fold>
    /**
     * Step 4 - compact the block archive.
     */
    //<editor-fold desc="compactBlockArchive">
    @Throws(Exception::class)
    private fun compactBlockArchive(manifest: AgentManifest, props: BackupArchiveProperties) {
        if (!jobState.shouldCompactBlockArchive()) {
            return
        }
        setStats(true)
        log.info(msgR("Resetting BMF"))
        // Resets the block manifest before the job state moves on.
        manifest.getBlockManifest().reset()
        val fmfRepairNeeded: Boolean = props.isFmfRepairNeeded()
        if (fmfRepairNeeded) {
            log.info(
                msgR("Blocks failed checksum during compact OR FMF repair needed, go to STEP_5 (verify files)! " +
                    "fmfRepairNeeded={}"), fmfRepairNeeded
            )
        }
        // The repair flag is passed to the job state, which chooses the next step from it.
        jobState.afterCompactBlockArchive(fmfRepairNeeded)
    }
    //</editor-fold>
    /**
     * Topmost method for finishing up a run.
     *
     * @return whether or not we completed the job
     */
    //<editor-fold desc="finishedRun">
    private fun finishedRun(duration: Long): Boolean {
        // With reduction enabled, a run counts as complete only when the persisted state has
        // returned to OFF; without reduction, only when the file walk finished.
        var completed = false
        var reduceState = ReduceState.OFF
        try {
            val props = manifestManager.getProperties()
            if (jobState.isReduceEnabled()) {
                reduceState = props.getReduceState()
                completed = reduceState == ReduceState.OFF
            } else {
                completed = completedFiles
            }

            // set last maint stats stuff
            if (completed) {
                // On completion, records the maintenance time, clears the verify-blocks and
                // user-requested flags and the bad-file and failed-block counts, and copies the
                // maintenance props into stats.
                val now = System.currentTimeMillis()
                log.info(msg("Completed - setting last maintenance ts to now=" + Date(now)))
                props.setLastMaintenanceTimestamp(now)
                if (jobState.isReduceEnabled()) {
                    stats.setReductionCompleted(true)
                }
                if (verifyBlocks) {
                    props.setLastVerifyBlocksTimestamp(now)
                    (props as SourceArchiveProperties).setVerifyBlocks(false)
                }
                props.setUserRequested(false)
                props.setNumBadFiles(0)
                props.setNumBlocksFailedVerify(0)
                // set the stats
                stats.setMaintenanceProperty(props.getMaintenanceProps())
            }
            // Example: 60000 ms stored from earlier runs plus a 5000 ms run gives 65000. The total
            // is persisted only while reducing, so without reduction each run's stats show the
            // stored value plus this run.
            val totalDuration = props.getRunDuration() + duration
            if (jobState.isReduceEnabled()) {
                props.setRunDuration(totalDuration)
            }
            stats.setDuration(totalDuration)
            props.store()

            // show backup stats for each run
            resource.getManifestManager().createBackupStats()
        } catch (e: Throwable) {
            // Errors here are logged, not thrown, so the final stats push below always happens.
            val De = DebugException(msg("Problem finishing run! $e"), e)
            log.warn(De.message, De)
        }
        // Pushes a stopped status; reduceState stays OFF unless reduction was enabled.
        setStats(false, reduceState)
        return completed
    }
    //</editor-fold>

    //<editor-fold desc="processFile">
    @Throws(Exception::class)
    private fun processFile(manifest: AgentManifest, entry: FileManifestEntry): Boolean {
        /*
         * Apply the version reduction rules, verify the versions
         * against the block archive, delete the versions that we fail to verify.
         */
        val restoreIgnoreChecksumErrors = false
        // A new verifier for each entry, sharing the entry buffer and the verify-blocks procedure;
        // restore checksum errors are not ignored.
        val fileVerifier: IFileVerifier =
            ClientFileVerifier(
                msgShort(""),
                true,
                resource as IClientArchiveV1MaintenanceResource,
                manifest,
                entry,
                entryBuffer,
                verifyBlocksProcedure,
                verifySourceLength,
                verifyRestore,
                restoreTool,
                restoreIgnoreChecksumErrors,
                control
            )
        val fhResult = fileVerifier.verifyFileHistory()
        // A truncated history returns false, which makes processFiles throw ClearTxLogException.
        if (fhResult.isTruncated) {
            return false
        }
        // Versions dropped during verification mark the file as bad, but processing continues.
        if (fhResult.isVersionsRemoved) {
            jobState.incrementNumBadFiles()
        }
        val fileHistory = fhResult.fileHistory
        val selected: Boolean = isSelected(manifest, entry)
        // Selection is checked in step 5 too, and fileHistory must be non-null whenever the result
        // is not truncated.
        return reduceAndVerifyBlocks(manifest, fileVerifier, entry, fileHistory!!, selected)
    }

    @Throws(Exception::class)
    private fun reduceAndVerifyBlocks(
        manifest: AgentManifest, fileVerifier: IFileVerifier, entry: FileManifestEntry,
        fileHistory: FileHistory, selected: Boolean
    ): Boolean {
        return try {
            // In the pruning step, a file removed outright needs no block verification. Otherwise
            // its remaining versions are verified and their blocks marked as needed.
            if (jobState.isPruningFilesThisStep() == true) {
                val fullyRemoved = reduce(manifest, entry, fileHistory, selected)
                if (fullyRemoved) {
                    return true
                }
            }

            // Verify the version blocks and mark the blocks as needed
            val helper = VerifyAndMarkBlocksProcedure()
            helper.verifyAndMarkBlocks(
                manifest.getBlockManifest(),
                fileVerifier,
                fileHistory,
                false,
                verifyBlocksProcedure,
                jobState
            ).isOk
        } catch (e: FileManifestEntryRemovedException) {
            // An entry removed while reducing counts as success, so the walk continues.
            log.warn(msgRShort("Bad FMF entry was removed while reducing, already truncated - $entry"))
            true
        }
    }

    /**
     * Reduces the number of versions based on pathSets and retentionPolicy.
     *
     * @return true - the backup file was fully removed, false - backup file basically untouched.
     */
    @Throws(Exception::class)
    private fun reduce(
        manifest: AgentManifest, entry: FileManifestEntry,
        fileHistory: FileHistory, selected: Boolean
    ): Boolean {
        val sfv = entry.secureFileVersion
        val fileId = sfv.fileId

        // If not selected, delete file and return
        if (!selected) {
            if (log.isTraceEnabled) {
                log.trace(msgRShort("Removing file that is no longer selected. fileId=$fileId"))
            }
            val timestamp: Long = System.currentTimeMillis()
            // Unselected files are removed from the file manifest and counted in numNotSelected.
            manifest.removeBackupFile(fileId, timestamp, AgentManifest.RemoveBackupFileReason.JUST_DELETE_FMF)
            ++numNotSelected
            return true
        }

        //Remove file if the file has been deleted past retention period.
        val deletedFileIsPastRetentionPeriod =
            if (retentionPolicy != null && sfv.version.isDeleted)  retentionPolicy!!.shouldRemovedDeletedFile(sfv.version) else false
        // A deleted file past the policy's retention for deleted files is removed and counted in
        // numDeleted.
        if (deletedFileIsPastRetentionPeriod) {
            if (log.isTraceEnabled) {
                log.trace(msgRShort("Removing file that has been deleted longer than policy. fileId=$fileId"))
            }
            val timestamp: Long = System.currentTimeMillis()
            manifest.removeBackupFile(fileId, timestamp, AgentManifest.RemoveBackupFileReason.JUST_DELETE_FMF)
            ++numDeleted
            return true
        }

        // Apply the version policy if we have one.
        if (retentionPolicy != null) {
            val backupFile = sfv.backupFile
            var applyPolicy = true

            // skip the policy when it has been set (>0) and hasn't changed since the last maintenance
            if (retentionPolicyLastMod > 0 && retentionPolicyLastMod < lastMaintenanceTimestamp) {
                // ...and the last version of the file is older than the beginning of the previous year
                val last = fileHistory.getLastVersionData()
                // Example: policy modified at 100, last maintenance at 200, last version at 50 and
                // a previous-year boundary of 80 skip the policy. A last version at 90 does not
                // skip it.
                if (last != null && last.timestamp < retentionPolicyBeginningOfPrevYear) {
                    applyPolicy = false
                }
            }
            // A file that loses some versions is counted once in numWithVersionsRemoved. The
            // method still returns false, so its blocks are verified.
            if (applyPolicy) {
                val versionsToRemove =
                    retentionPolicy!!.getVersionsToRemove(fileId,
                            fileHistory.getAllVersionDatas())
                if (!versionsToRemove.isEmpty()) {
                    if (log.isTraceEnabled) {
                        log.trace(msgRShort(
                                "Removing versions that are beyond policy. fileId=$fileId"
                                        + ", #versionsToRemove=" + versionsToRemove.size))
                    }
                    manifest.removeVersions(backupFile!!, fileHistory,
                            versionsToRemove!!, false, false)
                    ++numWithVersionsRemoved
                }
            }
        }
        return false
    }

    //</editor-fold>

    /**
     * @return true if the file is selected
     */
    @Throws(IOException::class)
    private fun isSelected(manifest: AgentManifest, entry: FileManifestEntry): Boolean {
        val sets = pathSets
        val fileManifest = manifest.getFileManifest()
        val backupFile = entry.secureFileVersion.backupFile
        var secureComparePath: String? = null
        try {
            // check to see if we are selected
            secureComparePath = fileManifest.getSecureComparePath(backupFile, secureComparePathCache, debuggingFileIds)
            // The compare path comes through the shared cache, and debuggingFileIds is passed
            // along so it can appear in the error logs below.
            if (sets != null) {
                val selected = Companion.isSelected(sets, secureComparePath!!, backupFile.isDirectory)
                if (!selected && log.isTraceEnabled) {
                    log.trace(msgRShort("Not selected. secureComparePath=" + secureComparePath + ", " + entry))
                }
                return selected
            }
            // With no pathSets, every file counts as selected.
            return true // we have no pathSets, so select all
        } catch (e: MissingParentException) {
            /*
             * A resource file whose parent is missing is truncated; otherwise
             * a MissingParent tx is committed once per missing parent id.
             */

            // check if we have a resource file with a bad parent
            val missingFileId = e.fileId
            // A resource file whose own parent is the missing id is truncated and reported
            // unselected, so a pruning step then treats it as not selected.
            if (backupFile.isResourceFile && missingFileId.equals(backupFile.parentFileId)) {
                log.warn(msgShort("Truncating resource file that is missing a parent! $backupFile"))
                manifest.removeBackupFile(
                    backupFile.fileId,
                    AgentManifest.RemoveBackupFileReason.DELETE_FMF_AND_WRITE_TRUNCATED
                )
                return false
            }
            // Other missing parents get one MissingParent transaction per missing id for this job;
            // later hits only trace. The file is then treated as selected.
            if (!missingParentIds.contains(missingFileId)) {
                val childFileId = e.childFileId
                log.warn(
                    msgShort(
                        "MISSING PARENT! Adding TX! missingFileId=" + missingFileId + ", childFileId=" + childFileId + ", "
                                + entry
                    )
                )
                val now = System.currentTimeMillis()
                manifest.txLog.commitTransaction(MissingParent(now, childFileId))
                missingParentIds.add(missingFileId!!)
            } else { // we have already been through this
                log.trace("Missing parent already addressed - missingFileId=$missingFileId")
            }
        } catch (e: InvalidFileIdException) {
            // Invalid ids and stack overflows while resolving the path are logged, and the file
            // stays selected.
            log.warn(
                msgRShort(
                    "InvalidFileIdException while checking $backupFile" + ", debuggingFileIds=$debuggingFileIds" + ", $e"
                )
            )
        } catch (e: StackOverflowError) {
            val De =
                DebugException(
                    msgRShort(
                        "StackOverflowError while checking $backupFile" + ", debuggingFileIds=$debuggingFileIds" + ", $e"
                    ), e
                )
            log.warn(De.message, De)
        }
        return true
    }

    /**
     * utility methods for adding nice prefixes
     */
    private fun msgRShort(msg: String): String {
        // Adds the REDUCE prefix without appending the toString dump.
        return msgShort("REDUCE: $msg")
    }

    private fun msgR(msg: String): String {
        return msg("REDUCE: $msg")
    }

    private fun msg(msg: String): String {
        // Appends the full toString, so this form is heavier than msgShort; the per-entry logs use
        // the short forms.
        return "${msgShort(msg)}; $this"
    }

    private fun msgShort(msg: String): String {
        // Example: message hi for target 7 yields MAINTJOB: BT[targetId=7: hi.
        val e = "BT[targetId=${manifestManager.getTargetId()}"
        return "MAINTJOB: $e: $msg"
    }

    override fun toString(): String {
        val buffer = StringBuilder()
        // Reduction fields appear only when reduction is enabled, and the failed-block count only
        // when it is positive.
        buffer.append("ArchiveMaintenanceJob[")
        buffer.append(manifestManager.getBackupId())
        buffer.append(", startEntryNum = ").append(startEntryNum)
        buffer.append(", numInPoint = ").append(numInPoint)
        buffer.append(", verifyBlocks = ").append(verifyBlocks)
        if (restoreTool != null) {
            buffer.append(", hasRestoreTool = true")
        }
        buffer.append(", reduceEnabled = ").append(jobState.isReduceEnabled())
        if (jobState.isReduceEnabled()) {
            buffer.append(", keepBlockState = ").append(jobState.getKeepBlockState())
            buffer.append(", numToProcess = ").append(numToProcess)
            buffer.append(", lastFileId = ").append(lastFileId)
            buffer.append(", confirmLastFileId = ").append(confirmLastFileId)
            buffer.append(", lastReduceTxTimestamp = ").append(lastReduceTxTimestamp)
            buffer.append(", checksumBlocks = ").append(checksumBlocks)
            if (remoteTransaction != null) {
                buffer.append(", remoteTransaction = ").append(remoteTransaction)
            }
        }
        buffer.append(", verifyRestore = ").append(verifyRestore)
        buffer.append(", verifySourceLength = ").append(verifySourceLength)
        buffer.append(", numBadFiles = ").append(jobState.getNumBadFiles())
        if (jobState.getNumBlocksFailedVerify() > 0) {
            buffer.append(", numBlocksFailedVerify = ").append(jobState.getNumBlocksFailedVerify())
        }
        buffer.append(", numNotSelected = ").append(numNotSelected)
        buffer.append(", numDeleted = ").append(numDeleted)
        buffer.append(", numWithVersionsRemoved = ").append(numWithVersionsRemoved)
            .append(", numMissingParentIds = ").append(missingParentIds.size)
            .append(", ").append(stats)
            .append(']')
        return buffer.toString()
    }

    companion object {
        private val log: Logger = LoggerFactory.getLogger(SourceMaintenanceJob::class.java)

        /**
         * Milliseconds between local stats pushes (1000) and remote sends (4990), as used by
         * setStatsPeriodically.
         */
        private const val STATS_SET_INTERVAL = 1000L
        private const val REMOTE_STATS_SET_INTERVAL = 4990L

        /** the number of paths to cache in memory  */
        const val PATH_CACHE_SIZE = 10000

        /**
         * @return - true if any of the secure path sets are empty.
         */
        private fun isSetEmpty(sets: Array<SecurePathSet>?): Boolean {
            // A null or zero-length array counts as empty; otherwise the method returns true as
            // soon as one set has no paths. Example: sets with 3 and 0 paths give true.
            if (sets == null || sets.size == 0) {
                return true
            }
            var empty = false
            var ii = 0
            val length = sets.size
            while (ii < length) {
                val ps = sets[ii]
                empty = ps.allPaths.isEmpty()
                /* if any set is empty, return true */
                if (empty) {
                    return true
                }
                ii++
            }
            return false
        }

        /**
         * @return true if this file is selected according to any of the secureset restrictions
         */
        private fun isSelected(sets: Array<SecurePathSet>, secureComparePath: String, directory: Boolean): Boolean {
            val length = sets.size
            // Returns true for the first set that selects the path or one of its parents, and
            // false when none does, as with an empty array.
            for (ii in 0..<length) {
                val pathSet = sets[ii]

                // select if selected or is parent
                if (pathSet.isSelectedOrParent(secureComparePath, directory)) {
                    return true
                }
            }
            return false
        }
    }
}
