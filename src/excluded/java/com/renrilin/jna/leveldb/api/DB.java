package com.renrilin.jna.leveldb.api;

import com.renrilin.jna.leveldb.LevelDBJNA;
import com.renrilin.jna.pool.ByReferencePool;
import com.renrilin.jna.types.SizeTPointerByReference;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.CleanerSupport;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.google.common.base.Preconditions;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;

import edu.umd.cs.findbugs.annotations.CleanupObligation;
import edu.umd.cs.findbugs.annotations.DischargesObligation;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Cleaner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Owns a native LevelDB handle together with its write options, read options, optional comparator
 * and block cache. All of them are destroyed together in close(). A Cleaner registration covers
 * instances that are never closed.
 */
@CleanupObligation
public class DB implements AutoCloseable {
    @PropertyContainer
    private static class Config{
        @Property(
            name = "c42.leveldb.timeoutOnClose",
            defaultValue = "10000",
            requiresRestart = false
        )
        @PropertyDescription("Time in milliseconds a DB will wait for iterators to close before closing itself")
        public static final IntProperty TIMEOUT_ON_CLOSE = IntProperty.create();
    }

    private LevelDBJNA.leveldb_t db;
    private LevelDBJNA.leveldb_writeoptions_t writeOpts;
    private LevelDBJNA.leveldb_readoptions_t readOpts;
    private DBFactory.NativeComparatorContainer comparator;
    private LevelDBJNA.leveldb_cache_t blockCache;
    private final boolean readOnly;
    private final File path;
    /**
     * Used only as a lock and as the wait/notify target. It guards iterator creation against
     * close(), and close() waits on it for open iterators.
     */
    private final Object[] MONITOR = new Object[0];
    /**
     * Held for reading by each get, put, delete and write from its open check on, and for writing by
     * close() while it frees the native objects, so that none is freed while a call still uses it.
     */
    private final ReadWriteLock closeLock = new ReentrantReadWriteLock();
    /**
     * Number of DBIterators created and not yet closed. close() waits for this to reach zero.
     */
    private final AtomicInteger iteratorCount = new AtomicInteger(0);
    /**
     * Flips to false exactly once, in close(). checkState() reads it without holding MONITOR.
     */
    private final AtomicBoolean open = new AtomicBoolean(true);
    /**
     * Stays true until close() runs. It is then false if iterators were still open when the wait
     * ended.
     */
    private boolean closedCleanly;
    private final Cleaner.Cleanable cleanable;

    private static final Logger log = LoggerFactory.getLogger(DB.class);

    DB(LevelDBJNA.leveldb_t db, DBFactory.NativeComparatorContainer comparator,
            LevelDBJNA.leveldb_cache_t blockCache, Options opts, File path) {
        this.db = db;
        this.writeOpts = toWriteOptions(opts);
        this.readOpts = toReadOptions(opts);
        this.comparator = comparator;
        this.blockCache = blockCache;
        this.readOnly = opts.readOnly();
        this.path = path;
        this.closedCleanly = true;

        // close() calls cleanable.clean() after freeing the native objects, which runs the cleanup
        // action at most once and ends this registration.
        cleanable = CleanerSupport.registerCloseable(this);
    }

    /* ------------------------- The API methods ---------------------- */

    /**
     * Write {@code val} to this DB associated with {@code key}.
     * @param key
     * @param val
     * @throws IllegalStateException
     *          n.b. if the DB is read-only
     *             ...or if the DB is not open
     * @throws IOException
     *          if an error is reported by LevelDB
     */
    public void put(byte[] key, byte[] val) throws IOException, IllegalStateException {
        // The read-only check comes first, so a write to a closed read-only DB reports read-only
        // rather than closed.
        checkWriteable();
        closeLock.readLock().lock();
        try {
            checkState();

            try (ByReferencePool.PointerByReferenceWrapper errptr = ByReferencePool.getPointerByReference()) {
                // Lengths are passed explicitly as size_t because the native side cannot see Java
                // array lengths. A null key or value throws NullPointerException here, before the
                // native call.
                LevelDBJNA.leveldb_put(db, writeOpts, key, new SizeTPointerByReference.size_t(key.length), val,
                        new SizeTPointerByReference.size_t(val.length), errptr);
                Util.checkError(errptr);
            }
        } finally {
            closeLock.readLock().unlock();
        }
    }

