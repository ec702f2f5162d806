/*
 * An AgentManifest bound to a TargetManifestManager, adding no behavior of its own.
 */
package com.renrilin.backup.manifest.target;

import com.renrilin.backup.manifest.AgentManifest;

public class TargetManifest extends AgentManifest
{
	public TargetManifest(final TargetManifestManager manifestManager)
	{
		super(manifestManager);
	}
}
