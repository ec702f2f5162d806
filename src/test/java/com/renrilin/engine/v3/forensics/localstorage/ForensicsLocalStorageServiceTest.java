/*
 * Checks that the forensics local storage service keeps queued file activity and offline reports
 * across a restart of the engine in the same library folder. start() stops any running runtime
 * before building a new one, and that is how the test restarts. Events are queued for the future,
 * made current by a flip, and after the restart are read back with peek and removed with remove;
 * offline and lost reports are stored and read back the same way.
 */
package com.renrilin.engine.v3.forensics.localstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Scopes;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.IdentityInfo;
import com.ixlatra.service.model.IDataKeyStorage;
import com.renrilin.engine.v3.V3EngineModule;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.fileactivity.FileActivityEventType;
import com.renrilin.engine.v3.forensics.DataIngestServiceReport;
import com.renrilin.engine.v3.forensics.ForensicsEvent;
import com.renrilin.engine.v3.forensics.ForensicsEvent.FileActivityEventOrigin;
import com.renrilin.engine.v3.forensics.ForensicsFileActivityEvent;
import com.renrilin.engine.v3.forensics.localstorage.leveldb.ForensicsFileActivityQueue.FinishedForensicsFileActivityEvent;
import com.renrilin.engine.v3.forensics.localstorage.leveldb.ForensicsOfflineStorageQueue.FinishedDataIngestServiceReport;
import com.renrilin.keys.PlanUid;
import com.renrilin.securitycenter.device.AgentStarted;
import com.renrilin.securitycenter.stream.DeviceEventReport;
import com.renrilin.securitycenter.stream.EventLossReason;
import com.renrilin.securitycenter.stream.LostDeviceEventReport;
import com.renrilin.rest.RestRequester;
import com.renrilin.rest.RestRequesterFactory;
import com.renrilin.service.AbstractUniversalModule;
import com.renrilin.service.AuthScope;
import com.renrilin.service.ClientRuntimeService;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.setting.SettingDefinition;
import com.renrilin.transport.FileType;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Forensics records file activity and reports offline: the engine's ForensicsLocalStorageService, started by the
 * client runtime from the V3 engine module, keeps them in its LevelDB store (Debian's libleveldb) across a restart.
 */
public class ForensicsLocalStorageServiceTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private ClientRuntimeService runtime;

	@Before
	public void setUp() throws Exception {
		// Both engine starts use this one folder, which is what lets the second start find the
		// first one's store.
		System.setProperty("c42.app.commonDataFolder", temp.newFolder("library").getPath());
	}

	@After
	public void tearDown() {
		if (runtime != null) {
			runtime.stop();
		}
		System.clearProperty("c42.app.commonDataFolder");
	}

	/**
	 * The previous runtime is stopped first, so its services and their store are shut down before
	 * the second runtime opens the same folder.
	 */
	private IForensicsLocalStorageService start() {
		if (runtime != null) {
			runtime.stop();
		}
		runtime = new ClientRuntimeService();
		Injector injector = Guice.createInjector(new AbstractUniversalModule(runtime) {
			@Override
			protected void configure() {
				super.configure();
				bind(EventBus.class).toInstance(new EventBus());
				bind(IdentityInfo.class).toInstance(new IdentityInfo(42L));
				bind(IDataKeyStorage.class).toInstance(() -> null);
				bind(RestRequesterFactory.class).toInstance(RestRequester::newBuilder);
				bind(ISettingsManager.class).toInstance(new ISettingsManager() {
					@Override
					public <T> T getGeneralSetting(SettingDefinition<T> setting) {
						return setting.getDefaultValue();
					}
				});
				bind(IServiceConfig.class).toInstance(ServiceConfig::new);
			}
		});
		runtime.start(injector);
		Injector engine = injector.createChildInjector(new AbstractModule() {
			@Override
			protected void configure() {
				bindScope(AuthScope.class, Scopes.SINGLETON);
			}
		}, new V3EngineModule());
		runtime.authorized(engine);
		return engine.getInstance(IForensicsLocalStorageService.class);
	}

	@Test
	public void fileActivityAndReportsAreKeptInLevelDbAcrossARestart() throws Exception {
		IForensicsLocalStorageService storage = start();
		// ensureInitialized must succeed before the forensics plan uid is read; the uid is kept to
		// compare with the one read after the restart.
		assertTrue(storage.ensureInitialized());
		PlanUid plan = storage.getForensicsPlanUid().get();
		assertTrue(new File(temp.getRoot(), "library/metadata/ldb_metadata").isDirectory());

		// a gets three events and b gets one; the numbers are plain test values.
		FileActivityEvent a = new FileActivityEvent("/docs/a.txt", FileType.FILE, 1000L, 10L);
		FileActivityEvent b = new FileActivityEvent("/docs/b.txt", FileType.FILE, 2000L, 20L);
		storage.fileActivityQueueEnqueueForFuture(a, new ForensicsEvent(1L, FileActivityEventType.MODIFIED, FileActivityEventOrigin.WATCH));
		storage.fileActivityQueueEnqueueForFuture(a, new ForensicsEvent(2L, FileActivityEventType.MODIFIED, FileActivityEventOrigin.WATCH));
		storage.fileActivityQueueEnqueueForFuture(a, new ForensicsEvent(3L, FileActivityEventType.DELETED, FileActivityEventOrigin.WATCH));
		storage.fileActivityQueueEnqueueForFuture(b, new ForensicsEvent(4L, FileActivityEventType.CREATED, FileActivityEventOrigin.SCAN));
		// Events queued for the future are not yet current, so peek returns the finished marker
		// rather than an event.
		assertTrue("nothing is current before the flip",
				storage.fileActivityQueuePeek().get() instanceof FinishedForensicsFileActivityEvent);
		// The flip makes the queued events current; everything after it must survive the restart.
		storage.fileActivityFlipQueues();

		DeviceEventReport sent = new DeviceEventReport("report-1",
				List.of(AgentStarted.from().instanceId("7").agentTimestamp(new Date(5000L)).version("1").create()));
		assertTrue(storage.offlineStorageAdd(DataIngestServiceReport.fromDeviceEventReport(sent)));
		assertTrue(storage.lostOfflineStorageAdd(new LostDeviceEventReport("report-0", "7", Set.of(EventLossReason.DISCARDED),
				new Date(100L), new Date(200L), 3)));

		// A second engine over the same folder; the plan uid must be the same one read before.
		storage = start();
		assertEquals(plan, storage.getForensicsPlanUid().get());

		ForensicsFileActivityEvent first = storage.fileActivityQueuePeek().get();
		assertEquals("/docs/a.txt", first.getFilePath());
		List<ForensicsEvent> events = first.getFileEvents();
		// a's three events come back as two: the two MODIFIED events merged into one with count 2,
		// followed by DELETED, in the order queued.
		assertEquals(2, events.size());
		assertEquals(FileActivityEventType.MODIFIED, events.get(0).getEventType());
		assertEquals("two modifications are one event of count 2", 2, events.get(0).getCount());
		assertEquals(FileActivityEventType.DELETED, events.get(1).getEventType());
		// Removing a leaves b, the scanned CREATED event, at the head of the queue.
		assertTrue(storage.fileActivityQueueRemove(first));
		assertEquals("/docs/b.txt", storage.fileActivityQueuePeek().get().getFilePath());

		DataIngestServiceReport stored = storage.offlineStorageQueuePeek().get();
		assertEquals("report-1", stored.getReportUid());
		assertEquals(1, stored.getNumEvents());
		assertEquals("7", ((AgentStarted) stored.toDeviceEventReport().get().events().get(0)).instanceId());
		// The lost report comes back with the count of 3 it was stored with.
		assertEquals(3, storage.offlineLostStorageQueuePeek().get().getLostDeviceEventReport().count());

		assertTrue(storage.offlineStorageRemove(stored));
		// After its only report is removed, the offline queue's peek returns the finished marker.
		assertTrue(storage.offlineStorageQueuePeek().get() instanceof FinishedDataIngestServiceReport);
	}
}
