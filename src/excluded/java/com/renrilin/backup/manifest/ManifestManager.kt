/*
 * Manages one backup manifest directory on disk: it resolves the directory from the configured
 * path, lazily loads its archive properties, and initializes, opens and closes the manifest data
 * files. Callers pair openManifest with closeManifest, and openCount tracks those sessions so the
 * files are physically closed only once no session remains. initialize runs a fixed order: version
 * check, block-manifest creation, opening the files, a second version check, stats creation and
 * target-side tagging; any failure leaves the manager uninitialized. Most public operations
 * synchronize on the instance, while the cached properties use a separate lock. Small settings
 * files in the directory hold compressed serialized objects such as secure path sets and the
 * retention policy.
 */
package com.renrilin.backup.manifest

import com.renrilin.backup.BackupId
import com.renrilin.backup.manifest.file.IManifestDataFilesOwner
import com.renrilin.backup.manifest.file.ManifestDataFiles
import com.renrilin.backup.manifest.source.BlockLookupCache
import com.renrilin.backup.manifest.source.MultiSourceBlockManifest
import com.renrilin.backup.manifest.target.MultiSiloBlockArchive
import com.renrilin.backup.retention.RetentionPolicy
import com.renrilin.backup.save.BackupStats
import com.renrilin.exception.DebugException
import com.renrilin.exception.DebugRuntimeException
import com.renrilin.io.CompressUtility
import com.renrilin.io.FileUtilityService
import com.renrilin.io.IOUtilService
import com.renrilin.io.path.FileId
import com.renrilin.io.path.SecurePathSet
import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.os.mac.util.VolumeEnumerator
import com.renrilin.throttle.IThrottlerInstance
import com.renrilin.utils.Os
import com.renrilin.utils.Stopwatch
import com.renrilin.utils.SystemProperties

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import org.apache.commons.lang3.StringUtils

/**
 * Subclasses supply the manifest object, the backup stats and the concrete properties type; this
 * class owns the files, paths and lifecycle around them.
 */
abstract class ManifestManager protected constructor(config: ManifestConfiguration, throttler: IThrottlerInstance) : IArchiveFileNames, IAgentManifestContext, IManifestDataFilesOwner {
    val config: ManifestConfiguration
    /**
     * The manifest directory itself, which is null when the configured path is blank; isAvailable
     * is then false and every path falls back to NULL_MANIFEST_PATH.
     */
    private var manifestFile: File? = null
    private var parentFile: File? = null
    /**
     * Cached properties loaded by getProperties; set back to null on delete, on a path change, or
     * when isInitialized finds the directory or data files gone, so the next read comes from disk
     * again.
     */
    private var props: BackupArchiveProperties? = null
    /**
     * Lock held only while getProperties builds the properties, so that work does not take the
     * instance monitor used by the other synchronized methods.
     */
    private val propsMonitor = PropsMonitor()
    /**
     * Set by initialize and cleared on any failure, delete or path change; reading it does not
     * check the disk, unlike isInitialized().
     */
    var isInitializedWithoutConfirming: Boolean = false
        private set
    private val dataFiles: ManifestDataFiles = ManifestDataFiles(this)
    /**
     * Number of openManifest sessions not yet closed; closeFilesIfUnused closes the data files
     * only when it is zero or less, and closeFiles forces it back to zero.
     */
    private var openCount = 0
    private val handler: IManifestManagerHandler?
    private val throttler: IThrottlerInstance
    protected abstract val manifest: AgentManifest?

    protected var fileUtilityService: FileUtilityService = FileUtilityService()

    protected abstract fun createManifest()

    protected abstract fun createBackupStats(sourceId: Long, targetId: Long)

    companion object {
        val log: Logger = LoggerFactory.getLogger(ManifestManager::class.java)

        // Returned in place of a real path when no manifest directory is set, so sub-paths become,
        // for example, NULL_MANIFEST_PATH/cptl.
        const val NULL_MANIFEST_PATH = "NULL_MANIFEST_PATH"
    }

