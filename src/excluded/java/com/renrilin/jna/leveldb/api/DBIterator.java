package com.renrilin.jna.leveldb.api;

import com.renrilin.jna.leveldb.LevelDBJNA;
import com.renrilin.jna.pool.ByReferencePool;
import com.renrilin.jna.types.SizeTPointerByReference;
import com.renrilin.utils.CleanerSupport;
import com.sun.jna.Pointer;

import edu.umd.cs.findbugs.annotations.CleanupObligation;
import edu.umd.cs.findbugs.annotations.DischargesObligation;

import java.io.IOException;
import java.lang.ref.Cleaner;
import java.util.AbstractMap;
import java.util.Map;

/**
 * Wraps a native iterator created by DB.iterator(). The DB counts it as open until close(), so an
 * unclosed iterator delays DB.close() until that method's timeout.
 */
@CleanupObligation
public class DBIterator implements AutoCloseable {

    private final DB db;
    /**
     * Volatile so that the null written by close(), which is synchronized, is seen by the
     * unsynchronized methods on other threads.
     */
    private volatile LevelDBJNA.leveldb_iterator_t it;
    private final Cleaner.Cleanable cleanable;

    public DBIterator(LevelDBJNA.leveldb_iterator_t iterator, DB db) {
        this.it = iterator;
        this.db = db;

        cleanable = CleanerSupport.registerCloseable(this);
    }

    /**
     * Tests if the bookmark this iterator points to has a key value.
     */
    public boolean valid() {
        checkState();
        return Util.fromByte(LevelDBJNA.leveldb_iter_valid(it));
    }

    /**
     * Return a key-value pair associated with the current bookmark, or null if either the key or the value is null.
     *
     * @return
     * @throws java.io.IOException
     *          n.b. if LevelDB reports an error for this iterator
     * @throws IllegalStateException if this iterator has been closed or is not valid.
     */
    public Map.Entry<byte[], byte[]> get() throws IOException {
        byte[] key = key();
        byte[] val = value();

        if (key == null || val == null) return null;

        return new AbstractMap.SimpleImmutableEntry<>(key, val);
    }

    /**
     * Return the key associated with the current bookmark.
     *
     * @return
     * @throws IOException
     *          n.b. if LevelDB reports an error for this iterator
     * @throws IllegalStateException if this iterator has been closed or is not valid.
     */
    public byte[] key() throws IOException {
        checkValid();
        try (ByReferencePool.SizeTPointerByReferenceWrapper lenptr = ByReferencePool.getSizeTPointer()) {
            Pointer result = LevelDBJNA.leveldb_iter_key(it, lenptr);
            // The error is checked before the key pointer is read. LevelDB's key pointer is valid
            // only until the iterator moves, so the bytes are copied at once.
            checkError();
            return result.getByteArray(0, lenptr.getValue().intValue());
        }
    }

    /**
     * Return the value associated with the current bookmark.
     *
     * @return
     * @throws IOException
     *          n.b. if LevelDB reports an error for this iterator
     * @throws IllegalStateException if this iterator has been closed or is not valid.
     */
    public byte[] value() throws IOException {
        checkValid();
        try (ByReferencePool.SizeTPointerByReferenceWrapper lenptr = ByReferencePool.getSizeTPointer()) {
            Pointer result = LevelDBJNA.leveldb_iter_value(it, lenptr);
            checkError();
            return result.getByteArray(0, lenptr.getValue().intValue());
        }
    }

    /**
     * Advance the bookmark to the next key-value pair.
     *
     * @throws IllegalStateException if this iterator has been closed or if this iterator is no longer valid.
     */
    public void next() {
        // next() and prev() need a valid position. On an exhausted iterator they throw, so loops
        // must test valid() first.
        checkValid();
        LevelDBJNA.leveldb_iter_next(it);
    }

    /**
     * Move the bookmark to the preceding key-value pair.
     *
     * @throws IllegalStateException if this iterator has been closed or if this iterator is no longer valid.
     */
    public void prev() {
        checkValid();
        LevelDBJNA.leveldb_iter_prev(it);
    }

    /**
     * Jump to value represented by {@code key} or prepare to receive a range scan.
     *
     * @param key
     * @throws IllegalStateException if this iterator has been closed.
     */
    public void seek(byte[] key) {
        // A seek needs only an open iterator, not a valid position, so it can reposition from any
        // state.
        checkState();
        LevelDBJNA.leveldb_iter_seek(it, key, new SizeTPointerByReference.size_t(key.length));
    }

    /**
     * Seek to the first key-value pair in the leveldb resultset.
     *
     * @throws IllegalStateException if this iterator has been closed
     */
    public void seekToFirst() {
        checkState();
        LevelDBJNA.leveldb_iter_seek_to_first(it);
    }

    /**
     * Seek to the last key-value pair in the leveldb resultset.
     *
     * @throws IllegalStateException if this iterator has been closed
     */
    public void seekToLast() {
        checkState();
        LevelDBJNA.leveldb_iter_seek_to_last(it);
    }

    /**
     * If you are done iterating, then you <em>must</em> call close(), even if the iteration did not
     * reach the end.
     */
    @Override
    @DischargesObligation
    public synchronized void close() {
        // A repeated close returns early. The method is synchronized so that two threads cannot
        // destroy the native iterator twice.
        if (it == null) return;

        try{
            LevelDBJNA.leveldb_iter_destroy(this.it);

            this.it = null;
        } finally {
            // This runs in finally, so the DB's count drops even if destroy throws, and DB.close()
            // is not held up waiting for it.
            db.handleIteratorClosed();

            // We've got our leveldb iterator released, free whatever we can from
            // the cleaner now.
            cleanable.clean();
        }
    }

    private void checkState() throws IllegalStateException {
        if (it == null) throw new IllegalStateException();
    }

    private void checkValid() throws IllegalStateException {
        checkState();
        if (!valid()) throw new IllegalStateException();
    }

    private void checkError() throws IOException {
        try (ByReferencePool.PointerByReferenceWrapper errptr = ByReferencePool.getPointerByReference()) {
            LevelDBJNA.leveldb_iter_get_error(it, errptr);
            Util.checkError(errptr);
        }
    }
}
