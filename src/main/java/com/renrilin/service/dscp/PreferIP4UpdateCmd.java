/*
 * Extends the update command: after the launch script changes, the chosen preference is recorded
 * in universal storage.
 */
package com.renrilin.service.dscp;

import com.renrilin.service.peer.PeerService;
import com.renrilin.service.storage.UniversalStorageService;

import javax.inject.Inject;

/**
 * Follows a change of the IPv4 preference setting: the launch script gets (or loses) java.net.preferIPv4Stack=true
 * (as {@link PreferIP4UpdateApiCmd}), and the preference now in the script is stored in the universal storage, where
 * PeerService compares the next setting change with it.
 */
public class PreferIP4UpdateCmd extends PreferIP4UpdateApiCmd {

	@Inject private UniversalStorageService storage;

	/**
	 * Kept as its own copy because the parent's field is private.
	 */
	private final boolean preferIP4;

	public PreferIP4UpdateCmd(boolean preferIP4) {
		super(preferIP4);
		this.preferIP4 = preferIP4;
	}

	@Override
	public Void exec() {
		// The script changes first. If that throws, storage is not written and keeps its earlier
		// value.
		super.exec();
		storage.setPropertyString(PeerService.PREFER_IP4_STORAGE_KEY, Boolean.toString(preferIP4));
		return null;
	}
}
