/*
 * Stores the forensics plan uid, the id sequence, the offline byte count and the current queue
 * pointer as one protobuf record. Every public method is synchronized, so one read-change-write of
 * the record is never interleaved with another. The read helper logs failures and turns them into
 * empty results, and the write helper turns them into false.
 */
package com.renrilin.engine.v3.forensics.localstorage.leveldb;

import com.renrilin.engine.v3.forensics.localstorage.IForensicsData;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.engine.v3.localstorage.leveldb.FileActivityQueueTableMapping;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.client.V3LocalStorage.FileActivityQueuePointer;
import com.renrilin.protos.client.forensics.ForensicsLocalStorage.ForensicsDataRecord;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Optional;

/**
 * The forensics state kept in the single record of the {@link ForensicsDataVirtualTable}. Every change reads the
 * record, changes it and stores it again, under this object's lock.
 */
public class ForensicsLevelDbData implements IForensicsData {

	private static final Logger log = LoggerFactory.getLogger(ForensicsLevelDbData.class, "V3E::");

	private final ForensicsDataVirtualTable table;

	public ForensicsLevelDbData(ForensicsDataVirtualTable table) {
		this.table = table;
	}

	@Override
	public synchronized boolean ensureExists() {
		try {
			// An existing record is left as it is, so calling this again keeps the plan uid and
			// the sequence.
			if (table.getRecord() == null) {
				// The forensics plan is this computer's own; its uid is a new positive random number.
				long planUid = new SecureRandom().nextLong() & Long.MAX_VALUE;
				// A new record starts on queue A with the sequence at 1, so the first id handed
				// out is 1.
				table.putRecord(ForensicsDataRecord.newBuilder()
						.setCurrentQueuePointer(FileActivityQueuePointer.QUEUE_A)
						.setForensicsPlanUid(planUid)
						.setNextSeqId(1L)
						.setOfflineStorageBytesPersisted(0L)
						.build());
				log.info("Created forensics data, forensicsPlanUid={}", planUid);
			}
			return true;
		} catch (IOException e) {
			log.warn("Unable to create forensics data", e);
			return false;
		}
	}

	@Override
	public synchronized Optional<PlanUid> getForensicsPlanUid() {
		// A record without a plan uid set gives empty, as does a missing or unreadable one.
		return read().filter(ForensicsDataRecord::hasForensicsPlanUid).map(r -> PlanUid.of(r.getForensicsPlanUid()));
	}

	@Override
	public synchronized Optional<Long> getAndPersistNextForensicsDataSeqId() {
		Optional<ForensicsDataRecord> record = read();
		if (!record.isPresent()) {
			return Optional.empty();
		}
		long id = record.get().getNextSeqId();
		// The id is returned only once the next one is stored: with nextSeqId 5 the record is
		// written with 6 and 5 is returned; if the write fails, empty is returned and 5 will be
		// handed out again.
		return write(record.get().toBuilder().setNextSeqId(id + 1).build()) ? Optional.of(id) : Optional.empty();
	}

	@Override
	public synchronized Optional<Long> getOfflineStorageBytesPersisted() {
		return read().map(ForensicsDataRecord::getOfflineStorageBytesPersisted);
	}

	@Override
	public synchronized void setOfflineStorageBytesPersisted(long bytesPersisted) {
		// With no readable record nothing is written, and a failed write is only logged.
		read().ifPresent(r -> write(r.toBuilder().setOfflineStorageBytesPersisted(bytesPersisted).build()));
	}

	@Override
	public synchronized LocalStorageResult<FileActivityQueueTableMapping> getQueueTableMapping() {
		try {
			// The table is read directly rather than through read, so an IO failure comes back as
			// an error instead of looking like a missing record.
			ForensicsDataRecord record = table.getRecord();
			return record == null ? LocalStorageResult.empty()
					: LocalStorageResult.of(ForensicsLocalStorageAdapter.toQueueTableMapping(record.getCurrentQueuePointer()));
		} catch (IOException e) {
			log.warn("Unable to read the forensics queue table mapping", e);
			return LocalStorageResult.error(LocalStorageResult.LocalStorageErrorCode.FORENSICS_DATA_IO_ERROR);
		}
	}

	@Override
	public synchronized Boolean toggleQueueTableMapping() {
		Optional<ForensicsDataRecord> record = read();
		// False when no record can be read or the toggled record cannot be stored.
		return record.isPresent() && write(ForensicsLocalStorageAdapter.toggleCurrentQueuePointer(record.get()));
	}

	@Override
	public synchronized void clear() throws IOException {
		table.clear();
	}

	private Optional<ForensicsDataRecord> read() {
		try {
			return Optional.ofNullable(table.getRecord());
		} catch (IOException e) {
			log.warn("Unable to read forensics data", e);
			return Optional.empty();
		}
	}

	private boolean write(ForensicsDataRecord record) {
		try {
			table.putRecord(record);
			return true;
		} catch (IOException e) {
			log.warn("Unable to store forensics data", e);
			return false;
		}
	}
}
