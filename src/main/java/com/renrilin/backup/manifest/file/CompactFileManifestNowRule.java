/*
 * Compaction rule that asks for compaction on every check, whatever the manifest's state; toString
 * gives its simple class name.
 */
package com.renrilin.backup.manifest.file;

public class CompactFileManifestNowRule implements CompactFileManifestRule {

   @Override
	public boolean shouldCompact(final IFileManifest fileManifest) {
      return true;
   }

   @Override
	public String toString() {
      return getClass().getSimpleName();
   }

}
