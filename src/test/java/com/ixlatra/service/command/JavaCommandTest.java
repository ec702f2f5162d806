/*
 * Starts a service, then builds a separate injector from AbstractUniversalModule over the
 * service's runtime, replacing three bindings. The config comes from the service, the lifecycle
 * counts restart calls in an AtomicInteger, and the Java option updater writes to
 * service.vmoptions in the temporary folder. The runtime is started with that injector and then
 * authorized with an empty child injector before the java command is typed through the executor.
 * After each test the runtime is stopped before the service.
 */
package com.ixlatra.service.command;

import com.ixlatra.service.ServiceTestFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.CPService;
import com.ixlatra.service.IServiceConfig;
import com.renrilin.javaoptions.JavaOptionUpdater;
import com.renrilin.service.AbstractUniversalModule;
import com.renrilin.service.app.IServiceLifecycle;

public class JavaCommandTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private CPService service;
	private Path launchScript;
	private final AtomicInteger restarts = new AtomicInteger();

	@Before
	public void startService() throws Exception {
		ServiceTestFolder.use(tmp.getRoot());
		service = new CPService();
		service.start();
		launchScript = tmp.getRoot().toPath().resolve("service.vmoptions");
		Injector injector = Guice.createInjector(new AbstractUniversalModule(service.getRuntime()) {
			@Override
			protected void configure() {
				super.configure();
				// Both interfaces are bound to a method reference, so each has a single abstract
				// method; any lifecycle call the command makes increments restarts.
				bind(IServiceConfig.class).toInstance(service::getConfig);
				bind(IServiceLifecycle.class).toInstance(restarts::incrementAndGet);
				bind(JavaOptionUpdater.class).toInstance(new JavaOptionUpdater(launchScript));
			}
		});
		// start must come before authorized, which gets a child injector adding no bindings.
		service.getRuntime().start(injector);
		service.getRuntime().authorized(injector.createChildInjector(new AbstractModule() {
		}));
	}

	@After
	public void stopService() {
		service.getRuntime().stop();
		CPService.stop();
		System.clearProperty("c42.app.commonDataFolder");
	}

	private CommandResult run(String line) {
		List<CommandResult> results = service.getCommandExecutor().runAll(line);
		assertEquals(1, results.size());
		return results.get(0);
	}

	@Test
	public void setsAndReadsTheMaxHeapAndPreferIPv4() throws Exception {
		assertEquals("none", run("java mx").getResult());
		// Setting mx returns the new value and stores it in the config's javaMemoryHeapMax;
		// reading it back then gives 2048m instead of "none", and a value such as "lots" gives
		// USAGE.
		assertEquals("2048m", run("java mx 2048m").getResult());
		assertEquals("2048m", service.getConfig().javaMemoryHeapMax.getValue());
		assertEquals("2048m", run("java mx").getResult());
		assertEquals(CPErrors.Command.USAGE, run("java mx lots").getError());

		assertEquals("false", run("java ip4").getResult());
		// With "restart", the option becomes the only line of the vmoptions file, and the
		// lifecycle is called once, taking restarts from 0 to 1.
		CommandResult ip4 = run("java ip4 true restart");
		assertTrue(ip4.isSuccess());
		assertEquals("true", ip4.getResult());
		assertEquals(List.of("-Djava.net.preferIPv4Stack=true"), Files.readAllLines(launchScript));
		assertEquals(1, restarts.get());

		// A bare "java" or an unknown option name gives USAGE.
		assertEquals(CPErrors.Command.USAGE, run("java").getError());
		assertEquals(CPErrors.Command.USAGE, run("java xms 1g").getError());
	}
}
