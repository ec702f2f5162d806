package com.renrilin.backup.manifest.source;

import com.renrilin.backup.manifest.AgentManifest;

/**
 * This is the source manifest (on the source).
 */
public class SourceManifest extends AgentManifest {
    
    /**
     * Ties this manifest to the manager that creates and owns it.
     */
    public SourceManifest(SourceManifestManager mgr) {
        super(mgr);
    }
    
}
