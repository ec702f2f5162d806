/*
 * Writes the prefer-IPv4 Java option into the launch script, or removes it.
 */
package com.renrilin.service.dscp;

import com.renrilin.javaoptions.JavaOptionUpdater;
import com.renrilin.service.ApiClientCmd;

import javax.inject.Inject;

/**
 * Sets whether the service's JVM prefers IPv4: the launch script gets java.net.preferIPv4Stack=true, or loses the
 * option. It takes effect at the next start.
 */
public class PreferIP4UpdateApiCmd extends ApiClientCmd<Void> {

	@Inject private JavaOptionUpdater updater;

	private final boolean preferIP4;

	public PreferIP4UpdateApiCmd(boolean preferIP4) {
		this.preferIP4 = preferIP4;
	}

	@Override
	public Void exec() {
		if (preferIP4) {
			updater.setOption(JavaOptionUpdater.Option.PREFER_IP4, "true");
		} else {
			// Turning the preference off removes the option instead of writing "false", so the
			// JVM's default applies and the get command reads false.
			updater.removeOption(JavaOptionUpdater.Option.PREFER_IP4);
		}
		return null;
	}
}
