/*
 * Gives the secure path sets a raw byte table of the shared key-value store, with no key or record
 * conversion.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.IKeyValueStore;

/**
 * The secure path sets sent to the destinations, under prefix 20.
 */
public class SecurePathSetVirtualTable extends ARawVirtualTable {

	public SecurePathSetVirtualTable(IKeyValueStore db) {
		super(db, (byte) 20, 1024);
	}
}
