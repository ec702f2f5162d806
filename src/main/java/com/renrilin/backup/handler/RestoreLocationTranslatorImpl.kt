package com.renrilin.backup.handler

import com.renrilin.io.FileUtility
import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.utils.Os
import java.nio.charset.StandardCharsets
import java.util.zip.CRC32

/**
 * Production translation core.
 *
 * [translate] composes the pure [CrossOsPathMapper] (which path to use, which case, parking for lossy
 * fidelity losses) with the sole length authority, [sanitizeAndFlatten]/[sanitizeAndFlattenForTargetDir]
 * (which conform that chosen path to the destination OS as well as the length limit). Order matters:
 * mapping first lets the drive/user-map decisions use the original path before sanitization changes
 * characters such as `:`; sanitizing before flattening makes the length budget apply to the conformed
 * name, not the original.
 *
 * Naming: a destination-OS-illegal filename segment is replaced, not dropped: each character in the
 * substitution table becomes its own fullwidth Unicode lookalike (so the name still reads like the original
 * and different originals like `*` vs `:` stay distinct), any other invalid character becomes `_`, a
 * Windows reserved device name (e.g. `CON`, `COM1`) gets a leading `_` and trailing `_` guard so it is
 * never used bare, and a segment that ends in a space or dot — which Windows strips, making two
 * sibling names with different trailing padding collide — gets a deterministic CRC32 suffix (inserted before
 * the extension, if any) so siblings stay distinct. None of this can be round-tripped back to the
 * original character or the exact name. Deep paths are shortened by truncating existing segment names to
 * six characters plus `-` and a 4-hex CRC32 hash of the original name.
 */
class RestoreLocationTranslatorImpl : RestoreLocationTranslator {

    private val mapper = CrossOsPathMapper()

    override fun translate(ctx: RestoreTranslationContext): RestoreLocationTranslator.TranslationResult {
        val destOs = ctx.destOs
        val result = mapper.map(
            ctx.sourcePath,
            destOs,
            ctx.sourceUserHome,
            ctx.destUserHome,
            ctx.alternateLocation,
            ctx.dirExists,
            ctx.mountedChecker,
            ctx.osMetadataFilterEnabled
        )
        // A skipped path is returned as mapped, without any sanitizing or flattening.
        if (result.skipped) return RestoreLocationTranslator.TranslationResult(result.path, result.kind, skipOsMetadata = true)

        // Same-format (verbatim) and unsupported UNC paths are returned as mapped, without sanitizing or flattening.
        if (result.sameFormatInPlace || result.kind == CrossOsPathMapper.MappingKind.UNSUPPORTED_UNC) {
            return RestoreLocationTranslator.TranslationResult(result.path, result.kind)
        }

        // This is true when the source path's format and the destination OS differ, for example a
        // non-Windows path restored to Windows. Only that case gets Windows sanitization.
        val isCrossFormat = CrossOsPathMapper.isWindowsFormat(ctx.sourcePath) != (destOs == Os.Windows)
        val redirectBase = result.redirectBase
        if (redirectBase != null) {
            return finishParked(result, redirectBase, ctx, isCrossFormat)
        }

        // Sanitize then flatten against the length budget; the result is flagged as changed when either
        // step altered the path.
        val sanitized = sanitizeAndFlatten(result.path, destOs, ctx.effectiveMaxPathLength, isCrossFormat)
        return RestoreLocationTranslator.TranslationResult(sanitized, result.kind, false, sanitized != result.path)
    }

    override fun parkFallback(ctx: RestoreTranslationContext): RestoreLocationTranslator.TranslationResult {
        val result = mapper.parkFallback(ctx.sourcePath, ctx.destOs, ctx.destUserHome, ctx.alternateLocation)
        val isCrossFormat = CrossOsPathMapper.isWindowsFormat(ctx.sourcePath) != (ctx.destOs == Os.Windows)
        // This throws IllegalArgumentException if the mapper's fallback result carries no redirect
        // base.
        return finishParked(result, requireNotNull(result.redirectBase), ctx, isCrossFormat)
    }

    /** Conforms the part of a parked path below [redirectBase] to the budget that base leaves. */
    private fun finishParked(
        result: CrossOsPathMapper.MappedPath,
        redirectBase: String,
        ctx: RestoreTranslationContext,
        isCrossFormat: Boolean
    ): RestoreLocationTranslator.TranslationResult {
        // The separator is trimmed so that the single '/' re-added below is the only one. A path
        // that does not start with the base is passed through whole.
        val relative = result.path.removePrefix(redirectBase).trimStart('/')
        val flattenedRelative = sanitizeAndFlattenForTargetDir(
            relative,
            redirectBase,
            ctx.destOs,
            ctx.effectiveMaxPathLength,
            isCrossFormat
        )
        // The changed flag reflects only the relative part below the base.
        return RestoreLocationTranslator.TranslationResult(
            "$redirectBase/$flattenedRelative",
            result.kind,
            false,
            flattenedRelative != relative
        )
    }