    /**
     * File names in the manifest directory that checkVersionBeforeOpening probes to infer a
     * target-side version when the properties report 0.
     */
    interface MigrationIndicator {
        companion object {
            const val IND_4_TO_5 = ".4to5ind"
            const val IND_5_TO_6 = ".5to6ind"
            const val IND_6_TO_7 = ".6to7ind"
        }
    }

    protected var ioUtil: IOUtilService = IOUtilService()

    init {
        val sourceId = config.sourceId
        // JVM assertions only run when enabled, so these id checks do nothing in a normal run.
        assert(sourceId > 0)

        val targetId = config.targetId
        assert(targetId > 0)

        val manifestPath = config.manifestPath
        // Runs before config is assigned; it relies only on fileUtilityService, whose initializer
        // is declared earlier and so has already run.
        setManifestFile(manifestPath)

        this.config = config

        // ensure the backup stats and manifest have been initialized
        createBackupStats(sourceId, targetId)
        createManifest()
        handler = config.handler
        this.throttler = throttler
        log.info(msg("ManifestManager constructed."))
    }

    /**
     * A blank path (null, empty or whitespace) clears both files. File.parentFile is null for a
     * single-segment relative path, which also makes isAvailable false.
     */
    private fun setManifestFile(manifestPath: String?) {
        if (StringUtils.isNotBlank(manifestPath)) {
            manifestFile = fileUtilityService.newFile(manifestPath!!)
            parentFile = manifestFile!!.parentFile
        } else {
            manifestFile = null
            parentFile = null
        }
    }

    /**
     * Passes out the instance created at construction, which holds a reference back to this
     * manager.
     */
    override fun getDataFiles(): ManifestDataFiles {
        return dataFiles
    }

    /**
     * Drops the physical file handles when no session is open, without changing the initialized
     * flag.
     */
    fun release() {
        closeFilesIfUnused()
    }

    @Synchronized
    open fun openManifest(): AgentManifest? {
        if (initialize()) {
            openCount++
            if (openCount == 1 || !dataFiles.isOpen()) {
                if (log.isTraceEnabled) log.trace(msg("Opening files"))
                try {
                    dataFiles.openFiles()
                } catch (e: FileNotFoundException) {
                    log.warn(msg("FileNotFoundException!  Setting initialized to FALSE! $e"))
                    isInitializedWithoutConfirming = false
                    return null
                } catch (e: IOException) {
                    // wrap into a debug exception and only log it
                    val d = DebugException(msg("Problem opening manifest! $e"), e)
                    log.warn(d.message, d)
                    return null
                }
            }

            return manifest
        }
        log.debug(msg("Attempting to open a manifest and not initialized!"))
        return null
    }

    @Synchronized
    fun closeManifest(manifest: AgentManifest?) {
        // Only a non-null manifest is counted back, and the count never goes below zero.
        if (manifest != null && openCount > 0) openCount--
    }

    @Throws(IOException::class)
    abstract override fun removeBackupFile(fileId: FileId?, reason: AgentManifest.RemoveBackupFileReason)

    @Throws(IOException::class)
    open fun getProperties(): BackupArchiveProperties {
        var p = props
        if (p != null) return p
        else synchronized(propsMonitor) {
            p = props
            if (p == null) {
                val valid = isAvailable() && makeManifestDir()
                if (valid) {
                    val propsFile = fileUtilityService.newFile(propertiesFilePath)
                    try {
                        p = createProps(propsFile)
                    } catch (e: IllegalArgumentException) {
                        log.info("Illegal argument present in properties file, trying to recover by deleting file and recreate; propsFile={}",
                            propsFile)
                        propsFile.delete()
                        p = createProps(propsFile)
                    }
                    initProps(p!!)
                    p!!.store()
                } else {
                    throw IOException("Invalid BackupArchiveProperties! $this")
                }
                props = p
            }
        }
        return p!!
    }

    @Throws(IOException::class)
    protected abstract fun createProps(propsFile: File?): BackupArchiveProperties?

    private fun initProps(props: BackupArchiveProperties) {
        props.initMaintenanceTimestamps()
    }

    /**
     * Returns the cached value or null, never triggering a load or directory creation.
     */
    override fun getPropertiesWithoutInitializing(): BackupArchiveProperties? {
        return props
    }

