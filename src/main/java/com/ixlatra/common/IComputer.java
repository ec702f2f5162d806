/*
 * Describes a computer known to the app through ICPCApi and Identity: its identity and network
 * address, role flags, a Properties bag, a parent link, connection state and restore-server
 * status. Property holds key strings and DisconnectedCode lists connection states. Connection
 * state is read and written through paired getters and setters for connected time, disconnected
 * code and reconnect time.
 */
package com.ixlatra.common;

import com.renrilin.backup.identity.Identity;
import com.renrilin.keys.DestinationGuid;

import java.util.Properties;

public interface IComputer extends ICPCApi, Identity {
	public static interface Property {
		public static final String PUBLIC_ADDRESS = "PA"; // public address
		public static final String SELF = "ME";
		public static final String CPC = "CPC";
		public static final String OWN = "OWN";
		public static final String PLACEHOLDER = "PLACEHOLDER";
		public static final String BLACKLISTED = "BLACKLISTED";
		public static final String DISCONNECTED_CODE = "DCODE";
		public static final String RECONNECT_TIME = "RTIME";
		public static final String RESTORE_SERVER = "RSERVER";
		public static final String STORAGE_SERVER = "SSERVER";
		public static final String PROVIDER_AUTHORITY = "PROVAUTH";
		public static final String PROVIDER_DESTINATION = "PROVDEST";
		public static final String PROVIDER_AUTH_GUID = "PROVAUTHGUID";
		public static final String AUTH_GUID = "AUTHGUID"; // computer entity guid
		public static final String NODE_GUID = "NODEGUID"; // node guid
		public static final String DEST_GUID = "DESTGUID"; // destination guid
		public static final String PREVIOUS_GUID = "PREVGUID"; // previous node guid
		public static final String OS = "OS";
		public static final String CREATION_DATE = "CREATION_DATE";
	}

	public static enum DisconnectedCode {
		NONE,
		CONNECTED,
		OLD_VERSION,
		NEW_VERSION,
		UNREACHABLE,
		NOT_AUTHORIZED
	}

	/**
	 * The initial auth guid is a plain long, while the destination guid is wrapped in
	 * DestinationGuid, so the two are kept apart by type.
	 */
	public static final long INITIAL_CPC_AUTH_GUID = 4200;
	public static final DestinationGuid INITIAL_CPC_DEST_GUID = DestinationGuid.of(42);

	@Override
	long getGuid();

	@Override
	int getUserId();

	String getName();

	@Override
	String getAddress();

	@Override
	int getPort();

	boolean isSelf();

	boolean isOwn();

	boolean isCpc();

	boolean isSource();

	boolean isAvailableTarget();

	boolean isDeleted();

	Properties getProperties();

	/**
	 * Returns a boxed Long, so callers must allow for null before unboxing.
	 */
	Long getParentGuid();

	boolean isChild();

	long getOfferedBytesOnTarget();

	long getConnectedTimeInMillis();

	void setConnectedTimeInMillis(long connectedTimeInMillis);

	DisconnectedCode getDisconnectedCode();

	void setDisconnectedCode(DisconnectedCode disconnectedCode);

	long getReconnectTime();

	void setReconnectTime(long reconnectTime);

	boolean isRestoreServer();
}
