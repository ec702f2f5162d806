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
import com.renrilin.engine.v3.plan.PlanData;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.PathV3;
import com.renrilin.engine.v3.event.BackupPlanScanV3StartedEvent;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.google.common.eventbus.Subscribe;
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
import java.util.Collection;
import java.util.List;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A plan scan of a folder reports its files: the plan scan work with the scan algorithm, file scanner and scanning
 * visitor, joined as FileActivityService joins them, with the engine's settings service and forensics settings from the engine module.
 */
public class PlanScanTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private ClientRuntimeService runtime;

	@After
	public void tearDown() {
		if (runtime != null) {
			runtime.stop();
		}
		System.clearProperty("c42.app.commonDataFolder");
	}

	/** The plan network: one plan that backs up with the v3 engine. */
	static class OnePlanNetwork extends AbstractIdleService implements IPlanNetworkService {
		final PlanData plan;

		OnePlanNetwork(PlanData plan) {
			this.plan = plan;
		}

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
			return Collections.singleton(plan.getPlanUid());
		}

		@Override
		public Optional<PlanData> getPlanData(PlanUid planUid) {
			return plan.getPlanUid().equals(planUid) ? Optional.of(plan) : Optional.empty();
		}

		@Override
		public boolean savePlanData(PlanData planData) {
			saved.add(planData.getScanStats().toString());
			return true;
		}

		final List<String> saved = new ArrayList<>();

		@Override
		public Set<DestinationGuid> getDestinationsForPlan(PlanUid planUid) {
			return Collections.emptySet();
		}
	}

	private Injector startEngine(IPlanNetworkService network) throws Exception {
		System.setProperty("c42.app.commonDataFolder", temp.newFolder("library").getPath());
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

	@Test
	public void planScanReportsTheFilesOfItsFolder() throws Exception {
		File root = temp.newFolder("docs");
		new File(root, "sub/deeper").mkdirs();
		new File(root, "skip").mkdirs();
		for (String name : new String[] { "a.txt", "sub/b.txt", "sub/deeper/c.txt", "skip/no.txt" }) {
			new File(root, name).createNewFile();
		}
		PathSet pathSet = new PathSet();
		pathSet.addPath(dir(root, true));
		pathSet.addPath(dir(new File(root, "skip"), false));
		PlanUid planUid = PlanUid.of(7L);
		PathSelectionRules rules = new PathSelectionRules(pathSet, new OsPatternList(), new OsPatternList());
		PlanData plan = new PlanData(planUid, rules);
		OnePlanNetwork network = new OnePlanNetwork(plan);
		Injector engine = startEngine(network);
		List<Object> posted = new ArrayList<>();
		engine.getInstance(EventBus.class).register(new Object() {
			@Subscribe
			public void on(BackupPlanScanV3StartedEvent e) {
				posted.add(e.getPlanUid());
			}
		});

		V3EngineSettingsService settings = engine.getInstance(V3EngineSettingsService.class);
		IdleDriver driver = new IdleDriver();
		V3FileChangePublisher publisher = new V3FileChangePublisher(driver);
		Set<String> reported = new TreeSet<>();
		publisher.addListener(e -> {
			V3FileChangePublisher.FileScannedEvent scanned = (V3FileChangePublisher.FileScannedEvent) e;
			assertEquals(Optional.of(planUid), scanned.getPlanUid());
			reported.add(root.toPath().relativize(new File(scanned.getFilepath()).toPath()).toString());
		}, V3FileChangePublisher.FileScannedEvent.class);

		FileUtilityService fileUtility = new FileUtilityService();
		V3FileScanner scanner = new V3FileScanner();
		scanner.setFileUtilityService(fileUtility);
		scanner.setSettingsService(settings);
		scanner.setPublisher(publisher);
		FileActivityDependencies deps = new FileActivityDependencies(engine.getInstance(EventBus.class),
				new FileActivityHandler(null, fileUtility), fileUtility, engine.getInstance(IForensicsSettingsService.class), null,
				engine.getInstance(IPlanNetworkService.class), settings, scanner);

		ScanResult result = PlanScanWork.scan(plan, false, deps);

		assertEquals(ScanResult.StopReason.SUCCESSFUL, result.getStopReason());
		// the deselected folder is left out with all it holds
		assertEquals(new TreeSet<>(java.util.Arrays.asList("", "a.txt", "sub", "sub/b.txt", "sub/deeper",
				"sub/deeper/c.txt")), reported);
		assertEquals(reported.size(), result.getNumFilesScanned());
		// on Linux each directory the scan reports is watched
		assertEquals(3, driver.watched.size());
		// the scan is announced, and the plan saved with its scan marked started
		assertEquals(Collections.singletonList(planUid), posted);
		assertEquals(1, network.saved.size());
		assertTrue(network.saved.get(0), plan.getScanStats().isScanning() && plan.getScanStats().getLastScanStartedTs() > 0);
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
