/*
 * Gives the engine's named state values a raw byte table of the shared key-value store, with no
 * key or record conversion.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.IKeyValueStore;

/**
 * The engine's own state values (name -> value), under prefix 19.
 */
public class V3EngineStateVirtualTable extends ARawVirtualTable {

	public V3EngineStateVirtualTable(IKeyValueStore db) {
		super(db, (byte) 19, 1024);
	}
}
