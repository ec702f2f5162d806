/*
 * Starts and authorizes a full service, registers the test object on the service event bus, and
 * runs the notify command for destination 42 on the service runtime. The subscriber method
 * collects each BackupV3ReadyEvent's destination, so the test can check that exactly one event for
 * 42 arrived.
 */
package com.renrilin.engine.v3.command;

import static org.junit.Assert.assertEquals;

import com.google.common.eventbus.Subscribe;
import com.ixlatra.common.license.CPLicense;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ServiceTestFolder;
import com.renrilin.backup.DataKey;
import com.renrilin.engine.v3.event.BackupV3ReadyEvent;
import com.renrilin.keys.DestinationGuid;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The engine command that a destination is ready, run on the runtime of a started and authorized service, reaches the
 * service's event bus, where the engine's session and data pipe services listen for it.
 */
public class NotifyDestinationBackupReadyCmdTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Filled by onBackupReady and compared right after run returns, so the event must be delivered
	 * before the command finishes.
	 */
	private final List<DestinationGuid> ready = new ArrayList<>();

	@Subscribe
	public void onBackupReady(BackupV3ReadyEvent event) {
		ready.add(event.getDestinationGuid());
	}

	@After
	public void stopService() {
		CPService.stop();
		System.clearProperty("c42.app.commonDataFolder");
	}

	@Test(timeout = 120000)
	public void theReadyDestinationReachesTheEngine() throws Exception {
		ServiceTestFolder.use(tmp.getRoot());
		final CPService service = new CPService();
		service.start();
		service.authorize(0, new CPLicense(), new DataKey(), new DataKey(), null, "secret", true, null, null);
		// Registered after authorize, so only events posted from here on are collected.
		service.getEventBus().register(this);

		service.getRuntime().run(new NotifyDestinationBackupReadyCmd(DestinationGuid.of(42L)));
		assertEquals(List.of(DestinationGuid.of(42L)), ready);
	}
}
