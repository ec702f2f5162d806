/*
 * Starts a ClientRuntimeService through a Guice injector. Its module adds LocationService and
 * UIInfoService and binds IServiceConfig to a test ServiceConfig. The test then reads the .ui_info
 * file that the start leaves in the folder named by c42.app.commonDataFolder. The file is one
 * comma-separated line. The test checks its fields, that a restart on the same port keeps the
 * token, and that a new port gives a new one. The property and CpsFolders are set before the first
 * start, and each runtime is stopped before the next is started.
 */
package com.renrilin.service.uiinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.inject.Guice;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CpsFolders;
import com.ixlatra.service.IServiceConfig;
import com.renrilin.service.AbstractUniversalModule;
import com.renrilin.service.ClientRuntimeService;
import com.renrilin.service.app.LocationService;

public class UIInfoServiceTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private ClientRuntimeService runtime;

	/**
	 * Stops only the runtime of the last start, since the test method stops the earlier ones
	 * itself. It also clears the property so later tests in the same JVM do not read this test's
	 * temporary folder.
	 */
	@After
	public void stop() {
		if (runtime != null) {
			runtime.stop();
		}
		System.clearProperty("c42.app.commonDataFolder");
	}

	@Test
	public void startWritesTheUiConnectionFileAndKeepsItsTokenWhileThePortStays() throws Exception {
		File library = temp.newFolder("library");
		System.setProperty("c42.app.commonDataFolder", library.getPath());
		CpsFolders.init(library.getPath(), temp.newFolder("log").getPath(), temp.newFolder("conf").toPath());
		ServiceConfig config = new ServiceConfig();
		// The binding below captures this one config object, so a port set on it here or later is
		// what each start reads.
		config.serviceUI.servicePort.setValue(4299);

		String first = startAndReadUiInfo(config);
		String[] csv = first.split(",");
		assertEquals("4299", csv[0]);
		assertEquals(36, csv[1].length());
		assertEquals("127.0.0.1", csv[2]);
		assertEquals("true", csv[3]);

		// With the port unchanged, the restart must write the whole line again, token included.
		runtime.stop();
		assertEquals(first, startAndReadUiInfo(config));

		runtime.stop();
		// Moving to 4300 must give a line for the new port with a token different from the first.
		config.serviceUI.servicePort.setValue(4300);
		String moved = startAndReadUiInfo(config);
		assertTrue(moved, moved.startsWith("4300,"));
		assertTrue(!moved.split(",")[1].equals(csv[1]));
	}

	private String startAndReadUiInfo(ServiceConfig config) throws Exception {
		runtime = new ClientRuntimeService();
		runtime.start(Guice.createInjector(new AbstractUniversalModule(runtime) {
			@Override
			protected void configure() {
				super.configure();
				addService(LocationService.class);
				addService(UIInfoService.class);
				// The lambda returns the same config on every call, so the injector always sees
				// the test's current settings.
				bind(IServiceConfig.class).toInstance(() -> config);
			}
		}));
		File uiInfo = new File(System.getProperty("c42.app.commonDataFolder"), ".ui_info");
		return new String(Files.readAllBytes(uiInfo.toPath()), StandardCharsets.UTF_8);
	}
}
