/*
 * Stores offline report records as protobuf bytes under long ids through ASequenceIdVirtualTable
 * and dumps them as CSV. The dump leaves out the report bytes and lists only id, uid, event count
 * and length.
 */
package com.renrilin.engine.v3.forensics.localstorage.leveldb;

import static com.renrilin.archive.DBDumpUtil.CSV_JOINER;

import com.renrilin.archive.DBDumpUtil;
import com.renrilin.archive.DBDumpUtil.EntryDumpFunction;
import com.renrilin.archive.IKeyValueStore;
import com.renrilin.archive.RangeBoundedEntryIterator;
import com.renrilin.protos.client.forensics.ForensicsLocalStorage.ForensicsOfflineStorageRecord;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.OutputStream;

public class ForensicsOfflineStorageVirtualTable extends ASequenceIdVirtualTable<ForensicsOfflineStorageRecord> {
	public ForensicsOfflineStorageVirtualTable(IKeyValueStore db) {
		super(db);
	}

	/**
	 * Returns 11, which differs from the 13 used by the lost-report table.
	 */
	@Override
	byte getTablePrefix() {
		return 11;
	}

	/**
	 * Null input yields null; any other bytes are parsed, and a malformed record throws
	 * InvalidProtocolBufferException.
	 */
	@Override
	ForensicsOfflineStorageRecord fromRecordBytes(byte[] recordBytes) throws InvalidProtocolBufferException {
		if (recordBytes == null) {
			return null;
		}
		return ForensicsOfflineStorageRecord.parseFrom(recordBytes);
	}

	/**
	 * Header and row columns match one to one; the iterator is closed when the dump finishes or
	 * fails.
	 */
	@Override
	public void dump(OutputStream out) throws IOException {
		try (RangeBoundedEntryIterator<Long, ForensicsOfflineStorageRecord> it = iterator()) {
			EntryDumpFunction<Long, ForensicsOfflineStorageRecord> tupleFn = new EntryDumpFunction<Long, ForensicsOfflineStorageRecord>() {

				@Override
				public String getHeader() {
					return CSV_JOINER.join("id", "reportUid", "numEvents", "reportLength");
				}

				@Override
				public String getRow(Long id, ForensicsOfflineStorageRecord record) {
					return CSV_JOINER.join(id, record.getReportUid(), record.getNumEvents(), record.getReportLength());
				}
			};
			DBDumpUtil.dump(it, tupleFn, out);
		}
	}
}
