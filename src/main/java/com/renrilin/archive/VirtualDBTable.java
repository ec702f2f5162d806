/*
 * Base class for tables that share one IKeyValueStore by prefix. Subclasses supply the first and
 * last keys and a RangeBoundedEntryIterator over them. On that iterator this class builds size and
 * isEmpty, and it adds static helpers for prefixed keys and hex output.
 */
package com.renrilin.archive;

import com.renrilin.utils.ByteArray;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One table of a key-value store: its keys all start with the table's prefix byte, so the tables of a store do not
 * mix (ArchiveComparator orders the keys bytewise). A subclass gives its key range and iterator, and dumps its rows.
 */
public abstract class VirtualDBTable {

	private final IKeyValueStore db;

	protected VirtualDBTable(IKeyValueStore db) {
		this.db = db;
	}

	protected IKeyValueStore getDB() {
		return db;
	}

	protected abstract RangeBoundedEntryIterator<?, ?> iterator();

	protected abstract byte[] firstKey();

	protected abstract byte[] lastKey();

	public abstract void dump(OutputStream out) throws IOException;

	/** The number of entries in the table (a walk of its key range). */
	public long size() throws IOException {
		// Counts by stepping through every entry, so the cost grows with the table.
		// Try-with-resources closes the iterator even when a step throws.
		try (RangeBoundedEntryIterator<?, ?> it = iterator()) {
			long n = 0;
			it.seekToFirst();
			while (it.valid()) {
				n++;
				it.next();
			}
			return n;
		}
	}

	/** Whether the table holds no entry. */
	public boolean isEmpty() throws IOException {
		try (RangeBoundedEntryIterator<?, ?> it = iterator()) {
			it.seekToFirst();
			// Only the first position matters: if no valid entry follows seekToFirst, the table is
			// empty.
			return !it.valid();
		}
	}

	/** The prefix followed by length bytes of fill. */
	protected static byte[] createFilledWithPrefix(byte prefix, int length, byte fill) {
		// For prefix 3, length 4 and fill 0xFF the key is {3, -1, -1, -1, -1}, five bytes long.
		byte[] key = new byte[length + 1];
		key[0] = prefix;
		java.util.Arrays.fill(key, 1, key.length, fill);
		return key;
	}

	/** The prefix followed by the bytes. */
	protected static byte[] addPrefix(byte prefix, byte[] bytes) {
		byte[] key = new byte[bytes.length + 1];
		key[0] = prefix;
		System.arraycopy(bytes, 0, key, 1, bytes.length);
		return key;
	}

	public static String asHex(byte[] bytes) {
		return bytes == null ? null : ByteArray.asHex(bytes);
	}

	public static String asHex(ByteString bytes) {
		return bytes == null ? null : ByteArray.asHex(bytes.toByteArray());
	}
}
