/*
 * Gives callers one shared binding to CFRelease, so objects returned by macOS APIs can be released
 * once they have been used.
 */
package com.renrilin.jna.mac;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * The Mac's CoreFoundation framework, for releasing the objects the native libraries create. It is loaded when first
 * used, which only works on the Mac.
 */
public interface CoreFoundationLibrary extends Library {

	/**
	 * Loaded in the interface's initializer; off macOS the load fails and the interface cannot be
	 * used.
	 */
	CoreFoundationLibrary INSTANCE = Native.load("CoreFoundation", CoreFoundationLibrary.class);

	void CFRelease(Pointer object);
}
