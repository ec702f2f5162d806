package com.renrilin.backup.manifest;

/**
 * Why a manifest folder was soft deleted; its name becomes part of the folder the manifest is moved to
 * (see ManifestRemoval.softDelete).
 */
public enum SoftDeleteCode {
	/** The archive was deleted. */
	DELETED,
	/** The archive was made with a data key that no longer matches. */
	OLDKEY
}
