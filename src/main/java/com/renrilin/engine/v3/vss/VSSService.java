/*
 * Wraps the platform's volume shadow service as a Guava idle service, so its manager calls startUp
 * once when starting and shutDown once when stopping, on a thread of their own. Startup only logs
 * whether shadow copies are available, and shutdown asks the shadow service to clean up.
 * getShadowFile answers every file with an empty Optional, so no caller of it ever receives a
 * shadow file.
 */
package com.renrilin.engine.v3.vss;

import com.renrilin.featuretoggle.AssociatedFeatureToggle;
import com.renrilin.featuretoggle.FeatureToggle;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.win.vss.VolumeShadowFile;
import com.renrilin.os.win.vss.VolumeShadowService;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;

import java.io.File;
import java.util.Optional;

/**
 * The engine's access to Windows volume shadow copies, through which a file locked by another program is read. The
 * build's VolumeShadowService can tell whether shadow copies are available but opens none, so no shadow file is
 * given (the extraction then reports the locked file as unreadable); on other systems there are none.
 */
@AuthScope
@AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
public class VSSService extends AbstractIdleService implements IAuthorizedService {

	private static final Logger log = LoggerFactory.getLogger(VSSService.class, "V3E::");

	private final VolumeShadowService volumeShadowService;

	@Inject
	public VSSService() {
		// Takes the instance from getInstance rather than building one; this no-argument
		// constructor is what the injector calls.
		this.volumeShadowService = VolumeShadowService.getInstance();
	}

	@Override
	protected void startUp() {
		log.info("STARTED {}, shadow copies available={}", getClass().getSimpleName(), volumeShadowService.isAvailable());
	}

	@Override
	protected void shutDown() {
		volumeShadowService.cleanup();
	}

	/** The shadow copy of the file for the plan's backup; empty when there is none. */
	public Optional<VolumeShadowFile> getShadowFile(File file, PlanUid planUid) {
		// The file and plan are used only for this log line; the answer never depends on them.
		log.debug("No shadow copy of {} for plan {}", file, planUid);
		return Optional.empty();
	}
}
