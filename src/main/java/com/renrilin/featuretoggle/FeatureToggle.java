/*
 * Each constant carries a default, and isEnabled rereads the system property on every call.
 */
package com.renrilin.featuretoggle;

/**
 * Features that can be switched on and off; the system property {@code c42.featuretoggle.<name>} (true/false)
 * sets one, else its default holds.
 */
public enum FeatureToggle {
	V3_PUSH_ENGINE(true);

	private final boolean enabledByDefault;

	FeatureToggle(boolean enabledByDefault) {
		this.enabledByDefault = enabledByDefault;
	}

	public boolean isEnabled() {
		String value = System.getProperty("c42.featuretoggle." + name());
		// A blank value counts as unset; any text other than true, in any case, reads as false.
		return value == null || value.trim().isEmpty() ? enabledByDefault : Boolean.parseBoolean(value.trim());
	}
}
