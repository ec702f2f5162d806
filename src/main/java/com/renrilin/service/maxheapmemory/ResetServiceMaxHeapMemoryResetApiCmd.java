/*
 * Resets the heap-max launch option: on Windows it removes the option, and on other systems it
 * writes 1024m. It always returns null, the only value of Void.
 */
package com.renrilin.service.maxheapmemory;

import com.renrilin.javaoptions.JavaOptionUpdater;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import javax.inject.Inject;

public class ResetServiceMaxHeapMemoryResetApiCmd extends ApiClientCmd<Void> {

	@Inject private JavaOptionUpdater updater;

	@Override
	public Void exec() {

		if (SystemProperties.getOs() == Os.Windows) {
			updater.removeOption(JavaOptionUpdater.Option.MEMORY_HEAP_MAX);
		} else {
			updater.setOption(JavaOptionUpdater.Option.MEMORY_HEAP_MAX, "1024m");
		}
		return null;
	}
}
