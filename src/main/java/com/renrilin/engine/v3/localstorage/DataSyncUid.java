/*
 * A long-valued key type; instances come only from of, since the constructor is private.
 */
package com.renrilin.engine.v3.localstorage;

import com.renrilin.keys.ALongKey;

/**
 * The uid of one synchronisation of a backup session's data with its destination; a file tagged for a session
 * under another data sync uid has not been handled in the current one.
 */
public final class DataSyncUid extends ALongKey {

	private static final long serialVersionUID = 1L;

	private DataSyncUid(long value) {
		super(value);
	}

	public static DataSyncUid of(long value) {
		return new DataSyncUid(value);
	}
}
