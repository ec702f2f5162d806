package com.renrilin.backup.manifest.target

import com.renrilin.backup.manifest.AgentManifest

/**
 * The target's backup manifest.
 */
class TargetManifest(mgr: TargetManifestManager) : AgentManifest(mgr)
