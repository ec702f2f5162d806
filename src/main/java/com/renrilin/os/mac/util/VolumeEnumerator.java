/*
 * Judges a /Volumes entry by listing it: only a directory whose listing succeeds and is non-empty
 * counts as a volume.
 */
package com.renrilin.os.mac.util;

import java.io.File;

/**
 * The volumes under /Volumes on macOS. Written from its caller (ManifestManager's parent check).
 */
public class VolumeEnumerator {

	/**
	 * A volume is valid when it is mounted: a readable folder with something in it. A folder left
	 * empty in /Volumes (a stale or failed mount point) or a plain file is not.
	 */
	public static boolean isValidVolume(File volume) {
		if (volume == null || !volume.isDirectory()) {
			return false;
		}
		// list() returns null on an I/O error or when access is denied, which counts as not valid,
		// like an empty folder.
		String[] names = volume.list();
		return names != null && names.length > 0;
	}
}
