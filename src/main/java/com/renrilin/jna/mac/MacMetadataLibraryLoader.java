/*
 * Memoizes one NativeLibrary handle for the whole process, so all callers share a single lookup.
 */
package com.renrilin.jna.mac;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.sun.jna.NativeLibrary;

/**
 * Loads, once, the macOS C library whose calls read and write file metadata (extended attributes, ACLs). Off macOS,
 * or when it cannot be loaded, there is none.
 */
public enum MacMetadataLibraryLoader {
	INSTANCE;

	private volatile NativeLibrary libc;
	private volatile boolean tried;

	/** The library, or null off macOS or when it failed to load. */
	public NativeLibrary getLibrary() {
		// Double-checked: both fields are volatile and tried is written only after libc, so a
		// thread that sees tried as true also sees the final libc without taking the lock.
		if (!tried) {
			synchronized (this) {
				if (!tried) {
					try {
						libc = SystemProperties.isOs(Os.Macintosh) ? NativeLibrary.getInstance("c") : null;
					} catch (UnsatisfiedLinkError e) {
						// A failed load is remembered too and is never retried.
						libc = null;
					}
					tried = true;
				}
			}
		}
		return libc;
	}

	public boolean isLoaded() {
		return getLibrary() != null;
	}
}
