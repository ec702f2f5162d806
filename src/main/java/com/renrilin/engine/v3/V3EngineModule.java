/*
 * Guice module that always binds the engine's named EventBus and an IAuthorizedService set binder.
 * Only when the V3 push engine toggle is on does it bind each engine service as a singleton and
 * add it to the set, skipping any service whose own associated toggle is off. Toggles are read
 * once, while the injector is built.
 */
package com.renrilin.engine.v3;

import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;
import com.renrilin.engine.v3.dataextraction.DataExtractionService;
import com.renrilin.engine.v3.forensics.AgentEventService;
import com.renrilin.engine.v3.forensics.localstorage.ForensicsLocalStorageService;
import com.renrilin.engine.v3.forensics.localstorage.IForensicsLocalStorageService;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalStorageService;
import com.renrilin.engine.v3.vss.VSSService;
import com.renrilin.featuretoggle.AssociatedFeatureToggle;
import com.renrilin.featuretoggle.FeatureToggle;
import com.renrilin.service.IAuthorizedService;

/**
 * The V3 push engine's services, for the authorized injector (which binds {@code @AuthScope}): the engine's own
 * event bus ({@code @Named("v3Engine")}) and the engine's authorized services, which the client runtime starts once
 * the service is authorized. While {@link FeatureToggle#V3_PUSH_ENGINE} is off, no engine service is added; a
 * service marked {@link AssociatedFeatureToggle} is added only while its toggle is on.
 */
public class V3EngineModule extends AbstractModule {

	public static final String ENGINE_EVENT_BUS = "v3Engine";

	private Multibinder<IAuthorizedService> services;

	@Override
	protected void configure() {
		// Bound before the toggle test, so code injecting the named bus works even with the engine
		// off.
		bind(EventBus.class).annotatedWith(Names.named(ENGINE_EVENT_BUS)).toInstance(new EventBus(ENGINE_EVENT_BUS));
		// Created before the early return, so the set of authorized services resolves to empty
		// rather than missing when the engine is off; addService relies on this field being set
		// first.
		services = Multibinder.newSetBinder(binder(), IAuthorizedService.class);
		if (!FeatureToggle.V3_PUSH_ENGINE.isEnabled()) {
			return;
		}
		addService(STSService.class);
		bind(IForensicsLocalStorageService.class).to(ForensicsLocalStorageService.class);
		addService(ForensicsLocalStorageService.class);
		bind(IForensicsSettingsService.class).to(ForensicsSettingsService.class);
		addService(ForensicsSettingsService.class);
		addService(AgentEventService.class);
		bind(ILocalStorageService.class).to(LocalStorageService.class);
		addService(LocalStorageService.class);
		addService(VSSService.class);
		addService(DataExtractionService.class);
	}

	private void addService(Class<? extends IAuthorizedService> serviceClass) {
		AssociatedFeatureToggle toggle = serviceClass.getAnnotation(AssociatedFeatureToggle.class);
		if (toggle != null && !toggle.value().isEnabled()) {
			return;
		}
		// Singleton scope makes the instance in the set the same one that is injected directly or
		// through an interface bound to it above.
		bind(serviceClass).in(Singleton.class);
		services.addBinding().to(serviceClass);
	}
}
