/*
 * Builds the shared block verification procedure from an agent manifest, taking its block manifest
 * and transaction log and using the manifest's text as its label.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.manifest.AgentManifest;
import com.renrilin.io.Control;

public class ClientVerifyBlocksProcedure extends VerifyBlocksProcedure {

    public ClientVerifyBlocksProcedure(boolean isSourceManifest, AgentManifest manifest, Control control, float blockCacheLoadFactor) {
        super(isSourceManifest, manifest.getBlockManifest(), manifest.getTxLog(), control, blockCacheLoadFactor, manifest.toString());
    }

}