    /**
     * Create a write batch that can be applied to this DB with {@link #write(WriteBatch)}.
     * @return
     * @throws IllegalStateException
     *          n.b. if the DB is read-only
     */
    public WriteBatch createWriteBatch(){
        checkWriteable();

        LevelDBJNA.leveldb_writebatch_t batch = LevelDBJNA.leveldb_writebatch_create();
        return new WriteBatch(batch);
    }

    /**
     * Immediately write {@code batch} to this DB.
     * @param batch
     * @throws IllegalStateException
     *          n.b. if the DB is read-only
     *             ...or if the DB is not open
     * @throws IOException
     *          if an error is reported by LevelDB
     */
    public void write(WriteBatch batch) throws IOException {
        checkWriteable();
        closeLock.readLock().lock();
        try {
            checkState();

            try (ByReferencePool.PointerByReferenceWrapper errptr = ByReferencePool.getPointerByReference()) {
                LevelDBJNA.leveldb_write(db, writeOpts, batch.getBatch(), errptr);

                Util.checkError(errptr);
            }
        } finally {
            closeLock.readLock().unlock();
        }
    }

    /**
     * Delete the value associated with {@code key} from this DB.
     * @param key
     * @throws IllegalStateException
     *          n.b. if the DB is read-only
     *             ...or if the DB is not open
     * @throws IOException
     *          if an error is reported by LevelDB (if any)
     */
    public void delete(byte[] key) throws IOException {
        checkWriteable();
        closeLock.readLock().lock();
        try {
            checkState();

            try (ByReferencePool.PointerByReferenceWrapper errptr = ByReferencePool.getPointerByReference()) {
                LevelDBJNA.leveldb_delete(db, writeOpts, key, new SizeTPointerByReference.size_t(key.length), errptr);
                Util.checkError(errptr);
            }
        } finally {
            closeLock.readLock().unlock();
        }
    }

    /**
     * Return the value associated with {@code key} or null if no such value exists
     * or corruption was detected.
     * @param key
     * @return
     * @throws IllegalStateException
     *          n.b. if the DB is not open
     * @throws IOException
     *          if an error is reported by LevelDB.
     */
    public byte[] get(byte[] key) throws IOException {
        closeLock.readLock().lock();
        try {
            checkState();

            try (ByReferencePool.SizeTPointerByReferenceWrapper vallen = ByReferencePool.getSizeTPointer();
                ByReferencePool.PointerByReferenceWrapper errptr = ByReferencePool.getPointerByReference()) {

                // A non-null result is a native buffer owned by the caller that must be released with
                // leveldb_free. A null result means the key was not found.
                Pointer result = LevelDBJNA.leveldb_get(db, readOpts, key, new SizeTPointerByReference.size_t(key.length),
                        vallen, errptr);
                try {
                    // Corruption is logged and reported as a miss (null). Any other reported error
                    // propagates as IOException.
                    Util.checkError(errptr);
                } catch (CorruptionException e) {
                    log.warn("Corruption detected in archive with path={}, message={}",
                        path.getAbsolutePath(), e.getMessage());
                    return null;
                }

                if (result == null) return null;

                // The bytes must be copied into the Java array before leveldb_free; for example,
                // vallen 5 gives a 5-byte array.
                byte[] val = result.getByteArray(0, vallen.getValue().intValue());
                LevelDBJNA.leveldb_free(result);
                return val;
            }
        } finally {
            closeLock.readLock().unlock();
        }
    }

    /**
     * Build a rudimentary iterator over the mappings in this DB. The preferred means of iteration is
     * most likely to use a database iterator:
     * <pre>
     * {@code
     *  try (DBIterator iterator = db.iterator()){
     *      for (iterator.seekToFirst() ; iterator.valid() ; iterator.next()) {
     *          byte[] key = iterator.key();
     *          byte[] val = iterator.value();
     *          //process them as you will
     *      }
     *  }
     * }
     * </pre>
     *
     * The above code will take care of details like closing the iterator, seeking to the first key-value
     * pair, iterating over the key-value pairs, checking that we haven't run out, etc. Don't forget to call
     * {@link DBIterator#close()} when you're done; you'll need to do it some other way if you plan to go with
     * {@code iterator = db.iterator();}.
     *
     *
     * @return
     * @throws IllegalStateException
     *          n.b. if the DB is not open
     */
    public DBIterator iterator() {
        final DBIterator iterator;
        // The open check and the count increment happen under MONITOR. A close() racing with this
        // call therefore either makes checkState() throw or finds the new iterator counted and
        // waits for it.
        synchronized (MONITOR) {
            checkState();
            LevelDBJNA.leveldb_iterator_t nativeIterator = LevelDBJNA.leveldb_create_iterator(db, readOpts);
            iteratorCount.incrementAndGet();
            iterator = new DBIterator(nativeIterator,this);
        }
        return iterator;
    }

