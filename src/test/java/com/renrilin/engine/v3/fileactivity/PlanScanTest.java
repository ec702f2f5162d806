/*
 * Builds the v3 engine with the same two-injector setup as the other engine tests, then wires a
 * FileActivityMonitor by hand from a V3FileChangePublisher, a V3FileScanner and
 * FileActivityDependencies taken from that engine. The publisher's listener and the engine's event
 * bus collect what a scan reports and posts, while IdleDriver records which directories it is
 * asked to watch. The first test scans a folder tree and checks the reported paths, the watched
 * directories, the posted events and the saved plans. The second seeds the LevelDB store with a
 * local file view before the engine starts, then checks which entries a scan that checks for
 * deletes keeps, marks or prunes.
 */
package com.renrilin.engine.v3.fileactivity;

import static org.junit.Assert.assertEquals;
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
import com.renrilin.engine.v3.IForensicsSettingsService;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.V3EngineModule;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.localstorage.BackupSessionTag;
import com.renrilin.engine.v3.localstorage.DataSyncUid;
import com.renrilin.engine.v3.localstorage.ILocalFilePathIterator;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalStorageService;
import com.renrilin.engine.v3.localstorage.leveldb.LevelDbLocalStorage;
import com.renrilin.protos.client.V3LocalStorage.BackupSessionDataRecord;
import com.renrilin.engine.v3.localstorage.LocalFile;
import com.renrilin.transport.FileType;
import com.renrilin.engine.v3.plan.PlanData;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.PathV3;
import com.renrilin.engine.v3.event.BackupPlanScanV3StartedEvent;
import com.renrilin.engine.v3.event.BackupPlanScanV3StoppedEvent;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.renrilin.rest.RestRequester;
import com.renrilin.rest.RestRequesterFactory;
import com.renrilin.service.AbstractUniversalModule;
import com.renrilin.service.AuthScope;
import com.renrilin.service.ClientRuntimeService;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.setting.SettingDefinition;
import com.renrilin.utils.OsPatternList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A plan scan of a folder reports its files: the file activity monitor schedules the plan's scan, which runs with the
 * scan algorithm, file scanner and scanning visitor, joined as FileActivityService joins them, with the engine's settings service and forensics settings from the engine module.
 */
