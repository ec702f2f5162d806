package com.renrilin.backup.handler

import com.renrilin.io.path.PathSetVariables
import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.utils.Os
import com.renrilin.utils.SystemProperties

/**
 * Remaps source-machine paths for a restore whose destination OS or user home differs from the
 * source.
 *
 * Rules:
 * - OS-specific metadata (macOS resource forks, Windows alternate data streams) is skipped when the
 *   destination OS cannot hold it.
 * - UNC paths are left untransformed.
 * - Same-format paths with an unchanged home stay in place unless their destination root is missing
 *   or their top-level component is absent, in which case they are parked.
 * - Paths under the source home are rebased onto the destination home; a cross-format macOS
 *   `$HOME/Library/...` path is treated as a system path.
 * - `/Users/<u>/...` and `/home/<u>/...` paths are re-rooted under the destination's home root when
 *   that user directory exists, otherwise parked.
 * - Cross-format OS-system paths are parked under the alternate location.
 * - Everything else is mapped onto the destination root, parking when the destination drive, the
 *   top-level directory or the mounted volume is missing.
 *
 * Path strings are normalized to `/` separators on entry.
 */
class CrossOsPathMapper {

    /** How [map] rewrote a path. */
    enum class MappingKind(
        val redirectsToAlternate: Boolean = false,
        /** Whether [parkFallback] may be applied to a path that got this mapping. */
        val parkFallbackEligible: Boolean = false,
    ) {
        /** Left untransformed; restores verbatim. */
        SAME_FORMAT_IN_PLACE(parkFallbackEligible = true),

        /** Rebased onto the destination's home directory. */
        HOME_REMAP(parkFallbackEligible = true),

        /** Source home dir was being mapped but the destination home is unknown; root-anchored fallback. */
        HOME_REMAP_DEST_UNKNOWN(parkFallbackEligible = true),

        /** `Users\<u>\…`/`home\<u>\…` convention re-rooted under the destination's equivalent home dir. */
        HOME_CONVENTION_REROOT(parkFallbackEligible = true),

        /** Re-root target missing on the destination; parked. */
        HOME_CONVENTION_PARKED(redirectsToAlternate = true),

        /** OS-system path re-parked under the alternate location. */
        SYSTEM_PARKED(redirectsToAlternate = true),

        /** Root-anchored item mapped onto the destination root. */
        ROOT_MAP(parkFallbackEligible = true),

        /** Root-anchored item parked: destination root missing or top-level component absent. */
        ROOT_PARKED(redirectsToAlternate = true),

        /** Parked by [parkFallback]. */
        DENIED_PARKED(redirectsToAlternate = true),

        /** UNC path (`//server/share`); no server mapping model, left verbatim and logged. */
        UNSUPPORTED_UNC,

        /** OS-specific metadata not applicable to the destination OS; skipped. */
        OS_METADATA_SKIPPED,
    }

    /** Outcome of [map] for one source path. */
    data class MappedPath(
        val path: String,
        val kind: MappingKind,
        /**
         * The alternate-location base this entry was parked under, or null when the entry was not
         * parked.
         */
        val redirectBase: String? = null,
    ) {
        /**
         * True for UNC and skipped-metadata entries as well as redirected ones, even though those
         * two keep the source path and have no redirectBase.
         */
        val parked: Boolean
            get() = kind.redirectsToAlternate || kind == MappingKind.UNSUPPORTED_UNC ||
                kind == MappingKind.OS_METADATA_SKIPPED

        /**
         * Narrower than parked: excludes UNSUPPORTED_UNC and OS_METADATA_SKIPPED.
         */
        val redirectedToAlternate: Boolean get() = kind.redirectsToAlternate

        val sameFormatInPlace: Boolean get() = kind == MappingKind.SAME_FORMAT_IN_PLACE

        val skipped: Boolean get() = kind == MappingKind.OS_METADATA_SKIPPED
    }

