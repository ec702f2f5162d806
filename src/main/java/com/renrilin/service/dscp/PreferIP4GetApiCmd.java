/*
 * Reads the prefer-IPv4 Java option from the launch script and answers it as a boolean.
 */
package com.renrilin.service.dscp;

import com.renrilin.javaoptions.JavaOptionUpdater;
import com.renrilin.service.ApiClientCmd;

import javax.inject.Inject;

/**
 * Whether the service's JVM is set to prefer IPv4 (java.net.preferIPv4Stack in the launch script).
 */
public class PreferIP4GetApiCmd extends ApiClientCmd<Boolean> {

	@Inject private JavaOptionUpdater updater;

	@Override
	public Boolean exec() {
		// An absent option reads as false, and so does any value other than "true", compared
		// ignoring case.
		return Boolean.parseBoolean(updater.getOption(JavaOptionUpdater.Option.PREFER_IP4).orElse("false"));
	}
}
