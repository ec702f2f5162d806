package com.renrilin.backup.handler

import com.renrilin.utils.Os

/**
 * Everything [RestoreLocationTranslator] needs, captured as plain immutable data so the translation
 * core stays a pure function: path and OS (plus the source user home) feed
 * [com.renrilin.backup.handler.CrossOsPathMapper]; the destination home feeds home-relative
 * re-rooting; [alternateLocation] anchors the parked-fallback prefix; [effectiveMaxPathLength] is the
 * maximum path length that flattening shortens a too-long path to fit under.
 *
 * @property sourceUserHome home-directory path of the user whose home this preserve descends from;
 * null when unknown.
 * @property destUserHome restore-destination home; null when unresolved.
 * @property effectiveMaxPathLength the effective maximum path length for the restored path.
 * @property dirExists whether a candidate destination directory already exists, passed to the mapper;
 * defaults to always-exists.
 * @property mountedChecker whether a candidate mount root is currently mounted, passed to the mapper;
 * defaults to always-mounted.
 * @property osMetadataFilterEnabled passed to [CrossOsPathMapper.map]; defaults to enabled.
 */
class RestoreTranslationContext(
    val sourcePath: String,
    val destOs: Os,
    val sourceUserHome: String?,
    val destUserHome: String?,
    val alternateLocation: String?,
    val effectiveMaxPathLength: Int,
    val dirExists: DirExistsChecker = DirExistsChecker { true },
    val mountedChecker: MountedChecker = MountedChecker { true },
    val osMetadataFilterEnabled: Boolean = true
)