    /**
     * Checks run in a fixed order: metadata filter, then UNC, then the same-format shortcut, then
     * classification. The default checkers always answer true, so with them nothing parks for a
     * missing directory or an unmounted volume.
     */
    fun map(
        sourcePath: String,
        destOs: Os,
        sourceUserHome: String?,
        destUserHome: String?,
        alternateLocation: String?,
        dirExists: DirExistsChecker = DirExistsChecker { true },
        mountedChecker: MountedChecker = MountedChecker { true },
        osMetadataFilterEnabled: Boolean = true,
    ): MappedPath {
        // Every later check assumes `/` separators. A `/`-rooted path is left as is, so a
        // backslash inside a POSIX name survives.
        val src = fixSeparators(sourcePath)

        if (osMetadataFilterEnabled) {
            if (isResourceForkPath(src) && destOs != Os.Macintosh) {
                log.info("Skipped OS-specific metadata (macOS resource fork) not applicable to {}: {}", destOs, src)
                return MappedPath(src, MappingKind.OS_METADATA_SKIPPED)
            }
            // isAlternateDataStreamPath only reports Windows-format paths, so a POSIX name
            // containing `:` is never skipped here.
            if (isAlternateDataStreamPath(src) && destOs != Os.Windows) {
                log.info("Skipped OS-specific metadata (Windows ADS) not applicable to {}: {}", destOs, src)
                return MappedPath(src, MappingKind.OS_METADATA_SKIPPED)
            }
        }

        // This runs after the metadata filter, so a UNC resource fork is still skipped rather than
        // reported as UNC.
        if (isUncFormat(src)) {
            log.warn("UNC path is not supported for cross-OS mapping; leaving it untransformed: {}", src)
            return MappedPath(src, MappingKind.UNSUPPORTED_UNC)
        }

        val srcIsWindows = isWindowsFormat(src)
        // A Windows-format source going to a non-Windows destination is cross-format, and so is
        // the reverse; e.g. `C:/x` to Linux gives true.
        val crossFormat = srcIsWindows != (destOs == Os.Windows)
        val sourceHome = normalizeHome(sourceUserHome)
        val destHome = normalizeHome(destUserHome)

        // Same format and same user: the path keeps its meaning; only the root checks below apply.
        // When the users differ the home-relative rules still run.
        val homeKnown = !sourceHome.isNullOrBlank() && !destHome.isNullOrBlank()
        // False whenever either home is unknown. The comparison ignores case, so `C:/Users/Bob`
        // and `c:/users/bob` count as unchanged.
        val homeChanged = homeKnown && !sourceHome.equals(destHome, ignoreCase = true)
        // A same-format `Users\<u>`/`/home/<u>` path still goes through classification so it can be
        // re-rooted under the destination's home root.
        val sameUserConvention = !crossFormat && !homeChanged && parseConventionHome(src) != null

        // The same-format shortcut. A path under the source home stays in place without any drive
        // or top-level checks.
        if (!crossFormat && !homeChanged && !sameUserConvention) {
            // Paths under the known source home stay in place; anything else is root-anchored and
            // parks when its destination drive or top-level component is missing.
            if (!sourceHome.isNullOrBlank() && isUnderOrEqualHome(sourceHome, src)) {
                return MappedPath(src, MappingKind.SAME_FORMAT_IN_PLACE)
            }
            val rel = toRootRelative(src)
            val destRoot = destRootFor(src, destOs)
            return when {
                driveMissing(destRoot, destOs, dirExists) ->
                    park(src, destOs, destHome, alternateLocation, MappingKind.ROOT_PARKED)
                // On a Windows destination only the system drive needs its top-level directory;
                // another existing drive takes the path as is.
                isProtectedRoot(destRoot, destOs) && !topLevelExists(rel, destRoot, dirExists, mountedChecker) ->
                    park(src, destOs, destHome, alternateLocation, MappingKind.ROOT_PARKED)
                else -> MappedPath(src, MappingKind.SAME_FORMAT_IN_PLACE)
            }
        }

        val cls = classify(src, srcIsWindows, sourceHome, crossFormat)
        return mapPrefix(src, cls, destOs, sourceHome, destHome, alternateLocation, dirExists, mountedChecker)
    }

    /**
     * Matches a trailing `/..namedfork/rsrc` regardless of case.
     */
    private fun isResourceForkPath(src: String): Boolean =
        src.endsWith("/$RESOURCE_FORK_MARKER", ignoreCase = true)