    /**
     * Called from DBIterator.close(). The count never drops below zero, and extra calls only log a
     * warning. Waiters are woken once the count reaches zero.
     */
    protected void handleIteratorClosed() {
        synchronized (MONITOR) {
            if (iteratorCount.get() > 0) {
                iteratorCount.decrementAndGet();
            } else {
                log.warn("Attempting to close more iterators than were opened");
            }
            if (iteratorCount.get() <= 0) {
                MONITOR.notifyAll();
            }
        }
    }

    /**
     * Waits up to TIMEOUT_ON_CLOSE milliseconds for all iterators to close. Returns true only if
     * none remain open.
     */
    private boolean waitForIteratorClose() {
        long timeout = LangUtils.boundMin(Config.TIMEOUT_ON_CLOSE.getValue(), 0);
        synchronized(MONITOR) {
            Stopwatch timeWaited = new Stopwatch();
            // The count is re-checked after every wakeup, because a notify or a spurious wakeup
            // does not guarantee that the count reached zero.
            while(iteratorCount.get() >= 1 && timeWaited.getElapsed() < timeout) {
                // Get as close to our timeout as possible while not yet actually exceeding it
                long timeRemaining = LangUtils.boundMin(timeout - timeWaited.getElapsed(), 0);
                try {
                    // wait() releases MONITOR entirely, even though close() also holds it. This
                    // lets handleIteratorClosed() run and notify while close() waits.
                    MONITOR.wait(timeRemaining);
                } catch (InterruptedException e) {
                    // If we get interrupted we'll just have to press on like we timed out
                    break;
                }
            }
            if ( iteratorCount.get() <= 0) {
                log.debug("All iterators closed sucessfully. Shutting down the database.");
                return true;
            } else {
                log.info("Unable to close all iterators. Forcibly shutting down the database.");
                return false;
            }
        }
    }

    /**
     * Close this DB and free all associated resources.
     */
    @Override
    @DischargesObligation
    public void close(){
        //Only do this once!
        if (!open.compareAndSet(true, false)) {
            // Only the first caller proceeds. Later calls return at once, even while the first is
            // still waiting on iterators, and every checkState() fails from here on.
            return;
        }

        synchronized (MONITOR) {
            // false if iterators were still open when the wait timed out
            closedCleanly = waitForIteratorClose();

            // Calls that passed the open check finish before the native objects are freed.
            closeLock.writeLock().lock();
            try {
                // The native DB is closed even if iterators remain open after the timeout.
                // closedCleanly records that case.
                LevelDBJNA.leveldb_close(db);
                LevelDBJNA.leveldb_writeoptions_destroy(writeOpts);
                LevelDBJNA.leveldb_readoptions_destroy(readOpts);

                // The comparator and block cache are null when they were not configured.
                if (comparator != null) {
                    LevelDBJNA.leveldb_comparator_destroy(comparator.getNativeComparator());
                }

                if (blockCache != null) {
                    LevelDBJNA.leveldb_cache_destroy(blockCache);
                }

                db = null;
                writeOpts = null;
                readOpts = null;
                comparator = null;
                blockCache = null;

                //any objects that were leveldb resources have been destroyed
                // stop associating them with this instance
                cleanable.clean();
            } finally {
                closeLock.writeLock().unlock();
            }
        }
    }

    /*-------------------------- Status methods ---------------------------*/

    boolean isClosedCleanly() {
        // True before close() and after a close that found no open iterators.
        return closedCleanly;
    }

    /*-------------------------- Convenience methods ---------------------------*/

    /**
     * Have this DB compact its underlying storage for the entire key range.
     * @throws IllegalStateException
     *          n.b. if the DB is read-only
     */
    public void compact() {
        checkWriteable();
        // In LevelDB, a null start and a null limit mean before the first key and after the last
        // key, so this covers the whole key range.
        compactRange(null, null);
    }

    /**
     * Hint to this DB that it should compact the specified range.
     * @param startKey
     * @param limitKey
     * @throws IllegalStateException
     *          n.b. if the DB is read-only
     */
    public void compactRange(byte[] startKey, byte[] limitKey) {
        checkWriteable();
        checkState();

        // A null key is passed with length 0 and left for LevelDB to read as an open end of the
        // range.
        SizeTPointerByReference.size_t startLength = new SizeTPointerByReference.size_t(startKey != null? startKey.length : 0);
        SizeTPointerByReference.size_t limitLength = new SizeTPointerByReference.size_t(limitKey != null? limitKey.length : 0);
        LevelDBJNA.leveldb_compact_range(db, startKey, startLength, limitKey, limitLength);
    }

