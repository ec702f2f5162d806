/*
 * Stores lost-report records as protobuf bytes in a key-value store under long ids, through
 * ASequenceIdVirtualTable. It can also write the whole table out as CSV.
 */
package com.renrilin.engine.v3.forensics.localstorage.leveldb;

import static com.renrilin.archive.DBDumpUtil.CSV_JOINER;

import com.renrilin.archive.DBDumpUtil;
import com.renrilin.archive.DBDumpUtil.EntryDumpFunction;
import com.renrilin.archive.IKeyValueStore;
import com.renrilin.archive.RangeBoundedEntryIterator;
import com.renrilin.protos.client.forensics.ForensicsLocalStorage.ForensicsLostOfflineStorageRecord;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.OutputStream;

public class ForensicsLostOfflineStorageVirtualTable extends ASequenceIdVirtualTable<ForensicsLostOfflineStorageRecord> {
	public ForensicsLostOfflineStorageVirtualTable(IKeyValueStore db) {
		super(db);
	}

	/**
	 * This lost-report table returns 13 and the offline report table returns 11, so the two
	 * prefixes differ.
	 */
	@Override
	byte getTablePrefix() {
		return 13;
	}

	/**
	 * A null byte array returns null rather than raising a parse error; malformed bytes throw
	 * InvalidProtocolBufferException.
	 */
	@Override
	ForensicsLostOfflineStorageRecord fromRecordBytes(byte[] recordBytes) throws InvalidProtocolBufferException {
		if (recordBytes == null) {
			return null;
		}
		return ForensicsLostOfflineStorageRecord.parseFrom(recordBytes);
	}

	/**
	 * Writes a header and then one CSV row per entry through DBDumpUtil. The row fields follow the
	 * header order, and the reason is written as the enum's string form. The iterator is closed
	 * when the dump ends or fails.
	 */
	@Override
	public void dump(OutputStream out) throws IOException {
		try (RangeBoundedEntryIterator<Long, ForensicsLostOfflineStorageRecord> it = iterator()) {
			EntryDumpFunction<Long, ForensicsLostOfflineStorageRecord> tupleFn = new EntryDumpFunction<Long, ForensicsLostOfflineStorageRecord>() {

				@Override
				public String getHeader() {
					return CSV_JOINER.join("id", "reportUid", "reason", "numEvents", "agentId", "oldestEventDate", "newestEventDate");
				}

				@Override
				public String getRow(Long id, ForensicsLostOfflineStorageRecord record) {
					return CSV_JOINER.join(id, record.getLostReportUid(), record.getReason(), record.getNumEvents(), record.getAgentId(), record.getOldestEventDate(),
						record.getNewestEventDate());
				}
			};
			DBDumpUtil.dump(it, tupleFn, out);
		}
	}
}
