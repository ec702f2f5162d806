/*
 * Runs MaxHeapMemoryService as an authorized service inside a ClientRuntimeService, with the
 * config, restart lifecycle and launch-script updater all bound to test instances. Setting the
 * configured max heap rewrites the -Xmx entry in a temporary vmoptions file and requests a
 * restart. Clearing the setting removes the entry, again with a restart. The reset command puts
 * the default heap back except on Windows, and it requests no restart. Each restart request
 * releases one semaphore permit, which the tests acquire with a timeout.
 */
package com.renrilin.service.maxheapmemory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.multibindings.Multibinder;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.IServiceConfig;
import com.renrilin.javaoptions.JavaOptionUpdater;
import com.renrilin.service.AbstractUniversalModule;
import com.renrilin.service.ClientRuntimeService;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.app.IServiceLifecycle;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

public class MaxHeapMemoryServiceTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final ServiceConfig config = new ServiceConfig();
	/**
	 * Starts with no permits, so every permit present was released by a restart request.
	 */
	private final Semaphore restarts = new Semaphore(0);
	private ClientRuntimeService runtime;
	private Path launchScript;

	@Before
	public void startAuthorized() throws Exception {
		launchScript = temp.getRoot().toPath().resolve("service.vmoptions");
		// Every test expects -Xms20m to stay untouched and only the -Xmx line to change.
		Files.write(launchScript, List.of("-Xms20m", "-Xmx1024m"), StandardCharsets.UTF_8);
		runtime = new ClientRuntimeService();
		Injector injector = Guice.createInjector(new AbstractUniversalModule(runtime) {
			@Override
			protected void configure() {
				super.configure();
				// IServiceConfig returns the shared config field, so the tests can change settings
				// on the object the service reads. IServiceLifecycle turns each restart request
				// into a permit release.
				bind(IServiceConfig.class).toInstance(() -> config);
				bind(IServiceLifecycle.class).toInstance(restarts::release);
				bind(JavaOptionUpdater.class).toInstance(new JavaOptionUpdater(launchScript));
			}
		});
		// The runtime starts with the parent injector and then receives a child injector that adds
		// MaxHeapMemoryService to the IAuthorizedService set.
		runtime.start(injector);
		runtime.authorized(injector.createChildInjector(new AbstractModule() {
			@Override
			protected void configure() {
				Multibinder.newSetBinder(binder(), IAuthorizedService.class).addBinding().to(MaxHeapMemoryService.class);
			}
		}));
	}

	@After
	public void stop() {
		runtime.stop();
	}

	@Test
	public void changingTheConfiguredMaxHeapRewritesTheLaunchScriptAndRestarts() throws Exception {
		config.javaMemoryHeapMax.setValue("2048m");
		// Waits up to 5 seconds for the restart request before reading the rewritten file.
		assertTrue(restarts.tryAcquire(5, TimeUnit.SECONDS));
		assertEquals(List.of("-Xms20m", "-Xmx2048m"), Files.readAllLines(launchScript));

		// A null value removes the -Xmx line entirely; no default is written.
		config.javaMemoryHeapMax.setValue(null);
		assertTrue(restarts.tryAcquire(5, TimeUnit.SECONDS));
		assertEquals(List.of("-Xms20m"), Files.readAllLines(launchScript));
	}

	@Test
	public void resetCommandPutsTheDefaultHeapBackOutsideWindows() throws Exception {
		runtime.run(new ResetServiceMaxHeapMemoryResetApiCmd());
		// On Windows the reset leaves only -Xms20m. Elsewhere the file keeps -Xmx1024m.
		List<String> expected = SystemProperties.getOs() == Os.Windows ? List.of("-Xms20m") : List.of("-Xms20m", "-Xmx1024m");
		assertEquals(expected, Files.readAllLines(launchScript));
		// No permit was released, so the reset requested no restart.
		assertEquals(0, restarts.availablePermits());
	}
}
