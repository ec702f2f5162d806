package com.renrilin.engine.v3.datapipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Scopes;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.IdentityInfo;
import com.ixlatra.service.model.IDataKeyStorage;
import com.ixlatra.stub.dis.DataIngestStandIn;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.engine.v3.IForensicsSettingsService;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.V3EngineModule;
import com.renrilin.engine.v3.datasession.BackupSessionStateService;
import com.renrilin.engine.v3.datasession.ForensicsSession;
import com.renrilin.engine.v3.datasession.ForensicsSessionId;
import com.renrilin.engine.v3.datasession.RunnerResult;
import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator.DataPipeResult;
import com.renrilin.engine.v3.fileactivity.EventTypeDecoratedFileActivityEvent;
import com.renrilin.engine.v3.fileactivity.FileActivityEventType;
import com.renrilin.engine.v3.forensics.ForensicsFileActivityEvent;
import com.renrilin.engine.v3.forensics.ForensicsRunner;
import com.renrilin.engine.v3.forensics.localstorage.IForensicsLocalStorageService;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.plan.PlanData;
import com.renrilin.forensics.FileForensicsConstants;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.messaging.peer.IPeerLayer;
import com.renrilin.plan.IPlanArchiveSpecProvider;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.rest.RestRequester;
import com.renrilin.rest.RestRequesterFactory;
import com.renrilin.securitycenter.device.FileActivity;
import com.renrilin.service.AbstractUniversalModule;
import com.renrilin.service.AuthScope;
import com.renrilin.service.ClientRuntimeService;
import com.renrilin.service.peer.PeerConnectInfo;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.setting.SettingDefinition;
import com.renrilin.transport.FileType;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A file's forensics activity goes through the engine's forensics data pipe to the data ingest service: the forensics
 * session keeps the event in its LevelDB queue, the runner takes it through the pipe that DataPipeService makes
 * (extraction on the data extraction service's threads, the forensics task handler's batch, the stored report) and
 * the report reaches the ingest stand-in.
 */
