/*
 * Declares the forensics engine's persisted bookkeeping; the queue table mapping read and toggle
 * pair with the file activity queues, whose future table becomes current on each toggle.
 */
package com.renrilin.engine.v3.forensics.localstorage;

import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.engine.v3.localstorage.leveldb.FileActivityQueueTableMapping;
import com.renrilin.keys.PlanUid;

import java.io.IOException;
import java.util.Optional;

/**
 * The forensics engine's own stored state: its local plan uid, the sequence of report and event ids, the bytes
 * held by the offline report queue, and which file activity table is the current queue.
 */
public interface IForensicsData {

	/** Creates the state (a new forensics plan uid, the first queue current) if none is stored; false if it could not. */
	boolean ensureExists();

	Optional<PlanUid> getForensicsPlanUid();

	/** The next id of the sequence, the one after it stored first; empty if it could not be stored. */
	Optional<Long> getAndPersistNextForensicsDataSeqId();

	Optional<Long> getOfflineStorageBytesPersisted();

	void setOfflineStorageBytesPersisted(long bytesPersisted);

	/**
	 * The result tells a mapping not yet stored (empty) from one that could not be read (error).
	 */
	LocalStorageResult<FileActivityQueueTableMapping> getQueueTableMapping();

	/** Makes the future queue's table the current one; false if that could not be stored. */
	Boolean toggleQueueTableMapping();

	void clear() throws IOException;
}
