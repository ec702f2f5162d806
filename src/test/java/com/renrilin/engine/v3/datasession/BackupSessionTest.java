package com.renrilin.engine.v3.datasession;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import com.ixlatra.stub.storage.StorageStandIn;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.BackupCiphers.CipherCode;
import com.renrilin.dataextraction.BlockDataTransformResult;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.V3EngineModule;
import com.renrilin.engine.v3.command.BackupSessionForceRecoveryCmd;
import com.renrilin.engine.v3.command.PauseBackupsForDestinationCmd;
import com.renrilin.engine.v3.command.ResumeBackupSessionCmd;
import com.renrilin.engine.v3.datapipe.DataPipeService;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.messages.TransportBlock;
import com.renrilin.engine.v3.plan.PlanData;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.peer.IPeerLayer;
import com.renrilin.peer.Peer;
import com.renrilin.peer.PeerFactory;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.RemotePeer;
import com.renrilin.plan.IPlanArchiveSpecProvider;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.rest.RestRequester;
import com.renrilin.rest.RestRequesterFactory;
import com.renrilin.service.AbstractUniversalModule;
import com.renrilin.service.AuthScope;
import com.renrilin.service.ClientRuntimeService;
import com.renrilin.service.peer.PeerConnectInfo;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.setting.SettingDefinition;
import com.renrilin.transport.FileType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.zip.Inflater;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A backup session takes a changed file through its destination's backup data pipe to the storage stand-in: the
 * controller makes and schedules the plan's session, the session keeps the event in its LevelDB queue, DataPipeService
 * makes the pipe for the ready storage peer, the file
 * is extracted, cut into blocks, compressed and encrypted with the plan's key, batched by the send task handler and
 * sent over the project's peer layer; the stand-in holds blocks that decrypt to the file, and its version.
 */