    /**
     * needs to be synchronized to guard openCount
     */
    @Synchronized
    fun initialize(): Boolean {
        if (!isInitialized()) {
            if (isAvailable() && makeManifestDir()) {
                // keep the files counted as open while the data files are being initialized
                openCount++

                try {
                    checkVersionBeforeOpening()

                    // Built before the data files are initialized because initDataFiles takes it
                    // as input.
                    val blockManifest = createBlockManifest()
                    dataFiles.initDataFiles(blockManifest)

                    dataFiles.openFiles()
                    isInitializedWithoutConfirming = true
                    // Repeats the version check after the files open, since
                    // checkVersionBeforeOpening can return without raising the version of a
                    // version-0 target.
                    checkVersion()
                    createBackupStats()
                    tagManifest()
                    log.debug(msg("ManifestManager initialized."))
                } catch (e: Exception) {
                    //treat all initialization errors as not being initialized
                    isInitializedWithoutConfirming = false
                    dataFiles.deInitialize()
                    if (e is FileNotFoundException) {
                        log.warn(msg("### FileNotFoundException!  Setting initialized to FALSE! $e"))
                    } else {
                        val d = DebugException(msg("Problem initializing ManifestManager $e"), e)
                        log.warn(d.message, d)
                    }
                } finally {
                    openCount--
                    closeFilesIfUnused()
                }
            } else {
                isInitializedWithoutConfirming = false
                log.info(msg("Manifest path is invalid: $manifestFile"))
            }
        }
        return isInitializedWithoutConfirming
    }

    /**
     * Source side: a MultiSourceBlockManifest with a lookup cache sized from the config's weak and
     * strong load factors and its strong maximum (converted with toInt) and throttled by this
     * manager's throttler. Target side: a MultiSiloBlockArchive for this source id, which requires
     * a stored version of at least 6 and caps each block data file at the configured size.
     */
    private fun createBlockManifest(): IMultiBlockManifest {
        val blockManifest: IMultiBlockManifest
        if (isSourceManifest) {
            val multiManifest = MultiSourceBlockManifest(getManifestPath())
            val weakLF = config.weakCacheLoadFactor
            val strongLF = config.strongCacheLoadFactor
            val strongMax = config.strongCacheMaxSize
            multiManifest.blockLookupCache = BlockLookupCache(multiManifest, weakLF, strongLF, strongMax.toInt(), throttler)
            blockManifest = multiManifest
        } else {
            if (getProperties().manifestVersionLegacy < 6) {
                throw DebugRuntimeException("Archive version is < {}", 6)
            }
            val sid = sourceId
            val archive = MultiSiloBlockArchive(getManifestPath(), sid)
            archive.maxBlockDataFileSize = config.blockArchiveDataFileSize
            blockManifest = archive
        }
        return blockManifest
    }

    /**
     * Returns true when the directory already exists and also when manifestFile is null; the
     * callers check isAvailable first. Only the last level is created, so the parent must already
     * exist, and the handler is told only when mkdir succeeds.
     */
    private fun makeManifestDir(): Boolean {
        val mf = manifestFile
        if (mf != null && !mf.exists()) {
            val pf = parentFile
            if (pf != null && confirmParent(pf)) {
                val created = fileUtilityService.mkdir(mf)
                if (created) {
                    log.info(msg("Manifest directory created."))
                    handler?.manifestDirCreated(this)
                }
                return created
            } else {
                log.warn(msg("Parent is invalid when making manifest directory!"))
                return false
            }
        }
        return true
    }

    /**
     * If we haven't verified that the manifest folder exists then we will do that now.
     */
    @Synchronized
    fun isInitialized(): Boolean {
        if (this.isInitializedWithoutConfirming) {
            // Let's do a bit of extra checking here to make sure that
            // the archive folder exists and our dataFiles are still
            // initialized.
            isInitializedWithoutConfirming = isAvailableAndExists() && dataFiles.isInitialized
            // If we've decided that we're not initialized reset props
            // to null. That way when we're initialized again we read
            // props off disk.
            if (!isInitializedWithoutConfirming) {
                props = null
            }
        }
        return this.isInitializedWithoutConfirming
    }

