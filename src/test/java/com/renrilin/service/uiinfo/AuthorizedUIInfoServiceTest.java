/*
 * Starts UIInfoService and, once authorized, AuthorizedUIInfoService, with the common data folder
 * and CpsFolders both pointed at a temporary library folder. It then reads the comma-separated
 * .ui_info file the services write there. The settings manager answers every setting with false,
 * so column 3 starts as "false". Posting VALIDATE_CERTIFICATE updates on the shared EventBus
 * rewrites that column. Column 1 must stay the same across every rewrite.
 */
package com.renrilin.service.uiinfo;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Scopes;
import com.google.inject.multibindings.Multibinder;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CpsFolders;
import com.ixlatra.service.IServiceConfig;
import com.renrilin.service.AbstractUniversalModule;
import com.renrilin.service.AuthScope;
import com.renrilin.service.ClientRuntimeService;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.app.LocationService;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.settings.SettingValue;
import com.renrilin.service.settings.SettingsUpdateNotification;
import com.renrilin.setting.SettingDefinition;

public class AuthorizedUIInfoServiceTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final ClientRuntimeService runtime = new ClientRuntimeService();
	private final EventBus eventBus = new EventBus();

	@After
	public void stop() {
		runtime.stop();
		System.clearProperty("c42.app.commonDataFolder");
	}

	@Test
	public void keepsTheCertificateValidationOfTheUiConnectionFileInStepWithTheSetting() throws Exception {
		File library = temp.newFolder("library");
		// The property and CpsFolders name the same folder, so .ui_info is expected in library.
		System.setProperty("c42.app.commonDataFolder", library.getPath());
		CpsFolders.init(library.getPath(), temp.newFolder("log").getPath(), temp.newFolder("conf").toPath());
		ServiceConfig config = new ServiceConfig();
		Injector injector = Guice.createInjector(new AbstractUniversalModule(runtime) {
			@Override
			protected void configure() {
				super.configure();
				addService(LocationService.class);
				addService(UIInfoService.class);
				bind(IServiceConfig.class).toInstance(() -> config);
				bind(EventBus.class).toInstance(eventBus);
			}
		});
		runtime.start(injector);
		runtime.authorized(injector.createChildInjector(new AbstractModule() {
			@Override
			protected void configure() {
				// AuthScope is bound as a singleton in the authorized child, so scoped bindings
				// there yield one instance.
				bindScope(AuthScope.class, Scopes.SINGLETON);
				Multibinder.newSetBinder(binder(), IAuthorizedService.class).addBinding().to(AuthorizedUIInfoService.class);
				bind(ISettingsManager.class).toInstance(new ISettingsManager() {
					@SuppressWarnings("unchecked")
					@Override
					public <T> T getGeneralSetting(SettingDefinition<T> setting) {
						// Returns Boolean.FALSE for any definition through an unchecked cast,
						// which fits only boolean settings.
						return (T) Boolean.FALSE;
					}
				});
			}
		}));
		File uiInfo = new File(library, ".ui_info");
		// Column 1 is captured before any update so later rewrites can be compared against it.
		String token = uiInfoColumn(uiInfo, 1);
		assertEquals("false", uiInfoColumn(uiInfo, 3));

		String key = AuthorizedUIInfoService.VALIDATE_CERTIFICATE.getName();
		// A changed value in the notification's first map rewrites column 3 to match.
		eventBus.post(new SettingsUpdateNotification(Map.of(key, new SettingValue(key, "true")), Map.of()));
		assertEquals("true", uiInfoColumn(uiInfo, 3));

		eventBus.post(new SettingsUpdateNotification(Map.of(key, new SettingValue(key, "false")), Map.of()));
		assertEquals("false", uiInfoColumn(uiInfo, 3));
		// With the key only in the notification's second map, column 3 becomes "true" even though
		// the carried value is "false".
		eventBus.post(new SettingsUpdateNotification(Map.of(), Map.of(key, new SettingValue(key, "false"))));
		assertEquals("true", uiInfoColumn(uiInfo, 3));
		assertEquals(token, uiInfoColumn(uiInfo, 1));
	}

	private static String uiInfoColumn(File uiInfo, int column) throws Exception {
		// Reads the whole file, splits it on commas and returns the column at the given zero-based
		// index.
		return new String(Files.readAllBytes(uiInfo.toPath()), StandardCharsets.UTF_8).split(",")[column];
	}
}
