/*
 * Checks the upgrade step that carries the configured max heap into the launch script. With the
 * config at 3g and the script at -Xmx1024m, the upgrade reports not applied, rewrites the script
 * to -Xmx3g and signals that a restart is needed. A second run then finds nothing left to change.
 */
package com.renrilin.service.maxheapmemory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.upgrade.IUpgrade;
import com.renrilin.javaoptions.JavaOptionUpdater;

public class UpgradeRetainMemoryMaxHeapTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void carriesTheConfiguredHeapIntoTheLaunchScriptOnceThenFindsNothingToDo() throws Exception {
		Path launchScript = temp.getRoot().toPath().resolve("service.vmoptions");
		Files.write(launchScript, List.of("-Xmx1024m"), StandardCharsets.UTF_8);
		ServiceConfig config = new ServiceConfig();
		config.javaMemoryHeapMax.setValue("3g");
		// A plain injector with only the config and updater bindings is enough for getInstance to
		// build UpgradeRetainMemoryMaxHeap.
		IUpgrade upgrade = Guice.createInjector(new AbstractModule() {
			@Override
			protected void configure() {
				bind(IServiceConfig.class).toInstance(() -> config);
				bind(JavaOptionUpdater.class).toInstance(new JavaOptionUpdater(launchScript));
			}
		}).getInstance(UpgradeRetainMemoryMaxHeap.class);

		assertFalse(upgrade.isAlreadyApplied());
		// A true result from run means the change needs a restart.
		assertTrue("restart needed", upgrade.run());
		assertEquals(List.of("-Xmx3g"), Files.readAllLines(launchScript));
		// The script now matches the config, so this run returns false.
		assertFalse("nothing left to change", upgrade.run());
	}
}
