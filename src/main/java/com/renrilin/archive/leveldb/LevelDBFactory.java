/*
 * Adapts the binding's DBFactory, DB, WriteBatch and DBIterator to the archive's IDBFactory, IDB,
 * IDBWriteBatch and IDBIterator. One DBFactory, made from the options passed in, opens, destroys
 * and repairs every database. Each opened DB is wrapped, and every call on a wrapper goes straight
 * to the binding object inside it.
 */
package com.renrilin.archive.leveldb;

import com.renrilin.archive.IDB;
import com.renrilin.archive.IDBFactory;
import com.renrilin.archive.IDBIterator;
import com.renrilin.archive.IDBWriteBatch;
import com.renrilin.jna.leveldb.api.DB;
import com.renrilin.jna.leveldb.api.DBFactory;
import com.renrilin.jna.leveldb.api.DBIterator;
import com.renrilin.jna.leveldb.api.Options;
import com.renrilin.jna.leveldb.api.WriteBatch;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * The archive's databases over the LevelDB binding (com.renrilin.jna.leveldb), all with one set of options.
 */
public class LevelDBFactory implements IDBFactory {

	private final DBFactory factory;

	public LevelDBFactory(Options options) {
		// Built once here, so every database this instance opens shares the same options.
		this.factory = new DBFactory(options);
	}

	@Override
	public IDB openDB(File path) throws IOException {
		// The returned wrapper owns the binding DB, and closing the wrapper closes the database.
		return new LevelDB(factory.openDB(path));
	}

	@Override
	public void destroyDB(File path) throws IOException {
		factory.destroyDB(path);
	}

	@Override
	public void repairDB(File path) throws IOException {
		factory.repairDB(path);
	}

	/**
	 * A thin wrapper that holds one open binding DB for its whole life.
	 */
	private static class LevelDB implements IDB {
		private final DB db;

		LevelDB(DB db) {
			this.db = db;
		}

		@Override
		public void put(byte[] key, byte[] val) throws IOException {
			db.put(key, val);
		}

		@Override
		public byte[] get(byte[] key) throws IOException {
			return db.get(key);
		}

		@Override
		public void delete(byte[] key) throws IOException {
			db.delete(key);
		}

		@Override
		public IDBWriteBatch createWriteBatch() {
			return new LevelDBWriteBatch(db.createWriteBatch());
		}

		@Override
		public void write(IDBWriteBatch batch) throws IOException {
			// Needs a batch made by createWriteBatch of a LevelDB wrapper, because it unwraps the
			// binding batch; any other IDBWriteBatch throws ClassCastException.
			db.write(((LevelDBWriteBatch) batch).batch);
		}

		@Override
		public IDBIterator iterator() {
			return new LevelDBIterator(db.iterator());
		}

		@Override
		public long getApproximateSize(byte[] startKey, byte[] limitKey) {
			return db.getApproximateSize(startKey, limitKey);
		}

		@Override
		public long size() {
			return db.size();
		}

		@Override
		public void compact() {
			db.compact();
		}

		@Override
		public void close() {
			db.close();
		}
	}

	/**
	 * Holds the binding batch that LevelDB.write unwraps.
	 */
	private static class LevelDBWriteBatch implements IDBWriteBatch {
		private final WriteBatch batch;

		LevelDBWriteBatch(WriteBatch batch) {
			this.batch = batch;
		}

		@Override
		public void put(byte[] key, byte[] val) {
			batch.put(key, val);
		}

		@Override
		public void delete(byte[] key) {
			batch.delete(key);
		}

		@Override
		public void clear() {
			batch.clear();
		}

		@Override
		public int size() {
			return batch.size();
		}

		@Override
		public void close() {
			batch.close();
		}
	}

	/**
	 * The binding's iterator reports a read error when a key or value is read; valid(true) asks no more than valid().
	 */
	private static class LevelDBIterator implements IDBIterator {
		/**
		 * Every move and every read goes to this binding iterator unchanged.
		 */
		private final DBIterator it;

		LevelDBIterator(DBIterator it) {
			this.it = it;
		}

		@Override
		public boolean valid() {
			return it.valid();
		}

		@Override
		public boolean valid(boolean checkStatus) {
			return it.valid();
		}

		@Override
		public Map.Entry<byte[], byte[]> get() throws IOException {
			return it.get();
		}

		@Override
		public byte[] key() throws IOException {
			return it.key();
		}

		@Override
		public byte[] value() throws IOException {
			return it.value();
		}

		@Override
		public void next() {
			it.next();
		}

		@Override
		public void prev() {
			it.prev();
		}

		@Override
		public void seek(byte[] key) {
			// Moves to the first key not before the given one, as LevelDB's seek does.
			it.seek(key);
		}

		@Override
		public void seekToFirst() {
			it.seekToFirst();
		}

		@Override
		public void seekToLast() {
			it.seekToLast();
		}

		@Override
		public void close() {
			// Frees the binding iterator, so callers open iterators in try-with-resources, as
			// VirtualDBTable does.
			it.close();
		}
	}
}
