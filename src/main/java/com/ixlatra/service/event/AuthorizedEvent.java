/*
 * Carries no data: its type alone marks the authorization, and toString names it.
 */
package com.ixlatra.service.event;

/**
 * Posted on the service's event bus once the authority has authorized this computer (its backup runs from then on).
 */
public class AuthorizedEvent {

	@Override
	public String toString() {
		return "AuthorizedEvent";
	}
}