    fun isAvailableAndExists(): Boolean {
        // The !! is reached only after isAvailable has confirmed manifestFile is non-null.
        return isAvailable() && manifestFile!!.exists()
    }

    fun isAvailable(): Boolean {
        val mf = manifestFile
        val pf = parentFile
        return mf != null && pf != null && isParentValid(pf)
    }

    fun isUsable(): Boolean {
        return manifestFile != null
    }

    /**
     * On macOS, when the parent lies on a named volume, the volume check replaces the plain
     * existence test, so a parent on a volume that is not valid counts as invalid even if the path
     * exists.
     */
    protected fun isParentValid(parentFile: File): Boolean {
        var rtn = parentFile.exists()
        if (SystemProperties.isOs(Os.Macintosh)) {
            val safePath = fileUtilityService.getSafePath(parentFile, Os.Macintosh)
            val volume = fileUtilityService.getMacVolumeName(safePath)
            if (volume != null) {
                rtn = VolumeEnumerator.isValidVolume(fileUtilityService.newFile("/Volumes//$volume"))
            }
        }
        return rtn
    }

    /**
     * Used only by makeManifestDir, and unlike isParentValid it applies no volume check.
     */
    protected fun confirmParent(parentFile: File): Boolean {
        return parentFile.exists()
    }

    @Synchronized
    fun closeFilesIfUnused() {
        if (openCount <= 0 && dataFiles.isOpen) {
            //check to make sure the manifest is initialized or files might be null
            if (this.isInitializedWithoutConfirming) {
                if (log.isTraceEnabled) log.trace(msg("No open manifest sessions, closing files"))
                closeFiles()
            } else {
                if (log.isTraceEnabled) log.trace(msg("ManifestManager is not initialized...skipping closeFilesIfUnused()."))
            }
        }
    }

    @Synchronized
    fun closeFiles() {
        if (log.isTraceEnabled) log.trace(msg("Physically closing Manifest and files."))
        dataFiles.closeFiles()
        openCount = 0
    }

    /**
     * Versions 7 and above pass at once. Version 0 on the source side deletes the whole manifest.
     * On the target side the indicator files are checked newest first, so if both .6to7ind and
     * .4to5ind exist the version is set to 7, and with no indicator it is set to 4. Any version
     * from 1 to 6 throws.
     */
    private fun checkVersionBeforeOpening() {
        if (getProperties().manifestVersionLegacy >= 7) return
        if (getProperties().manifestVersionLegacy == 0) {
            if (isSourceManifest) {
                log.warn(msg("MANIFEST VERSION IS 0 on source-side, DELETING CACHE!"))
                delete()
            } else {
                if (fileUtilityService.newFile(getMigration6To7IndicatorPath()).exists()) {
                    log.warn(msg("MANIFEST VERSION IS 0 on dest-side, .6to7ind exists so setting to 7!"))
                    getProperties().manifestVersion = 7
                    getProperties().store()
                    log.warn(msg("...DONE setting to 7"))
                } else if (fileUtilityService.newFile(getMigration5To6IndicatorPath()).exists()) {
                    log.warn(msg("MANIFEST VERSION IS 0 on dest-side, .5to6ind exists so setting to 6!"))
                    getProperties().manifestVersion = 6
                    getProperties().store()
                    log.warn(msg("...DONE setting to 6"))
                } else if (fileUtilityService.newFile(getMigration4To5IndicatorPath()).exists()) {
                    log.warn(msg("MANIFEST VERSION IS 0 on dest-side, .4to5ind exists so setting to 5!"))
                    getProperties().manifestVersion = 5
                    getProperties().store()
                    log.warn(msg("...DONE setting to 5"))
                } else {
                    log.warn(msg("MANIFEST VERSION IS 0 on dest-side, setting to 4!"))
                    getProperties().manifestVersion = 4
                    getProperties().store()
                    log.warn(msg("...DONE setting to 4"))
                }
            }
        } else {
            if (getProperties().manifestVersionLegacy < 7) {
                throw DebugRuntimeException(msg("MANIFEST NO LONGER SUPPORTED - manifestVersion=" + getProperties().manifestVersionLegacy))
            }
        }
    }

