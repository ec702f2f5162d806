/*
 * Starts a full CPService in a temporary folder and builds an authorized child injector with
 * SecurityModule. In that injector, a settings manager answers from setting definitions and a plan
 * manager exposes one SECURITY plan. A UI client then connects to the service's UI port. Posting
 * org-securityTools-enable as "true" on the service's event bus must send that client an
 * EndpointMonitoringChangedMessage with isNowEnabled true. No "detection" file or folder may
 * appear under the service folder. Desktop collects the connection signal and incoming messages
 * for the test thread. After each test, CPService is stopped and the common data folder property
 * is cleared so it does not carry into later tests in the same JVM.
 */
package com.renrilin.service.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ServiceTestFolder;
import com.ixlatra.service.UniversalModule;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.ui.IClientReceiver;
import com.renrilin.messaging.ui.UIClient;
import com.renrilin.service.ClientRuntimeService;
import com.renrilin.service.peer.PeerConnectInfo;
import com.renrilin.service.plan.IPlanNetworkManager;
import com.renrilin.service.plan.Plan;
import com.renrilin.service.plan.PlanPeerNetwork;
import com.renrilin.service.plan.PlanType;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.settings.SettingValue;
import com.renrilin.service.settings.SettingsUpdateNotification;
import com.renrilin.setting.SettingDefinition;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The security manager in an authorized injector under the started service's UniversalModule, with one security
 * plan: the organization turning detection on reaches the UI clients, and the service's unpaid licence keeps
 * detection off.
 */
public class SecurityManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void stopService() {
		CPService.stop();
		System.clearProperty("c42.app.commonDataFolder");
	}

	@Test
	public void detectionSettingReachesTheUiAndTheUnpaidLicenceKeepsDetectionOff() throws Exception {
		File folder = ServiceTestFolder.use(tmp.getRoot());
		CPService service = new CPService();
		service.start();
		PlanUid plan = PlanUid.of(7);
		// Plan 7 gets a peer network with one destination, guid 9, and an empty list.
		PlanPeerNetwork network = new PlanPeerNetwork(plan, Set.of(DestinationGuid.of(9)), List.of());
		// The parent injector applies UniversalModule to a fresh runtime and the started service.
		// The child adds the test doubles and SecurityModule, and it supplies the
		// ISecurityManager.
		Injector authorized = Guice.createInjector(new UniversalModule(new ClientRuntimeService(), service)).createChildInjector(new AbstractModule() {
			@Override
			protected void configure() {
				bind(ISettingsManager.class).toInstance(new ISettingsManager() {
					@Override
					public <T> T getGeneralSetting(SettingDefinition<T> setting) {
						// Every general setting is answered with the definition's getValue for
						// null, whatever the setting.
						return setting.getValue(null);
					}
				});
				bind(IPlanNetworkManager.class).toInstance(new OneSecurityPlan(plan, network));
			}
		}, new SecurityModule());
		ISecurityManager securityManager = authorized.getInstance(ISecurityManager.class);
		assertNotNull(securityManager);

		Desktop desktop = new Desktop();
		// Connects on loopback to the UI port from the running service's config, under the client
		// name "CPD".
		UIClient client = new UIClient("CPD", desktop, new Location("127.0.0.1", service.getConfig().serviceUI.servicePort.getValue()));
		try {
			client.connect(IServiceMessage.class);
			// Waits up to 10 seconds for the connected callback before any setting is posted.
			assertTrue(desktop.connected.await(10, TimeUnit.SECONDS));
			String key = "org-securityTools-enable";
			service.getEventBus().post(new SettingsUpdateNotification(Map.of(key, new SettingValue(key, "true")), Map.of()));
			EndpointMonitoringChangedMessage changed = null;
			// Keeps polling, up to 10 seconds per message, and skips messages of other types until
			// an EndpointMonitoringChangedMessage arrives or a poll times out.
			for (Object got; changed == null && (got = desktop.received.poll(10, TimeUnit.SECONDS)) != null;) {
				changed = got instanceof EndpointMonitoringChangedMessage ? (EndpointMonitoringChangedMessage) got : null;
			}
			assertTrue(changed.isNowEnabled());
			// Detection must stay off, so nothing named "detection" is created in the service
			// folder.
			assertFalse(new File(folder, "detection").exists());
		} finally {
			// The client stops and the security manager tears down even when an assertion fails.
			client.stop();
			securityManager.tearDown();
		}
	}

	/**
	 * Called by the UI client. The received messages go into a blocking queue so the test thread
	 * can poll them with a timeout.
	 */
	public static class Desktop implements IClientReceiver {
		final CountDownLatch connected = new CountDownLatch(1);
		final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

		public void connected() {
			connected.countDown();
		}

		public void disconnected() {
		}

		public void receiveMessage(com.renrilin.messaging.message.Message message) {
			received.add(message);
		}
	}

	/**
	 * Plan manager with exactly one plan, of type SECURITY. It returns that plan's network only
	 * for the matching uid and null otherwise. It gives no connect info, never reports storage
	 * ready, and its log does nothing.
	 */
	static class OneSecurityPlan implements IPlanNetworkManager {
		private final PlanUid plan;
		private final PlanPeerNetwork network;

		OneSecurityPlan(PlanUid plan, PlanPeerNetwork network) {
			this.plan = plan;
			this.network = network;
		}

		public Collection<Plan> getPlans() {
			return List.of(new Plan(plan, PlanType.SECURITY));
		}

		public Collection<PlanPeerNetwork> getPlanPeerNetworks() {
			return List.of(network);
		}

		public PlanPeerNetwork getPlanPeerNetwork(PlanUid planUid) {
			return plan.equals(planUid) ? network : null;
		}

		public PeerConnectInfo getPeerConnectInfo(PlanUid planUid, DestinationGuid destinationGuid) {
			return null;
		}

		public boolean isStorageReady(PlanUid planUid, DestinationGuid destinationGuid) {
			return false;
		}

		public void log() {
		}
	}
}
