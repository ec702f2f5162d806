package com.renrilin.service.license;

/**
 * Answers from the licence the service holds.
 */
public interface ILicenseProvider {

	/** True when the licence grants the security tools. */
	boolean hasSecurityToolsPermission();
}