    private fun isAlternateDataStreamPath(src: String): Boolean {
        if (!isWindowsFormat(src)) return false
        // Dropping the two-character drive keeps its colon from being read as a stream separator;
        // e.g. `C:/a/f.txt:Zone.Identifier` yields stream `Zone.Identifier` and is skipped, while
        // `C:/a/f.txt:$DATA` is not.
        val afterDrive = src.substring(2)
        val streamName = afterDrive.substringAfter(':', "")
        return streamName.isNotEmpty() && !streamName.equals(DEFAULT_DATA_STREAM, ignoreCase = true)
    }

    private fun classify(src: String, srcIsWindows: Boolean, sourceHome: String?, crossFormat: Boolean): PathClass {
        // Home membership is tested first, so a home path never reaches the system-prefix check
        // below.
        if (!sourceHome.isNullOrBlank() && isUnderOrEqualHome(sourceHome, src)) {
            // A macOS `<sourceHome>/Library/...` path restored to another format is a system path
            // and parks; every other path under the source home is rebased.
            if (crossFormat && !srcIsWindows &&
                startsWith(src, "$sourceHome/Library/", ignoreCase = true)
            ) {
                return PathClass.SYSTEM
            }
            return PathClass.HOME
        }
        // The convention is checked before the format test, so `/home/<u>/…` and `Users/<u>/…` are
        // re-rooted even on a same-format restore.
        if (parseConventionHome(src) != null) return PathClass.HOME_CONVENTION
        // System prefixes only matter cross-format; a same-format non-home path is always ROOT.
        if (!crossFormat) return PathClass.ROOT
        // The Windows list is written with `c:/`, so only drive C paths can be system paths,
        // whatever winRoot returns.
        val systemPrefixes = if (srcIsWindows) WINDOWS_SYSTEM_PREFIXES else UNIX_SYSTEM_PREFIXES
        return if (systemPrefixes.any { prefix -> matchesSystemPrefix(src, prefix) }) PathClass.SYSTEM else PathClass.ROOT
    }

    private fun mapPrefix(
        src: String,
        cls: PathClass,
        destOs: Os,
        sourceHome: String?,
        destHome: String?,
        alternateLocation: String?,
        dirExists: DirExistsChecker,
        mountedChecker: MountedChecker
    ): MappedPath = when (cls) {
        PathClass.HOME -> if (!destHome.isNullOrBlank()) {
            // Rebase the part below the source home onto the destination home.
            val suffix = if (sourceHome != null && startsWith(src, sourceHome, ignoreCase = true)) {
                // The suffix keeps its leading `/` and the source's own case; e.g. home
                // `C:/Users/bob` to `/home/robert` maps `C:/Users/bob/Docs/a.txt` to
                // `/home/robert/Docs/a.txt`.
                src.substring(sourceHome.length)
            } else {
                ""
            }
            MappedPath(destHome + suffix, MappingKind.HOME_REMAP)
        } else if (parseConventionHome(src) != null) {
            // Destination home unknown: a `Users\<u>`/`/home/<u>` source is re-rooted by its convention.
            reRootConventionHome(src, destOs, destHome, alternateLocation, dirExists)
        } else {
            // e.g. home `/export/bob` restored to Windows maps `/export/bob/a` to
            // `C:/export/bob/a`.
            MappedPath(rootMap(src, destOs), MappingKind.HOME_REMAP_DEST_UNKNOWN)
        }
        PathClass.HOME_CONVENTION ->
            reRootConventionHome(src, destOs, destHome, alternateLocation, dirExists)
        PathClass.SYSTEM -> park(src, destOs, destHome, alternateLocation, MappingKind.SYSTEM_PARKED)
        PathClass.ROOT -> mapRoot(src, destOs, destHome, alternateLocation, dirExists, mountedChecker)
    }

