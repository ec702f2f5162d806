/*
 * Decides, for a given file manifest, whether it should be compacted now.
 */
package com.renrilin.backup.manifest.file;

import java.io.IOException;

public interface CompactFileManifestRule {

	boolean shouldCompact(IFileManifest fileManifest) throws IOException;

}
