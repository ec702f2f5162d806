/*
 * Pass-through table for arbitrary bytes. Every key and record conversion returns the array it is
 * given, so stored bytes come back unchanged and parseRecord never throws. The dump writes each
 * key and value as hex in a two-column CSV.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.DBDumpUtil;
import com.renrilin.archive.IKeyValueStore;
import com.renrilin.archive.VirtualDBTable;

/**
 * A table of the local storage that keeps its keys and values as the bytes it is given (dumped as hex).
 */
abstract class ARawVirtualTable extends APrefixedVirtualTable<byte[], byte[]> {

	protected ARawVirtualTable(IKeyValueStore db, byte prefix, int maxKeyLength) {
		super(db, prefix, maxKeyLength);
	}

	@Override
	protected byte[] keyToBytes(byte[] key) {
		return key;
	}

	@Override
	protected byte[] keyFromBytes(byte[] bytes) {
		return bytes;
	}

	@Override
	protected byte[] parseRecord(byte[] bytes) {
		return bytes;
	}

	@Override
	protected byte[] recordToBytes(byte[] record) {
		return record;
	}

	@Override
	protected String dumpHeader() {
		return DBDumpUtil.CSV_JOINER.join("key", "value");
	}

	@Override
	protected String dumpRow(byte[] key, byte[] record) {
		return DBDumpUtil.CSV_JOINER.join(VirtualDBTable.asHex(key), VirtualDBTable.asHex(record));
	}
}