    private fun mapRoot(
        src: String,
        destOs: Os,
        destHome: String?,
        alternateLocation: String?,
        dirExists: DirExistsChecker,
        mountedChecker: MountedChecker
    ): MappedPath {
        val rel = toRootRelative(src)
        val destRoot = destRootFor(src, destOs)
        return when {
            // Drive/root container missing on the destination: park under the alternate location.
            driveMissing(destRoot, destOs, dirExists) ->
                park(src, destOs, destHome, alternateLocation, MappingKind.ROOT_PARKED)
            // Source drive root itself (`C:\` or `/`). A non-`C:` Windows drive root restored onto a
            // protected Linux/macOS root is parked; otherwise the destination root is used.
            rel.isEmpty() -> {
                // Compared against literal `C:`, not winRoot. isProtectedRoot is always true off
                // Windows, so this flag alone decides; e.g. `D:/` to Linux parks as `<base>/D/`.
                val sourceIsSecondaryWindowsDrive = destOs != Os.Windows &&
                    isWindowsFormat(src) &&
                    !src.substring(0, 2).equals("C:", ignoreCase = true)
                if (isProtectedRoot(destRoot, destOs) && sourceIsSecondaryWindowsDrive) {
                    park(src, destOs, destHome, alternateLocation, MappingKind.ROOT_PARKED)
                } else {
                    // Gives `/` on a non-Windows destination, or the system drive such as `C:/`
                    // for a POSIX root restored to Windows.
                    MappedPath("$destRoot/", MappingKind.ROOT_MAP)
                }
            }
            // A non-system Windows drive that exists keeps the source-relative structure under it.
            !isProtectedRoot(destRoot, destOs) ->
                MappedPath(destRoot + "/" + rel, MappingKind.ROOT_MAP)
            else -> {
                // e.g. rel `opt/app/x` probes `/opt`; rel `Volumes/Backup/a.jpg` probes
                // `/Volumes/Backup`.
                val topLevelPath = destTopLevelPath(rel, destRoot)
                if (dirExists.exists(topLevelPath)) {
                    // An external-mount container subpath is only restorable in place when its
                    // volume is mounted, not merely when the mountpoint directory exists.
                    if (isMountContainerSubpath(rel, destRoot) && !mountedChecker.isMounted(topLevelPath)) {
                        log.debug("External-mount container subpath exists on disk but its volume is not mounted; parking: {}", src)
                    } else {
                        return MappedPath("$destRoot/$rel", MappingKind.ROOT_MAP)
                    }
                }
                // The existence check only ever confirms a directory, so a root-level leaf is parked.
                if (isLeafRootRelativePath(rel)) {
                    log.debug("Leaf root-level path parked (dirExists only confirms a directory, never a file, at '{}'): {}", topLevelPath, src)
                }
                park(src, destOs, destHome, alternateLocation, MappingKind.ROOT_PARKED)
            }
        }
    }

    /**
     * The destination drive/root: empty for non-Windows destinations, the source drive for a
     * Windows-format source, and [winRoot] otherwise.
     */
    private fun destRootFor(src: String, destOs: Os): String = when {
        // An empty root makes later joins yield `/rel`.
        destOs != Os.Windows -> ""
        // A Windows source keeps its own drive letter on a Windows destination.
        isWindowsFormat(src) -> src.substring(0, 2)
        else -> winRoot()
    }

    /**
     * `true` when [destRoot] is a root whose top-level directory must already exist on the
     * destination: any non-Windows root, or the Windows system drive.
     */
    private fun isProtectedRoot(destRoot: String, destOs: Os): Boolean =
        destOs != Os.Windows || destRoot == winRoot()

    /** `true` when a Windows destination drive does not exist. */
    private fun driveMissing(destRoot: String, destOs: Os, dirExists: DirExistsChecker): Boolean =
        destOs == Os.Windows && !dirExists.exists("$destRoot/")

    /**
     * The existence-probe path for the top-level component of [rootRelative]. On a rootless
     * destination a path beneath an external-mount container (`Volumes`, `mnt`, `media`) is probed
     * at the volume beneath the container instead of the bare container.
     */
    private fun destTopLevelPath(rootRelative: String, destRoot: String): String {
        val first = rootRelative.substringBefore('/')
        if (destRoot.isEmpty() && first.lowercase() in EXTERNAL_MOUNT_CONTAINERS &&
            rootRelative.substringAfter('/', "").isNotEmpty()) {
            // e.g. rel `mnt/usb/docs/a` with an empty root probes `/mnt/usb`; bare `mnt` probes
            // `/mnt`.
            return "$destRoot/$first/${rootRelative.substringAfter('/').substringBefore('/')}"
        }
        return "$destRoot/$first"
    }

    /**
     * `true` when [rootRelative] sits beneath an external-mount container (`Volumes`/`mnt`/`media`
     * with a volume segment below it) on a rootless destination.
     */
    private fun isMountContainerSubpath(rootRelative: String, destRoot: String): Boolean {
        val first = rootRelative.substringBefore('/')
        return destRoot.isEmpty() && first.lowercase() in EXTERNAL_MOUNT_CONTAINERS &&
            rootRelative.substringAfter('/', "").isNotEmpty()
    }

