/*
 * Extends IBackupApp with what a client-side app exposes: its app code, backup manager, peer
 * controller, its own guid, computer and user, and the peer location that identifies it.
 */
package com.ixlatra.common;

import com.ixlatra.common.peer.PeerAgentController;
import com.renrilin.backup.BackupManager;
import com.renrilin.peer.PeerLocation;

public interface IClientBackupApp extends IBackupApp {

	public String getAppCode();

	public BackupManager getBackup();

	public PeerAgentController getPeer();

	@Override
	public long getMyGuid();

	public Computer getMyComputer();

	public User getMyUser();

	@Override
	public Computer getComputer(long guid);

	public PeerLocation getIdentifyingLocation();
}
