/*
 * Gives a typed key-value view of one slice of a shared store: each stored key is the table's
 * prefix byte followed by the subclass's key bytes. getRecord, putRecord and removeRecord add the
 * prefix and delegate to the store. The iterator starts at firstKey and stops at the first key
 * whose leading byte differs, stripping that byte before keyFromBytes. dump runs the same iterator
 * through DBDumpUtil with the subclass's header and rows.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.DBDumpUtil;
import com.renrilin.archive.IDBIterator;
import com.renrilin.archive.IKeyValueStore;
import com.renrilin.archive.RangeBoundedEntryIterator;
import com.renrilin.archive.VirtualDBTable;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A table of the local storage whose keys are its prefix byte followed by the key's bytes (at most maxKeyLength),
 * and whose values are stored records. Subclasses give the key and record conversions and the dump's columns.
 */
abstract class APrefixedVirtualTable<K, V> extends VirtualDBTable {

	private final byte prefix;
	/**
	 * firstKey and lastKey bound this prefix's range for iteration. lastKey is built from
	 * maxKeyLength and -1 (0xFF) fill bytes, so keys up to that length fall before it.
	 */
	private final byte[] firstKey;
	private final byte[] lastKey;

	protected APrefixedVirtualTable(IKeyValueStore db, byte prefix, int maxKeyLength) {
		super(db);
		this.prefix = prefix;
		this.firstKey = createFilledWithPrefix(prefix, 0, (byte) 0);
		this.lastKey = createFilledWithPrefix(prefix, maxKeyLength, (byte) -1);
		db.logVirtualTableLegend(getClass().getName(), prefix);
	}

	protected abstract byte[] keyToBytes(K key);

	protected abstract K keyFromBytes(byte[] bytes);

	protected abstract V parseRecord(byte[] bytes) throws InvalidProtocolBufferException;

	protected abstract byte[] recordToBytes(V record);

	protected abstract String dumpHeader();

	protected abstract String dumpRow(K key, V record);

	/** The record under the key, or null. */
	public V getRecord(K key) throws IOException {
		byte[] bytes = getDB().get(addPrefix(prefix, keyToBytes(key)));
		// An absent key gives null rather than an exception. Unparsable bytes throw
		// InvalidProtocolBufferException, a subclass of IOException, which passes through this
		// method's throws clause.
		return bytes == null ? null : parseRecord(bytes);
	}

	public void putRecord(K key, V record) throws IOException {
		getDB().put(addPrefix(prefix, keyToBytes(key)), recordToBytes(record));
	}

	public void removeRecord(K key) throws IOException {
		getDB().delete(addPrefix(prefix, keyToBytes(key)));
	}

	@Override
	protected RangeBoundedEntryIterator<K, V> iterator() {
		return new RangeBoundedEntryIterator<K, V>(getDB().iterator()) {

			@Override
			protected K toKey(byte[] bytes) {
				// Drops the leading prefix byte: with prefix 18 and a 9-byte stored key,
				// keyFromBytes receives the last 8 bytes.
				return keyFromBytes(java.util.Arrays.copyOfRange(bytes, 1, bytes.length));
			}

			@Override
			protected V toValue(byte[] bytes) throws InvalidProtocolBufferException {
				return parseRecord(bytes);
			}

			@Override
			protected byte[] getFirstKeyInRange() {
				return firstKey;
			}

			@Override
			protected byte[] getLastKeyInRange() {
				return lastKey;
			}

			@Override
			protected boolean isInRange(byte[] key) {
				// Iteration ends at the first key carrying another prefix; an empty key is never
				// in range.
				return key.length > 0 && key[0] == prefix;
			}
		};
	}

	@Override
	protected byte[] firstKey() {
		return firstKey;
	}

	@Override
	protected byte[] lastKey() {
		return lastKey;
	}

	@Override
	public void dump(OutputStream out) throws IOException {
		// try-with-resources closes the iterator even when dumping fails.
		try (RangeBoundedEntryIterator<K, V> it = iterator()) {
			DBDumpUtil.dump(it, new DBDumpUtil.EntryDumpFunction<K, V>() {

				@Override
				public String getHeader() {
					return dumpHeader();
				}

				@Override
				public String getRow(K key, V record) {
					return dumpRow(key, record);
				}
			}, out);
		}
	}
}
