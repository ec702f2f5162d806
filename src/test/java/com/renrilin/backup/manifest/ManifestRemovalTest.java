/*
 * Checks that manifest removal acts only on folders whose name ends in digits. A soft delete
 * renames such a folder beside itself with the code in its new name, a hard delete removes it, and
 * any other name is left in place.
 */
package com.renrilin.backup.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ManifestRemovalTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** main removes "testmanifest", which fails the numeric-suffix check, so nothing is touched. */
	@Test
	public void mainRuns() {
		File cwdManifest = new File("testmanifest");
		assertFalse(cwdManifest.exists());
		ManifestRemoval.main(new String[0]);
		assertFalse(cwdManifest.exists());
	}

	@Test
	public void softDeleteMovesNumberedArchiveAndHardDeleteRemovesIt() throws Exception {
		// The folder name 42 supplies the numeric suffix that removeManifest requires, and the
		// file written inside it must survive the move.
		File archive = tmp.newFolder("42");
		Files.write(new File(archive, "cpfmf").toPath(), new byte[] { 1, 2, 3 });
		ManifestRemoval.removeManifest(archive.getPath(), SoftDeleteCode.OLDKEY, true);
		assertFalse(archive.exists());
		// The moved folder's name starts with the old name and the code, so this prefix filter
		// finds exactly one match.
		File[] moved = tmp.getRoot().listFiles((d, n) -> n.startsWith("42.OLDKEY."));
		assertEquals(1, moved.length);
		assertTrue(new File(moved[0], "cpfmf").isFile());

		File other = tmp.newFolder("43");
		ManifestRemoval.removeManifest(other.getPath(), false, true);
		assertFalse(other.exists());
	}

	@Test
	public void pathWithoutNumericSuffixIsLeftAlone() throws Exception {
		File notArchive = tmp.newFolder("42a");
		ManifestRemoval.removeManifest(notArchive.getPath(), null, true);
		assertTrue(notArchive.exists());
	}
}