    override fun sanitizeAndFlattenForTargetDir(
        relativePath: String,
        targetDir: String,
        destOs: Os,
        maxPathLength: Int,
        isCrossFormat: Boolean
    ): String {
        // The extra 1 reserves the '/' that finishParked puts between the base and the relative
        // path. For example, a limit of 260 with a 100-character directory leaves 159.
        val budget = maxPathLength - targetDir.length - 1
        if (budget < MIN_RELATIVE_PATH_BUDGET) {
            log.warn(
                "Target restore directory is too long to guarantee an in-limit path (targetDirLength={}, maxPathLength={}); flattening the relative path within a {}-char floor, so the full path may still exceed the limit",
                targetDir.length,
                maxPathLength,
                MIN_RELATIVE_PATH_BUDGET
            )
        }
        // A relative path has no drive spec, so it is sanitized behind a leading '/' that keeps a
        // first segment such as "a:b" from being read as one.
        val relative = if (destOs == Os.Windows && isCrossFormat) {
            val s = sanitizeForWindows("/$relativePath")
            if (relativePath.startsWith("/")) s else s.substring(1)
        } else relativePath
        // With a 220-character directory and a limit of 260, the budget is 39, which is raised to
        // 64. The joined path can then reach 285.
        return sanitizeAndFlatten(relative, destOs, budget.coerceAtLeast(MIN_RELATIVE_PATH_BUDGET), false)
    }

    /**
     * Conforms a destination-OS mapped path and then flattens it to fit [budget]: only Windows needs
     * naming sanitization (its illegal characters and reserved names) and it is gated on [isCrossFormat],
     * so a same-format path is left as it is; a same-format Windows path is already legal. Flattening, by
     * contrast, applies whenever the path exceeds [budget], regardless of target OS. Both steps log their
     * own changes.
     */
    private fun sanitizeAndFlatten(path: String, destOs: Os, budget: Int, isCrossFormat: Boolean = false): String {
        var mapped = path
        if (destOs == Os.Windows && isCrossFormat) mapped = sanitizeForWindows(mapped)

        if (mapped.length > budget) {
            val before = mapped
            // flatten can still return a path longer than the budget when nothing remains that it
            // can shorten.
            mapped = flatten(mapped, budget)
            log.info("Path flattened for length limit {}: {} -> {}", budget, before, mapped)
        }
        return mapped
    }

    // ---- Windows segment sanitization ----

    private fun sanitizeForWindows(path: String): String {
        // Preserve a leading drive spec (C:) — its colon is structural, not an illegal
        // filename character, and splitting on '/' would otherwise bury it inside the
        // first segment where the character scan below would replace the ':'.
        var drive = ""
        var rest = path
        // A letter followed by a colon counts as a drive. For example, "C:/Users/x" splits into
        // "C:" and "/Users/x".
        if (path.length >= 2 && path[0].isLetter() && path[1] == ':') {
            drive = path.substring(0, 2)
            rest = path.substring(2)
        }
        // Segment splitting on '/' drops a leading absolute marker, so it's held aside
        // exactly like the drive spec and restored before the segments.
        val leadingSlash = rest.startsWith("/")
        val builder = StringBuilder()
        builder.append(drive)
        if (leadingSlash) builder.append('/')

        val segs = splitSegments(rest)
        segs.forEachIndexed { i, original ->
            val sanitized = sanitizeSegment(original)
            if (original != sanitized) log.info("Sanitized restore path segment: {} -> {}", original, sanitized)
            builder.append(sanitized)
            // A separator is added only between segments, so no trailing '/' is produced.
            if (i < segs.size - 1) builder.append('/')
        }
        return builder.toString()
    }