    private fun topLevelExists(
        rootRelative: String,
        destRoot: String,
        dirExists: DirExistsChecker,
        mountedChecker: MountedChecker
    ): Boolean {
        // Same probe as the protected-root branch of mapRoot, so both paths park on identical
        // conditions.
        val topLevelPath = destTopLevelPath(rootRelative, destRoot)
        if (!dirExists.exists(topLevelPath)) return false
        // Beneath an external-mount container the volume must also be mounted.
        return !isMountContainerSubpath(rootRelative, destRoot) || mountedChecker.isMounted(topLevelPath)
    }

    /**
     * `true` when [rootRelative] is a single-component path (a bare root leaf like
     * `C:\@ii-temp.txt` → `@ii-temp.txt`), as opposed to an `Users\<user>\…`-shaped path.
     */
    private fun isLeafRootRelativePath(rootRelative: String): Boolean =
        !rootRelative.contains('/')

    /**
     * Re-roots an `Users\<u>\…` / `/Users/<u>/…` / `/home/<u>/…` path under the destination's
     * home root for the same user when that directory exists, otherwise parks it.
     */
    private fun reRootConventionHome(
        src: String,
        destOs: Os,
        destHome: String?,
        alternateLocation: String?,
        dirExists: DirExistsChecker,
    ): MappedPath {
        // Both callers only get here after parseConventionHome returned non-null, which the `!!`
        // relies on.
        val home = parseConventionHome(src)!!
        // Uses the source user name, not destHome; e.g. `C:/Users/bob/Docs/a` to Linux probes
        // `/home/bob` and maps to `/home/bob/Docs/a`.
        val candidateHome = "${destHomeRoot(destOs)}/${home.user}"
        return if (dirExists.exists(candidateHome)) {
            MappedPath("$candidateHome${home.remainder}", MappingKind.HOME_CONVENTION_REROOT)
        } else {
            park(src, destOs, destHome, alternateLocation, MappingKind.HOME_CONVENTION_PARKED)
        }
    }

    /** Parks [sourcePath] under the alternate location without logging the redirect. */
    fun parkFallback(
        sourcePath: String,
        destOs: Os,
        destHome: String?,
        alternateLocation: String?,
    ): MappedPath =
        park(fixSeparators(sourcePath), destOs, normalizeHome(destHome), alternateLocation, MappingKind.DENIED_PARKED, logRedirect = false)

    /**
     * Parks [src] under [resolveAlternateLocation] (or the root-anchored default folder when it
     * cannot be resolved), keeping the source path below it.
     */
    private fun park(
        src: String,
        destOs: Os,
        destHome: String?,
        alternateLocation: String?,
        kind: MappingKind,
        logRedirect: Boolean = true,
    ): MappedPath {
        // resolveAlternateLocation is null only for a home-relative setting with no destination
        // home; the fallback is then `C:/restored-files` or `/restored-files`.
        val base = resolveAlternateLocation(alternateLocation, destHome) ?: rootAlternateLocation(destOs)
        // e.g. base `/home/bob/Desktop/restored-files` and src `D:/data/a.txt` give
        // `/home/bob/Desktop/restored-files/D/data/a.txt`; a system-drive source drops its drive.
        val redirected = "$base/${toRootRelativePreservingDrive(src)}"
        if (logRedirect) log.info("Path redirected to {}: {} -> {}", base, src, redirected)
        return MappedPath(redirected, kind, redirectBase = base)
    }

    /**
     * The root-relative form of [safeSrc]; a Windows drive other than the system drive is kept as a
     * leading `<letter>/` segment.
     */
    private fun toRootRelativePreservingDrive(safeSrc: String): String {
        val fixed = fixSeparators(safeSrc)
        if (!isWindowsFormat(fixed)) return fixed.trimStart('/')
        val drive = fixed.substring(0, 2)
        val rest = fixed.substring(2).trimStart('/')
        // Only the letter is kept, in its source case, so `d:` becomes `d/`.
        return if (drive.equals(winRoot(), ignoreCase = true)) rest else "${drive[0]}/$rest"
    }

