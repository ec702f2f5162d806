/*
 * Keeps the launch script's heap-max option in step with the configured javaMemoryHeapMax value
 * and reports whether a restart is needed. Both values are read as Optionals and compared, and the
 * script changes only when they differ.
 */
package com.renrilin.service.maxheapmemory;

import com.ixlatra.service.IServiceConfig;
import com.renrilin.javaoptions.JavaOptionUpdater;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Optional;

import javax.inject.Inject;

class MaxHeapMemoryUpdateLaunchScript {

	private static final Logger log = LoggerFactory.getLogger(MaxHeapMemoryUpdateLaunchScript.class, "JOU:: ");

	@Inject private IServiceConfig serviceConfig;
	@Inject private JavaOptionUpdater updater;

	boolean updateLaunchScript() {

		Optional<String> configuredSize = getConfiguredMaxMemory();
		Optional<String> launchScriptSize = getLaunchScriptMaxMemory();
		// Optional.equals treats two empties as equal and compares present strings exactly. So
		// "2048m" against "2048m" is skipped, while "2g" against "2048m", or an empty config
		// against "1024m", rewrites the script and returns true.
		if (!configuredSize.equals(launchScriptSize)) {
			log.info("Update launch script from {} TO {}. RESTART.", launchScriptSize, configuredSize);
			if (configuredSize.isPresent()) {
				updater.setOption(JavaOptionUpdater.Option.MEMORY_HEAP_MAX, configuredSize.get());
			} else {
				updater.removeOption(JavaOptionUpdater.Option.MEMORY_HEAP_MAX);
			}
			log.info("RESTART so the service runs with newly configured max heap size of {}.", configuredSize);
			return true;
		} else {
			log.debug("SKIP - Do NOT update launch script, already properly configured with {}. No restart.", configuredSize);
			return false;
		}
	}

	private Optional<String> getConfiguredMaxMemory() {

		return Optional.ofNullable(serviceConfig.getConfig().javaMemoryHeapMax.getValue());
	}

	private Optional<String> getLaunchScriptMaxMemory() {

		return updater.getOption(JavaOptionUpdater.Option.MEMORY_HEAP_MAX);
	}

}
