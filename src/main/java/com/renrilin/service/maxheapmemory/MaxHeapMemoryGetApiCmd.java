/*
 * Returns the configured max heap setting, with a null setting turned into an empty Optional
 * instead of null.
 */
package com.renrilin.service.maxheapmemory;

import com.ixlatra.service.IServiceConfig;
import com.renrilin.service.ApiClientCmd;

import java.util.Optional;

import javax.inject.Inject;

/**
 * The configured max heap of the service, empty when none is configured.
 */
public class MaxHeapMemoryGetApiCmd extends ApiClientCmd<Optional<String>> {

	@Inject private IServiceConfig serviceConfig;

	@Override
	public Optional<String> exec() {
		return Optional.ofNullable(serviceConfig.getConfig().javaMemoryHeapMax.getValue());
	}
}