    /** Root-anchored fallback that puts [toRootRelative] under the destination OS root. */
    private fun rootMap(src: String, destOs: Os): String {
        val rel = toRootRelative(src)
        return if (destOs == Os.Windows) "${winRoot()}/$rel" else "/$rel"
    }

    /** How a source path is classified for mapping. */
    private enum class PathClass { HOME, HOME_CONVENTION, SYSTEM, ROOT }

    companion object {
        private val log: Logger = LoggerFactory.getLogger(CrossOsPathMapper::class.java)

        const val DEFAULT_ALTERNATE_LOCATION = ":desktop/restored-files"
        const val RESOURCE_FORK_MARKER = "..namedfork/rsrc"
        /**
         * Escaped so the literal `$DATA` is used rather than a string template.
         */
        const val DEFAULT_DATA_STREAM = "\$DATA"
        const val DOWNLOADS_VARIABLE = ":downloads"

        // Windows OS-system roots; parked on a cross-format restore.
        val WINDOWS_SYSTEM_PREFIXES = listOf(
            "c:/windows/", "c:/program files/", "c:/program files (x86)/",
            "c:/programdata/", "c:/recovery/", "c:/system volume information/"
        )

        // macOS OS-system roots; parked on a cross-format restore.
        val MAC_SYSTEM_PREFIXES = listOf(
            "/system/", "/library/", "/usr/", "/bin/", "/sbin/", "/private/", "/var/",
            "/applications/", "/volumes/",
        )

        // Linux OS-system roots, including the `/mnt` and `/media` mount containers; parked on a
        // cross-format restore.
        val LINUX_SYSTEM_PREFIXES = listOf(
            "/etc/", "/var/", "/bin/", "/sbin/", "/lib/", "/lib64/", "/usr/",
            "/opt/", "/root/", "/boot/", "/dev/", "/proc/", "/sys/",
            "/mnt/", "/media/",
        )
        /**
         * The Mac and Linux lists share entries such as `/usr/` and `/bin/`; distinct drops the
         * repeats.
         */
        val UNIX_SYSTEM_PREFIXES = (MAC_SYSTEM_PREFIXES + LINUX_SYSTEM_PREFIXES).distinct()

        // External-mount containers: on a rootless destination the volume beneath them must be
        // mounted before content is placed under it. Matched case-insensitively.
        val EXTERNAL_MOUNT_CONTAINERS = setOf("volumes", "mnt", "media")

        // `/Users/` covers Windows `C:\Users\` and macOS sources; `/home/` covers a Linux source.
        private val HOME_CONVENTION_ROOTS = listOf("/Users/", "/home/")
        private val HOME_RELATIVE_ALTERNATE_VARIABLES = listOf(":user", ":desktop", ":documents", ":downloads")

        @JvmStatic
        fun isWindowsFormat(safePath: String?): Boolean =
            safePath != null && safePath.length >= 2 && safePath[0].isLetter() && safePath[1] == ':'

        /** `true` for a UNC path (`//server/share/...`, or `\\server\share\...` before normalizing). */
        fun isUncFormat(safePath: String?): Boolean =
            safePath != null && fixSeparators(safePath).startsWith("//")

        fun fixSeparators(path: String): String =
            // POSIX paths are `/`-rooted, so a leading slash proves they need no backslash fix.
            if (path.startsWith("/")) path else path.replace('\\', '/')

        private fun stripDrive(p: String): String = if (isWindowsFormat(p)) p.substring(2) else p

        /**
         * The source path with its Windows drive letter and any leading `/` removed — the
         * drive-agnostic, root-relative form used for destination joins and top-level-component parking.
         */
        @JvmStatic
        fun toRootRelative(safeSrc: String): String =
            stripDrive(fixSeparators(safeSrc)).trimStart('/')

        /**
         * Splits a `/Users/<u>/…` or `/home/<u>/…` path (drive letter ignored) into user and
         * remainder, or returns null when the path does not follow that convention.
         */
        fun parseConventionHome(src: String): ConventionHome? {
            // Only the first matching root is used, and matching ignores case, so `/users/` also
            // matches.
            val afterDrive = stripDrive(fixSeparators(src))
            for (root in HOME_CONVENTION_ROOTS) {
                if (!afterDrive.regionMatches(0, root, 0, root.length, ignoreCase = true)) continue
                val rest = afterDrive.substring(root.length)
                // e.g. `/Users/` or `/Users//x` has no user and returns null; `C:/Users/bob/Docs`
                // gives user `bob`, remainder `/Docs`; `/home/bob` gives remainder "".
                if (rest.isEmpty()) return null
                val slash = rest.indexOf('/')
                val user = if (slash >= 0) rest.substring(0, slash) else rest
                if (user.isEmpty()) return null
                val remainder = if (slash >= 0) rest.substring(slash) else ""
                return ConventionHome(user, remainder)
            }
            return null
        }

        fun resolveAlternateLocation(configured: String?, destHome: String?): String? {
            // A blank setting falls back to the desktop default.
            val alt = if (configured.isNullOrBlank()) DEFAULT_ALTERNATE_LOCATION else fixSeparators(configured)
            // `:main` needs no destination home, so it is resolved before the home-relative
            // variables.
            if (alt.startsWithVariable(":main")) return joinAlternateVariable(PathSetVariables.getMainDir(), alt, ":main")

            // A setting without a known variable is used as a literal path, minus one trailing
            // slash.
            val homeVariable = HOME_RELATIVE_ALTERNATE_VARIABLES.firstOrNull { alt.startsWithVariable(it) } ?: return stripTrailingSlash(alt)

            // Null tells park to fall back to the root-anchored folder.
            if (destHome.isNullOrBlank()) return null
            val base = resolveHomeRelativeBase(homeVariable, destHome)
            return joinAlternateVariable(base, alt, homeVariable)
        }

        private fun resolveHomeRelativeBase(variable: String, destHome: String): String {
            return when (variable) {
                ":documents" -> PathSetVariables.getDocumentsDir(destHome)?.takeIf { it.isNotBlank() } ?: "$destHome/Documents"
                ":downloads" -> "$destHome/Downloads"
                ":desktop" -> PathSetVariables.getDesktopDir(destHome)?.takeIf { it.isNotBlank() } ?: "$destHome/Desktop"
                else -> destHome
            }
        }

        private fun joinAlternateVariable(base: String, alt: String, variable: String): String {
            // e.g. base `/home/bob/Documents/` and `:documents/restored` give
            // `/home/bob/Documents/restored`.
            return stripTrailingSlash(stripTrailingSlash(base) + alt.substring(variable.length))
        }

        private fun rootAlternateLocation(destOs: Os): String {
            // Gives `restored-files` from the default setting.
            val folder = DEFAULT_ALTERNATE_LOCATION.substringAfterLast('/')
            return if (destOs == Os.Windows) "${winRoot()}/$folder" else "/$folder"
        }

        /** The destination OS's user-home root (`C:/Users` / `/home` / `/Users`). */
        fun destHomeRoot(destOs: Os): String = when (destOs) {
            Os.Windows -> "${winRoot()}/Users"
            Os.Linux -> "/home"
            else -> "/Users"
        }

        private fun String.startsWithVariable(variable: String): Boolean =
            this == variable || startsWith("$variable/")

        private fun isUnderOrEqualHome(home: String, path: String): Boolean =
            path.equals(home, ignoreCase = true) || startsWith(path, "$home/", ignoreCase = true)

        private fun startsWith(value: String, prefix: String, ignoreCase: Boolean): Boolean =
            value.length >= prefix.length && value.regionMatches(0, prefix, 0, prefix.length, ignoreCase)

        private fun matchesSystemPrefix(value: String, prefix: String): Boolean =
            startsWith(value, prefix, ignoreCase = true) ||
                (value.length == prefix.length - 1 && value.regionMatches(0, prefix, 0, value.length, ignoreCase = true))

        private fun normalizeHome(home: String?): String? =
            if (home.isNullOrBlank()) home else stripTrailingSlash(fixSeparators(home))

        private fun stripTrailingSlash(s: String): String =
            if (s.endsWith("/")) s.dropLast(1) else s

        private fun winRoot(): String =
            SystemProperties.getWinOSRoot()?.takeIf { it.isNotBlank() } ?: "C:"

        // The user (`Users\<u>`/`/home/<u>`) and the rest of the path below that user's home,
        // as returned by [parseConventionHome].
        data class ConventionHome(val user: String, val remainder: String)
    }
}
