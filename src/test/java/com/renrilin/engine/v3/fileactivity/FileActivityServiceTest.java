/*
 * Runs the v3 engine end to end against a StorageStandIn reached over a real peer connection, and
 * checks that files written after the plan's first scan and first backup run arrive there intact.
 * setUp connects a client peer to the storage before any engine exists. startEngine builds a
 * parent injector for the runtime and a child injector with V3EngineModule, which binds OnePlan as
 * the plan network and the client's peer group as the peer layer. The test starts the engine
 * services one by one through start, which records them so tearDown can stop them in reverse. The
 * stored blocks are then decrypted and inflated with a spec built like the engine's and compared
 * byte for byte with what was written.
 */
package com.renrilin.engine.v3.fileactivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.Service;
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
import com.renrilin.engine.v3.ForensicsSessionService;
import com.renrilin.engine.v3.IForensicsSessionService;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.V3EngineModule;
import com.renrilin.engine.v3.datapipe.DataPipeService;
import com.renrilin.engine.v3.datasession.BackupSession;
import com.renrilin.engine.v3.datasession.BackupSessionControllerService;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.datasession.BackupSessionStateService;
import com.renrilin.engine.v3.event.BackupPlanScanV3StoppedEvent;
import com.renrilin.engine.v3.messages.TransportBlock;
import com.renrilin.engine.v3.plan.PlanData;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.PathV3;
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
import com.renrilin.utils.OsPatternList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.Inflater;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A file change the watcher sees reaches the storage: FileActivityService, with the engine's services as the engine
 * module joins them, watches the plan's folder (inotify on Linux), its handler hands the change to the plan's
 * backup session, whose run takes it through the backup data pipe (extracted, cut into blocks, compressed and
 * encrypted with the plan's key) to the storage stand-in. A new folder is watched and scanned, so a file made in it
 * at once gets there too; a change in the folder the plan deselects goes nowhere.
 */
public class FileActivityServiceTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * One value serves as the StorageStandIn's guid, the destination guid and the guid in
	 * getReadyStorage; they must agree so that the session for (plan, destination) sends to the
	 * peer the client connected to.
	 */
	private static final long STORAGE_GUID = 2002L;
	private final PlanUid plan = PlanUid.of(8L);
	private final DestinationGuid destination = DestinationGuid.of(STORAGE_GUID);
	private final byte[] rawKey = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
	/**
	 * Each call returns a fresh copy of rawKey, so a caller that changes the array it gets cannot
	 * alter the key the test later decrypts with.
	 */
	private final IArchiveKey key = () -> rawKey.clone();
	/**
	 * Services in the order start brought them up; tearDown reverses the list so the last one
	 * started is stopped first.
	 */
	private final List<Service> started = new ArrayList<>();
	private ClientRuntimeService runtime;
	private StorageStandIn storage;
	private Peer client;

	/** The plan network: one plan backing up the folder to the stand-in's destination, whose storage is ready. */
	class OnePlan extends AbstractIdleService implements IPlanNetworkService {
		/**
		 * getPlanData returns this only for plan; any other uid gets an empty Optional.
		 */
		final PlanData planData;

		OnePlan(PlanData planData) {
			this.planData = planData;
		}

		/**
		 * startUp and shutDown do nothing; the test still starts the service with
		 * startAsync().awaitRunning() before startEngine binds it.
		 */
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
			return plan.equals(planUid) ? Optional.of(planData) : Optional.empty();
		}

		@Override
		public boolean savePlanData(PlanData planData) {
			// Reports success without keeping anything.
			return true;
		}

		@Override
		public Set<DestinationGuid> getDestinationsForPlan(PlanUid planUid) {
			return Collections.singleton(destination);
		}

		@Override
		public Set<PeerConnectInfo> getReadyStorage() {
			// The only ready storage is STORAGE_GUID at destination, matching
			// getDestinationsForPlan, so the plan's one session has a connected peer to send to.
			return Collections.singleton(new PeerConnectInfo(STORAGE_GUID, false, destination));
		}
	}

	/**
	 * Binding port 0 lets the OS pick a free port; the socket is closed before the number is
	 * returned, so the port is only free as of this call.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	@Before
	public void setUp() throws Exception {
		// On other systems the assumption fails and JUnit skips the test, but tearDown still runs
		// with client null, which is why it checks client before closing the peer and stopping
		// storage.
		Assume.assumeTrue("the Linux watcher runs on Linux only", System.getProperty("os.name").startsWith("Linux"));
		// Both properties are set before any engine is built, and tearDown clears them so later
		// tests start without them.
		System.setProperty("c42.app.commonDataFolder", temp.newFolder("library").getPath());
		System.setProperty("c42.engine.sendtaskhandler.batch.delay", "100");
		storage = new StorageStandIn(STORAGE_GUID, freePort());
		client = PeerFactory.getInstance().create(42L);
		client.listen(new PeerLocation(42L, new Location("127.0.0.1", freePort())));
		// Connecting is asynchronous, so isConnected is polled every 50 ms for up to 15 s; the
		// assertion makes a failed connection fail here rather than later as a missing file.
		RemotePeer toStorage = client.getPeerGroup().connectPeer(storage.getLocation(), storage.getLocation(), null);
		long end = System.currentTimeMillis() + 15000;
		while (!toStorage.isConnected() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(toStorage.isConnected());
	}

	@After
	public void tearDown() {
		// Reverses the list in place, so tearDown must run once per test, which JUnit guarantees.
		Collections.reverse(started);
		for (Service service : started) {
			service.stopAsync().awaitTerminated();
		}
		if (runtime != null) {
			runtime.stop();
		}
		if (client != null) {
			client.close();
			storage.stop();
		}
		System.clearProperty("c42.app.commonDataFolder");
		System.clearProperty("c42.engine.sendtaskhandler.batch.delay");
	}

	/**
	 * The parent injector holds runtime-wide bindings and goes to runtime.start; the child adds
	 * the engine's bindings and goes to runtime.authorized. start must come before the child is
	 * created and authorized after it. The identity 42 matches the id the client peer was created
	 * with.
	 */
	private Injector startEngine(IPlanNetworkService network) {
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
						// Every general setting takes its definition's default value.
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
				// Binding AuthScope to Scopes.SINGLETON makes each auth-scoped object a single
				// instance within this child injector.
				bindScope(AuthScope.class, Scopes.SINGLETON);
				bind(IPlanNetworkService.class).toInstance(network);
				bind(IPeerLayer.class).toInstance(client::getPeerGroup);
				// Every plan uid gets a spec with this key, BLOWFISH_448 and 1; the test builds an
				// identical spec to decrypt stored blocks, so the two must change together.
				bind(IPlanArchiveSpecProvider.class).toInstance(planUid -> new PlanArchiveSpec(key, CipherCode.BLOWFISH_448, 1));
				bind(IForensicsSessionService.class).to(ForensicsSessionService.class);
			}
		}, new V3EngineModule());
		runtime.authorized(engine);
		return engine;
	}

	/**
	 * awaitRunning throws if startup fails, so a service is added to started only once it is
	 * running.
	 */
	private void start(Service service) {
		service.startAsync().awaitRunning();
		started.add(service);
	}

	/**
	 * The flag is set on the path itself, so adding a deselected child under a selected folder
	 * excludes that subtree.
	 */
	private static PathV3 dir(File f, boolean selected) {
		PathV3 path = new PathV3(f);
		path.setSelected(selected);
		return path;
	}

	@Test
	public void aChangeTheWatcherSeesReachesTheStorage() throws Exception {
		File docs = temp.newFolder("docs");
		File skip = new File(docs, "skip");
		assertTrue(skip.mkdir());
		PathSet pathSet = new PathSet();
		pathSet.addPath(dir(docs, true));
		pathSet.addPath(dir(skip, false));
		OnePlan network = new OnePlan(new PlanData(plan, new PathSelectionRules(pathSet, new OsPatternList(),
				new OsPatternList()), 3_600_000L));
		network.startAsync().awaitRunning();
		Injector engine = startEngine(network);
		// Registered before any service starts, so the first scan's stop event cannot be posted
		// before a subscriber exists.
		CountDownLatch scanned = new CountDownLatch(1);
		engine.getInstance(EventBus.class).register(new Object() {
			@Subscribe
			public void on(BackupPlanScanV3StoppedEvent e) {
				scanned.countDown();
			}
		});
		// Started one by one in this order, each running before the next is asked for.
		start(engine.getInstance(V3EngineSettingsService.class));
		BackupSessionStateService sessions = engine.getInstance(BackupSessionStateService.class);
		start(sessions);
		start(engine.getInstance(DataPipeService.class));
		start(engine.getInstance(BackupSessionControllerService.class));
		start(engine.getInstance(IForensicsSessionService.class));
		start(engine.getInstance(FileActivityService.class));

		// the plan's first scan and the session's first run are over before anything changes
		assertTrue(scanned.await(15, TimeUnit.SECONDS));
		// The scan has finished, so the session for (plan, destination) must exist; get() fails
		// the test otherwise.
		BackupSession session = sessions.getBackupSession(new BackupSessionId(plan, destination)).get();
		long end = System.currentTimeMillis() + 15000;
		// A timestamp above zero means the first run completed; polled every 50 ms for up to 15 s.
		while (session.getBackupSessionStats().getLastCompletedBackupTimestamp() <= 0 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue("first run completed", session.getBackupSessionStats().getLastCompletedBackupTimestamp() > 0);

		// Written only after the first run, so these files can reach the storage only as changes
		// the watcher reports, not through the first scan.
		File ignored = new File(skip, "ignored.txt");
		Files.write(ignored.toPath(), "not backed up".getBytes(StandardCharsets.UTF_8));
		File file = new File(docs, "notes.txt");
		byte[] content = new byte[150_000];
		// A fixed seed gives the same 150,000 bytes each run, and random bytes make the
		// compression path depend on the data, not on a repeating pattern.
		new Random(9).nextBytes(content);
		Files.write(file.toPath(), content);
		File inner = new File(new File(docs, "new"), "inner.txt");
		assertTrue(inner.getParentFile().mkdir());
		// The file is written right after its folder is made, possibly before the folder is
		// watched, so it can only be found by the scan of the new folder.
		Files.write(inner.toPath(), "made at once".getBytes(StandardCharsets.UTF_8));

		// the watched changes wait for the session's next run
		FileId fileId = FileId.getFileId(plan, file.getPath());
		FileId innerId = FileId.getFileId(plan, inner.getPath());
		end = System.currentTimeMillis() + 20000;
		// Watched changes wait for the session's next run, so startNow is called every 300 ms
		// until both ids are in storage or 20 s pass.
		while (!(storage.getFiles().containsKey(fileId) && storage.getFiles().containsKey(innerId))
				&& System.currentTimeMillis() < end) {
			session.startNow();
			Thread.sleep(300);
		}
		StorageStandIn.StoredFile stored = storage.getFiles().get(fileId);
		assertNotNull("the file's version reached the storage", stored);
		// The version must record the full 150,000-byte source length.
		assertEquals(content.length, stored.getVersion().getSourceLength());
		assertTrue("the new folder's file reached the storage", storage.getFiles().containsKey(innerId));
		PlanArchiveSpec spec = new PlanArchiveSpec(key, CipherCode.BLOWFISH_448, 1);
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		// Data blocks are joined in the order getBlocks returns them; metadata blocks carry no
		// file bytes and are skipped.
		for (TransportBlock block : stored.getBlocks()) {
			if (block.getTransportBlockMetadata().isMetadata()) {
				continue;
			}
			// Decryption comes first and inflation second, the reverse of the pipe's
			// compress-then-encrypt order.
			byte[] plain = spec.getBackupCiphers().getCipherPair(CipherCode.BLOWFISH_448).decrypt(block.getData());
			if (block.getTransportBlockMetadata().getCompressionCode() == BlockDataTransformResult.COMPRESSION_DEFLATE) {
				Inflater inflater = new Inflater();
				inflater.setInput(plain);
				// The block's source length is its uncompressed size, so the buffer fits the
				// inflated bytes exactly; a short inflate would leave zeros that the final
				// comparison catches.
				byte[] out = new byte[(int) block.getTransportBlockMetadata().getSourceLength()];
				inflater.inflate(out);
				inflater.end();
				plain = out;
			}
			joined.write(plain);
		}
		// The joined blocks must equal the 150,000 bytes written, proving order, decryption and
		// inflation together.
		assertArrayEquals(content, joined.toByteArray());
		// Checked last, after the other files arrived, so the session has had runs in which it
		// could have sent this file.
		assertFalse("the deselected folder's file stays", storage.getFiles().containsKey(FileId.getFileId(plan, ignored.getPath())));
	}
}
