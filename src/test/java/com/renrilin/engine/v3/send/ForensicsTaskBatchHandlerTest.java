package com.renrilin.engine.v3.send;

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
import com.ixlatra.stub.dis.DataIngestStandIn;
import com.renrilin.batcher.IBatch;
import com.renrilin.batcher.RelativeSizedBatchFactory;
import com.renrilin.engine.v3.IForensicsSettingsService;
import com.renrilin.engine.v3.LocalIdentity;
import com.renrilin.engine.v3.V3EngineModule;
import com.renrilin.engine.v3.datapipe.ADataPipeTransaction;
import com.renrilin.engine.v3.datapipe.ForensicsDataPipeTransaction;
import com.renrilin.engine.v3.datasession.ForensicsSessionId;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.fileactivity.FileActivityEventType;
import com.renrilin.engine.v3.forensics.FileEventSendTask;
import com.renrilin.engine.v3.forensics.ForensicsEvent;
import com.renrilin.engine.v3.forensics.ForensicsEvent.FileActivityEventOrigin;
import com.renrilin.engine.v3.forensics.ForensicsFileActivityEvent;
import com.renrilin.engine.v3.forensics.ForensicsTransformer;
import com.renrilin.engine.v3.forensics.localstorage.IForensicsLocalStorageService;
import com.renrilin.engine.v3.forensics.localstorage.leveldb.ForensicsOfflineStorageQueue.FinishedDataIngestServiceReport;
import com.renrilin.engine.v3.messages.AbstractSendTask;
import com.renrilin.forensics.FileForensicsConstants;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.net.Network;
import com.renrilin.rest.RestRequester;
import com.renrilin.rest.RestRequesterFactory;
import com.renrilin.securitycenter$.DeviceEventsAwsClient;
import com.renrilin.securitycenter.device.FileActivity;
import com.renrilin.securitycenter.stream.DeviceEventReport;
import com.renrilin.securitycenter.stream.EventLossReason;
import com.renrilin.securitycenter.stream.LostDeviceEventReport;
import com.renrilin.service.AbstractUniversalModule;
import com.renrilin.service.AuthScope;
import com.renrilin.service.ClientRuntimeService;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.setting.SettingDefinition;
import com.renrilin.sts.client.aws.AnonymousAWSCredentialsProvider;
import com.renrilin.transport.FileType;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Forensics reports reach the data ingest service: the engine's batch handler keeps each batch's report in the
 * forensics store (LevelDB) while the ingest stand-in is down, drops it as lost when the stored reports pass the
 * high watermark, and sends the lost-events report and the next report once the stand-in is up.
 */
public class ForensicsTaskBatchHandlerTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * A concurrent map, because settings may be read through the settings manager on the handler's
	 * threads while the test thread changes entries.
	 */
	private final Map<String, String> settings = new ConcurrentHashMap<>();
	private ClientRuntimeService runtime;
	private ForensicsTaskBatchHandler handler;
	private DataIngestStandIn dis;

	@Before
	public void setUp() throws Exception {
		System.setProperty("c42.app.commonDataFolder", temp.newFolder("library").getPath());
		// Set before the engine starts and cleared in tearDown, like the data folder property.
		System.setProperty("v3.forensics.dis.retransmission.wait", "1");
	}

	@After
	public void tearDown() {
		if (handler != null) {
			handler.tearDown();
		}
		if (runtime != null) {
			runtime.stop();
		}
		if (dis != null) {
			dis.stop();
		}
		System.clearProperty("c42.app.commonDataFolder");
		System.clearProperty("v3.forensics.dis.retransmission.wait");
	}

	private Injector startEngine() {
		runtime = new ClientRuntimeService();
		// Looks the setting's name up in the map on every call. A name the test never put passes
		// null to getValue.
		ISettingsManager settingsManager = new ISettingsManager() {
			@Override
			public <T> T getGeneralSetting(SettingDefinition<T> setting) {
				return setting.getValue(settings.get(setting.getName()));
			}
		};
		// The root injector binds fixed values: identity 42, data key storage that returns null,
		// the plain REST builder and the map-backed settings.
		Injector injector = Guice.createInjector(new AbstractUniversalModule(runtime) {
			@Override
			protected void configure() {
				super.configure();
				bind(EventBus.class).toInstance(new EventBus());
				bind(IdentityInfo.class).toInstance(new IdentityInfo(42L));
				bind(IDataKeyStorage.class).toInstance(() -> null);
				bind(RestRequesterFactory.class).toInstance(RestRequester::newBuilder);
				bind(ISettingsManager.class).toInstance(settingsManager);
				bind(IServiceConfig.class).toInstance(ServiceConfig::new);
			}
		});
		// The runtime starts on the root injector before the child engine injector exists. It is
		// then authorized with that child.
		runtime.start(injector);
		Injector engine = injector.createChildInjector(new AbstractModule() {
			@Override
			protected void configure() {
				// Binding AuthScope as singleton lets objects in that scope be shared across the
				// whole child injector.
				bindScope(AuthScope.class, Scopes.SINGLETON);
			}
		}, new V3EngineModule());
		runtime.authorized(engine);
		return engine;
	}

	/**
	 * Chains one ForensicsEvent per type onto a single event, with times starting at 1000. For
	 * example, CREATED then MODIFIED gives events at 1000 and 1001 in one report, which is the
	 * count of 2 checked as lost later. With no types the event stays null, and Optional.of then
	 * throws NullPointerException.
	 */
	private static IBatch<AbstractSendTask> batch(String path, FileActivityEventType... types) {
		ForensicsFileActivityEvent event = null;
		long time = 1000L;
		for (FileActivityEventType type : types) {
			ForensicsEvent e = new ForensicsEvent(time++, type, FileActivityEventOrigin.WATCH);
			event = event == null
					? new ForensicsFileActivityEvent(new FileActivityEvent(path, FileType.FILE, 500L, 7L), List.of(), Optional.empty(), e)
					: new ForensicsFileActivityEvent(event, e);
		}
		ADataPipeTransaction txn = new ForensicsDataPipeTransaction(new ForensicsSessionId(PlanUid.of(5L), DestinationGuid.of(6L)),
				Optional.of(event));
		// The transaction is started before the batch is handed over. The assertion after the
		// first send expects the handler to have completed it.
		txn.start();
		IBatch<AbstractSendTask> batch = new RelativeSizedBatchFactory<AbstractSendTask>().newBatch();
		batch.add(new FileEventSendTask(txn, event, null));
		return batch;
	}

	/**
	 * Checks the condition first, so it returns at once if already true. Otherwise it polls every
	 * 50 ms and fails the assertion once 15 seconds have passed.
	 */
	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	@Test
	public void reportsWaitForTheIngestServiceAndDroppedOnesAreReportedLost() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String address = "http://127.0.0.1:" + port;
		settings.put(FileForensicsConstants.DATA_INGEST_SERVICE_LOCATION.getName(), address);
		// A watermark of 0 MB puts any stored report above it, so the first report is dropped.
		settings.put(FileForensicsConstants.DISCARD_MB_HIGH_WATERMARK.getName(), "0");
		Injector engine = startEngine();
		IForensicsLocalStorageService storage = engine.getInstance(IForensicsLocalStorageService.class);
		IForensicsSettingsService forensicsSettings = engine.getInstance(IForensicsSettingsService.class);
		ExecutorService transmit = Executors.newSingleThreadExecutor();
		// The client targets the address the settings service reads from the map, the local port,
		// using anonymous credentials.
		handler = new ForensicsTaskBatchHandler(
				DeviceEventsAwsClient.builder(forensicsSettings.getDataIngestServiceAddress(), "us-east-1")
						.iamCredentials(new AnonymousAWSCredentialsProvider()).build(),
				engine.getInstance(LocalIdentity.class), forensicsSettings, storage, Optional.of(transmit),
				new DISTransmitUtil(), new ForensicsTransformer(new Network()), Optional.empty());

		// The service is down and the stored reports are above the high watermark (0 MB): the report is dropped and
		// its loss kept instead.
		IBatch<AbstractSendTask> dropped = batch("/docs/a.txt", FileActivityEventType.CREATED, FileActivityEventType.MODIFIED);
		handler.onBatchReady(dropped);
		// The batch's transaction is COMPLETED even though its report was dropped rather than
		// delivered.
		assertEquals(ADataPipeTransaction.State.COMPLETED, dropped.getBatchItems().get(0).getTransaction().getTransactionState());
		// The main queue's head being the FinishedDataIngestServiceReport marker means no report
		// is waiting there. Only the loss entry was kept.
		await("the dropped report's loss is stored", () -> storage.offlineLostStorageQueuePeek().isPresent()
				&& storage.offlineStorageQueuePeek().get() instanceof FinishedDataIngestServiceReport);

		// The service comes up: the loss and the next report reach it.
		settings.put(FileForensicsConstants.DISCARD_MB_HIGH_WATERMARK.getName(), "100");
		dis = new DataIngestStandIn(port);
		handler.onBatchReady(batch("/docs/b.txt", FileActivityEventType.DELETED));
		await("the report is sent", () -> dis.getReports().size() == 1);
		// The main queue returns to the marker once the sent report has been removed.
		await("the sent report leaves the store", () -> storage.offlineStorageQueuePeek().get() instanceof FinishedDataIngestServiceReport);

		DeviceEventReport sent = dis.getReports().values().iterator().next();
		// The single event of the only received report, read as a FileActivity.
		FileActivity activity = (FileActivity) sent.events().get(0);
		assertEquals("/docs/b.txt", activity.filePath());
		assertEquals("DELETED", activity.eventType());
		assertEquals(1, dis.getLostReports().size());
		LostDeviceEventReport lost = dis.getLostReports().get(0);
		assertEquals(Set.of(EventLossReason.DISCARDED), lost.reasons());
		// Two events, the CREATED and the MODIFIED that batch chained into the dropped report.
		assertEquals("the dropped report held two events", 2, lost.count());
		assertTrue("the sent loss leaves the store", !storage.offlineLostStorageQueuePeek().isPresent());
	}
}