    /**
     * Any version below 7 aborts initialize, which catches the exception and stays uninitialized.
     */
    private fun checkVersion() {
        if (getProperties().manifestVersionLegacy < 7) {
            throw DebugRuntimeException("Got unexpected manifest version "
                + getProperties().manifestVersionLegacy)
        }
    }

    @Synchronized
    fun clear(): Boolean {
        val manifest = openManifest()
        if (manifest != null) {
            try {
                log.info(msg("CLEARING MANIFEST"))
                manifest.clearManifest()
                getProperties().clear()
                stats!!.reset()
                return true
            } catch (e: Exception) {
                val s = msg("Problem during clear()! $e")
                log.warn(s, e)
            } finally {
                closeManifest(manifest)
                closeFilesIfUnused()
            }
        } else {
            log.info(msg("Attempting to clear and failed to open manifest!"))
        }
        return false
    }

    @Synchronized
    fun delete() {
        var dc: SoftDeleteCode? = null
        if (config.isSoftDelete) {
            dc = SoftDeleteCode.DELETED
        }
        delete(dc)
    }

    @Synchronized
    fun delete(softDeleteCode: SoftDeleteCode?) {
        isInitializedWithoutConfirming = false
        try {
            log.info(msg("DELETING MANIFEST" + if (softDeleteCode != null) " *SOFT DELETE* softDeleteCode=$softDeleteCode" else ""))
            closeFiles()
            dataFiles.deInitialize()
            props = null
            //delete the contents
            ManifestRemoval.removeManifest(getManifestPath(), softDeleteCode, true)
        } catch (t: Throwable) {
            val s = msg("Problem during deleteFiles()! $t")
            log.debug(s, t)
        }
    }

    /**
     * Be forewarned! This method changes the file paths but does NOT physically move the files!
     *
     * @param manifestPath
     * the new manifest path
     */
    @Synchronized
    fun setNewManifestPath(manifestPath: String?) {
        if (manifestFile == null && manifestPath == null) {
            if (log.isTraceEnabled) log.trace(msg("Manifest paths are both NULL...no change necessary."))
            return
        }

        var isChanged = manifestFile == null || manifestPath == null
        if (!isChanged) {
            //neither is null here
            isChanged = manifestFile != fileUtilityService.newFile(manifestPath!!)
        }

        if (isChanged) {
            log.info(msg("Setting new manifestPath=$manifestPath"))
            isInitializedWithoutConfirming = false
            closeFiles()
            dataFiles.deInitialize()
            props = null
            this.config.updatePaths(manifestPath)
            setManifestFile(manifestPath)
        } else {
            if (log.isTraceEnabled) log.trace(msg("Manifest path is the same...no change necessary."))
        }
    }

    abstract override val stats: BackupStats?

    abstract fun createBackupStats(): BackupStats?

    @Synchronized
    fun getManifestSize(): Long {
        // Reports the size known to the data files, unlike getTotalManifestSize, which measures
        // disk usage.
        return dataFiles.size
    }

    @Synchronized
    fun getTotalManifestSize(): Long {
        // Returns -1 when the parent is unavailable or the directory is missing; otherwise it
        // returns the disk usage of the whole manifest directory.
        var size: Long = -1
        if (isAvailableAndExists()) {
            size = fileUtilityService.calcDiskUsage(manifestFile)
        }

        return size
    }

    /**
     * Tags a target-side manifest folder with a file named after the source id.
     */
    private fun tagManifest() {
        if (!isSourceManifest) {
            val sourceGuid = "" + sourceId
            val idPath = fileUtilityService.newFile(getManifestPath(sourceGuid))
            if (!idPath.exists()) {
                var out: FileOutputStream? = null
                try {
                    out = fileUtilityService.newFileOutputStream(idPath)
                    val bytes = sourceGuid.toByteArray()
                    out.write(bytes)
                    out.flush()
                } catch (e: Exception) {
                    log.warn("Failed to tag manifest folder! idPath=$idPath")
                } finally {
                    ioUtil.close(out)
                }
                log.info(msg("Manifest tagged."))
            }
        }
    }

