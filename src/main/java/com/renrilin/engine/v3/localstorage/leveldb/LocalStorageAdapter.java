package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.protos.client.V3LocalStorage.FileActivityQueuePointer;

/**
 * Converts between the engine's local storage types and their stored protobuf records.
 */
public class LocalStorageAdapter {

	public static FileActivityQueueTableMapping toQueueTableMapping(FileActivityQueuePointer queuePointer) {
		return FileActivityQueueTableMapping.of(queuePointer);
	}
}
