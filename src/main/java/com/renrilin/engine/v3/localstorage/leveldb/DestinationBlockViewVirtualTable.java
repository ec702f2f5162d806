/*
 * A raw byte table whose prefix is chosen by the caller; keys up to 1024 bytes fall inside its
 * iteration range.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.IKeyValueStore;

/**
 * The blocks each destination is known to hold, under the prefix its store gives it.
 */
public class DestinationBlockViewVirtualTable extends ARawVirtualTable {

	public DestinationBlockViewVirtualTable(IKeyValueStore db, byte prefix) {
		super(db, prefix, 1024);
	}
}