    override val isSourceManifest: Boolean
        get() = config.isSourceManifest

    override val backupId: BackupId?
        get() = config.backupId

    override val sourceId: Long
        get() = config.sourceId

    override val targetId: Long
        get() = config.targetId

    @Synchronized
    @Throws(IOException::class)
    fun saveSecurePathSets(securePathSets: Collection<SecurePathSet>?) {
        val f = fileUtilityService.newFile(getSecurePathSetsPath())
        writeObject(securePathSets, f)
    }

    @Synchronized
    fun hasSecurePathSets(): Boolean {
        val f = fileUtilityService.newFile(getSecurePathSetsPath())
        return f.exists()
    }

    @Synchronized
    fun getSecurePathSets(): Collection<SecurePathSet>? {
        var paths: MutableCollection<SecurePathSet>? = null
        val f = fileUtilityService.newFile(getSecurePathSetsPath())
        try {
            paths = readObject(f, "secure path sets") as MutableCollection<SecurePathSet>?
        } catch (e: Exception) {
            log.warn(msg("Problem getting secure path sets, try legacy. $e"))
        }

        if (paths == null) {
            try {
                val path = readObject(f, "legacy secure path set") as SecurePathSet?
                if (path != null) {
                    log.info(msg("Adding legacy secure path $path"))
                    paths = ArrayList<SecurePathSet>()
                    paths.add(path)
                    saveSecurePathSets(paths)
                }
            } catch (e: Exception) {
                val d = DebugException(msg("Problem getting legacy secure path set. $e"), e)
                log.warn(d.message, d)
            }
        }

        return paths
    }

    @Synchronized
    @Throws(IOException::class)
    fun saveRemoteRetentionPolicy(policy: RetentionPolicy?) {
        val f = fileUtilityService.newFile(getRetentionPolicyPath())
        writeObject(policy, f)
    }

    @Synchronized
    fun hasRemoteRetentionPolicy(): Boolean {
        val f = fileUtilityService.newFile(getRetentionPolicyPath())
        return f.exists()
    }


    @Synchronized
    fun getRemoteRetentionPolicy(): RetentionPolicy? {
        var policy: RetentionPolicy? = null
        try {
            val f = fileUtilityService.newFile(getRetentionPolicyPath())
            policy = readObject(f, "retention policy") as RetentionPolicy?
        } catch (e: Exception) {
            val d = DebugException(msg("Problem getting retention policy. $e"), e)
            log.warn(d.message, d)
        }

        return policy
    }

    /**
     * Deletes the old file before writing; the use block closes the stream even when the write
     * throws, and that exception reaches the caller.
     */
    private fun writeObject(`object`: Any?, saveFile: File) {
        // delete it first
        saveFile.delete()

        // save
        val bytes = CompressUtility.compressObject(`object`)
        fileUtilityService.newFileOutputStream(saveFile).use { out -> out.write(bytes) }
    }

    /**
     * Missing or zero-length files and any read or decompression error all give null; errors are
     * logged, not thrown. The buffer size comes from the file length converted with toInt, and it
     * is filled with a single read call.
     */
    private fun readObject(loadFile: File, description: String): Any? {
        var `object`: Any? = null

        var `in`: FileInputStream? = null
        try {
            if (loadFile.exists() && loadFile.length() > 0) { // skip missing or empty files
                val st = Stopwatch()

                `in` = fileUtilityService.newFileInputStream(loadFile)
                val bytes = ByteArray(loadFile.length().toInt())
                `in`.read(bytes)
                `object` = CompressUtility.uncompressObject(bytes)

                if (log.isTraceEnabled) log.trace(msg("Done loading $description. time(ms)=${st.stop()}"))
            }
        } catch (ex: Exception) {
            log.warn(msg("Problem getting $description! $ex"))
        } finally {
            ioUtil.close(`in`)
        }

        return `object`
    }

    /**
     * Like the other path getters, it names a fixed file inside the manifest directory through
     * getManifestPath(path).
     */
    override fun getTransactionLogPath(): String {
        return getManifestPath("cptl")
    }

