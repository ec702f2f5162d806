package com.renrilin.archive;

import com.renrilin.utils.ByteArray;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Map;

/**
 * Entry iterator limited to a range of keys.
 * Subclasses define the range and how key and value bytes are converted.
 */
public abstract class RangeBoundedEntryIterator<K, V> implements AbstractLevelDBFile.EntryIterator<K, V> {

	private final IDBIterator it;

	/**
	 * Caches the current key bytes. Every move clears it, so key() never returns the key of an
	 * earlier position.
	 */
	private byte[] lastKey = null;

	protected RangeBoundedEntryIterator(IDBIterator idbIterator) {
		it = idbIterator;
	}

	@Override
	public void seekToFirst() throws IOException {
		invalidateLastKey();
		it.seek(getFirstKeyInRange());
	}

	@Override
	public void seekToLast() throws IOException {
		invalidateLastKey();
		// The seek lands on the first key at or after the last bound. If there is none, it falls
		// back to the store's final entry, then steps back once if that key is outside the range.
		// The result may still be out of range, so check valid().
		it.seek(getLastKeyInRange());

		if(!it.valid()) {
			it.seekToLast();
		}

		if(!it.valid()) {
			return; // Nothing after this key
		}

		byte[] key = it.key();
		if(!isInRange(key)) {
			it.prev();
		}
	}

	@Override
	public boolean valid() throws IOException {
		return valid(false);
	}

	@Override
	public boolean valid(boolean checkStatus) throws IOException {
		invalidateLastKey();
		if(!it.valid(checkStatus)) {
			return false;
		}

		lastKey = it.key();
		// Also false once the iterator leaves the range, so loops stop at the boundary.
		return isInRange(lastKey);
	}

	@Override
	public void next() {
		invalidateLastKey();
		it.next();
	}

	@Override
	public void prev() {
		invalidateLastKey();
		it.prev();
	}

	@Override
	public void close() {
		invalidateLastKey();
		it.close();
	}

	public void invalidateLastKey() {
		lastKey = null;
	}

	@Override
	public K key() throws IOException {
		if(lastKey == null) {
			lastKey = it.key();
		}
		return toKey(lastKey);
	}

	@Override
	public V value() throws IOException {
		// Values are not cached; each call reads and converts again.
		return toValue(it.value());
	}

	@Override
	public Map.Entry<K, V> entry() throws IOException {
		return new AbstractMap.SimpleImmutableEntry<>(key(), value());
	}

	public byte[] getKeyBytes() throws IOException {
		if(lastKey == null) {
			lastKey = it.key();
		}
		return lastKey;
	}

	public void seekToBytes(byte[] bytes) {
		// An out-of-range seek throws and leaves the position and cached key unchanged.
		if(!isInRange(bytes)) {
			throw new IllegalArgumentException("Cannot seek to key that is not in range; " + ByteArray.asHex(bytes));
		}
		invalidateLastKey();

		it.seek(bytes);
	}

	protected abstract K toKey(byte[] keyBytes);

	protected abstract V toValue(byte[] valueBytes) throws InvalidProtocolBufferException;

	protected abstract byte[] getFirstKeyInRange();

	protected abstract byte[] getLastKeyInRange();

	protected abstract boolean isInRange(byte[] keyBytes);
}
