/*
 * Fills the upgrade folder with an empty jar one version below the running one and a jar for the
 * next version, zipped from an upgrade.properties and an upgrade.sh. It then types test.upgrade
 * and checks the result: the markers, the unpacked folder, upgradeVersion in the config, the older
 * jar removed under keep=1, and the UI port refusing connections. testUpgradeCleanup runs after
 * the start and again in @After, so markers from another run never count.
 */
package com.ixlatra.service.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CpsFolders;
import com.ixlatra.service.ServiceTestFolder;
import com.renrilin.io.FileUtility;

/**
 * `test.upgrade` typed into the started service: it leaves its markers, PatchManager unpacks the next patch jar of the
 * upgrade folder and runs its command there (a script of the jar, which marks the test upgrade complete), keeps only
 * the latest `keep` versions, and the service stops for the patch.
 */
public class UpgradeCommandTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void stopService() {
		CPService.stop();
		UpgradeCommand.testUpgradeCleanup();
		System.clearProperty("c42.app.commonDataFolder");
	}

	@Test
	public void testUpgradeInstallsTheNextPatchAndStopsTheService() throws Exception {
		ServiceTestFolder.use(tmp.getRoot());
		final CPService service = new CPService();
		service.start();
		// Clears markers left by an earlier run, so the two marker checks below reflect only this
		// command.
		UpgradeCommand.testUpgradeCleanup();
		final File upgrade = CpsFolders.CpsFoldersConfig.UPGRADE.getValue().toFile();
		upgrade.mkdirs();
		service.getConfig().servicePeer.upgradePath.setValue(upgrade.getPath());
		// Jar names are version numbers: with a running version of 100, the patch is 101.jar and
		// the older jar 99.jar.
		final long version = CPVersion.getVersion() + 1;
		final File older = new File(upgrade, (CPVersion.getVersion() - 1) + ".jar");
		Files.write(older.toPath(), new byte[0]);
		final File props = tmp.newFile("upgrade.properties");
		Files.write(props.toPath(), List.of("command=sh upgrade.sh", "keep=1"));
		final File script = tmp.newFile("upgrade.sh");
		Files.write(script.toPath(), List.of("touch ../../test_upgrade_complete"));
		FileUtility.zip(new File[] { props, script }, new File(upgrade, version + ".jar"));

		final List<CommandResult> results = service.getCommandExecutor().runAll("test.upgrade");
		assertEquals(1, results.size());
		assertTrue(results.get(0).isSuccess());
		assertTrue(UpgradeCommand.isUpgradeInitiated());
		assertTrue(UpgradeCommand.isUpgradedSuccessfully());
		// Only the next version's entries match: its jar and the folder it was unpacked into, 2 in
		// all.
		final File[] unpacked = upgrade.listFiles((dir, name) -> name.startsWith(version + "."));
		assertEquals(2, unpacked.length); // the jar and its folder
		assertEquals(Long.valueOf(version), service.getConfig().servicePeer.upgradeVersion.getValue());
		assertFalse(older.exists());
		// A connect within 2 seconds means the service still runs and fails the test. An
		// IOException means the port is closed, and the AssertionError, not being an IOException,
		// passes through the catch.
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", service.getConfig().serviceUI.servicePort.getValue()), 2000);
			throw new AssertionError("the service still answers");
		} catch (IOException stopped) {
			// the UI port closed: the service stopped for the patch
		}
	}
}