    /**
     * Replaces each character found in [WINDOWS_CHAR_SUBSTITUTIONS] with its fullwidth lookalike and any
     * other character invalid in a Windows filename with `_`, guards a Windows reserved device name, and —
     * when trailing dots/spaces were stripped — appends a deterministic `-` + CRC32-hash suffix so two
     * siblings that differed only in that trailing padding stay distinct instead of colliding. The suffix
     * goes before the first `.` of the remaining name (when it isn't the first character) so the file's
     * type stays recognizable.
     */
    fun sanitizeSegment(seg: String): String {
        val builder = StringBuilder()
        for (c in seg) {
            // The table is consulted before the validity check, so the characters in the table
            // become their lookalikes and never '_'.
            val lookalike = WINDOWS_CHAR_SUBSTITUTIONS[c]
            if (lookalike != null) {
                builder.append(lookalike)
            } else if (FileUtility.isValidFilenameCharacter(c, Os.Windows)) {
                builder.append(c)
            } else {
                builder.append('_')
            }
        }
        var s = builder.toString()

        // Windows strips trailing dots and spaces, so a deterministic suffix keeps the resulting name
        // non-empty and distinct from a sibling that differed only in that padding.
        val stripped = stripTrailingDotsAndSpaces(s)
        if (stripped != s) {
            // Insert the hash before the extension so the file's type stays recognizable.
            val dot = stripped.indexOf('.')
            // The hash is computed over the segment as passed in, before substitution, so siblings
            // that differ only in trailing padding get different inputs.
            s = when {
                // A segment made only of dots and spaces, such as "...", would otherwise become
                // empty. It becomes "_-" plus the hash instead.
                stripped.isEmpty() -> "_-" + hash4(seg)
                // For example, "a.b." strips to "a.b" and becomes "a-HHHH.b". A name whose only
                // dot is at index 0, such as ".rc ", takes the else branch and becomes ".rc-HHHH".
                dot > 0 -> stripped.substring(0, dot) + "-" + hash4(seg) + stripped.substring(dot)
                else -> "$stripped-${hash4(seg)}"
            }
        }

        // The reserved-name check runs after the padding suffix is applied, and the guard wraps
        // the whole segment. For example, "CON" becomes "_CON_" and "CON.txt" becomes "_CON.txt_".
        if (isReservedWindowsName(s)) s = "_${s}_"
        return s
    }

    /**
     * True when [segment] is a Windows DOS device name — `CON`, `PRN`, `AUX`, `NUL`,
     * `COM1`–`COM9`, or `LPT1`–`LPT9`, matched case-insensitively. Only the part before the first `.`
     * counts: Windows reserves the name regardless of extension, so `CON.txt` is just as unusable as a
     * bare `CON` on the restore target.
     */
    private fun isReservedWindowsName(segment: String): Boolean {
        val dot = segment.indexOf('.')
        val base = if (dot >= 0) segment.substring(0, dot) else segment
        return WINDOWS_RESERVED_NAMES.contains(base.uppercase())
    }

    // ---- Map-neutral flattening ----

    fun flatten(path: String, limit: Int): String {
        // Keep a leading drive spec out of path-segment reasoning for the same
        // reason sanitizeForWindows does: re-attach it at the end.
        var drive = ""
        var working = path
        if (path.length >= 2 && path[0].isLetter() && path[1] == ':') {
            drive = path.substring(0, 2)
            working = path.substring(2)
        }
        var leadingSlash = working.startsWith("/")
        val segs = splitSegments(working).toMutableList()
        // Bound the shortening loop by the segment count so it always terminates.
        var guard = segs.size
        // Each pass truncates one segment to at most 6 + 1 + 4 = 11 characters. That is below
        // SHORT_SEGMENT_THRESHOLD (12), so no segment is picked twice, and the segment count
        // bounds the passes.
        while (join(drive, leadingSlash, segs).length > limit && guard-- > 0) {
            // Shorten the deepest directory segment that is still long enough to gain from the
            // six-character truncation plus CRC32 hash representation.
            var idx = -1
            // The search starts at size - 2 so the filename (the last segment) is never chosen
            // here; it is handled separately after collapsing.
            for (i in segs.size - 2 downTo 0) {
                if (segs[i].length >= SHORT_SEGMENT_THRESHOLD) {
                    idx = i; break
                }
            }
            if (idx < 0) break
            val original = segs[idx]
            segs[idx] = truncateHash(original)
            log.info("Shortened path segment: {} -> {}", original, segs[idx])
        }
        // Segment 0 and the filename are never collapsed, so a run needs at least four segments.
        // The run grows upward from the two directories just above the filename until the path
        // fits.
        if (join(drive, leadingSlash, segs).length > limit && segs.size > 3) {
            // Still too long: replace the shortest run of directories ending immediately above the
            // filename with one segment made of the run's first and last names joined by a hyphen.
            val lastDir = segs.size - 2
            var start = lastDir - 1
            while (start >= 1 && join(drive, leadingSlash, collapseRun(segs, start, lastDir)).length > limit) {
                start--
            }
            // If even collapsing everything from segment 1 down leaves the path too long, the loop
            // ends at 0. The run is clamped back to start at 1, so segment 0 survives.
            start = start.coerceAtLeast(1)
            val collapsedDirs = segs.subList(start, lastDir + 1).toList()
            val collapsed = collapseRun(segs, start, lastDir)
            // After collapsing, index start holds the single merged segment.
            log.info("Collapsed directories {} into {}", collapsedDirs, collapsed[start])
            segs.clear()
            segs.addAll(collapsed)
        }
        if (segs.isNotEmpty() && join(drive, leadingSlash, segs).length > limit) {
            // Shorten the filename while retaining its extension.
            val last = segs.size - 1
            val filename = segs[last]
            // The extension starts at the first dot, so "longfilename.tar.gz" keeps ".tar.gz" and
            // becomes "longfi-HHHH.tar.gz".
            val dot = filename.indexOf('.')
            val base = if (dot >= 0) filename.substring(0, dot) else filename
            val ext = if (dot >= 0) filename.substring(dot) else ""
            val shortened = truncateHash(base) + ext
            if (shortened != filename) {
                log.info("Shortened restore file name: {} -> {}", filename, shortened)
                segs[last] = shortened
            }
        }
        return join(drive, leadingSlash, segs)
    }

