/*
 * Declares the engine's settings as static properties inside a nested property container, so they
 * are read through the property framework; the outer class cannot be instantiated and only groups
 * them.
 */
package com.renrilin.engine.v3;

import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;

import java.util.concurrent.TimeUnit;

/**
 * The V3 push engine's own settings.
 */
public final class V3PushEngine {

	private V3PushEngine() {
	}

	@PropertyContainer
	public static class Config {
		/**
		 * Counted in seconds; a change takes effect only after a restart.
		 */
		@Property(name = "v3.engine.stat.log.throttle", defaultValue = "60", requiresRestart = true)
		@PropertyDescription("Seconds between two log lines about the same invalid session statistic.")
		public static final TimeProperty V3_STAT_THROTTLE = TimeProperty.create(TimeUnit.SECONDS);
	}
}
