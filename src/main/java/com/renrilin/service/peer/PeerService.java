/*
 * Bridges the application to a PeerController: it listens on the injected EventBus for settings
 * updates and adds peer agents to the controller's peer. Between startUp and shutDown, each
 * SettingsUpdateNotification that carries PREFER_IP4 is compared with the stored preference, and a
 * difference runs PreferIP4UpdateCmd and then restarts the service. setPeerController stores the
 * controller in the shared peer field and can add every injected universal agent. The remaining
 * public methods forward to that controller, turning ComputerGuid values into primitives where
 * needed.
 */
package com.renrilin.service.peer;

import com.ixlatra.common.IComputer;
import com.ixlatra.service.peer.PeerController;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.IUniversalAgent;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.network.NetworkLayerSetting;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.service.IClientRuntime;
import com.renrilin.service.IUniversalService;
import com.renrilin.service.app.IServiceLifecycle;
import com.renrilin.service.dscp.PreferIP4UpdateCmd;
import com.renrilin.service.settings.SettingValue;
import com.renrilin.service.settings.SettingsUpdateNotification;
import com.renrilin.service.storage.UniversalStorageService;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.Set;

/**
 * Singleton that delegates to PeerController. setPeerController must run before any delegating
 * method, since peer stays null until then.
 */
@Singleton
public class PeerService extends AbstractIdleService implements IUniversalService {

	private static final Logger log = LoggerFactory.getLogger(PeerService.class);
	/**
	 * Storage key for the preference now in effect; handlePreferIP4SettingNotification reads it as
	 * an Optional boolean to decide whether a restart is needed.
	 */
	public static final String PREFER_IP4_STORAGE_KEY = "device_network_dscp_preferIP4";

	/**
	 * Used only by setPeerController, and only when addUniversalAgents is true.
	 */
	@Inject
	private Set<IUniversalAgent> universalAgents;

	@Inject
	private UniversalStorageService storage;
    @Inject private IClientRuntime runtime;
    @Inject private IServiceLifecycle lifecycle;

    @Inject
    EventBus eventBus;

    /**
     * Replaced on every setPeerController call, so each delegating method uses the most recently
     * set controller.
     */
    private PeerController peer;

	@Override
	protected void startUp() throws Exception {
		// Registration routes SettingsUpdateNotification to handleSettingsEvent. shutDown
		// unregisters.
		eventBus.register(this);
		log.info("STARTED {} ", getClass().getSimpleName());
	}

	/**
	 * Adds the agent, then starts it on every session already open so it also covers existing
	 * peers. A duplicate agent, or a startup failure on any session, throws RuntimeException and
	 * skips the remaining sessions.
	 */
	public void addRegularAgent(IPeerAgent agent) {
		try {
			log.debug("addAgent - {}", agent.getClass().getSimpleName());
			// The agent is added before any session startup, so if startUp later throws on a
			// session, the agent stays registered.
			peer.getPeer().addAgent(agent);
		} catch (AgentExistsException e) {
			throw new RuntimeException(e);
		}

		Collection<Session> sessions = peer.getPeer().getPeerGroup().getAllSessions();
		// A RuntimeException thrown inside the lambda ends forEach, so later sessions never see
		// startUp for this agent.
		sessions.forEach(session -> {
			try {
				agent.startUp(session);
			} catch (AgentStartUpException e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Override
	protected void shutDown() throws Exception {
		eventBus.unregister(this);
		log.info("STOPPED {}", getClass().getSimpleName());
	}

	@Subscribe
	public void handleSettingsEvent(SettingsUpdateNotification event) {
		handlePreferIP4SettingNotification(event);
	}

	private void handlePreferIP4SettingNotification(SettingsUpdateNotification event) {

		SettingValue value = event.getUpdatedGeneralSettingForKey(NetworkLayerSetting.PREFER_IP4);
		// Null means this notification did not touch PREFER_IP4.
		if(value == null) {
			return;
		}

		// A missing stored value counts as false.
		boolean currentlyPreferIP4 = storage.getPropertyBoolean(PREFER_IP4_STORAGE_KEY).orElse(false);
		// Converts the raw setting value to a boolean before comparing it with the stored one.
		boolean settingPreferIP4 = NetworkLayerSetting.PREFER_IP4.getValue(value.value);
		log.trace("DSCP:: Received {}   (currentlyPreferIP4={}, settingPreferIP4={})", value.keyName, currentlyPreferIP4, settingPreferIP4);

		// Restarts only when the stored preference differs from the new setting.
		// PreferIP4UpdateCmd runs before the restart.
		if (currentlyPreferIP4 != settingPreferIP4) {
            // Example: stored false and setting true runs the command with true, then restarts.
            // Stored true and setting true takes the else branch. The restart is called directly
            // on the thread delivering the event.
            runtime.run(new PreferIP4UpdateCmd(settingPreferIP4));
			lifecycle.restart();
		} else {
			log.debug("DSCP:: Skip adjusting preferIPv4Stack, already set properly.");
		}
	}

	/**
	 * With addUniversalAgents true, every injected universal agent is added and started on the
	 * sessions already open.
	 */
	public void setPeerController(PeerController peer, boolean addUniversalAgents) {
		this.peer = peer;

		if (addUniversalAgents) {
			// Each agent goes through addRegularAgent, so an exception from one agent stops the
			// loop and leaves later agents unadded.
			universalAgents.forEach(this::addRegularAgent);
		}
	}

	public RemotePeer getAuthorityPeer(){
	    return peer.getCPC();
    }

    public boolean isAuthorityAvailable(){
	    return peer.isCPCLoggedIn();
    }

    public boolean sendRequestToAuthority(IRequestMessage message){
	    return peer.sendCPCRequest(message);
    }

    /**
     * evenIfDeauthorized is passed through unchanged. DefaultMessenger uses true for the
     * authority.
     */
    public RemotePeer connectAuthority(boolean evenIfDeauthorized){
	    return peer.connectCPC(evenIfDeauthorized);
    }

    public RemotePeer connectAuthority(boolean evenIfDeauthorized, long delay){
	    return peer.connectCPC(evenIfDeauthorized, delay);
    }

    public boolean sendMessage(RemotePeer recipient, IMessage message){
        return peer.sendMessage(recipient, message);
    }

    public boolean sendRequest(RemotePeer recipient, IRequestMessage message){
        return peer.sendRequest(recipient, message);
    }

    public boolean sendRequest(RemotePeer recipient, IRequestMessage message, Object context){
        return peer.sendRequest(recipient, message, context);
    }

    /**
     * The guid must be non-null, since asPrimitive is called on it before forwarding.
     */
    public boolean isConnected(ComputerGuid guid){
	    return peer.isConnected(guid.asPrimitive());
    }

    public IComputer.DisconnectedCode getDisconnectedCode(ComputerGuid guid){
	    return peer.getDisconnectedCode(guid.asPrimitive());
    }

    public void connect(ComputerGuid guid){
	    peer.connect(guid.asPrimitive());
    }

    public void reconnect(ComputerGuid guid){
	    peer.reconnect(guid.asPrimitive());
    }

	public void disconnect() {
	    peer.disconnect();
    }

    public boolean disconnect(ComputerGuid guid){
	    return peer.disconnect(guid.asPrimitive());
    }

    public RemotePeer getRemotePeer(ComputerGuid uid)  {
	    return peer.getRemotePeer(uid.asPrimitive());
    }

    public boolean disconnectAndRemoveCPC()  {
	    return peer.disconnectAndRemoveCPC();
    }

    public boolean isCPCLoggedIn()  {
	    return peer.isCPCLoggedIn();
    }
}
