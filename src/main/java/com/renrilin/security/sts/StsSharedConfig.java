/*
 * Declares the STS server's URL prefix as a property. Its empty default means no STS server is
 * configured.
 */
package com.renrilin.security.sts;

import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.StringProperty;

/**
 * Where the STS server is; blank means there is none (no AWS credentials are built).
 */
@PropertyContainer
public class StsSharedConfig {

	/**
	 * Marked as not needing a restart, so a changed value is not tied to restarting the process.
	 */
	@Property(name = "sts.url", defaultValue = "", requiresRestart = false)
	@PropertyDescription("The URL prefix of the STS server, e.g. https://host:port.")
	public static StringProperty STS_URL = StringProperty.create();
}
