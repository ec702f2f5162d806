/*
 * An immutable value holding one guid, fixed when it is made.
 */
package com.ixlatra.service;

/**
 * Who this computer is to the authority: its guid (the user name of its requests to the STS server).
 */
public class IdentityInfo {

	private final long guid;

	public IdentityInfo(long guid) {
		this.guid = guid;
	}

	public long getGuid() {
		return guid;
	}
}
