/*
 * Wraps one native leveldb iterator that DB.iterator() created and counted. Seeks and valid()
 * require only that the iterator is still open, while key(), value(), next() and prev() also
 * require a valid position; otherwise they throw IllegalStateException. close() destroys the
 * native iterator once and then reports to the owning DB, so the DB's close can stop waiting.
 */
package com.renrilin.jna.leveldb.api;

import com.renrilin.jna.leveldb.LevelDBJNA;
import com.renrilin.jna.pool.ByReferencePool;
import com.renrilin.jna.types.SizeTPointerByReference;
import com.renrilin.utils.CleanerSupport;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.lang.ref.Cleaner;
import java.util.AbstractMap;
import java.util.Map;

public class DBIterator implements AutoCloseable {
    /**
     * Volatile so that a close on one thread, which sets it to null, is seen by checkState on
     * others.
     */
    private volatile LevelDBJNA.leveldb_iterator_t it;
    private final DB db;
    private final Cleaner.Cleanable cleanable;

    public DBIterator(LevelDBJNA.leveldb_iterator_t iterator, DB db) {
        this.it = iterator;
        this.db = db;
        this.cleanable = CleanerSupport.registerCloseable(this);
    }

    public boolean valid() {
        checkState();
        return Util.fromByte(LevelDBJNA.leveldb_iter_valid(this.it));
    }

    public Map.Entry<byte[], byte[]> get() throws IOException {
        byte[] key = key();
        byte[] val = value();
        if (key == null || val == null) {
            return null;
        }
        // Both arrays are copies, so the entry stays usable after the iterator moves.
        return new AbstractMap.SimpleImmutableEntry<>(key, val);
    }

    public byte[] key() throws IOException {
        checkValid();
        try (ByReferencePool.SizeTPointerByReferenceWrapper lenptr = ByReferencePool.getSizeTPointer()) {
            Pointer result = LevelDBJNA.leveldb_iter_key(this.it, lenptr);
            // The iterator's error status is read after fetching the key and is raised as an
            // IOException.
            checkError();
            // Copies lenptr bytes out of memory that belongs to the iterator; unlike DB.get
            // nothing is freed here, and the copy is needed because that memory changes when the
            // iterator moves.
            return result.getByteArray(0, lenptr.getValue().intValue());
        }
    }

    public byte[] value() throws IOException {
        checkValid();
        try (ByReferencePool.SizeTPointerByReferenceWrapper lenptr = ByReferencePool.getSizeTPointer()) {
            Pointer result = LevelDBJNA.leveldb_iter_value(this.it, lenptr);
            checkError();
            return result.getByteArray(0, lenptr.getValue().intValue());
        }
    }

    public void next() {
        checkValid();
        LevelDBJNA.leveldb_iter_next(this.it);
    }

    public void prev() {
        checkValid();
        LevelDBJNA.leveldb_iter_prev(this.it);
    }

    public void seek(byte[] key) {
        checkState();
        // Positions the iterator at the first key at or after key; callers must still check
        // valid() before reading.
        LevelDBJNA.leveldb_iter_seek(this.it, key, new SizeTPointerByReference.size_t(key.length));
    }

    public void seekToFirst() {
        checkState();
        LevelDBJNA.leveldb_iter_seek_to_first(this.it);
    }

    public void seekToLast() {
        checkState();
        LevelDBJNA.leveldb_iter_seek_to_last(this.it);
    }

    @Override
    public synchronized void close() {
        if (it == null) {
            return;
        }
        try {
            LevelDBJNA.leveldb_iter_destroy(this.it);
            this.it = null;
        } finally {
            db.handleIteratorClosed();
            cleanable.clean();
        }
    }

    //Throws
    // IllegalStateException if the iterator has been closed
    private void checkState() throws IllegalStateException {
        if (it == null) {
            throw new IllegalStateException();
        }
    }

    //Throws
    // IllegalStateException if the iterator has been closed or if the iterator's valid method returns false
    private void checkValid() throws IllegalStateException {
        checkState();
        if (!valid()) {
            throw new IllegalStateException();
        }
    }

    private void checkError() throws IOException {
        try (ByReferencePool.PointerByReferenceWrapper errptr = ByReferencePool.getPointerByReference()) {
            LevelDBJNA.leveldb_iter_get_error(this.it, errptr);
            Util.checkError(errptr);
        }
    }
}