public class ForensicsDataPipeTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final Map<String, String> settings = new ConcurrentHashMap<>();
	private ClientRuntimeService runtime;
	private DataIngestStandIn dis;
	private DataPipeService dataPipes;
	private BackupSessionStateService backupSessions;

	/** The plan network: no plan backs up with the v3 engine, no storage is ready (the forensics pipe needs none). */
	static class NoPlans extends AbstractIdleService implements IPlanNetworkService {
		@Override
		protected void startUp() {
		}

		@Override
		protected void shutDown() {
		}

		@Override
		public boolean isNetworkUsingV3() {
			return false;
		}

		@Override
		public Set<PlanUid> getAllPlanUids() {
			return Collections.emptySet();
		}

		@Override
		public Optional<PlanUid> getDefaultPlanUid() {
			return Optional.empty();
		}

		@Override
		public Optional<PlanData> getPlanData(PlanUid planUid) {
			return Optional.empty();
		}

		@Override
		public boolean savePlanData(PlanData planData) {
			return false;
		}

		@Override
		public Set<DestinationGuid> getDestinationsForPlan(PlanUid planUid) {
			return Collections.emptySet();
		}

		@Override
		public Set<PeerConnectInfo> getReadyStorage() {
			return Collections.emptySet();
		}
	}

	@Before
	public void setUp() throws Exception {
		System.setProperty("c42.app.commonDataFolder", temp.newFolder("library").getPath());
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		dis = new DataIngestStandIn(port);
		settings.put(FileForensicsConstants.DATA_INGEST_SERVICE_LOCATION.getName(), "http://127.0.0.1:" + port);
		settings.put(FileForensicsConstants.DIS_REPORT_DELAY.getName(), "100");
	}

	@After
	public void tearDown() {
		if (dataPipes != null) {
			dataPipes.stopAsync().awaitTerminated();
			backupSessions.stopAsync().awaitTerminated();
		}
		if (runtime != null) {
			runtime.stop();
		}
		dis.stop();
		System.clearProperty("c42.app.commonDataFolder");
	}

	private Injector startEngine() {
		runtime = new ClientRuntimeService();
		ISettingsManager settingsManager = new ISettingsManager() {
			@Override
			public <T> T getGeneralSetting(SettingDefinition<T> setting) {
				return setting.getValue(settings.get(setting.getName()));
			}
		};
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
		runtime.start(injector);
		NoPlans network = new NoPlans();
		network.startAsync().awaitRunning();
		Injector engine = injector.createChildInjector(new AbstractModule() {
			@Override
			protected void configure() {
				bindScope(AuthScope.class, Scopes.SINGLETON);
				bind(IPlanNetworkService.class).toInstance(network);
				bind(IPeerLayer.class).toInstance(() -> null);
				bind(IPlanArchiveSpecProvider.class).toInstance(
						planUid -> new PlanArchiveSpec(null, BackupCiphers.getCipherCodeEnterprise(), 1));
			}
		}, new V3EngineModule());
		runtime.authorized(engine);
		backupSessions = engine.getInstance(BackupSessionStateService.class);
		backupSessions.startAsync().awaitRunning();
		dataPipes = engine.getInstance(DataPipeService.class);
		dataPipes.startAsync().awaitRunning();
		return engine;
	}

	@Test
	public void fileActivityReachesTheIngestServiceThroughTheForensicsPipe() throws Exception {
		Injector engine = startEngine();
		IForensicsLocalStorageService storage = engine.getInstance(IForensicsLocalStorageService.class);
		assertTrue(storage.ensureInitialized());
		PlanUid forensicsPlan = storage.getForensicsPlanUid().get();
		ForensicsSessionId sessionId = new ForensicsSessionId(forensicsPlan, DestinationGuid.of(77L));
		ForensicsRunner runner = new ForensicsRunner(dataPipes, storage);
		ForensicsSession session = new ForensicsSession(sessionId, engine.getInstance(IForensicsSettingsService.class),
				storage, engine.getInstance(ILocalStorageService.class), Optional.empty(), Optional.empty(),
				Optional.empty(), runner);

		File file = temp.newFile("report.txt");
		Files.write(file.toPath(), "quarterly numbers".getBytes("UTF-8"));
		assertTrue(session.enqueue(new EventTypeDecoratedFileActivityEvent(file.getPath(), FileType.FILE,
				file.lastModified(), file.length(), false, false, Collections.emptySet(), FileActivityEventType.CREATED)));

		RunnerResult.Builder result = new RunnerResult.Builder();
		runner.performForensicsOperations(session, result);
		assertEquals(1, result.build().getCount(DataPipeResult.SUCCESS));

		long end = System.currentTimeMillis() + 15000;
		while (dis.getReports().isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(1, dis.getReports().size());
		FileActivity sent = (FileActivity) dis.getReports().values().iterator().next().events().get(0);
		assertEquals(file.getPath(), sent.filePath());
		assertEquals("CREATED", sent.eventType());
		session.tearDown();
	}

	@Test
	public void aTransactionHandedInAgainAfterItFailedIsNotWaitedFor() throws Exception {
		Injector engine = startEngine();
		IForensicsLocalStorageService storage = engine.getInstance(IForensicsLocalStorageService.class);
		assertTrue(storage.ensureInitialized());
		ForensicsSessionId sessionId = new ForensicsSessionId(storage.getForensicsPlanUid().get(), DestinationGuid.of(77L));
		ForensicsDataPipe pipe = dataPipes.ensureForensicsPipe().get();
		File file = temp.newFile("notes.txt");
		ForensicsFileActivityEvent event = new ForensicsFileActivityEvent(file.getPath(), FileType.FILE,
				file.lastModified(), file.length(), Collections.emptyList(), Optional.empty());
		ForensicsDataPipeTransaction txn = pipe.createTransaction(sessionId, Optional.of(event));
		pipe.processEvent(txn, event, null, () -> {
		});
		assertTrue(pipe.cancelAllTransactions(sessionId)); // it has ended (failed, if it had not completed yet)
		assertNotEquals(ADataPipeTransaction.State.STARTED, txn.getTransactionState());

		pipe.processEvent(txn, event, null, () -> {
		});
		Thread waiter = new Thread(() -> pipe.awaitComplete(sessionId));
		waiter.setDaemon(true);
		waiter.start();
		waiter.join(5000);
		assertFalse("nothing is pending in the session", waiter.isAlive());
	}
}
