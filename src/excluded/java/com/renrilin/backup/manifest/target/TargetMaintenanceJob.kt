package com.renrilin.backup.manifest.target

import com.renrilin.archive.IBasicVersion
import com.renrilin.backup.BackupCiphers
import com.renrilin.backup.DataKeyInfo
import com.renrilin.backup.handler.BlockRestoreChecksumTool
import com.renrilin.backup.handler.BlockRestoreTool
import com.renrilin.backup.handler.ClientRestoreToolFactory
import com.renrilin.backup.identity.ArchiveType
import com.renrilin.backup.manifest.AgentManifest
import com.renrilin.backup.manifest.BackupArchiveProperties
import com.renrilin.backup.manifest.BlockValidator
import com.renrilin.backup.manifest.FileHistory
import com.renrilin.backup.manifest.IBackupArchiveProperties
import com.renrilin.backup.manifest.ManifestManager
import com.renrilin.backup.manifest.OutOfSpaceStats
import com.renrilin.backup.manifest.file.CompactFileManifestNowRule
import com.renrilin.backup.manifest.file.CorruptFileManifestException
import com.renrilin.backup.manifest.file.FMFEntryBuffer
import com.renrilin.backup.manifest.file.FileManifestEntry
import com.renrilin.backup.manifest.file.FileManifestEntryRemovedException
import com.renrilin.backup.manifest.file.InvalidFileIdException
import com.renrilin.backup.manifest.file.MissingParentException
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats
import com.renrilin.backup.manifest.maintenance.ClearTxLogException
import com.renrilin.backup.manifest.maintenance.ClientFileVerifier
import com.renrilin.backup.manifest.maintenance.ClientMaintenanceProgressControls
import com.renrilin.backup.manifest.maintenance.ClientVerifyBlocksProcedure
import com.renrilin.backup.manifest.maintenance.IBaseArchiveMaintenanceJob
import com.renrilin.backup.manifest.maintenance.IFileVerifier
import com.renrilin.backup.manifest.maintenance.MaintenanceJobState
import com.renrilin.backup.manifest.maintenance.VerifyAndMarkBlocksProcedure
import com.renrilin.backup.manifest.transaction.CorruptionDetected
import com.renrilin.backup.manifest.transaction.IVersionReductionTransaction
import com.renrilin.backup.manifest.transaction.MissingParent
import com.renrilin.backup.manifest.transaction.VersionReductionCompleted
import com.renrilin.backup.manifest.transaction.VersionReductionPoint
import com.renrilin.backup.manifest.transaction.VersionReductionStarted
import com.renrilin.backup.retention.LimitVersionOverTimeRetentionPolicy
import com.renrilin.backup.retention.RetentionPolicy
import com.renrilin.exception.DebugException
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
import java.util.Arrays
import java.util.Date
import java.util.HashSet

