/*
 * Maps each destination guid to its DestinationDataRecord: the key is the guid's long value as 8
 * bytes, and the value is the record's protobuf bytes. LocalStorageService creates records here
 * with destinationDataEnsureExists and then updates the remote archive size in place.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.DBDumpUtil;
import com.renrilin.archive.IKeyValueStore;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.protos.client.V3LocalStorage.DestinationDataRecord;
import com.google.protobuf.InvalidProtocolBufferException;

import java.nio.ByteBuffer;

/**
 * The destinations' data (the size of the archive on each destination): destination guid ->
 * DestinationDataRecord, under prefix 18.
 */
public class DestinationDataVirtualTable extends APrefixedVirtualTable<DestinationGuid, DestinationDataRecord> {

	public DestinationDataVirtualTable(IKeyValueStore db) {
		// A maxKeyLength of Long.BYTES matches the fixed 8-byte key.
		super(db, (byte) 18, Long.BYTES);
	}

	@Override
	protected byte[] keyToBytes(DestinationGuid destinationGuid) {
		// ByteBuffer writes big-endian by default: guid 1 becomes 00 00 00 00 00 00 00 01, and
		// keyFromBytes reads the same 8 bytes back.
		return ByteBuffer.allocate(Long.BYTES).putLong(destinationGuid.asPrimitive()).array();
	}

	@Override
	protected DestinationGuid keyFromBytes(byte[] bytes) {
		return DestinationGuid.of(ByteBuffer.wrap(bytes).getLong());
	}

	@Override
	protected DestinationDataRecord parseRecord(byte[] bytes) throws InvalidProtocolBufferException {
		return DestinationDataRecord.parseFrom(bytes);
	}

	@Override
	protected byte[] recordToBytes(DestinationDataRecord record) {
		return record.toByteArray();
	}

	@Override
	protected String dumpHeader() {
		return DBDumpUtil.CSV_JOINER.join("destinationGuid", "remoteArchiveSize");
	}

	@Override
	protected String dumpRow(DestinationGuid destinationGuid, DestinationDataRecord record) {
		return DBDumpUtil.CSV_JOINER.join(destinationGuid, record.getRemoteArchiveSize());
	}
}