    /** A bounded path component: the six-character readable prefix, `-`, and the CRC32 hash of its original name. */
    private fun truncateHash(name: String): String = (if (name.length > TRUNCATE_KEEP) name.substring(0, TRUNCATE_KEEP) else name) + "-" + hash4(name)

    /**
     * Replaces [start]..[lastDir] (inclusive) with one segment: the first name of the run, or its first
     * and last names joined by `-` when they differ.
     */
    private fun collapseRun(segs: MutableList<String>, start: Int, lastDir: Int): List<String> {
        val first = segs[start]
        val last = segs[lastDir]
        val collapsed = if (first == last) first else "$first-$last"
        return segs.subList(0, start) + collapsed + segs.subList(lastDir + 1, segs.size)
    }

    companion object {
        private val log: Logger = LoggerFactory.getLogger(RestoreLocationTranslatorImpl::class.java)

        /**
         * The Windows DOS device names. They're reserved even with an extension, so `CON.txt` is as
         * unusable as `CON` — `isReservedWindowsName` checks the base name before the first dot.
         */
        val WINDOWS_RESERVED_NAMES: Set<String> = setOf(
            "CON", "PRN", "AUX", "NUL",
            "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
            "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"
        )

        /**
         * A fullwidth Unicode lookalike for each Windows-illegal filename character, each with its own
         * distinct replacement so two different original characters (say `*` and `:`) never collapse to
         * the same one.
         */
        val WINDOWS_CHAR_SUBSTITUTIONS: Map<Char, Char> = mapOf(
            '"' to '＂', // U+FF02
            '*' to '＊', // U+FF0A
            ':' to '：', // U+FF1A
            '<' to '＜', // U+FF1C
            '>' to '＞', // U+FF1E
            '?' to '？', // U+FF1F
            '\\' to '＼', // U+FF3C
            '|' to '｜' // U+FF5C
        )

        /** Number of characters kept from a name when it is truncated. */
        private const val TRUNCATE_KEEP: Int = 6

        private const val HASH_LEN: Int = 4

        /** Minimum length of a directory segment that flattening will truncate. */
        private const val SHORT_SEGMENT_THRESHOLD: Int = 12

        /**
         * Minimum remaining-length budget that [sanitizeAndFlattenForTargetDir] enforces. When the target
         * restore directory is so close to the maximum path length that fewer than this many characters
         * remain for the relative path, the result may exceed the limit — but flattening is still
         * applied against this floor so the path is shortened anyway. A warning is logged whenever this
         * floor kicks in.
         */
        const val MIN_RELATIVE_PATH_BUDGET: Int = 64

        /**
         * Hash of a path segment's original text: the last four digits of the uppercase hex CRC32 of its
         * UTF-8 bytes, zero-padded to four characters.
         */
        @JvmStatic
        fun hash4(original: String): String {
            val crc = CRC32()
            val bytes = original.toByteArray(StandardCharsets.UTF_8)
            crc.update(bytes)
            // Zero-pad to at least four hex digits and keep the last four.
            val hex = crc.value.toString(16).uppercase().padStart(HASH_LEN, '0')
            // CRC32 yields up to eight hex digits, and only the low four are kept. For example,
            // 0x1A2B3C4D gives "1A2B3C4D" and then "3C4D", while 0x5 is padded to "0005". Distinct
            // names can therefore share a suffix.
            return hex.substring(hex.length - HASH_LEN)
        }

        /** Removes the trailing dots and spaces that Windows strips from file names. */
        private fun stripTrailingDotsAndSpaces(s: String): String = s.trimEnd('.', ' ')

        /** Split a (drive/leading-slash-stripped) backup-format path into its non-empty segments. */
        private fun splitSegments(path: String): List<String> = path.split("/").filter { it.isNotEmpty() }

        private fun join(drive: String, leadingSlash: Boolean, segs: List<String>): String = drive + (if (leadingSlash) "/" else "") + segs.joinToString("/")
    }
}
