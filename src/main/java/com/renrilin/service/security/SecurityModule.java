/*
 * A Guice module that binds the plan event manager and the detection service as singletons. It
 * also builds the one security manager from them and from the injector's other services. The
 * provider method receives every collaborator as an argument, so the manager is made only after
 * Guice has resolved them all.
 */
package com.renrilin.service.security;

import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.ixlatra.service.detect.DetectionService;
import com.renrilin.messaging.ui.UIServer;
import com.renrilin.plan.planevent.PlanEventManager;
import com.renrilin.security.plan.SecurityPlanMessageFactory;
import com.renrilin.service.license.ILicenseProvider;
import com.renrilin.service.peer.IMessenger;
import com.renrilin.service.plan.IPlanNetworkManager;
import com.renrilin.service.settings.ISettingsManager;

/**
 * The security manager for the authorized injector: one per authorization, made when it is first asked for. Making it
 * reads the licence, the detection setting and the plans, starts or stops detection, and registers it on the
 * service's event bus.
 */
public class SecurityModule extends AbstractModule {

	@Override
	protected void configure() {
		// Singleton scope means the PlanEventManager handed to the provider below is the same
		// instance that every other injection point receives.
		bind(PlanEventManager.class).in(Singleton.class);
		bind(DetectionService.class).in(Singleton.class);
	}

	@Provides
	@Singleton
	ISecurityManager getSecurityManager(ILicenseProvider licenseProvider, IPlanNetworkManager planManager, PlanEventManager eventManager,
			EventBus eventBus, IMessenger messenger, SecurityPlanMessageFactory messageFactory, ISettingsManager settingsManager,
			DetectionService detectionService, UIServer uiServer) {
		return new SecurityManager(licenseProvider, planManager, eventManager, eventBus, messenger, messageFactory, settingsManager,
				detectionService, uiServer);
	}
}