public class BackupSessionTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private static final long STORAGE_GUID = 2001L;
	private final PlanUid plan = PlanUid.of(7L);
	private final DestinationGuid destination = DestinationGuid.of(STORAGE_GUID);
	private final byte[] rawKey = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
	/**
	 * Each call returns a copy of rawKey, so cipher code cannot change the key that the test later
	 * uses to decrypt.
	 */
	private final IArchiveKey key = () -> rawKey.clone();
	private ClientRuntimeService runtime;
	private StorageStandIn storage;
	private Peer client;
	private DataPipeService dataPipes;
	private BackupSessionStateService sessions;
	private BackupSessionControllerService controller;

	/** The plan network: one plan backing up to the stand-in's destination, whose storage is ready. */
	class OnePlan extends AbstractIdleService implements IPlanNetworkService {
		@Override
		protected void startUp() {
		}

		@Override
		protected void shutDown() {
		}

		@Override
		public boolean isNetworkUsingV3() {
			return true;
		}

		@Override
		public Set<PlanUid> getAllPlanUids() {
			return Collections.singleton(plan);
		}

		@Override
		public Optional<PlanUid> getDefaultPlanUid() {
			return Optional.of(plan);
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
			return Collections.singleton(destination);
		}

		@Override
		public Set<PeerConnectInfo> getReadyStorage() {
			// This single ready storage entry is why DataPipeService builds a pipe for the
			// destination, which the first test asserts right after start.
			return Collections.singleton(new PeerConnectInfo(STORAGE_GUID, false, destination));
		}
	}

	private static int freePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	@Before
	public void setUp() throws Exception {
		System.setProperty("c42.app.commonDataFolder", temp.newFolder("library").getPath());
		// The send task handler's batch delay is shortened before the engine starts; tearDown
		// clears it again.
		System.setProperty("c42.engine.sendtaskhandler.batch.delay", "100");
		storage = new StorageStandIn(STORAGE_GUID, freePort());
		// Peer GUID 42 matches the IdentityInfo(42L) bound in startEngine.
		client = PeerFactory.getInstance().create(42L);
		client.listen(new PeerLocation(42L, new Location("127.0.0.1", freePort())));
		RemotePeer toStorage = client.getPeerGroup().connectPeer(storage.getLocation(), storage.getLocation(), null);
		long end = System.currentTimeMillis() + 15000;
		// setUp waits up to 15 seconds for the connection and fails right away if the storage peer
		// never connects.
		while (!toStorage.isConnected() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(toStorage.isConnected());
	}

	@After
	public void tearDown() {
		if (dataPipes != null) {
			controller.stopAsync().awaitTerminated();
			dataPipes.stopAsync().awaitTerminated();
			sessions.stopAsync().awaitTerminated();
		}
		if (runtime != null) {
			runtime.stop();
		}
		client.close();
		storage.stop();
		System.clearProperty("c42.app.commonDataFolder");
		System.clearProperty("c42.engine.sendtaskhandler.batch.delay");
	}

	private Injector startEngine() {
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
						// Every setting takes its definition's default value.
						return setting.getDefaultValue();
					}
				});
				bind(IServiceConfig.class).toInstance(ServiceConfig::new);
			}
		});
		runtime.start(injector);
		OnePlan network = new OnePlan();
		network.startAsync().awaitRunning();
		Injector engine = injector.createChildInjector(new AbstractModule() {
			@Override
			protected void configure() {
				bindScope(AuthScope.class, Scopes.SINGLETON);
				bind(IPlanNetworkService.class).toInstance(network);
				bind(IPeerLayer.class).toInstance(client::getPeerGroup);
				// Every plan gets the same key and cipher that the first test uses to decrypt the
				// stored blocks.
				bind(IPlanArchiveSpecProvider.class).toInstance(planUid -> new PlanArchiveSpec(key, CipherCode.BLOWFISH_448, 1));
			}
		}, new V3EngineModule());
		// Authorization comes before fetching services, and sessions start before the data pipes
		// and the controller.
		runtime.authorized(engine);
		sessions = engine.getInstance(BackupSessionStateService.class);
		sessions.startAsync().awaitRunning();
		dataPipes = engine.getInstance(DataPipeService.class);
		dataPipes.startAsync().awaitRunning();
		controller = engine.getInstance(BackupSessionControllerService.class);
		controller.startAsync().awaitRunning();
		return engine;
	}

	@Test
	public void changedFileReachesTheStorageThroughTheBackupDataPipe() throws Exception {
		Injector engine = startEngine();
		assertTrue("the ready storage got its pipe", dataPipes.getDataPipe(destination).isPresent());
		BackupSessionId id = new BackupSessionId(plan, destination);
		// the controller made the plan's session for the destination and scheduled its first run (nothing to send)
		BackupSession session = sessions.getBackupSession(id).get();
		long end = System.currentTimeMillis() + 15000;
		// The loop leaves only when the first run has completed and the next run is more than a
		// minute away, or after 15 seconds.
		while ((session.getBackupSessionStats().getLastCompletedBackupTimestamp() <= 0
				|| session.getScheduledExecutionTimestamp() <= System.currentTimeMillis() + 60_000L) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue("first run completed", session.getBackupSessionStats().getLastCompletedBackupTimestamp() > 0);
		assertTrue("next run in the plan's interval", session.getScheduledExecutionTimestamp() > System.currentTimeMillis() + 60_000L);

		File file = temp.newFile("notes.txt");
		byte[] content = new byte[200_000];
		new Random(5).nextBytes(content);
		Files.write(file.toPath(), content);
		// enqueue stores the event in the session's queue, and startNow runs the session without
		// waiting for its schedule.
		assertTrue(session.enqueue(new FileActivityEvent(file.getPath(), FileType.FILE, file.lastModified(), content.length)));
		session.startNow();

		FileId fileId = FileId.getFileId(plan, file.getPath());
		end = System.currentTimeMillis() + 15000;
		while (!storage.getFiles().containsKey(fileId) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		StorageStandIn.StoredFile stored = storage.getFiles().get(fileId);
		assertNotNull("the file's version reached the storage", stored);
		assertEquals(content.length, stored.getVersion().getSourceLength());

		// the content blocks, decrypted with the plan's key and inflated where compressed, are the file
		PlanArchiveSpec spec = new PlanArchiveSpec(key, CipherCode.BLOWFISH_448, 1);
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (TransportBlock block : stored.getBlocks()) {
			// Metadata blocks are skipped, so only content bytes are joined.
			if (block.getTransportBlockMetadata().isMetadata()) {
				continue;
			}
			byte[] plain = spec.getBackupCiphers().getCipherPair(CipherCode.BLOWFISH_448).decrypt(block.getData());
			// A block flagged as deflated is inflated into a buffer of its source length; other
			// blocks are used just as they decrypt.
			if (block.getTransportBlockMetadata().getCompressionCode() == BlockDataTransformResult.COMPRESSION_DEFLATE) {
				Inflater inflater = new Inflater();
				inflater.setInput(plain);
				byte[] out = new byte[(int) block.getTransportBlockMetadata().getSourceLength()];
				inflater.inflate(out);
				inflater.end();
				plain = out;
			}
			joined.write(plain);
		}
		assertArrayEquals(content, joined.toByteArray());
		// the event has left the session's queue
		assertTrue(engine.getInstance(ILocalStorageService.class).backupSessionFileActivityPeek(id).get()
				instanceof com.renrilin.engine.v3.localstorage.leveldb.BackupSessionFileActivityQueue.FinishedFilesEvent);
	}

	/**
	 * BackupClientV3's engine commands on the client runtime: pausing the destination's sessions moves the scheduled
	 * run out of reach and reports no run active, a forced recovery puts the session in recovery, and resuming takes it
	 * out of both and schedules its next run in the plan's interval again.
	 */
	@Test
	public void pauseThenResumeMovesTheScheduledRun() throws Exception {
		startEngine();
		BackupSession session = sessions.getBackupSession(new BackupSessionId(plan, destination)).get();
		long end = System.currentTimeMillis() + 15000;
		// On top of the first test's wait, this also requires isScheduled, since the test compares
		// the scheduled time later.
		while ((session.getBackupSessionStats().getLastCompletedBackupTimestamp() <= 0 || !session.isScheduled()
				|| session.getScheduledExecutionTimestamp() <= System.currentTimeMillis() + 60_000L) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		// The in-interval time is kept so the test can check that resume brings the schedule back
		// to it.
		long inInterval = session.getScheduledExecutionTimestamp();
		assertTrue("first run completed, next one in the plan's interval", inInterval > System.currentTimeMillis() + 60_000L);

		assertTrue("no run active", runtime.run(new PauseBackupsForDestinationCmd(destination)));
		assertTrue(session.isPaused());
		// A scheduled time more than a year ahead counts as out of reach.
		assertTrue("the scheduled run is out of reach", session.getScheduledExecutionTimestamp() > System.currentTimeMillis() + 365L * 24 * 3600_000L);
		assertTrue(runtime.run(new BackupSessionForceRecoveryCmd(destination)));
		assertTrue(session.isInRecovery());

		// The result of resume is not checked; only the session's state afterwards is.
		runtime.run(new ResumeBackupSessionCmd(destination));
		assertFalse(session.isPaused());
		assertFalse(session.isInRecovery());
		assertTrue(session.isScheduled());
		// Resume must reschedule within 2 seconds of the time that was in place before the pause.
		assertEquals(inInterval, session.getScheduledExecutionTimestamp(), 2000L);
	}
}
