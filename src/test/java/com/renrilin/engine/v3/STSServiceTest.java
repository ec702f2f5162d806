package com.renrilin.engine.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.regions.RegionUtils;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Scopes;
import com.google.inject.name.Names;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.IdentityInfo;
import com.ixlatra.service.event.PeerReadyEvent;
import com.ixlatra.service.model.IDataKeyStorage;
import com.ixlatra.stub.sts.StsStandIn;
import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.rest.RestRequester;
import com.renrilin.rest.RestRequesterFactory;
import com.renrilin.service.AbstractUniversalModule;
import com.renrilin.service.AuthScope;
import com.renrilin.service.ClientRuntimeService;
import com.renrilin.service.peer.PeerConnectInfo;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.setting.SettingDefinition;
import com.renrilin.sts.client.aws.CognitoCredentialsProvider;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * STS credentials: the engine's STSService, started by the client runtime from the V3 engine module, gets the
 * device's Cognito identity from the STS stand-in with the login key, and AWS credentials for it from the Cognito
 * stand-in.
 */
public class STSServiceTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private static final long GUID = 4711L;
	private static final byte[] LOGIN_KEY = "the login key of 4711".getBytes();

	private StsStandIn standIn;
	private ClientRuntimeService runtime;
	/**
	 * Read by the IDataKeyStorage lambda each time it is asked, so a key set after start is seen
	 * without rebinding.
	 */
	private final AtomicReference<IArchiveKey> loginKey = new AtomicReference<>();

	@Before
	public void setUp() throws Exception {
		System.setProperty("c42.app.commonDataFolder", temp.newFolder("library").getPath());
		standIn = new StsStandIn(0, 0, STSService.Config.STS_ID_TOKEN_PATH.getValue());
		standIn.addDevice(GUID, LOGIN_KEY);
		System.setProperty("sts.url", standIn.getStsUrl());
		System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", standIn.writeRegionsFile(temp.newFile("regions.xml")));
		System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");
		RegionUtils.initialize();
	}

	@After
	public void tearDown() {
		if (runtime != null) {
			// runtime stays null when a test ends before startEngine.
			runtime.stop();
		}
		standIn.stop();
		System.clearProperty("c42.app.commonDataFolder");
		System.clearProperty("sts.url");
		System.clearProperty("com.amazonaws.regions.RegionUtils.fileOverride");
		System.clearProperty("com.amazonaws.sdk.disableCertChecking");
		RegionUtils.initialize();
	}

	private Injector startEngine() {
		runtime = new ClientRuntimeService();
		EventBus systemBus = new EventBus();
		IDataKeyStorage keys = loginKey::get;
		Injector injector = Guice.createInjector(new AbstractUniversalModule(runtime) {
			@Override
			protected void configure() {
				super.configure();
				bind(EventBus.class).toInstance(systemBus);
				bind(IdentityInfo.class).toInstance(new IdentityInfo(GUID));
				bind(IDataKeyStorage.class).toInstance(keys);
				bind(RestRequesterFactory.class).toInstance(RestRequester::newBuilder);
				bind(ISettingsManager.class).toInstance(new ISettingsManager() {
					@Override
					public <T> T getGeneralSetting(SettingDefinition<T> setting) {
						// Every setting reads its default value.
						return setting.getDefaultValue();
					}
				});
				bind(IServiceConfig.class).toInstance(ServiceConfig::new);
			}
		});
		// The base injector is started first; STSService then comes from the child, which adds the
		// AuthScope mapping and the engine module and is passed to authorized.
		runtime.start(injector);
		Injector authorized = injector.createChildInjector(new AbstractModule() {
			@Override
			protected void configure() {
				// Maps AuthScope to singleton scope, so each binding in that scope yields one
				// instance within this child injector.
				bindScope(AuthScope.class, Scopes.SINGLETON);
			}
		}, new V3EngineModule());
		runtime.authorized(authorized);
		return authorized;
	}

	private static IArchiveKey key(byte[] raw) {
		// Wraps raw bytes as a V1 archive key without metadata, the IArchiveKey type the key store
		// returns.
		return ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1).createArchiveKeyFactory().createWithoutMetadata(raw);
	}

	@Test
	public void credentialsComeFromTheStandIn() throws Exception {
		Injector engine = startEngine();
		STSService sts = engine.getInstance(STSService.class);
		assertTrue(sts.isRunning());
		// Before any login key the service runs but offers no provider.
		assertFalse("no login key yet", sts.getCredentialsProvider().isPresent());

		AtomicInteger changes = new AtomicInteger();
		// Listens on the named engine bus, not on the system bus the peer event goes to, so a
		// count of 1 shows the service passed the change on.
		engine.getInstance(Key.get(EventBus.class, Names.named(V3EngineModule.ENGINE_EVENT_BUS))).register(new Object() {
			@Subscribe
			public void on(STSService.StsProviderChangedEvent e) {
				changes.incrementAndGet();
			}
		});
		loginKey.set(key(LOGIN_KEY));
		// A plain Guava EventBus dispatches on the posting thread, so the count is checked right
		// after post.
		engine.getInstance(EventBus.class).post(new PeerReadyEvent(new PeerConnectInfo(1L, true)));
		assertEquals(1, changes.get());

		Optional<CognitoCredentialsProvider> provider = sts.getCredentialsProvider();
		assertTrue(provider.isPresent());
		assertEquals("us-east-1", sts.getAwsRegion());
		AWSCredentials credentials = provider.get().getCredentials();
		String identityId = standIn.getIdentityId(GUID);
		assertNotNull(identityId);
		assertEquals(standIn.getAccessKeyId(identityId), credentials.getAWSAccessKeyId());
	}

	@Test
	public void aWrongLoginKeyGetsNoCredentials() throws Exception {
		STSService sts = startEngine().getInstance(STSService.class);
		loginKey.set(key("another key".getBytes()));
		assertFalse(sts.getCredentialsProvider().isPresent());
		assertEquals(null, standIn.getIdentityId(GUID));
	}
}
