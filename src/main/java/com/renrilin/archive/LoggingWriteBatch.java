package com.renrilin.archive;


import java.io.IOException;

/**
 * put, delete, clear, size and close go straight to the wrapped batch. Both log hooks do nothing,
 * so no log is written around a batch.
 */
@Deprecated
public class LoggingWriteBatch implements ILoggingWriteBatch {

	private final IDBWriteBatch writeBatch;

	public LoggingWriteBatch(IDBWriteBatch idbWriteBatch) {
		writeBatch = idbWriteBatch;
	}

	public IDBWriteBatch getWriteBatch() {
		return writeBatch;
	}

	public void writePreLog(IKeyValueStore db) {
		// no-op
	}

	public void writeLog(IKeyValueStore db) {
		// no-op
	}

	@Override
	public void put(byte[] key, byte[] val) throws IOException {
		writeBatch.put(key, val);
	}

	public void delete(byte[] key) throws IOException {
		writeBatch.delete(key);
	}

	public void close() {
		writeBatch.close();
	}

	public void clear() {
		writeBatch.clear();
	}

	public int size() {
		return writeBatch.size();
	}


}
