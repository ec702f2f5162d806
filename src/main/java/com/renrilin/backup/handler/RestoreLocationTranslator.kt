package com.renrilin.backup.handler

import com.renrilin.utils.Os

/**
 * Translates restore-file paths between source and destination OS. All
 * decisions are captured in [TranslationResult.kind]. The returned path is
 * **snapshot-relative** — i.e. it does NOT include a transferRoot prefix;
 * the caller applies the transferRoot.
 */
interface RestoreLocationTranslator {
    /**
     * The two flags default to false, so a plain mapping needs only path and kind. The path never
     * carries the transferRoot prefix.
     */
    data class TranslationResult(
        val path: String,
        val kind: CrossOsPathMapper.MappingKind,
        val skipOsMetadata: Boolean = false,
        val sanitizedOrFlattened: Boolean = false
    )

    /**
     * Callers must check kind before using path, because the path alone does not say how it was
     * mapped.
     */
    fun translate(ctx: RestoreTranslationContext): TranslationResult

    /**
     * Compute a sanitized + flattened destination path for a source-relative
     * path under a given alternate root.
     *
     * `destOs` and `isCrossFormat` are required so the caller threads in the
     * same dest OS / cross-format signal that the surrounding translation used.
     * If at least one path component needed sanitizing/flattening, the result is
     * `targetDir/_translated/<transAbsSubPath>[/<remainder>]`; otherwise it is the
     * straightforward `targetDir/<relativePath>` with no alias inserted.
     */
    fun sanitizeAndFlattenForTargetDir(
        relativePath: String,
        targetDir: String,
        destOs: Os,
        maxPathLength: Int,
        isCrossFormat: Boolean = false
    ): String

    /**
     * Last-resort fallback: compute a sanitized + flattened destination path for a
     * source path. Must not throw and must not return null.
     */
    fun parkFallback(ctx: RestoreTranslationContext): TranslationResult
}
