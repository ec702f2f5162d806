/*
 * Builds the local Computer once from the injected identity's GUID and returns that same instance
 * on every call.
 */
package com.renrilin.engine.v3;

import com.google.inject.Inject;
import com.ixlatra.common.Computer;
import com.ixlatra.service.IdentityInfo;

/**
 * This computer, as the engine names it to the servers it sends to.
 */
public class LocalIdentity {

	private final Computer localComputer;

	@Inject
	public LocalIdentity(IdentityInfo identityInfo) {
		this.localComputer = new Computer(identityInfo.getGuid());
	}

	public Computer getLocalComputer() {
		return localComputer;
	}
}
