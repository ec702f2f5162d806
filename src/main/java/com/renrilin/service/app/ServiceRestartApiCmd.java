/*
 * A command that asks the injected service lifecycle to restart the service and returns nothing.
 */
package com.renrilin.service.app;

import com.renrilin.service.ApiClientCmd;

import javax.inject.Inject;

/**
 * Restarts the service.
 */
public class ServiceRestartApiCmd extends ApiClientCmd<Void> {

	@Inject private IServiceLifecycle lifecycle;

	@Override
	public Void exec() {
		lifecycle.restart();
		return null;
	}
}