    override fun getFileManifestPath(): String {
        return getManifestPath("cpfmf")
    }

    private val propertiesFilePath: String
        get() = getManifestPath("cp.properties")

    fun propertiesExists(): Boolean {
        return fileUtilityService.newFile(propertiesFilePath).exists()
    }

    fun getMigration4To5IndicatorPath(): String {
        return getManifestPath(MigrationIndicator.IND_4_TO_5)
    }

    fun getMigration5To6IndicatorPath(): String {
        return getManifestPath(MigrationIndicator.IND_5_TO_6)
    }

    fun getMigration6To7IndicatorPath(): String {
        return getManifestPath(MigrationIndicator.IND_6_TO_7)
    }

    override fun getHistoryDataFilePath(): String {
        return this.getManifestPath("cphdf")
    }

    private fun getSecurePathSetsPath(): String {
        return this.getManifestPath("cpbp")
    }

    private fun getRetentionPolicyPath(): String {
        return this.getManifestPath("cprp")
    }

    /**
     * Joins with "/": "/backups/m1" and "cptl" give "/backups/m1/cptl", and a null name is
     * appended as the text "null".
     */
    fun getManifestPath(path: String?): String {
        return getManifestPath() + "/" + path
    }

    fun getManifestPath(): String {
        val mf: File? = manifestFile
        return if (mf != null) {
            mf.path
        } else NULL_MANIFEST_PATH
    }

    fun getManifestParentAbsolutePath(): String {
        val pf: File? = parentFile
        return if (pf != null) {
            pf.absolutePath
        } else NULL_MANIFEST_PATH
    }

    /**
     * Appends toString so every log line shows the side, backup id, session count, init state and
     * directory.
     */
    protected fun msg(msg: String?): String {
        return "$msg; $this"
    }

    override fun toString(): String {
        // BT is used when isSourceManifest is true and BS otherwise.
        val rtn =
            "MM[" + (if (isSourceManifest) "BT " else "BS ") + backupId + ": openCount=" + openCount +
                ", initialized = " + isInitializedWithoutConfirming +
                ", dataFiles.open = " + dataFiles.open +
                ", " + manifestFile +
                "]"
        return rtn
    }

    /**
     * Dumps state to the given logger only while initialized. For a MultiSiloBlockArchive it adds
     * the block data file length and the silo pointers; on the source side it casts the block
     * manifest to MultiSourceBlockManifest to log its lookup cache.
     */
    fun log(log: Logger) {
        if (isInitializedWithoutConfirming) {
            log.info("ManifestManager={}", this)
            log.info("ManifestManager.props={}", props)
            log.info("ManifestManager.dataFiles.size={}", dataFiles.size)
            log.info("ManifestManager.dataFiles.tl={}", dataFiles.transactionLog)
            log.info("ManifestManager.dataFiles.fmf={}", dataFiles.fileManifest)
            val bmf = dataFiles.blockManifest
            log.info("ManifestManager.dataFiles.bmf={}", bmf)
            if (bmf != null) {
                log.info("ManifestManager.dataFiles.bmf.length={}", bmf.length())
                if (bmf is MultiSiloBlockArchive) {
                    log.info("ManifestManager.dataFiles.blockDataFileLength={}", dataFiles.blockDataFileLength)
                    val siloManager = bmf.siloManager
                    siloManager.logPointers(log)
                }
            }
            if (isSourceManifest) { //only source manifest knows about this
                val blockManifest = dataFiles.blockManifest
                val cache = (blockManifest as MultiSourceBlockManifest).possiblyUninitializedBlockLookupCache
                log.info("ManifestManager.dataFiles.blockCache={}", cache)
            }
        } else {
            log.info("ManifestManager NOT initialized")
        }
    }

    /**
     * Called by makeManifestDir only after it has created the manifest directory.
     */
    interface IManifestManagerHandler {
        fun manifestDirCreated(mgr: ManifestManager?)
    }

    /**
     * Has no members; one instance serves only as the lock for loading the properties.
     */
    private class PropsMonitor
}
