package com.renrilin.backup.manifest.source

import com.renrilin.backup.manifest.AgentManifest

// Agent manifest for the source
class SourceManifest(mgr: SourceManifestManager) : AgentManifest(mgr) {
}
