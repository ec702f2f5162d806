/*
 * Guava idle service that listens for changes to the configured maximum Java heap size and passes
 * each change to MaxHeapMemoryUpdateLaunchScript. When that helper reports it rewrote the launch
 * script, the service asks the lifecycle to restart.
 */
package com.renrilin.service.maxheapmemory;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.peer.AuthorizerService;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.app.IServiceLifecycle;
import com.google.common.util.concurrent.AbstractIdleService;

import javax.inject.Inject;

public class MaxHeapMemoryService extends AbstractIdleService implements IAuthorizedService {

	@Inject private IServiceConfig serviceConfig;
	@Inject private AuthorizerService authorizer;
	@Inject protected IServiceLifecycle lifecycle;
	@Inject private MaxHeapMemoryUpdateLaunchScript launchScriptUpdater;
	private final IListener listener = new com.renrilin.event.Listener(this);

	@Override
	protected void startUp() throws Exception {

		serviceConfig.getConfig().javaMemoryHeapMax.addListener(listener, ServiceConfig.Events.JavaMemoryHeapMaxEvent.class);
	}

	@Override
	protected void shutDown() throws Exception {

	}

	public void handleEvent(ServiceConfig.Events.JavaMemoryHeapMaxEvent event) {

		boolean restart = launchScriptUpdater.updateLaunchScript();
		if (restart) {
			// The restart goes through the authorizer's runAsync, so the event handler does not
			// call the restart itself.
			authorizer.runAsync(lifecycle::restart);
		}
	}
}
