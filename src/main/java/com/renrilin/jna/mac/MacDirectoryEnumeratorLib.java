/*
 * Binds the cpnative enumerator functions. A caller creates an enumerator, reads paths one at a
 * time until a next-path call returns null, and ends with c42_directory_enumerator_free.
 */
package com.renrilin.jna.mac;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.ptr.ByteByReference;

/**
 * The directory enumerator of the native "cpnative" library (macOS), bound by direct mapping when the class is first
 * used. The paths it returns are relative to the enumerated directory and are to be freed by the caller.
 */
public final class MacDirectoryEnumeratorLib {

	static {
		// Registers this class's native methods; if the library is not found, the class fails to
		// initialize.
		Native.register("cpnative");
	}

	/**
	 * An opaque handle; the Pointer constructor wraps a known address, and JNA needs the
	 * no-argument one to build the handle from a native result.
	 */
	public static class C42DirectoryEnumerator extends PointerType {
		public C42DirectoryEnumerator(Pointer address) {
			super(address);
		}

		public C42DirectoryEnumerator() {
		}
	}

	private MacDirectoryEnumeratorLib() {
	}

	/**
	 * An enumerator of the directory (with its whole subtree when deep is 1), or null when it cannot be made.
	 */
	public static native C42DirectoryEnumerator c42_directory_enumerator_create(String path, byte deep);

	/**
	 * The next path, or null at the end.
	 */
	public static native Pointer c42_directory_enumerator_get_next_path(C42DirectoryEnumerator enumerator);

	/**
	 * The next path, or null at the end; isDirectory is set to 1 for a directory.
	 */
	public static native Pointer c42_directory_enumerator_get_next_path_with_dir_flag(C42DirectoryEnumerator enumerator,
			ByteByReference isDirectory);

	/**
	 * Must be called once for every enumerator created, and the enumerator must not be used
	 * afterwards.
	 */
	public static native void c42_directory_enumerator_free(C42DirectoryEnumerator enumerator);
}
