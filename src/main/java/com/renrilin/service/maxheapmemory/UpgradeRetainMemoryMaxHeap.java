package com.renrilin.service.maxheapmemory;

import com.ixlatra.service.upgrade.IUpgrade;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import javax.inject.Inject;

public class UpgradeRetainMemoryMaxHeap implements IUpgrade {

	private static final Logger log = LoggerFactory.getLogger(UpgradeRetainMemoryMaxHeap.class, "JOU:: ");

	@Inject private MaxHeapMemoryUpdateLaunchScript launchScriptUpdater;

	/**
	 * Never reports applied, so the check repeats on every run.
	 */
	@Override
	public boolean isAlreadyApplied() {
		// Allow every installation or launch to run and determine which launch script java options are needed
		return false;
	}

	/**
	 * Returns the restart flag from updateLaunchScript. Any Throwable, including Errors, is logged
	 * and reported as false instead of propagating.
	 */
	@Override
	public boolean run() {

		try {
			return launchScriptUpdater.updateLaunchScript();
		} catch(Throwable e) {
			log.info("Unable to update memory max heap size.", e);
			return false;
		}
	}

}
