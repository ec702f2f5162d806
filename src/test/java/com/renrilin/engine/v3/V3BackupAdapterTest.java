/*
 * Starts a full service in a temporary folder, authorizes it and adds a backup set. It then runs a
 * command on the service runtime whose only job is to return the injected adapter. The adapter
 * must return the same config object for the set's id and nothing for any other id.
 */
package com.renrilin.engine.v3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.google.inject.Inject;
import com.ixlatra.common.license.CPLicense;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ServiceTestFolder;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.service.ApiClientCmd;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The v3 engine's backup layer adapter, as the authorized injector of a started and authorized service gives it,
 * reads the service's backup manager.
 */
public class V3BackupAdapterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** An API command answering the adapter the runtime injects. */
	static class GetAdapterCmd extends ApiClientCmd<IBackupLayerAdapter> {
		/**
		 * Filled in by the runtime when the command runs; exec only returns it.
		 */
		@Inject
		IBackupLayerAdapter adapter;

		@Override
		public IBackupLayerAdapter exec() {
			return adapter;
		}
	}

	@After
	public void stopService() {
		// Runs even when the test fails; the data folder property is cleared so that later tests
		// do not see it.
		CPService.stop();
		System.clearProperty("c42.app.commonDataFolder");
	}

	@Test(timeout = 120000)
	public void findsTheServiceBackupSetById() throws Exception {
		ServiceTestFolder.use(tmp.getRoot());
		final CPService service = new CPService();
		service.start();
		service.authorize(0, new CPLicense(), new DataKey(), new DataKey(), null, "secret", true, null, null);
		final BackupSetConfig docs = service.getBackupController().getConfig().backupSets.addNewBackupSet("docs");

		final IBackupLayerAdapter adapter = service.getRuntime().run(new GetAdapterCmd());
		// assertSame, not equals: the adapter returns the service's own config object.
		assertSame(docs, adapter.getBackupSetConfigById(docs.getId()).get());
		// One past the new set's id matches no set, so the Optional is empty.
		assertFalse(adapter.getBackupSetConfigById(docs.getId() + 1).isPresent());
	}
}