public class PlanScanTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private ClientRuntimeService runtime;
	/**
	 * One scheduled thread runs the monitor's scans; shutdownNow in tearDown interrupts any scan
	 * still running before the runtime stops.
	 */
	private final ListeningScheduledExecutorService scanExecutor = MoreExecutors
			.listeningDecorator(Executors.newSingleThreadScheduledExecutor());

	@After
	public void tearDown() {
		scanExecutor.shutdownNow();
		if (runtime != null) {
			runtime.stop();
		}
		System.clearProperty("c42.app.commonDataFolder");
	}

	static class Idle extends AbstractIdleService {
		@Override
		protected void startUp() {
		}

		@Override
		protected void shutDown() {
		}
	}

	/** The plan network: one plan that backs up with the v3 engine. */
	static class OnePlanNetwork extends Idle implements IPlanNetworkService {
		/**
		 * Returned by getPlanData only for its own uid, and updated in place by the scan, which
		 * the first test reads afterwards.
		 */
		final PlanData plan;

		OnePlanNetwork(PlanData plan) {
			this.plan = plan;
		}


		@Override
		public boolean isNetworkUsingV3() {
			return true;
		}

		@Override
		public Set<PlanUid> getAllPlanUids() {
			return Collections.singleton(plan.getPlanUid());
		}

		@Override
		public Optional<PlanData> getPlanData(PlanUid planUid) {
			return plan.getPlanUid().equals(planUid) ? Optional.of(plan) : Optional.empty();
		}

		@Override
		public Optional<PlanUid> getDefaultPlanUid() {
			return Optional.of(plan.getPlanUid());
		}

		@Override
		public boolean savePlanData(PlanData planData) {
			// Each save records the scan stats as text, so the test can count saves and print the
			// last one as an assertion message.
			saved.add(planData.getScanStats().toString());
			return true;
		}

		final List<String> saved = new ArrayList<>();

		@Override
		public Set<DestinationGuid> getDestinationsForPlan(PlanUid planUid) {
			// Destination 99 must match the BackupSessionId in the tag the delete test seeds, so
			// the seeded session counts as this plan's session.
			return Collections.singleton(DestinationGuid.of(99L));
		}

		@Override
		public Set<com.renrilin.service.peer.PeerConnectInfo> getReadyStorage() {
			return Collections.emptySet();
		}
	}

	@Before
	public void setUp() throws Exception {
		System.setProperty("c42.app.commonDataFolder", temp.newFolder("library").getPath());
	}

	/**
	 * Same two-injector start as the other engine tests, but the child binds only the plan
	 * network, without a peer layer or archive spec.
	 */
	private Injector startEngine(IPlanNetworkService network) throws Exception {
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
		Injector authorized = injector.createChildInjector(new AbstractModule() {
			@Override
			protected void configure() {
				bindScope(AuthScope.class, Scopes.SINGLETON);
				bind(IPlanNetworkService.class).toInstance(network);
			}
		}, new V3EngineModule());
		runtime.authorized(authorized);
		return authorized;
	}

	private static PathV3 dir(File f, boolean selected) {
		PathV3 path = new PathV3(f);
		path.setSelected(selected);
		return path;
	}

	private final PlanUid planUid = PlanUid.of(7L);
	private PlanData plan;
	private OnePlanNetwork network;
	/**
	 * Start events add the plan uid and stop events add "uid completed=flag", in the order the bus
	 * delivers them.
	 */
	private final List<Object> posted = new ArrayList<>();
	/**
	 * Counted down by the first stop event, so a test can wait for one scan to end.
	 */
	private final CountDownLatch stopped = new CountDownLatch(1);
	private final IdleDriver driver = new IdleDriver();
	/**
	 * Paths are kept relative to the scanned root and sorted, so the comparison ignores scan order
	 * and the root itself shows as "".
	 */
	private final Set<String> reported = new TreeSet<>();
	/**
	 * Set in monitor from the engine, so the delete test can read the view the scan changed.
	 */
	private ILocalStorageService localFileView;

	/** The engine with one plan that backs up the folder but its subfolder skip, and the monitor of its scans. */
	private FileActivityMonitor monitor(File root) throws Exception {
		PathSet pathSet = new PathSet();
		pathSet.addPath(dir(root, true));
		pathSet.addPath(dir(new File(root, "skip"), false));
		PathSelectionRules rules = new PathSelectionRules(pathSet, new OsPatternList(), new OsPatternList());
		// Kept in the field so the first test can read the scan stats the scan writes into it.
		plan = new PlanData(planUid, rules, 60_000L);
		network = new OnePlanNetwork(plan);
		Injector engine = startEngine(network);
		// Registered before any scan is scheduled, so no start or stop event is missed.
		engine.getInstance(EventBus.class).register(new Object() {
			@Subscribe
			public void on(BackupPlanScanV3StartedEvent e) {
				posted.add(e.getPlanUid());
			}

			@Subscribe
			public void on(BackupPlanScanV3StoppedEvent e) {
				posted.add(e.getPlanUid() + " completed=" + e.isCompleted());
				stopped.countDown();
			}
		});

		V3EngineSettingsService settings = engine.getInstance(V3EngineSettingsService.class);
		localFileView = engine.getInstance(ILocalStorageService.class);
		// The listener is registered for FileScannedEvent only, so the cast cannot fail; every
		// scanned file must carry this plan's uid.
		V3FileChangePublisher publisher = new V3FileChangePublisher(driver);
		publisher.addListener(e -> {
			V3FileChangePublisher.FileScannedEvent scanned = (V3FileChangePublisher.FileScannedEvent) e;
			assertEquals(Optional.of(planUid), scanned.getPlanUid());
			reported.add(root.toPath().relativize(new File(scanned.getFilepath()).toPath()).toString());
		}, V3FileChangePublisher.FileScannedEvent.class);

		FileUtilityService fileUtility = new FileUtilityService();
		V3FileScanner scanner = new V3FileScanner();
		// The scanner gets its file utility, settings and publisher through setters, all set
		// before the monitor can run a scan.
		scanner.setFileUtilityService(fileUtility);
		scanner.setSettingsService(settings);
		scanner.setPublisher(publisher);
		// The handler is built on the same local file view the dependencies hold, so entries it
		// writes are the ones the scan reads and prunes.
		FileActivityDependencies deps = new FileActivityDependencies(engine.getInstance(EventBus.class),
				new FileActivityHandler(localFileView, fileUtility), fileUtility, engine.getInstance(IForensicsSettingsService.class),
				localFileView,
				engine.getInstance(IPlanNetworkService.class), settings, scanner);

		return new FileActivityMonitor(publisher, deps, scanExecutor);
	}

	@Test
	public void planScanReportsTheFilesOfItsFolder() throws Exception {
		File root = temp.newFolder("docs");
		new File(root, "sub/deeper").mkdirs();
		new File(root, "skip").mkdirs();
		for (String name : new String[] { "a.txt", "sub/b.txt", "sub/deeper/c.txt", "skip/no.txt" }) {
			new File(root, name).createNewFile();
		}
		FileActivityMonitor monitor = monitor(root);
		// A scan forced to run now, without checking for deletes, is expected to return 0 when
		// scheduled.
		assertEquals(0L, monitor.schedulePlanScan(planUid, false, FileActivityMonitor.ScanStrategy.FORCE_RESCHEDULE_NOW));
		assertTrue(stopped.await(10, TimeUnit.SECONDS));

		// the deselected folder is left out with all it holds
		assertEquals(new TreeSet<>(Arrays.asList("", "a.txt", "sub", "sub/b.txt", "sub/deeper",
				"sub/deeper/c.txt")), reported);
		// on Linux each directory the scan reports is watched
		assertEquals(3, driver.watched.size());
		// the scan is announced and its end posted; the plan is saved as it starts and as it succeeds
		assertEquals(Arrays.asList(planUid, planUid + " completed=true"), posted);
		// One save as the scan starts and one as it succeeds; the second save's text is the
		// message of the next assertion.
		assertEquals(2, network.saved.size());
		assertTrue(network.saved.get(1), !plan.getScanStats().isScanning() && plan.getScanStats().getLastScanSucceededTs() > 0);
	}

	/**
	 * A plain file entry with the given deleted flag and session tags; the other fields are fixed
	 * and play no part in the tests.
	 */
	private static LocalFile entry(boolean deleted, BackupSessionTag... tags) {
		return new LocalFile(FileType.FILE, 1L, 1L, false, deleted, Collections.emptySet(), null,
				new HashSet<>(Arrays.asList(tags)), Collections.emptySet());
	}

	@Test
	public void planScanCheckingForDeletesMarksThenPrunesWhatIsGone() throws Exception {
		File root = temp.newFolder("docs");
		new File(root, "skip").mkdirs();
		new File(root, "a.txt").createNewFile();
		// the local file view and the session's data sync uid as a previous run of the engine left them in its store
		LevelDbLocalStorage store = new LevelDbLocalStorage(LevelDbLocalStorage.getLevelDbFilePath());
		store.open();
		// The session data record below stores the same data sync uid 1, so entries with this tag
		// count as tagged by the session's current sync.
		BackupSessionTag tag = new BackupSessionTag(new BackupSessionId(planUid, DestinationGuid.of(99L)), DataSyncUid.of(1L));
		store.getBackupSessionDataFile().putRecord(tag.getBackupSessionId(),
				BackupSessionDataRecord.newBuilder().setDataSyncUid(1L).build());
		LocalStorageService previous = new LocalStorageService(store);
		// Four cases: here exists and is tagged; gone is missing, tagged and not deleted; sent is
		// missing, already deleted and tagged; skip/x.txt lies in the deselected folder and is
		// untagged.
		String here = new File(root, "a.txt").getPath(), gone = new File(root, "gone.txt").getPath(),
				goneAndSent = new File(root, "sent.txt").getPath(), unselected = new File(root, "skip/x.txt").getPath();
		previous.localFileViewPut(here, entry(false, tag));
		previous.localFileViewPut(gone, entry(false, tag));
		previous.localFileViewPut(goneAndSent, entry(true, tag));
		previous.localFileViewPut(unselected, entry(false));
		store.close();

		FileActivityMonitor monitor = monitor(root);
		// true asks the scan to check for deletes, which is what marks and prunes missing entries.
		monitor.schedulePlanScan(planUid, true, FileActivityMonitor.ScanStrategy.FORCE_RESCHEDULE_NOW);
		assertTrue(stopped.await(10, TimeUnit.SECONDS));

		// still on disk: kept with its tag; gone: marked deleted (untagged, so the session takes the delete); gone and
		// its delete processed by the plan's session: pruned; no longer selected: pruned
		Set<String> kept = new TreeSet<>();
		// A null argument starts the iterator over the whole view; try-with-resources closes it
		// when the loop ends.
		try (ILocalFilePathIterator it = localFileView.localFileViewGetPathIterator(null)) {
			for (it.seekToStart(); it.valid(); it.next()) {
				kept.add(it.getPath());
			}
		}
		// Only here and gone remain: sent and skip/x.txt are pruned.
		assertEquals(new TreeSet<>(Arrays.asList(here, gone)), kept);
		assertTrue(localFileView.localFileViewGet(here).get().isTagged(tag.getBackupSessionId(), tag.getDataSyncUid()));
		LocalFile goneNow = localFileView.localFileViewGet(gone).get();
		// gone is now a delete event with no tags, so the session still has to send its delete.
		assertTrue(goneNow.isDeletedEvent() && goneNow.getSessionTags().isEmpty());
	}

	/** The file watcher's driver; a scan asks it to watch each directory it finds. */
	static class IdleDriver implements IFileWatcherDriver {
		final Set<File> watched = new TreeSet<>();

		@Override
		public void setFileWatcher(com.renrilin.io.filewatcher.FileWatcher fileWatcher) {
		}

		@Override
		public void startWatching(Collection<File> paths, boolean watchSubDirs) {
		}

		@Override
		public void stopWatchingAll(Collection<File> paths) {
		}

		@Override
		public void stop() {
		}

		@Override
		public void wakeup() {
		}

		@Override
		public void watchDirectory(File dir) {
			watched.add(dir);
		}
	}
}
