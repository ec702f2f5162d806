package com.renrilin.io

import com.renrilin.io.path.Path
import com.renrilin.jna.OsUserUtility
import com.renrilin.jna.PlatformFactory
import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.utils.Os
import com.renrilin.utils.SystemCommandRunner
import com.renrilin.utils.SystemProperties
import com.google.common.base.Stopwatch
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinNT
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.UserPrincipal
import java.time.Duration
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.stream.Stream
import kotlin.io.path.readText

/**
 * Extends [FileUtilityService] with methods that use JNA and Windows security APIs.
 */
class AgentFileUtilityService : FileUtilityService() {
    private val osUserUtility: OsUserUtility = OsUserUtility()
    private val log: Logger = LoggerFactory.getLogger(AgentFileUtilityService::class.java)
    /**
     * Keyed by the raw path string, so two spellings of one directory are checked and cached
     * separately.
     */
    private val mountedCache = ConcurrentHashMap<String, Boolean>()

    /**
     * Returns whether [path] is a mount point (its [FileStore][java.nio.file.FileStore] differs from its parent's),
     * caching the result. The cache is never invalidated, so the same path always gets the same classification.
     */
    fun isMounted(path: String): Boolean = mountedCache.computeIfAbsent(path) { checkMounted(it) }

    private fun checkMounted(path: String): Boolean {
        val file = newFile(path)
        // A root path has no parent to compare against, so it is never reported as a mount.
        val parent = file.getParentFile() ?: return false
        // Regular files and missing paths are never mounts.
        if (!file.isDirectory) return false
        return try {
            // A FileStore that differs from the parent's means this directory is on another file
            // system.
            Files.getFileStore(file.toPath()) != Files.getFileStore(parent.toPath())
        } catch (e: IOException) {
            // Treat any IO failure here as "not a mount".
            log.debug("Unable to determine mount status for {}; treating as not mounted", path, e)
            false
        }
    }

    fun getNormalizedPathString(p: Path): String = super.getPathOnDisk(super.newFile(p.comparePath), p.isDirectory)

    fun getPosixFilePermissions(path: java.nio.file.Path): Set<PosixFilePermission> = Files.getPosixFilePermissions(path)

    fun setPosixFilePermissions(
        path: java.nio.file.Path,
        perms: Set<PosixFilePermission>,
    ): java.nio.file.Path = Files.setPosixFilePermissions(path, perms)

    /**
     * Null when the file system offers no ACL view.
     */
    fun getAclFileAttributeView(path: java.nio.file.Path): AclFileAttributeView? =
        Files.getFileAttributeView(path, AclFileAttributeView::class.java)

    fun lookupPrincipal(
        name: String,
        group: Boolean,
    ): UserPrincipal =
        if (group) {
            FileSystems.getDefault().userPrincipalLookupService.lookupPrincipalByGroupName(name)
        } else {
            FileSystems.getDefault().userPrincipalLookupService.lookupPrincipalByName(name)
        }

    fun getPrincipalDomainAndUsernameFromSid(sid: String): String? {
        // SID lookup runs only on Windows; every other platform gets null before any native call.
        if (!SystemProperties.isOs(Os.Windows)) return null

        val psid = WinNT.PSID(Advapi32Util.convertStringSidToSid(sid))
        val domainUser = osUserUtility.resolveDomainUserFromSid(psid)
        // A result equal to the input SID, or a blank one, yields null.
        return if (domainUser != sid) domainUser.takeIf { !it.isBlank() } else null
    }

    fun writeAccessTest(path: java.nio.file.Path): Boolean {
        // A missing path returns false without running the probe.
        if (!exists(path)) return false
        return try {
            WriteAccessTest(path.toAbsolutePath().toString()).performTest()
            true
        } catch (_: IOException) {
            false
        }
    }

    fun readText(path: java.nio.file.Path): String = path.readText()

    fun deleteIfExists(path: java.nio.file.Path): Boolean = Files.deleteIfExists(path)

    fun existsWait(
        path: java.nio.file.Path,
        checkInterval: Duration,
        maxWait: Duration,
    ): Boolean {
        val sw = Stopwatch.createStarted()
        // The last sleep can overrun maxWait by up to one interval; with 100 ms and 1 s, that is
        // about ten checks.
        while (!exists(path) && sw.elapsed() < maxWait) Thread.sleep(checkInterval.toMillis())
        // Checked again so that a path appearing during the final sleep still counts.
        return exists(path)
    }

    /**
     * The returned stream holds an open directory handle and must be closed by the caller.
     */
    fun list(path: java.nio.file.Path): Stream<java.nio.file.Path> = Files.list(path)

    fun setExecutable(
        path: java.nio.file.Path,
        executable: Boolean,
        ownerOnly: Boolean,
    ): Boolean = path.toFile().setExecutable(executable, ownerOnly)

    /**
     * On macOS, prevents a path from being backed up by Time Machine via the `tmutil` command.
     *
     * @param path the path to exclude
     * @return [Result] that wraps any exceptions that could occur
     */
    fun excludeFromTimeMachineBackup(path: java.nio.file.Path): Result<Unit> = runCatching {
        if (!SystemProperties.isOs(Os.Macintosh)) throw Exception("Not a Mac")
        val error = StringBuilder()
        val exitCode = mutableListOf(
            "/usr/bin/tmutil",
            "addexclusion",
            path.toAbsolutePath().toString(),
        ).run {
            // Standard error is collected so that a failure message can include it.
            SystemCommandRunner(*toTypedArray()).stdErr(error)
        }.start()
        if (exitCode != 0) {
            throw Exception("Failed with exitCode: $exitCode, error: $error")
        }
    }

    /**
     * On macOS, returns a boolean indicating whether a path is excluded from Time Machine backups.
     *
     * @param path the path to check
     * @return [Result] that wraps any exceptions that could occur and the [Boolean] indicating whether the path is
     *   excluded from Time Machine backups
     */
    fun isExcludedFromTimeMachineBackup(path: java.nio.file.Path): Result<Boolean> = runCatching {
        if (!SystemProperties.isOs(Os.Macintosh)) throw Exception("Not a Mac")
        val darwinPlatform = PlatformFactory.getDarwinPlatform()
        val xattrs = darwinPlatform.getxattr(
            path.toAbsolutePath().toString(),
            "com.apple.metadata:com_apple_backup_excludeItem",
        )?.let { String(it, StandardCharsets.UTF_8) }
        // A missing attribute means not excluded; otherwise the UTF-8 value must contain
        // "com.apple.backupd".
        xattrs?.contains("com.apple.backupd") ?: false
    }

    fun getUsableSpace(path: java.nio.file.Path): Long = Files.getFileStore(path).usableSpace

    /**
     * @throws NoSuchFileException if the file does not exist
     * @throws IOException if the specified input stream does not contain properties represented by key/value pairs in
     *   the simple format of a properties resource file, or if the input stream contains an incorrect Unicode escape
     *   sequence
     */
    fun loadPropertiesWithoutImpersonation(path: java.nio.file.Path): Properties = Files.newInputStream(path).use {
        // Properties.load on a stream reads ISO 8859-1, and use closes the stream even when load
        // throws.
        Properties().apply { load(it) }
    }

    fun newFileOutputStreamWithoutImpersonation(file: File): FileOutputStream = FileOutputStream(file)
}
