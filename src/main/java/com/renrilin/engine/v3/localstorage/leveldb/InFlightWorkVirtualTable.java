/*
 * Stores one InFlightWorkRecord per backup session and file id, keyed by destination guid, plan
 * uid and the file id bytes, so a session's entries share a 16-byte key start.
 * LocalStorageService.inFlightWorkGet only tests whether a key is present here.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.DBDumpUtil;
import com.renrilin.archive.IKeyValueStore;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.localstorage.InFlightWorkItem;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.protos.client.V3LocalStorage.InFlightWorkRecord;
import com.google.protobuf.InvalidProtocolBufferException;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The backup sessions' work in flight: (destination guid, plan uid, file id) -> InFlightWorkRecord, under prefix 11
 * (destination before plan, as in the backup session data keys).
 */
public class InFlightWorkVirtualTable extends APrefixedVirtualTable<InFlightWorkItem, InFlightWorkRecord> {

	/**
	 * The fixed 16-byte session part at the start of every key; the file id bytes follow it.
	 */
	private static final int SESSION_LEN = 2 * Long.BYTES;

	public InFlightWorkVirtualTable(IKeyValueStore db) {
		// The iteration upper bound covers file ids of up to 16 bytes after the session part, 32
		// bytes in all.
		super(db, (byte) 11, SESSION_LEN + 16);
	}

	@Override
	protected byte[] keyToBytes(InFlightWorkItem item) {
		byte[] fileId = item.getFileId().array();
		// Key length follows the file id length: a 16-byte id gives a 32-byte key.
		return ByteBuffer.allocate(SESSION_LEN + fileId.length)
				.putLong(item.getBackupSessionId().getDestinationGuid().asPrimitive())
				.putLong(item.getBackupSessionId().getPlanUid().asPrimitive()).put(fileId).array();
	}

	@Override
	protected InFlightWorkItem keyFromBytes(byte[] bytes) {
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		DestinationGuid destinationGuid = DestinationGuid.of(buf.getLong());
		PlanUid planUid = PlanUid.of(buf.getLong());
		// The BackupSessionId constructor takes the plan first while the key holds the destination
		// first, so the two values read above are swapped into place here.
		return new InFlightWorkItem(new BackupSessionId(planUid, destinationGuid),
				new FileId(Arrays.copyOfRange(bytes, SESSION_LEN, bytes.length)));
	}

	@Override
	protected InFlightWorkRecord parseRecord(byte[] bytes) throws InvalidProtocolBufferException {
		return InFlightWorkRecord.parseFrom(bytes);
	}

	@Override
	protected byte[] recordToBytes(InFlightWorkRecord record) {
		return record.toByteArray();
	}

	@Override
	protected String dumpHeader() {
		return DBDumpUtil.CSV_JOINER.join("planUid", "destinationGuid", "fileId");
	}

	@Override
	protected String dumpRow(InFlightWorkItem item, InFlightWorkRecord record) {
		// The columns are plan, destination and file id in hex; the record's own fields are not
		// dumped.
		return DBDumpUtil.CSV_JOINER.join(item.getBackupSessionId().getPlanUid(),
				item.getBackupSessionId().getDestinationGuid(), item.getFileId().asHex());
	}
}