    /**
     * Return an approximate size in bytes that this DB is consuming on disk to store the data between
     * {@code startKey} and {@code limitKey}.
     *
     * @param startKey
     * @param limitKey
     * @return
     * @throws IllegalStateException
     *          n.b. if the DB is not open
     * @throws NullPointerException
     *          n.b. if {@code startKey} or {@code limitKey} is null
     */
    public long getApproximateSize(byte[] startKey, byte[] limitKey){
        Preconditions.checkNotNull(startKey);
        Preconditions.checkNotNull(limitKey);

        checkState();

        try (ByReferencePool.SizeTPointerByReferenceWrapper startLengthPtr = ByReferencePool.getSizeTPointer();
            ByReferencePool.SizeTPointerByReferenceWrapper limitLengthPtr = ByReferencePool.getSizeTPointer() ) {

            // leveldb_approximate_sizes takes arrays of key pointers and lengths, one entry per
            // range. With one range, each array is a single by-reference slot.
            startLengthPtr.setValue(startKey.length);
            limitLengthPtr.setValue(limitKey.length);

            // The keys are copied into native Memory so that a pointer to each can be stored in
            // the key pointer slots.
            Memory startKeyMem = new Memory(startKey.length);
            startKeyMem.write(0, startKey, 0, startKey.length);
            Memory limitKeyMem = new Memory(limitKey.length);
            limitKeyMem.write(0, limitKey, 0, limitKey.length);

            try (ByReferencePool.PointerByReferenceWrapper startKeyPtr = ByReferencePool.getPointerByReference();
                ByReferencePool.PointerByReferenceWrapper limitKeyPtr = ByReferencePool.getPointerByReference()) {
                startKeyPtr.setValue(startKeyMem);
                limitKeyPtr.setValue(limitKeyMem);

                // Receives one size per range, so a single long is enough here.
                LongByReference sizes = new LongByReference();

                LevelDBJNA.leveldb_approximate_sizes(
                    this.db,
                    1,           /* number of ranges. this *could* allow us to call this function once and pass
                                    in several ranges we want the size of.
                                */
                    startKeyPtr, /* array of range start key pointers */
                    startLengthPtr, /* array of sizes of the range keys */

                    limitKeyPtr,
                    limitLengthPtr,

                    sizes       /* output array of approximate sizes */
                );

                return sizes.getValue();
            }
        }
    }

    /**
     * @return db is in read-only mode or not.
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * This is a linear time operation. If you're looking for an approximation
     * then you should just be using {@link #getApproximateSize(byte[], byte[])} instead.
     *
     * @return {@code O(N)} the size of the database by key count.
     */
    public long size(){
        // Walks every entry. While it runs, it holds an iterator open, so a concurrent close()
        // waits for it.
        try (DBIterator it = iterator()) {
            int size = 0;

            for (it.seekToFirst(); it.valid(); it.next()) {
                size++;
            }
            return size;
        }
    }

    protected boolean isOpen() {
        return open.get();
    }

    /**
     * Checks only the flag fixed at construction, not whether the DB is open.
     */
    private void checkWriteable() throws IllegalStateException {
        if (readOnly) throw new IllegalStateException("Write operation attempted on a read-only DB");
    }

    private void checkState() throws IllegalStateException {
        if (!open.get()) throw new IllegalStateException("Operation attempted on a DB that is not open");
    }

    /**
     * The native options created here are owned by this DB and destroyed in close(). With sync
     * set, LevelDB flushes each write to disk before returning.
     */
    private static LevelDBJNA.leveldb_writeoptions_t toWriteOptions(Options opts) {
        LevelDBJNA.leveldb_writeoptions_t writeOpts = LevelDBJNA.leveldb_writeoptions_create();
        LevelDBJNA.leveldb_writeoptions_set_sync(writeOpts, Util.toByte(opts.sync()));
        return writeOpts;
    }

    private static LevelDBJNA.leveldb_readoptions_t toReadOptions(Options opts) {
        LevelDBJNA.leveldb_readoptions_t readOpts = LevelDBJNA.leveldb_readoptions_create();
        // With verify_checksums set, LevelDB checks block checksums on reads and reports
        // mismatches through errptr.
        LevelDBJNA.leveldb_readoptions_set_verify_checksums(readOpts, Util.toByte(opts.verifyChecksums()));
        return readOpts;
    }
}