class TargetMaintenanceJob(
    private val resource: TargetMaintenanceResource,
    private val control: Control
) : IBaseArchiveMaintenanceJob {
    private val step2Control: ClientMaintenanceProgressControls.Step2ProgressControl
    private val step3Control: ClientMaintenanceProgressControls.Step3ProgressControl
    private val step4Control: ClientMaintenanceProgressControls.Step4ProgressControl
    val stats: ArchiveMaintenanceStats
    private val blockValidator: BlockValidator = BlockValidator(ArchiveGuid.of(0L))
    private val entryBuffer: FMFEntryBuffer = FMFEntryBuffer()
    private var executeDate: Date? = null
    private var statsNextTime: Long = 0
    private var statsNextRemoteTime: Long = 0

    /**
     * The manifest manager of the archive.
     */
    protected val manifestManager: ManifestManager

    protected var remoteTransaction: IVersionReductionTransaction? = null
    protected val jobState: MaintenanceJobState

    private val missingParentIds: MutableSet<FileId> = HashSet<FileId>()
    private var lastMaintenanceTimestamp: Long = 0

    private var completedFiles = false

    //--------------------------------------------------------------------------------
    // Block Verification fields
    //--------------------------------------------------------------------------------
    private var verifyBlocks = true
    private var checksumBlocks = true

    /* Scrap percent allowed by the block archive compact rule.
     */
    private var scrapPercentAllowed = 0.1

    /**
     * Whether verifying stored source-length
     */
    private var verifySourceLength = false

    /**
     * Whether to verify by restoring.
     */
    private var verifyRestore = false

    //--------------------------------------------------------------------------------
    // Reduction fields
    //--------------------------------------------------------------------------------
    private var dataKeyInfo: DataKeyInfo? = null
    private var restoreTool: BlockRestoreChecksumTool<*>? = null

    private var verifyBlocksProcedure: ClientVerifyBlocksProcedure? = null

    /**
     * Last time we committed a reduction point.
     */
    private var lastReduceTxTimestamp: Long = 0

    /**
     * Retention policy to use while reducing/pruning versions, may be null.
     */
    private var retentionPolicy: RetentionPolicy? = null
    private var retentionPolicyLastMod: Long = 0
    private var retentionPolicyBeginningOfPrevYear: Long = 0

    /**
     * Cache of secure compare paths by file id.
     */
    private var securePathCache: SizedMap<FileId, String>? = null
    private val debuggingFileIds: MutableList<FileId?> = ArrayList<FileId?>()

    /**
     * Path sets selected for backup, used to determine which files/directories were removed. Null skips the check.
     */
    private var pathSets: Array<SecurePathSet>? = null

    /**
     * Store the entry number where processing files first starts.
     * This is so we can resume after a reboot.
     */
    protected var startEntryNum = 0

    /**
     * The number of files to process, or 0 for all.
     */
    protected var numToProcess = 0

    /**
     * Last file id processed, committed in version reduction points.
     */
    private var lastFileId: FileId? = null

    /**
     * Used to confirm the resume position within the FMF.
     */
    protected var confirmLastFileId: FileId? = null

    /**
     * Number of entries processed since the last committed version reduction point.
     */
    private var numInPoint = 0

    /**
     * Counter for files removed because they are no longer selected.
     * Stored in the properties for tracking between run invocations.
     */
    protected var numNotSelected = 0

    /**
     * Counter for deleted by policy
     */
    protected var numDeleted = 0

    /**
     * Counter for files with versions removed by policy
     */
    protected var numWithVersionsRemoved = 0

    /**
     * Create a maintenance job for the specified archive.
     */
    init {
        step2Control = ClientMaintenanceProgressControls.Step2ProgressControl(this, control)
        step3Control = ClientMaintenanceProgressControls.Step3ProgressControl(this, control)
        step4Control = ClientMaintenanceProgressControls.Step4ProgressControl(this, control)
        this.manifestManager = resource.getManifestManager()
        val props = this.manifestManager.getPropertiesWithoutInitializing()

        jobState = MaintenanceJobState(ArchiveGuid.of(this.manifestManager.getTargetId()))
        jobState.setProps(props)

        // Create a new stats object if we don't already have one.
        // Also create new if reduce is OFF or QUEUED.
        var stats1 = resource.getArchiveMaintenanceStats()
        // A new stats object is made when none exists, or when reduction is OFF or QUEUED. Stats
        // from an earlier reduction are reused only while a reduction is in progress.
        if (stats1 == null || (props != null && (props.getReduceState() == BackupArchiveProperties.ReduceState.OFF || props.getReduceState() == BackupArchiveProperties.ReduceState.QUEUED))) {
            log.info(msg("Creating new maint stats."))
            stats1 = ArchiveMaintenanceStats(this.manifestManager.getSourceId(), this.manifestManager.getTargetId())
        }
        stats = stats1

        log.info(msg("commitBadFiles is TRUE"))
    }

    fun setChecksumBlocks(checksumBlocks: Boolean) {
        this.checksumBlocks = checksumBlocks
    }

    fun setScrapPercentAllowed(scrapPercentAllowed: Double) {
        this.scrapPercentAllowed = scrapPercentAllowed
    }

    fun setVerifyBlocks(verifyBlocks: Boolean) {
        this.verifyBlocks = verifyBlocks
    }

    fun setVerifyRestore(verifyRestore: Boolean) {
        this.verifyRestore = verifyRestore
    }

    fun setSecurePathCache(securePathCache: SizedMap<FileId, String>?) {
        this.securePathCache = securePathCache
    }

    fun setDataKeyInfo(dataKeyInfo: DataKeyInfo) {
        this.dataKeyInfo = dataKeyInfo
        log.info(msg("dataKeyInfo=" + dataKeyInfo))
    }

    /**
     * Enable reduction using the given retention policy and selected path sets.
     * Null or empty path sets skip file reduction.
     */
    fun enableReduce(retentionPolicy: RetentionPolicy?, pathSets: Collection<SecurePathSet>?) {
        jobState.setReduceEnabled(true)
        this.retentionPolicy = retentionPolicy
        if (retentionPolicy == null) {
            log.warn(msgR("NULL retention policy...skipping file reduction! retentionPolicy=" + retentionPolicy))
        }
        if (pathSets == null) {
            log.warn(msgR("NULL secure path sets...skipping file reduction! pathSets=" + pathSets))
            this.pathSets = null
        } else {
            val array = pathSets.toTypedArray()
            // Any empty set makes selection unusable, so pathSets is left null. isSelected then
            // treats every file as selected.
            if (isSetEmpty(array)) {
                log.warn(msgR("EMPTY secure path set...skipping file reduction! pathSets=" + pathSets))
                this.pathSets = null
            } else {
                this.pathSets = array
            }
        }
    }

    /**
     * Run the job, resuming from the stored start entry if there is one.
     * @return if it completed
     */
    fun runJob(): Boolean {
        log.info(msg("ENTER RUN JOB"))
        var completed = false
        val mgr = manifestManager
        try {
            val props = mgr.getProperties()
            startEntryNum = props.getStartEntryNum()
            // Counters are restored only on resume. On a fresh start they stay 0, and processFiles
            // clears the stored copies.
            if (startEntryNum > 0) {
                numNotSelected = props.getNumNotSelected()
                numDeleted = props.getNumDeleted()
                numWithVersionsRemoved = props.getNumWithVersionsRemoved()
                jobState.setNumBadFiles(props.getNumBadFiles())
                jobState.setNumBlocksFailedVerify(props.getNumBlocksFailedVerify())
                log.info(msg("RESUMING - startEntryNum=" + startEntryNum + ", numNotSelected=" + numNotSelected + ", numDeleted=" + numDeleted + ", numWithVersionsRemoved=" + numWithVersionsRemoved + ", numBadFiles=" + jobState.getNumBadFiles() + ", numBlocksFailedVerify=" + jobState.getNumBlocksFailedVerify()))
            }
            completed = execute(Date())
        } catch (e: Throwable) {
            val d = DebugException("Problem running Maint Job " + e, e)
            log.warn(d.message, d)
        }
        log.info(msg("EXIT RUN JOB - completed=" + completed))
        return completed
    }

    private fun setExecuteDate(executeDate: Date) {
        this.executeDate = executeDate
        // The calculator is initialised with the run date, so lastMod and the start of the
        // previous year are relative to this run.
        if (this.retentionPolicy != null && this.retentionPolicy is LimitVersionOverTimeRetentionPolicy) {
            val rp = this.retentionPolicy as LimitVersionOverTimeRetentionPolicy
            rp.initCalculator(executeDate, null, ArchiveType.ARCHIVE_V1, ArchiveGuid.of(0L))
            retentionPolicyLastMod = rp.getLastModified()
            retentionPolicyBeginningOfPrevYear = rp.getBeginningOfPrevYear()
            log.info(msgR("setExecuteDate(): retentionPolicy=" + this.retentionPolicy))
        }
    }

    private val executeTimestampInHours: Int
        /**
         * Get the timestamp of the run in hours to store in TX log.
         * @return timestamp in epoch hours time, UTC.
         */
        get() {
            // Milliseconds divided by 3600000 gives whole epoch hours. For example, 7200000 ms
            // becomes 2, and the fraction of the hour is dropped.
            return (executeDate!!.getTime() / 3600000L).toInt()
        }

    protected fun getExecuteDateFromTimestampInHours(timestampInHours: Int): Date {
        // The Int is multiplied by a Long, so the product is computed as a Long and cannot
        // overflow Int.
        return Date(timestampInHours * 3600000L)
    }

    @Throws(IOException::class)
    private fun init(manifest: AgentManifest, props: BackupArchiveProperties) {
        setStats(true /*running*/)

        jobState.setProps(props)

        lastMaintenanceTimestamp = props.getLastMaintenanceTimestamp()

        if (jobState.isReduceEnabled) {
            val reduceState = props.getReduceState()
            // Reduction requested by enableReduce is turned off again if the stored state is OFF.
            jobState.setReduceEnabled(reduceState != BackupArchiveProperties.ReduceState.OFF)

            if (jobState.isReduceEnabled) {
                log.info(msgR("init(): Reduce is enabled - reduceState=" + reduceState))

                // Only a QUEUED state starts a new reduction. This commits VR STARTED and resets
                // the resume point.
                if (jobState.startNewMaintenanceFromQueuedState()) {
                    reductionStarted(manifest, props)
                }

                val s = Arrays.toString(pathSets)
                log.info(msgR("init(): pathSets=" + s))
                log.info(msgR("init(): retentionPolicy=" + retentionPolicy))

                if (securePathCache == null) {
                    // A path cache is created only when reducing and none was supplied through
                    // setSecurePathCache.
                    securePathCache = SizedMap<FileId, String>(PATH_CACHE_SIZE)
                }

                lastReduceTxTimestamp = System.currentTimeMillis()
            } else {
                log.warn(msgR("init(): Told to reduce but reduce state is OFF! reduceState=" + reduceState))
            }
        }

        verifySourceLength = props.isVerifySourceLength()
        if (verifySourceLength) {
            log.info(msg("init(): verifySourceLength is true."))
        }

        log.info(msg("init(): verifyBlocks=" + verifyBlocks))
        // Verifying blocks marks the stats as deep maintenance, and the procedure is built once
        // for the whole run.
        if (verifyBlocks) {
            stats.setDeepMaintenance(true)
            val verifyBlocksLoadFactor = manifestManager.getConfig().getVerifyBlocksLoadFactor()
            log.info(msg("init(): verifyBlocksLoadFactor=" + verifyBlocksLoadFactor))
            verifyBlocksProcedure = ClientVerifyBlocksProcedure(false, manifest, control, verifyBlocksLoadFactor)
        }

        jobState.startRun(props, jobState.isReduceEnabled, verifyBlocks)

        // Create block restore tool so we can used it to validate blocks
        initRestoreTool(props)

        // Read in the running duration that was saved off and set it to the stats object.
        val runDuration = props.getRunDuration()
        // The duration stored in props carries earlier runs of the same reduction forward into the
        // live stats.
        stats.setDuration(runDuration)
    }

    private fun initRestoreTool(props: BackupArchiveProperties) {
        val privateKey = resource.getPrivateKey(dataKeyInfo)
        if (privateKey != null) {
            // Only create ciphers if the stored data key checksum matches the private key.
            try {
                val privateKeyChecksumFromProps = (props as ITargetArchiveProperties).getDataKeyChecksum()
                // Ciphers are built only when the stored checksum exists and equals the key hash.
                // Otherwise restoreTool stays null, and blockValidator gets no restore tool.
                if (privateKeyChecksumFromProps != null && privateKeyChecksumFromProps == privateKey.getHash()) {
                    log.info(msg("init(): Private key checksum matches. privateKeyChecksumFromProps=" + privateKeyChecksumFromProps))
                    val ciphers = BackupCiphers(privateKey)
                    restoreTool = ClientRestoreToolFactory.createLegacyRestoreTool(msgShort("MAINT"), BlockRestoreTool(), ciphers, manifestManager.getBackupId())
                    blockValidator.setRestoreTool(restoreTool)
                } else {
                    log.warn(msg("Private key checksum failed! Not using for verification. privateKeyChecksumFromProps=" + privateKeyChecksumFromProps + ", privateKeyChecksum=" + privateKey.getHash()))
                }
            } catch (e: Exception) {
                val d = DebugException(msg("Problem creating ciphers! " + e), e)
                log.warn(d.message, d)
            }
        } else {
            log.info(msg("Private key not available."))
        }
    }

    @Throws(IOException::class)
    protected fun reductionStarted(manifest: AgentManifest, props: BackupArchiveProperties) {
        if (!jobState.shouldStartReduction()) {
            return
        }

        setStats(true /*running*/)

        // Commit the VR STARTED transaction.
        val tx = VersionReductionStarted(System.currentTimeMillis(), jobState.getKeepBlockStateForClient(), verifyBlocks, executeTimestampInHours)
        // VR STARTED is committed before the state moves on. This way the TX log marks the start
        // even if storing props fails later.
        log.info(msgR("Committing VR STARTED " + tx))
        manifest.getTxLog().commitTransaction(tx)

        // Set the reduce state to the next STEP and clear the resume point so we process all files.
        log.info(msgR("Setting to STEP_1, keepBlockState=" + jobState.getKeepBlockState() + " & clearing resume point."))
        jobState.afterStartReduction()

        // Clear resume point since we are going to step 1.
        props.setStartEntryNum(0)
        props.setCorruptionEmailSent(false)

        // Reset the run duration.
        props.setRunDuration(0)
        stats.setDuration(0)
        props.store()

        // Also zero the member start entry num so we process all files.
        startEntryNum = 0
    }

    private fun notReady(props: BackupArchiveProperties) {
        val sp = props as ITargetArchiveProperties
        // Backup is marked not ready only if props say maintenance is required. ready() is the
        // matching opposite.
        if (sp.isMaintenanceRequired()) {
            resource.backupNotReady()
        }
    }

    private fun ready() {
        try {
            val props = manifestManager.getProperties() as ITargetArchiveProperties
            if (!props.isMaintenanceRequired()) {
                resource.backupReady()
            }
        } catch (e: IOException) {
            log.warn(msg("Problem sending backup ready while maintaining manifest! - " + e))
        }
    }

    /**
     * Execute the maintenance job.
     * @param executeDate Date to use as the execution date - typically new Date() except in unit tests.
     * @return if it completed
     */
    @Throws(ClearTxLogException::class)
    protected fun execute(executeDate: Date): Boolean {
        val st = Stopwatch()
        var completed = false

        // Start processing the manifest.
        val mgr = this.manifestManager
        val manifest: AgentManifest? = mgr.openManifest()
        if (manifest != null) {
            try {
                // Run maintenance on manifest
                try {
                    setExecuteDate(executeDate)

                    log.info(msg("START EXECUTING executeDate=" + (executeDate)))

                    notReady(mgr.getProperties())

                    // Indexes are not built on an FMF marked for repair. processFiles repairs it
                    // first.
                    if (mgr.getProperties().isFmfRepairNeeded()) {
                        log.info(msg("Not building indexes at start of job, FMF needs repair"))
                    } else {
                        log.info(msg("Building indexes at start of job"))
                        val fileManifest = manifest.getFileManifest()
                        fileManifest.buildIndexes()
                    }

                    // init must follow setExecuteDate, because reductionStarted uses
                    // executeTimestampInHours, which reads executeDate.
                    init(manifest, mgr.getProperties())

                    // The steps run in fixed order. Each step returns at once unless jobState says
                    // the archive is at that step, so a resumed job continues where it stopped.
                    processFiles(manifest, mgr.getProperties(), BackupArchiveProperties.ReduceState.STEP_1_PRUNE_FILES)
                    removeReductionBlocks(manifest, mgr.getProperties())
                    compactFiles(manifest, mgr.getProperties())
                    compactBlockArchive(manifest, mgr.getProperties())
                    // Step 5 runs the same file pass as step 1, but in verify mode.
                    // compactBlockArchive moves to it when blocks failed checksum or the FMF needs
                    // repair.
                    processFiles(manifest, mgr.getProperties(), BackupArchiveProperties.ReduceState.STEP_5_VERIFY_FILES)
                } catch (e: ControlException) {
                    log.info(msg("INTERRUPTED"))
                } catch (e: ClearTxLogException) {
                    // ClearTxLogException is the one failure passed to the caller. Everything else
                    // is logged, and the run still records its duration and state below.
                    throw e
                } catch (e: Throwable) {
                    val s = msg("Problem maintaining manifest! - " + e)
                    log.warn(s, e)
                }

                // Set the total run duration and store properties.
                val duration = st.stop()
                // finishedRun runs after interruption and errors too, so the run duration and
                // resume state are always stored.
                completed = finishedRun(manifest, duration)
                ready()
            } finally {
                // The manifest is closed even when finishedRun or ready() throws.
                manifestManager.closeManifest(manifest)
                manifestManager.closeFilesIfUnused()
            }

            log.info(msg("DONE EXECUTING - completed=" + completed + ", time(ms)=" + st.getElapsed()))
        } else {
            log.info(msg("Failed to open the Manifest...skipping"))
        }
        return completed
    }

    @Throws(IOException::class)
    private fun setStats(running: Boolean) {
        val props = manifestManager.getProperties()
        val reduceState = props.getReduceState()
        setStats(running, reduceState)
    }

    private fun setStats(running: Boolean, reduceState: BackupArchiveProperties.ReduceState?) {
        stats.setRunning(running)
        // Enum constants are singletons, so a reference compare is enough. A change is flagged
        // only for the one setStats() call that follows.
        val stateChanged = stats.getReduceState() !== reduceState
        stats.setReduceStateChanged(stateChanged)
        stats.setReduceState(reduceState)
        setStats()
        stats.setReduceStateChanged(false)
    }

    override fun setStatsPeriodically() {
        val now = System.currentTimeMillis()

        // Stats are stored locally at most every 1000 ms and sent remotely at most every 4990 ms.
        // So roughly every fifth local update also goes remote.
        if (now > statsNextTime) {
            var sendRemote = false
            if (now > statsNextRemoteTime) {
                // Send stats to remote server less frequently than recording them locally.
                statsNextRemoteTime = now + REMOTE_STATS_SET_INTERVAL
                sendRemote = true
            }
            stats.setSendRemote(sendRemote)
            statsNextTime = now + STATS_SET_INTERVAL
            resource.setArchiveMaintenanceStats(stats)
        }
    }

    /**
     * Adjust and set the number of blocks verified.
     * This method is used to increment (or reset) the number of verified blocks (by the adjustment).
     * Negative amounts are allowed (e.g. in the case of backtracking).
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
     * Sets the stats object on the remote end.
     */
    fun setStats() {
        stats.setSendRemote(true)
        resource.setArchiveMaintenanceStats(stats)
    }

    //********************************************************************************
    // Step 1: Reduce/Prune
    //********************************************************************************
    @VisibleForTesting
    @Throws(Exception::class)
    fun processFiles(
        manifest: AgentManifest, props: BackupArchiveProperties,
        targetReduceState: BackupArchiveProperties.ReduceState?
    ) {
        var retryForRepair: Boolean
        var repaired = false

        do {
            // Retry once after repairing a corrupt FMF.
            retryForRepair = false

            if (!jobState.shouldProcessFiles(targetReduceState)) {
                return
            }

            val st = Stopwatch()
            completedFiles = false

            var numProcessed = 0

            try {
                val fmf = manifest.getFileManifest()

                // Repair before doing anything else if needed.
                val fmfRepairNeeded = props.isFmfRepairNeeded()
                // A repair rewrites the FMF, so stored entry indexes no longer point at the same
                // files. The resume position is therefore dropped, and the pass starts from index
                // 0.
                if (fmfRepairNeeded) {
                    repaired = true
                    repairFileManifest(manifest, props, "PROCESS FILES")

                    props.setStartEntryNum(0) // as it invalid
                    props.store()
                    startEntryNum = 0
                }

                // A start of 0 means a full pass, so the counters stored from an earlier
                // interrupted pass are cleared. When resuming, runJob has already loaded them into
                // the fields instead.
                if (startEntryNum == 0) {
                    log.info(msg("Resetting the process files stats."))
                    props.setNumNotSelected(0)
                    props.setNumDeleted(0)
                    props.setNumWithVersionsRemoved(0)
                    props.store()
                }

                // Go through every file, checking if we need to reduce it and then verifying blocks (if so configured).
                var numEntries = fmf!!.getNumEntries()

                // Step 1 and step 5 report into separate stats, chosen by the current state.
                val stepStats = if (jobState.isStep1) stats.step1() else stats.step5()
                stepStats.start()
                stepStats.setTotal(numEntries.toLong())
                stepStats.setStart(startEntryNum.toLong())
                setStats(true)

                // numToProcess is if you want to process less than the entire set.
                val outOf = if (numToProcess > 0) numToProcess else numEntries

                log.info(msg("Start processing files.  step={}, reduceEnabled={}, outOf={}, numEntries={}, startEntryNum={}"), if (jobState.isStep1) "STEP1" else "STEP5", jobState.isReduceEnabled, outOf, numEntries, startEntryNum)

                var entryIndex = -1
                val iter = fmf.fileManifestEntryIterator(true)
                while (iter.hasNext()) {
                    val entry = iter.next() as FileManifestEntry

                    // if we are paused or otherwise asked to stop gracefully, then do it now
                    control.check()

                    entryIndex++

                    // Skip until entry index >= correct start position.
                    if (entryIndex < startEntryNum) {
                        continue
                    }
                    if (entryIndex == startEntryNum && startEntryNum > 0) {
                        log.info(msgShort("Found resume point at entryIndex=" + entryIndex))
                    }

                    var ok = true
                    if (!entry.isRemoved()) {
                        ok = processFile(manifest, entry)
                    } else if (log.isTraceEnabled()) {
                        log.trace(msgShort("FMF Entry is removed. " + entry))
                    }

                    if (!ok) {
                        jobState.incrementNumBadFiles()
                    }

                    // Removed entries also count toward the reduction point and the resume
                    // position, because they advance the entry index too.
                    numInPoint++
                    // Store the entry's file id to later check we are in the right position upon resume.
                    lastFileId = entry.getFileId()

                    numProcessed++

                    if (numProcessed % 10000 == 0) {
                        val details = (", numBadFiles=" + jobState.getNumBadFiles()
                                + (if (jobState.getNumBlocksFailedVerify() > 0) ", numBlocksFailedVerify=" + jobState.getNumBlocksFailedVerify() else ""))
                        log.info(msg("IN-PROGRESS  " + numProcessed + "/" + outOf + ", entryIndex=" + entryIndex + details))
                    }

                    // Check to see if we want to continue incrementing "progress".
                    val doProcessing = trackProgress(manifest, props, stepStats)
                    if (!doProcessing) {
                        break
                    }
                }

                // Throws if the FMF was closed while iterating, so a cut-short pass is not
                // recorded as complete.
                fmf.checkOpen() // make sure FMF file still open

                // if we didn't process anything, recalculate the actual number of entries.
                if (numProcessed == 0) {
                    // Recounted only when nothing was processed, so that an empty or fully skipped
                    // FMF still gets a correct total for the completion check.
                    numEntries = fmf.calcNumEntries()
                }

                // The pass counts as complete only when the iterator is exhausted and the last
                // index reached covers every entry. With 5 entries the last index is 4, and 4 + 1
                // >= 5 holds. With an empty FMF, numEntries is recalculated above, and -1 + 1 >= 0
                // also holds.
                completedFiles = !iter.hasNext() && entryIndex + 1 >= numEntries

                finishedFiles(manifest, props)
                log.info(msg("DONE processing files. completedFiles=" + completedFiles + ", time(ms)=" + st.stop() + ", numProcessed=" + numProcessed))
            } catch (e: CorruptFileManifestException) {
                log.warn(msg("CorruptFileManifestException! Indicating FMF repair needed... " + e))
                props.setFmfRepairNeeded(true).store()
                retryForRepair = true
            }
        } while (retryForRepair && !repaired)
    }

    @Throws(ClearTxLogException::class, IOException::class)
    private fun trackProgress(
        manifest: AgentManifest, props: BackupArchiveProperties,
        stepStats: ArchiveMaintenanceStats.StepStats
    ): Boolean {
        // Increment the number we've processed and see if we need to stop.
        if (jobState.isPruningFilesThisStep) {
            // Progress and reduction points are tracked only while pruning files. A step 5 verify
            // pass commits nothing from here.
            stepStats.adjustNumCompleted(1)
            setStatsPeriodically()

            // Check if we need to commit a reduction point yet.
            val now = System.currentTimeMillis()
            // REDUCE_TX_INTERVAL is 14 * 60 * 1000 = 840000 ms. That means at most about 14
            // minutes of pruning work is redone after a stop.
            val commit = now - lastReduceTxTimestamp > REDUCE_TX_INTERVAL

            if (commit) {
                commitReductionPoint(manifest, props)
                lastReduceTxTimestamp = now
            }
        }

        // Always true, so the loop in processFiles is ended only by exhausting the iterator or by
        // control.check().
        return true
    }

    @Throws(IOException::class)
    private fun repairFileManifest(manifest: AgentManifest, props: BackupArchiveProperties, msg: String) {
        log.info(msg("FMF repair is needed. Clearing Tx and resetting resume point. " + msg))

        // remove all TX from the log since they are all about the bad state of the file manifest we are about to repair (MissingParent & BadFile)
        manifest.getTxLog().clear()

        (props as ITargetArchiveProperties).setReplaceManifest(true)

        val throttler = control as? IThrottlerInstance
        manifest.getFileManifest().repair(throttler)

        (props as IBackupArchiveProperties).setFmfRepairNeeded(false).store()
    }

    @Throws(IOException::class)
    private fun commitReductionPoint(manifest: AgentManifest, props: BackupArchiveProperties) {
        // If at least one file went into the version reduction point, commit the version reduction point TX.
        if (numInPoint > 0) {
            // Records the last file id and the index this point started from, so a resumed run can
            // find its place. The point covers numInPoint entries, starting at startEntryNum.
            val tx = VersionReductionPoint(System.currentTimeMillis(), lastFileId, startEntryNum, numInPoint, jobState.getKeepBlockStateForClient(), executeTimestampInHours)
            log.info(msgR("Committing VR POINT " + tx))
            manifest.getTxLog().commitTransaction(tx)

            // Move the start entry number to the next position after the current In-Point.
            startEntryNum += numInPoint
            numInPoint = 0
            props.setStartEntryNum(startEntryNum).store()
        } else {
            log.debug(msgR("No entries to commit"))
        }
    }

    @Throws(IOException::class)
    private fun finishedFiles(manifest: AgentManifest, props: BackupArchiveProperties) {
        // Commit the reduction point in FMF if we are reducing.
        if (jobState.isPruningFilesThisStep) {
            commitReductionPoint(manifest, props)
        }

        // If we completed the job, reset the resume start entry number.
        if (completedFiles) {
            (props as ITargetArchiveProperties).setVerifyRestore(false)
            (props as IBackupArchiveProperties).setVerifySourceLength(false)
            (props as IBackupArchiveProperties).setStartEntryNum(0)
            startEntryNum = 0

            jobState.afterProcessFiles()

            if (verifyBlocksProcedure != null) {
                // The verify procedure is reset only after a complete pass, so an interrupted pass
                // keeps its state for resume.
                verifyBlocksProcedure!!.reset()
            }
        } else {
            // Otherwise, persist the current entry number as the resume, in the case the job is stopped.
            props.setStartEntryNum(startEntryNum + numInPoint)
        }

        // Persist the current stats.
        props.setNumNotSelected(numNotSelected)
        props.setNumDeleted(numDeleted)
        props.setNumWithVersionsRemoved(numWithVersionsRemoved)
        props.setNumBadFiles(jobState.getNumBadFiles())
        props.setNumBlocksFailedVerify(jobState.getNumBlocksFailedVerify())
        props.store()
    }

    //********************************************************************************
    // Step 2: Reduce/Prune - removes block manifest entries for all blocks that should NOT be kept (all but version reduction points).
    //********************************************************************************
    @Throws(IOException::class)
    private fun removeReductionBlocks(manifest: AgentManifest, props: BackupArchiveProperties) {
        if (!jobState.shouldRemoveReductionBlocks()) {
            return
        }

        setStats(true)

        val fmfRepairNeeded = props.isFmfRepairNeeded()
        // Removing blocks relies on a consistent FMF. If repair is needed, the state goes back to
        // STEP_1_PRUNE_FILES, and processFiles repairs it on the next run.
        if (fmfRepairNeeded) {
            log.warn(msgR("FMF repair needed during STEP_2_PRUNE_BLOCKS.  Skip and revert back to STEP_1_PRUNE_FILES!"))
            props.setReduceState(BackupArchiveProperties.ReduceState.STEP_1_PRUNE_FILES).store()
            return
        }

        val blockManifest = manifest.getBlockManifest()

        val numRecords = blockManifest.getNumRecords()

        val step2 = stats.step2()
        step2.start()
        step2.setTotal(numRecords)
        setStats()

        val canRemoveReductionBlockFn = jobState.getCanRemoveReductionBlockFn()
        val numRemoved = blockManifest.removeReductionBlocks(canRemoveReductionBlockFn, step2Control)

        val ts = System.currentTimeMillis()
        log.info(msgR("Marked blocks removed - numRemoved=" + numRemoved))

        // VR COMPLETED is committed only after the block manifest entries are removed.
        val tx = VersionReductionCompleted(ts, jobState.getKeepBlockState(), executeTimestampInHours)
        log.info(msgR("Committing VR COMPLETED " + tx))
        manifest.getTxLog().commitTransaction(tx)

        jobState.afterRemoveReductionBlocks()
    }

    //********************************************************************************
    // Step 3: Compact FMF
    //********************************************************************************
    @Throws(IOException::class)
    private fun compactFiles(manifest: AgentManifest, props: BackupArchiveProperties) {
        if (!jobState.shouldCompactFiles()) {
            return
        }

        setStats(true)

        var compact = true
        var attempt = 0

        // Compaction repeats after every repair, with no attempt limit, until a compact finishes
        // without a CorruptFileManifestException.
        while (compact) {
            compact = false
            attempt++

            // Always use this rule..force a compact always.
            val rule = CompactFileManifestNowRule()

            log.info(msg("Compacting FMF... attempt=" + attempt + ", " + rule))
            val fmf = manifest.getFileManifest()

            val numEntries = fmf.getNumEntries()

            val step3 = this.stats.step3()
            step3.start()
            step3.setTotal(numEntries.toLong())
            setStats()

            try {
                fmf.compact(rule, step3Control)
            } catch (e: DataFileTooLargeException) {
                log.warn("Insufficent space to perform compaction.", e)
                val stats = OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.INSUFFICIENT_COMPACT_SPACE)
                resource.setOutOfSpace(stats)
                // Out of space is reported to the resource before rethrowing. The step state is
                // not advanced, so compaction runs again next time.
                throw e
            } catch (e: CorruptFileManifestException) {
                repairFileManifest(manifest, props, "COMPACT FILES")
                compact = true // repair, then compact again
            }
        }

        jobState.afterCompactFiles()

        (props as ITargetArchiveProperties).clearRunningCompactStats()
        props.store()

        // Once the FMF is compacted, backup may be allowed again before step 4 runs, provided
        // maintenance is no longer required.
        ready()
    }

    //********************************************************************************
    // Step 4: Compact Block Archive
    //********************************************************************************
    @Throws(Exception::class)
    private fun compactBlockArchive(manifest: AgentManifest, props: BackupArchiveProperties) {
        if (!jobState.shouldCompactBlockArchive()) {
            return
        }

        setStats(true)

        var numBlocksFailedChecksum: Long = 0

        val st = Stopwatch()
        val blockArchive = manifest.getBlockArchive()
        val sp = props as ITargetArchiveProperties

        var resume = false
        val compactStats = sp.getRunningCompactStats()
        // Zero blocks and zero bytes mean no compact is under way, so the totals are taken from
        // the archive. Otherwise the stored running stats are resumed.
        if (compactStats.getNumBlocks() == 0L && compactStats.getTotalBytes() == 0L) {
            resume = false
            compactStats.setNumBlocks(blockArchive.getNumRecords())
            compactStats.setTotalBytes(blockArchive.getBlockDataFileSize())
        } else {
            resume = true
            compactStats.resetNumBlocksToCompact()
        }
        log.info(msgR("compactBlockArchive(). starting.  resume=" + resume + ", compactStats=" + compactStats))

        try {
            val step4 = stats.step4()
            val rule = BlockSilo.CompactBlocksPercentScrapRule(scrapPercentAllowed)
            compactStats.setScrapPercentAllowed(scrapPercentAllowed)

            log.info(msgR("Compacting BA... " + rule))
            rule.setChecksumBlocks(checksumBlocks)

            val numRecords = blockArchive.getNumRecords()

            step4.start()
            step4.setTotal(numRecords)
            setStats()

            //----------------------------------------------------------------------------------------
            // Compact block archive
            //----------------------------------------------------------------------------------------
            blockArchive.compact(rule, blockValidator, compactStats!!, step4Control, null)

            // Update and store running stats.
            sp.setRunningCompactStats(compactStats).store()

            compactStats.setLastCompactTimestamp()

            stats.setCompactStats(compactStats)

            numBlocksFailedChecksum = compactStats.getNumBlocksFailedChecksum()

            log.info(msgR("DONE Compacting BA - time(ms)=" + st.stop() + ", " + compactStats))
        } catch (e: ControlException) {
            // Store the running compact stats so the compact can resume.
            log.info(msgR("Compacting BA interrupted, storing running compactStats=" + compactStats))
            // The running stats are stored before rethrowing, so the next run takes the resume
            // branch above.
            sp.setRunningCompactStats(compactStats).store()
            throw e
        }

        // Reset BMF.
        log.info(msgR("Resetting BMF"))

        val blockManifest = manifest.getBlockManifest()
        // The block manifest is reset only after a compact that was not interrupted.
        blockManifest.reset()

        // Check if any blocks failed a checksum or the FMF needs repair.
        val fmfRepairNeeded = (props as ITargetArchiveProperties).isFmfRepairNeeded()
        val anyError = numBlocksFailedChecksum > 0 || fmfRepairNeeded

        // If any failure, switch to STEP_5_VERIFY_FILES and finish our state then.
        if (anyError) {
            log.info(msgR("Blocks failed checksum during compact OR FMF repair needed, go to STEP_5 (verify files)! numBlocksFailedChecksum={}, fmfRepairNeeded={}"), numBlocksFailedChecksum, fmfRepairNeeded)
        }

        // When anyError is true, the state moves to step 5 to verify files instead of finishing.
        jobState.afterCompactBlockArchive(anyError)
    }

    /**
     * Stores the current state of the running job.
     */
    private fun finishedRun(manifest: AgentManifest, duration: Long): Boolean {
        var completed = false

        var reduceState: BackupArchiveProperties.ReduceState? = BackupArchiveProperties.ReduceState.OFF

        try {
            val props = manifestManager.getProperties()

            if (jobState.isReduceEnabled) {
                reduceState = props.getReduceState()
                // With reduction enabled, the run is complete only when the stored state has
                // returned to OFF. Without it, completion means the file pass finished.
                completed = reduceState === BackupArchiveProperties.ReduceState.OFF
            } else {
                completed = completedFiles
            }

            if (completed) {
                // If any failure, notify of the corruption if it was not already done.
                val sp = props as ITargetArchiveProperties
                val compactStats = sp.getRunningCompactStats()
                val numBadFiles = (props as IBackupArchiveProperties).getNumBadFiles()
                val numBlocksFailedVerify = (props as IBackupArchiveProperties).getNumBlocksFailedVerify()
                // A null running compact stats counts as 0 checksum failures.
                val numBlocksFailedChecksum = if (compactStats != null) compactStats.getNumBlocksFailedChecksum() else 0L
                if (numBadFiles > 0 || numBlocksFailedVerify > 0 || numBlocksFailedChecksum > 0) {
                    // Don't send the email a second time if we haven't repaired things.
                    val corruptionEmailSent = (props as IBackupArchiveProperties).isCorruptionEmailSent()
                    // The corruption email and TX are sent once. The flag stays set until a new
                    // reduction clears it in reductionStarted.
                    if (!corruptionEmailSent) {
                        (props as IBackupArchiveProperties).setCorruptionEmailSent(true).store()

                        // Mark the TX log and notify the resource about the corruption.
                        val tz = System.currentTimeMillis()
                        // Blocks that failed verify and blocks that failed checksum are reported
                        // together as one bad block count.
                        val numBadBlocks = numBlocksFailedVerify + numBlocksFailedChecksum
                        manifest.getTxLog().commitTransaction(CorruptionDetected(tz, numBadFiles, numBadBlocks))

                        resource.corruptionDetected(tz, numBadFiles, numBadBlocks)
                    } else {
                        log.info(msgR("Corruption detected email already sent. "))
                    }
                    // Log a debug exception for the corruption.
                    val e =
                        DebugException(msg("CORRUPTION DETECTED! numBadFiles=" + numBadFiles + ", numBlocksFailedVerify=" + numBlocksFailedVerify + ", numBlocksFailedChecksum=" + numBlocksFailedChecksum))
                    log.warn(e.message, e)
                }

                // not required if job was complete and all file manifest entries checked out.
                sp.setMaintenanceRequired(false)
                sp.clearRunningCompactStats().store()

                // Update the last maintenance time.
                val now = System.currentTimeMillis()

                log.info(msg("Completed - setting last maintenance ts to now=" + Date(now)))
                (props as IBackupArchiveProperties).setLastMaintenanceTimestamp(now)

                if (jobState.isReduceEnabled) {
                    stats.setReductionCompleted(true)
                }

                // Also update the last verify block time only if we verified blocks.
                if (verifyBlocks) {
                    (props as IBackupArchiveProperties).setLastVerifyBlocksTimestamp(now)
                }

                // Set user requested flag to false if this was a user requested run and we complete it.
                (props as IBackupArchiveProperties).setUserRequested(false)

                // Also clear the bad file and block stats.
                (props as IBackupArchiveProperties).setNumBadFiles(0)
                (props as IBackupArchiveProperties).setNumBlocksFailedVerify(0)

                stats.setMaintenanceProperty((props as ITargetArchiveProperties).getMaintenanceProps())
            }

            // Add this run's duration to the stored running duration.
            val totalDuration = props.getRunDuration() + duration

            // The stored duration accumulates across runs only while reducing. Otherwise it is
            // used for stats alone and is not carried forward.
            if (jobState.isReduceEnabled) {
                props.setRunDuration(totalDuration)
            }
            stats.setDuration(totalDuration)

            props.store()
            // Backup stats are rebuilt after props are stored, so they reflect this run's final
            // state.
            resource.getManifestManager().createBackupStats()
        } catch (e: Throwable) {
            val d = DebugException(msg("Problem finishing run! " + e), e)
            log.warn(d.message, d)
        }

        // The state is OFF when reduction is disabled or props could not be read. Otherwise it is
        // the state stored at the end of the run.
        setStats(false, reduceState)
        return completed
    }

    @Throws(Exception::class)
    private fun processFile(manifest: AgentManifest, entry: FileManifestEntry): Boolean {
        // A new verifier is built for each entry. It shares entryBuffer, verifyBlocksProcedure and
        // restoreTool across entries.
        val fileVerifier: IFileVerifier =
            ClientFileVerifier(
                msgShort(""),
                false,
                resource,
                manifest,
                entry,
                entryBuffer,
                verifyBlocksProcedure,
                verifySourceLength,
                verifyRestore,
                restoreTool,
                true,
                control
            )

        val fhResult = fileVerifier.verifyFileHistory()

        // If the file was truncated due to bad data, report it as bad.
        if (fhResult.isTruncated()) {
            // A truncated history is reported as bad. The caller counts it through
            // incrementNumBadFiles.
            return false
        }

        // If versions were removed due to corruption
        if (fhResult.isVersionsRemoved()) {
            // This is counted here whatever the later result is. A file with versions removed that
            // also fails block verification is counted again by the caller.
            jobState.incrementNumBadFiles()
        }

        val fileHistory = fhResult.getFileHistory()

        // Determine if this file should be selected or not.
        val selected = isSelected(manifest, entry)

        return reduceAndVerifyBlocks(manifest, fileVerifier, entry, fileHistory!!, selected)
    }

    /**
     * Reduce the history of the specified FMF entry and verify its blocks.
     * @return true if the file was removed from the FMF or its blocks are ok.
     */
    @Throws(Exception::class)
    private fun reduceAndVerifyBlocks(
        manifest: AgentManifest, fileVerifier: IFileVerifier, entry: FileManifestEntry,
        fileHistory: FileHistory, selected: Boolean
    ): Boolean {
        try {
            // Prune files first when enabled for this job by rule (state & job type)
            if (jobState.isPruningFilesThisStep) {
                // Attempt to reduce the file.
                val removed = reduce(manifest, entry, fileHistory, selected)

                // Since file was removed from FMF as reduce, our work is done.
                if (removed) {
                    // A file removed from the FMF has no blocks left to verify. Returning true
                    // also keeps it out of the bad file count.
                    return true
                }
            }

            val helper = VerifyAndMarkBlocksProcedure()
            val result =
                helper.verifyAndMarkBlocks(
                    manifest.getBlockManifest(),
                    fileVerifier,
                    fileHistory,
                    false,
                    verifyBlocksProcedure,
                    jobState
                )
            return result.isOk()
        } catch (e: FileManifestEntryRemovedException) {
            log.warn(msgRShort("Bad FMF entry was removed while reducing, already truncated - " + entry))
            // It didn't fail, FMF entry is already removed
            return true
        }
    }

    /**
     * Attempt to reduce a file from the FMF.
     * @return true if the file was removed from the FMF.
     */
    @Throws(Exception::class)
    private fun reduce(
        manifest: AgentManifest, entry: FileManifestEntry, fileHistory: FileHistory,
        selected: Boolean
    ): Boolean {
        val sfv = entry.getSecureFileVersion()
        val fileId = sfv.getFileId()

        // First, determine if the file should be removed based on its path
        // (AKA file/directory was removed from selection).
        if (!selected) {
            // Unselected files are removed before any retention check. Such a file counts only in
            // numNotSelected, never in numDeleted.
            if (log.isTraceEnabled()) {
                log.trace(msgRShort("Removing file that is no longer selected. fileId=" + fileId))
            }

            val timestamp = System.currentTimeMillis()
            manifest.removeBackupFile(fileId, timestamp, AgentManifest.RemoveBackupFileReason.JUST_DELETE_FMF)
            numNotSelected++
            return true
        }

        // Remove if the file has been deleted (AKA the last version is a delete) and is beyond the archive policy.
        val rp = this.retentionPolicy
        // Only a file whose newest version is a delete can be dropped by the deleted-file rule.
        // When no policy is set, deleted files are kept.
        if (rp != null && sfv.getVersion()!!.isDeleted()) {
            val remove = rp.shouldRemovedDeletedFile(sfv.getVersion() as IBasicVersion?)
            if (remove) {
                if (log.isTraceEnabled()) {
                    log.trace(msgRShort("Removing file that has been deleted longer than policy. fileId=" + fileId))
                }

                // Remove the file from the FMF since all of the blocks it previously had will be marked for removal.
                val timestamp = System.currentTimeMillis()
                manifest.removeBackupFile(fileId, timestamp, AgentManifest.RemoveBackupFileReason.JUST_DELETE_FMF)
                numDeleted++
                return true
            }
        }

        // Determine all of the versions that should be removed and remove them.
        if (rp != null) {
            val backupFile = sfv.getBackupFile()

            var applyPolicy = true
            // Only filter when the policy was last modified before the last maintenance run.
            if (retentionPolicyLastMod > 0 && retentionPolicyLastMod < lastMaintenanceTimestamp) {
                val last = fileHistory.getLastVersionData()
                if (last != null && last.getTimestamp() < retentionPolicyBeginningOfPrevYear) {
                    // Skip the policy if the last version is older than the beginning of the previous year.
                    applyPolicy = false
                }
            }

            if (applyPolicy) {
                val versionsToRemove = rp.getVersionsToRemove(fileId, fileHistory.getAllVersionDatas())
                if (versionsToRemove.size > 0) {
                    if (log.isTraceEnabled()) {
                        log.trace(msgRShort("Removing versions that are beyond policy. fileId=" + fileId + ", #versionsToRemove=" + versionsToRemove.size))
                    }

                    manifest.removeVersions(backupFile!!, fileHistory, versionsToRemove, false, false)
                    numWithVersionsRemoved++
                }
            }
        }

        return false
    }

    /**
     * Returns true if the specified entry is selected, false otherwise.
     * A resource file missing its parent is removed from the FMF and reported as not selected.
     * Also commits a "Missing Parent" TX
     */
    @Throws(IOException::class)
    private fun isSelected(manifest: AgentManifest, entry: FileManifestEntry): Boolean {
        val sets = pathSets
        val fileManifest = manifest.getFileManifest()

        val backupFile = entry.getSecureFileVersion()!!.getBackupFile()
        try {
            val secureComparePath: String? =
                fileManifest.getSecureComparePath(backupFile, securePathCache, debuggingFileIds)
            // The secure compare path is looked up before the null check. A missing parent is
            // therefore still detected and logged even when no path sets are configured.
            if (sets == null) {
                return true
            }
            val selected =
                TargetMaintenanceJob.Companion.isSelected(sets, secureComparePath!!, backupFile!!.isDirectory())
            if (!selected && log.isTraceEnabled()) {
                log.trace(msgRShort("Not selected. secureComparePath=" + secureComparePath + ", " + entry))
            }
            return selected
        } catch (e: MissingParentException) {
            val missingFileId = e.getFileId()
            // If a resource file is missing its parent, truncate the file completely.
            if (backupFile!!.isResourceFile() && missingFileId!!.equals(backupFile.getParentFileId())) {
                log.warn(msgShort("Truncating resource file that is missing a parent! " + backupFile))
                // Remove the file from the FMF since all of the blocks it previously had will be marked for removal.
                manifest.removeBackupFile(
                    backupFile.getFileId(),
                    AgentManifest.RemoveBackupFileReason.DELETE_FMF_AND_WRITE_TRUNCATED
                )
                // Returning false makes reduce take the not-selected branch. That branch calls
                // removeBackupFile again for this file and counts it in numNotSelected.
                return false
            } else {
                // If we don't already have a TX for this MissingParent, then create one.
                if (!missingParentIds.contains(missingFileId)) {
                    // Only one missing parent TX is written per missing file id.
                    val childFileId = e.getChildFileId()

                    log.warn(
                        msgShort(
                            "MISSING PARENT! Adding TX! missingFileId=" + missingFileId + ", childFileId=" + childFileId + ", " + entry
                        )
                    )
                    manifest.getTxLog().commitTransaction(MissingParent(System.currentTimeMillis(), childFileId))

                    // Record that we handled this missing parent.
                    missingParentIds.add(missingFileId!!)
                } else {
                    // A TX was already committed for this missing parent.
                    log.trace("Missing parent already addressed - missingFileId=" + missingFileId)
                }
            }
        } catch (e: InvalidFileIdException) {
            log.warn(
                msgRShort(
                    "InvalidFileIdException while checking " + backupFile + ", debuggingFileIds=" + debuggingFileIds + ", " + e
                )
            )
        } catch (e: StackOverflowError) {
            val d =
                DebugException(
                    msgRShort(
                        "StackOverflowError while checking " + backupFile + ", debuggingFileIds=" + debuggingFileIds + ", " + e
                    ), e
                )
            log.warn(d.message, d)
        }

        // Reached only after a MissingParentException for a non-resource file, an
        // InvalidFileIdException or a StackOverflowError. The file is then treated as selected, so
        // reduce never removes it for selection.
        return true
    }

    /**
     * Format a short message for the reduce.
     * @param s message
     * @return formatted log message
     */
    private fun msgRShort(s: String): String {
        return msgShort("REDUCE: " + s)
    }

    /**
     * Format a message for the reduce that appends this job to the end of the string.
     * @param s message
     * @return formatted log message
     */
    protected fun msgR(s: String): String {
        return msg("REDUCE: " + s)
    }

    /**
     * Format a message that appends this job to the end of the string.
     * @param s message
     * @return formatted log message
     */
    protected fun msg(s: String): String {
        // Appends toString(), which includes the full stats, so msg lines are long. Use msgShort
        // for lines logged for each file.
        return msgShort(s) + "; " + this
    }

    /**
     * Format a message
     * @param s message
     * @return formatted log message
     */
    private fun msgShort(s: String): String {
        val es = "BS[sourceId=" + manifestManager.getSourceId() + "]"
        return "MAINTJOB: " + es + ": " + s
    }

    override fun toString(): String {
        val buffer = StringBuilder()

        buffer.append("ArchiveMaintenanceJob[")
        buffer.append(manifestManager.getBackupId())
        buffer.append(", startEntryNum = ").append(startEntryNum)
        buffer.append(", numInPoint = ").append(numInPoint)
        buffer.append(", verifyBlocks = ").append(verifyBlocks)
        if (restoreTool != null) {
            buffer.append(", hasRestoreTool = true")
        }
        buffer.append(", reduceEnabled = ").append(jobState.isReduceEnabled)
        if (jobState.isReduceEnabled) {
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
        buffer.append(", numMissingParentIds = ").append(missingParentIds.size)
        buffer.append(", ").append(stats)
        buffer.append("]")
        return buffer.toString()
    }

    companion object {
        private val log: Logger = LoggerFactory.getLogger(TargetMaintenanceJob::class.java)

        /**
         * Commit a Tx (reduction point) at least this often. Value is in milliseconds.
         */
        private const val REDUCE_TX_INTERVAL: Long = 14 * 60 * 1000L

        /**
         * Frequency with which to set maintenance stats.
         */
        private const val STATS_SET_INTERVAL: Long = 1000

        /**
         * Frequency with which to set stats to remote server.
         */
        private const val REMOTE_STATS_SET_INTERVAL: Long = 4990

        /**
         * Size of the path cache.
         */
        const val PATH_CACHE_SIZE: Int = 10000

        /**
         * Returns true if the specified secure path are selected by the specified path sets including parent paths.
         * @param sets sets to check against
         * @param secureComparePath secure path to check is selected
         * @param directory true if secure path is a directory
         */
        private fun isSelected(
            sets: Array<SecurePathSet>, secureComparePath: String,
            directory: Boolean
        ): Boolean {
            // A path counts as selected if any set selects it or one of its parents.
            for (i in sets.indices) {
                val selected = sets.get(i).isSelectedOrParent(secureComparePath, directory)
                if (selected) return true
            }
            return false
        }

        /**
         * Returns true if there are no path sets or any path set is empty.
         */
        private fun isSetEmpty(sets: Array<SecurePathSet>?): Boolean {
            // Both a null and a zero-length array count as empty.
            if (sets == null || sets.size == 0) {
                // none
                return true
            }

            for (i in sets.indices) {
                val empty = sets.get(i).getAllPaths().isEmpty()
                if (empty) return true // any empty set means selection cannot be trusted
            }

            return false
        }
    }
}
