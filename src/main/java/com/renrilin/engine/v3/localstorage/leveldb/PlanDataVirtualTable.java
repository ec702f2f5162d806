/*
 * Stores one PlanDataRecord per plan, keyed by the plan uid's long as 8 bytes, and can dump the
 * table as CSV rows. The key codec and the record codec must each stay the inverse of the other,
 * since the base table reads back through them what it wrote.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.DBDumpUtil;
import com.renrilin.archive.IKeyValueStore;
import com.renrilin.archive.VirtualDBTable;
import com.renrilin.keys.PlanUid;
import com.renrilin.protos.client.V3LocalStorage.PlanDataRecord;
import com.google.protobuf.InvalidProtocolBufferException;

import java.nio.ByteBuffer;

/**
 * The plans' data (scan stats, hash of the user's excludes): plan uid -> PlanDataRecord, under prefix 13.
 */
public class PlanDataVirtualTable extends APrefixedVirtualTable<PlanUid, PlanDataRecord> {

	public PlanDataVirtualTable(IKeyValueStore db) {
		// The key length is Long.BYTES, matching the 8-byte keys keyToBytes writes.
		super(db, (byte) 13, Long.BYTES);
	}

	@Override
	protected byte[] keyToBytes(PlanUid planUid) {
		// ByteBuffer writes big-endian by default and keyFromBytes reads with the same default;
		// e.g. uid 1 becomes seven zero bytes followed by 1.
		return ByteBuffer.allocate(Long.BYTES).putLong(planUid.asPrimitive()).array();
	}

	@Override
	protected PlanUid keyFromBytes(byte[] bytes) {
		return PlanUid.of(ByteBuffer.wrap(bytes).getLong());
	}

	@Override
	protected PlanDataRecord parseRecord(byte[] bytes) throws InvalidProtocolBufferException {
		return PlanDataRecord.parseFrom(bytes);
	}

	@Override
	protected byte[] recordToBytes(PlanDataRecord record) {
		return record.toByteArray();
	}

	@Override
	protected String dumpHeader() {
		// The columns follow the order in which dumpRow joins its values.
		return DBDumpUtil.CSV_JOINER.join("planUid", "scanning", "numFilesScanned", "numBytesScanned",
				"lastScanStartedTs", "lastScanSucceededTs", "userExcludesHash");
	}

	@Override
	protected String dumpRow(PlanUid planUid, PlanDataRecord record) {
		// Scan fields come from the nested scan stats record; the excludes hash is written as hex.
		return DBDumpUtil.CSV_JOINER.join(planUid, record.getScanStats().getScanning(),
				record.getScanStats().getNumFilesScanned(), record.getScanStats().getNumBytesScanned(),
				record.getScanStats().getLastScanStartedTs(), record.getScanStats().getLastScanSucceededTs(),
				VirtualDBTable.asHex(record.getUserExcludesHash().getValue()));
	}
}
