/*
 * Checks that pruning local migration backups keeps only the newest one. CpsFolders is pointed at
 * three temporary folders, and three backup folders with USMT subfolders are made with different
 * ages. The test then runs the pruning and compares what is left in the backup path.
 */
package com.ixlatra.service.migration;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ixlatra.service.CpsFolders;

public class MigrationUtilServiceTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void pruningMakesRoomForTheNextBackupKeepingTheNewest() throws Exception {
		File commonData = temp.newFolder("data");
		CpsFolders.init(commonData.getPath(), temp.newFolder("log").getPath(), temp.newFolder("conf").toPath());
		MigrationUtilService service = new MigrationUtilService();
		long now = System.currentTimeMillis();
		for (int i = 1; i <= 3; i++) {
			File backup = new File(service.getBackupPath(), "usmt_" + i);
			new File(backup, "USMT").mkdirs();
			// The ages are (4 - i) minutes: usmt_1 is 3 minutes old, usmt_2 is 2 and usmt_3 is 1.
			// That makes usmt_3 the newest and the only one expected to remain.
			backup.setLastModified(now - (4 - i) * 60_000L);
		}

		service.pruneLocalMigFileVersions();

		String[] left = new File(service.getBackupPath()).list();
		Arrays.sort(left);
		assertArrayEquals(new String[] { "usmt_3" }, left);
	}
}
