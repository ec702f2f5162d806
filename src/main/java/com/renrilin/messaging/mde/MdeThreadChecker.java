/*
 * Marks threads as engine threads with a per-thread flag defaulting to false; verifyMDEThread
 * throws IllegalStateException on any thread that never called setMDEThread.
 */
package com.renrilin.messaging.mde;

import com.google.common.base.Preconditions;

class MdeThreadChecker {
	private static final ThreadLocal<Boolean> isMDEThread = ThreadLocal.withInitial(() -> false);

	static void setMDEThread() {
		isMDEThread.set(true);
	}

	static void verifyMDEThread() {
		Preconditions.checkState(isMDEThread.get(),
				"Method must run in message distribution engine thread.  Current thread: " + Thread.currentThread().getName());
	}
}
