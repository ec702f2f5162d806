/*
 * Runs SystemUpgrade.upgrade on a zip holding upgrade.properties and a shell script, with the
 * upgrade path system property pointing at a temp folder. The script writes its working folder to
 * trace.txt one level up, which shows where the zip was unpacked and run. The test also checks the
 * desired version and the script's permissions. The upgrade leaves a JVM-ending thread and a
 * static in-progress flag behind, so the test interrupts the thread, resets the flag by reflection
 * and restores the property.
 */
package com.ixlatra.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemUpgradeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void unzipsAndRunsTheUpgradeScript() throws Exception {
		File upgradePath = tmp.newFolder("upgrade");
		// The target is one past the current version, so the properties describe a step forward
		// from the running version.
		long toVersion = CPVersion.getVersion() + 1;
		File zip = tmp.newFile("upgrade.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			add(out, "upgrade.properties", "command=./upgrade.sh\nfromVersion=" + CPVersion.getVersion()
					+ "\ntoVersion=" + toVersion + "\n");
			add(out, "upgrade.sh", "#!/bin/sh\npwd > ../trace.txt\n");
		}
		// setProperty returns the previous value, which is kept so the finally block can restore
		// or clear it.
		String old = System.setProperty("c42.upgrade.path", upgradePath.getPath());
		try {
			SystemUpgrade.upgrade(zip);
			stopExitThread();

			File trace = new File(upgradePath, "trace.txt");
			assertTrue(trace.isFile());
			// Both paths are made canonical so that symbolic links in the temp path don't break
			// the comparison. The parent of the folder where the script ran must be upgradePath
			// itself.
			File ranIn = new File(new String(Files.readAllBytes(trace.toPath()), StandardCharsets.UTF_8).trim());
			assertEquals(upgradePath.getCanonicalFile(), ranIn.getParentFile().getCanonicalFile());
			assertEquals(toVersion, SystemUpgrade.getDesiredVersion());
			// the script it ran is executable, but no other user may change it
			assertFalse(Files.getPosixFilePermissions(new File(ranIn, "upgrade.sh").toPath())
					.contains(PosixFilePermission.OTHERS_WRITE));
		} finally {
			stopExitThread();
			// an upgrade stays in progress until its exit thread ends the JVM; stopped here, so the later tests see none
			java.lang.reflect.Field inProgress = SystemUpgrade.class.getDeclaredField("inProgress");
			inProgress.setAccessible(true);
			inProgress.setBoolean(null, false);
			if (old == null) {
				System.clearProperty("c42.upgrade.path");
			} else {
				System.setProperty("c42.upgrade.path", old);
			}
		}
	}

	private static void add(ZipOutputStream out, String name, String text) throws Exception {
		out.putNextEntry(new ZipEntry(name));
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.closeEntry();
	}

	/** The upgrade ends the JVM a second after the script started; the test must outlive it. */
	private static void stopExitThread() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof SystemUpgrade.ExitThread) {
				t.interrupt();
			}
		}
	}
}
