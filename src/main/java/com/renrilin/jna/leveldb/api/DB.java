/*
 * Wraps an open native leveldb handle together with the write options, read options, optional
 * comparator and optional block cache built for it, and exposes reads, writes, deletes, batch
 * writes, iteration and compaction over JNA. Each put, get, delete and write checks the open flag
 * while holding the read side of closeLock. close() clears that flag first, waits on MONITOR for
 * outstanding iterators, and then takes the write lock before destroying the native objects.
 * Iterators are counted up in iterator() and down through handleIteratorClosed(), which is how
 * close() knows when none remain.
 */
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

import java.io.File;
import java.io.IOException;
import java.lang.ref.Cleaner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DB implements AutoCloseable {
    /**
     * Native handle used by every data call; close() calls leveldb_close on it and then sets it to
     * null.
     */
    private LevelDBJNA.leveldb_t db;

    /**
     * Built once in the constructor from Options.sync(), shared by every put, delete and write,
     * and destroyed in close().
     */
    private LevelDBJNA.leveldb_writeoptions_t writeOpts;

    /**
     * Built once in the constructor from Options.verifyChecksums(), shared by every get and
     * iterator, and destroyed in close().
     */
    private LevelDBJNA.leveldb_readoptions_t readOpts;

    /**
     * May be null; close() destroys its native comparator only when one is present, and only after
     * the database itself is closed.
     */
    private DBFactory.NativeComparatorContainer comparator;

    /**
     * May be null; close() destroys it after leveldb_close when present.
     */
    private LevelDBJNA.leveldb_cache_t blockCache;

    private final boolean readOnly;

    private final File path;

    /**
     * Lock object for iterator bookkeeping: iterator(), handleIteratorClosed() and close() all
     * synchronize on it, and close() waits on it until the iterator count drops.
     */
    private final Object[] MONITOR = new Object[0];
    /**
     * Held for reading by each get, put, delete and write from its open check on, and for writing by
     * close() while it frees the native objects, so that none is freed while a call still uses it.
     */
    private final ReadWriteLock closeLock = new ReentrantReadWriteLock();

    /**
     * Number of DBIterator objects handed out and not yet closed; raised in iterator() and lowered
     * in handleIteratorClosed(), which never takes it below zero.
     */
    private final AtomicInteger iteratorCount = new AtomicInteger(0);

    /**
     * Starts true and goes false once, in close(); checkState() reads it, so any call made after
     * close begins fails with IllegalStateException.
     */
    private final AtomicBoolean open = new AtomicBoolean(true);
    /**
     * Stays true unless close() gives up waiting for iterators; read through isClosedCleanly().
     */
    private boolean closedCleanly;
    private final Cleaner.Cleanable cleanable;

    @PropertyContainer
    private static class Config {
        /**
         * Read at each close rather than cached, so with the default of 10000 a close waits up to
         * about ten seconds for open iterators.
         */
        @Property(name = "c42.leveldb.timeoutOnClose", defaultValue = "10000", requiresRestart = false)
        @PropertyDescription("Time in milliseconds a DB will wait for iterators to close before closing itself")
        public static final IntProperty TIMEOUT_ON_CLOSE = IntProperty.create();
    }

    private static final Logger log = LoggerFactory.getLogger(DB.class);

    /**
     * Keeps the native handle, comparator and cache passed in; the two options objects are created
     * here, and close() frees all of them.
     */
    DB(LevelDBJNA.leveldb_t db, DBFactory.NativeComparatorContainer comparator, LevelDBJNA.leveldb_cache_t blockCache, Options opts, File path) {
        this.db = db;
        this.writeOpts = toWriteOptions(opts);
        this.readOpts = toReadOptions(opts);
        this.comparator = comparator;
        this.blockCache = blockCache;
        this.readOnly = opts.readOnly();
        this.path = path;
        this.closedCleanly = true;
        cleanable = CleanerSupport.registerCloseable(this);
    }

    public void put(byte[] key, byte[] val) throws IOException, IllegalStateException {
        // readOnly is final, so checking it before taking the lock cannot race with close().
        checkWriteable();
        closeLock.readLock().lock();
        try {
            // Checked after taking the read lock: close() sets open to false before it asks for
            // the write lock, so a call that gets here either sees false and throws or finishes
            // before the handle is freed.
            checkState();
            try (ByReferencePool.PointerByReferenceWrapper errptr = ByReferencePool.getPointerByReference()) {
                // Lengths are passed explicitly, so an empty key or value goes through with length
                // 0.
                LevelDBJNA.leveldb_put(this.db, this.writeOpts, key, new SizeTPointerByReference.size_t(key.length), val, new SizeTPointerByReference.size_t(val.length), errptr);
                Util.checkError(errptr);
            }
        } finally {
            closeLock.readLock().unlock();
        }
    }

    /**
     * Convenience method, a factory for WriteBatch objects.
     *
     * <p>The WriteBatch object must be closed.
     *
     * @return A new {@link WriteBatch} object.
     */
    public WriteBatch createWriteBatch() {
        checkWriteable();
        // The batch is a separate native object with no open check or closeLock, and the caller
        // must close it.
        LevelDBJNA.leveldb_writebatch_t batch = LevelDBJNA.leveldb_writebatch_create();
        return new WriteBatch(batch);
    }

    public void write(WriteBatch batch) throws IOException {
        checkWriteable();
        closeLock.readLock().lock();
        try {
            checkState();
            try (ByReferencePool.PointerByReferenceWrapper errptr = ByReferencePool.getPointerByReference()) {
                // All puts and deletes collected in the batch are applied in one native call; the
                // batch stays open afterwards.
                LevelDBJNA.leveldb_write(this.db, this.writeOpts, batch.getBatch(), errptr);
                Util.checkError(errptr);
            }
        } finally {
            closeLock.readLock().unlock();
        }
    }

    public void delete(byte[] key) throws IOException {
        checkWriteable();
        closeLock.readLock().lock();
        try {
            checkState();
            try (ByReferencePool.PointerByReferenceWrapper errptr = ByReferencePool.getPointerByReference()) {
                LevelDBJNA.leveldb_delete(this.db, this.writeOpts, key, new SizeTPointerByReference.size_t(key.length), errptr);
                Util.checkError(errptr);
            }
        } finally {
            closeLock.readLock().unlock();
        }
    }

    public byte[] get(byte[] key) throws IOException {
        closeLock.readLock().lock();
        try {
            checkState();
            try (ByReferencePool.SizeTPointerByReferenceWrapper vallen = ByReferencePool.getSizeTPointer();
                    ByReferencePool.PointerByReferenceWrapper errptr = ByReferencePool.getPointerByReference()) {
                // vallen receives the value length; a null result with no error means the key is
                // absent.
                Pointer result = LevelDBJNA.leveldb_get(this.db, this.readOpts, key, new SizeTPointerByReference.size_t(key.length), vallen, errptr);
                try {
                    Util.checkError(errptr);
                } catch (CorruptionException e) {
                    log.warn("Corruption detected in archive with path={}, message={}", path.getAbsolutePath(), e.getMessage());
                    return null;
                }
                if (result == null) {
                    return null;
                }
                // Copies exactly vallen bytes into the Java heap, e.g. a 5-byte value gives a
                // 5-element array, before the native buffer returned by leveldb_get is freed.
                byte[] val = result.getByteArray(0, vallen.getValue().intValue());
                LevelDBJNA.leveldb_free(result);
                return val;
            }
        } finally {
            closeLock.readLock().unlock();
        }
    }

    public DBIterator iterator() {
        // Doing the open check and the count increment under MONITOR means a close that has
        // already cleared the flag cannot miss an iterator created alongside it.
        synchronized (MONITOR) {
            checkState();
            LevelDBJNA.leveldb_iterator_t it = LevelDBJNA.leveldb_create_iterator(this.db, this.readOpts);
            iteratorCount.incrementAndGet();
            return new DBIterator(it, this);
        }
    }

    protected void handleIteratorClosed() {
        synchronized (MONITOR) {
            // Decrements only when positive, so a surplus close report logs a warning instead of
            // driving the count negative.
            if (iteratorCount.get() > 0) {
                iteratorCount.decrementAndGet();
            } else {
                log.warn("Attempting to close more iterators than were opened");
            }
            if (iteratorCount.get() <= 0) {
                // Wakes close() waiting in waitForIteratorClose once the last iterator is gone.
                MONITOR.notifyAll();
            }
        }
    }

    /**
     * Returns true when the count reaches zero before the timeout, and false when time runs out or
     * the thread is interrupted.
     */
    private boolean waitForIteratorClose() {
        long timeout = LangUtils.boundMin(Config.TIMEOUT_ON_CLOSE.getValue(), 0);
        synchronized (MONITOR) {
            Stopwatch timeWaited = new Stopwatch();
            // Loops because wait can return early; each pass recomputes the time left, e.g. with a
            // 10000 ms timeout and 3000 ms elapsed it waits up to 7000 ms.
            while (iteratorCount.get() >= 1 && timeWaited.getElapsed() < timeout) {
                long timeRemaining = LangUtils.boundMin(timeout - timeWaited.getElapsed(), 0);
                try {
                    // wait releases MONITOR, which lets closing iterators enter
                    // handleIteratorClosed while close() is inside its synchronized block.
                    MONITOR.wait(timeRemaining);
                } catch (InterruptedException ignored) {
                    // An interrupt ends the wait early, and catching the exception clears the
                    // thread's interrupt status.
                    break;
                }
            }

            if (iteratorCount.get() <= 0) {
                log.debug("All iterators closed sucessfully. Shutting down the database.");
                return true;
            } else {
                log.info("Unable to close all iterators. Forcibly shutting down the database.");
                return false;
            }
        }
    }

    @Override
    public void close() {
        // Only the first caller gets past this; later or concurrent calls return at once, possibly
        // before the first call has finished freeing the native objects.
        if (!open.compareAndSet(true, false)) {
            return;
        }
        synchronized (MONITOR) {
            // The result is stored whether or not iterators remain, and close continues in both
            // cases.
            closedCleanly = waitForIteratorClose();

            // Calls that passed the open check finish before the native objects are freed.
            closeLock.writeLock().lock();
            try {
                // The database is closed before the comparator and cache it was opened with are
                // destroyed.
                LevelDBJNA.leveldb_close(this.db);

                LevelDBJNA.leveldb_writeoptions_destroy(this.writeOpts);

                LevelDBJNA.leveldb_readoptions_destroy(this.readOpts);

                if (this.comparator != null) {
                    LevelDBJNA.leveldb_comparator_destroy(this.comparator.getNativeComparator());
                }

                if (this.blockCache != null) {
                    LevelDBJNA.leveldb_cache_destroy(this.blockCache);
                }
                this.db = null;
                this.writeOpts = null;
                this.readOpts = null;
                this.comparator = null;
                this.blockCache = null;
                // Runs the Cleanable registered in the constructor; a Cleanable's action runs at
                // most once.
                cleanable.clean();
            } finally {
                closeLock.writeLock().unlock();
            }
        }
    }

    boolean isClosedCleanly() {
        return closedCleanly;
    }

    public void compact() {
        checkWriteable();
        compactRange(null, null);
    }

    public void compactRange(byte[] startKey, byte[] limitKey) {
        checkWriteable();
        checkState();
        // A null key is passed as null with length 0; leveldb reads a null start as before the
        // first key and a null limit as after the last, so compact() covers every key.
        SizeTPointerByReference.size_t startLength = new SizeTPointerByReference.size_t((startKey != null ? startKey.length : 0));
        SizeTPointerByReference.size_t limitLength = new SizeTPointerByReference.size_t((limitKey != null ? limitKey.length : 0));
        LevelDBJNA.leveldb_compact_range(this.db, startKey, startLength, limitKey, limitLength);
    }

    public long getApproximateSize(byte[] startKey, byte[] limitKey) {
        // Unlike compactRange, both keys are required here.
        Preconditions.checkNotNull(startKey);
        Preconditions.checkNotNull(limitKey);
        checkState();

        try (ByReferencePool.SizeTPointerByReferenceWrapper startLengthPtr = ByReferencePool.getSizeTPointer();
                ByReferencePool.SizeTPointerByReferenceWrapper limitLengthPtr = ByReferencePool.getSizeTPointer()) {
            startLengthPtr.setValue(startKey.length);
            limitLengthPtr.setValue(limitKey.length);

            // leveldb_approximate_sizes takes arrays of key pointers and lengths, so each key is
            // copied into native Memory, its address goes into a one-element pointer reference,
            // and a count of 1 is passed.
            Memory startKeyMem = new Memory(startKey.length);
            startKeyMem.write(0, startKey, 0, startKey.length);

            Memory limitKeyMem = new Memory(limitKey.length);
            limitKeyMem.write(0, limitKey, 0, limitKey.length);

            try (ByReferencePool.PointerByReferenceWrapper startKeyPtr = ByReferencePool.getPointerByReference();
                    ByReferencePool.PointerByReferenceWrapper limitKeyPtr = ByReferencePool.getPointerByReference()) {
                startKeyPtr.setValue(startKeyMem);
                limitKeyPtr.setValue(limitKeyMem);

                LongByReference ref = new LongByReference();

                // ref receives the single estimate for the one range.
                LevelDBJNA.leveldb_approximate_sizes(this.db, 1, startKeyPtr, startLengthPtr, limitKeyPtr, limitLengthPtr, ref);

                return ref.getValue();
            }
        }
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    /**
     * Counts entries by walking an iterator from the first key, so the cost grows with the number
     * of entries; try-with-resources closes the iterator, which lowers iteratorCount.
     */
    public long size() {
        try (DBIterator it = iterator()) {
            int size = 0;
            it.seekToFirst();
            while (it.valid()) {
                size += 1;
                it.next();
            }
            return size;
        }
    }

    protected boolean isOpen() {
        return this.open.get();
    }

    private void checkWriteable() throws IllegalStateException {
        if (readOnly) {
            throw new IllegalStateException("Write operation attempted on a read-only DB");
        }
    }

    private void checkState() throws IllegalStateException {
        if (!open.get()) {
            throw new IllegalStateException("Operation attempted on a DB that is not open");
        }
    }

    private static LevelDBJNA.leveldb_writeoptions_t toWriteOptions(Options opts) {
        LevelDBJNA.leveldb_writeoptions_t writeOpts = LevelDBJNA.leveldb_writeoptions_create();
        // The sync flag set here applies to every put, delete and write made through this DB.
        LevelDBJNA.leveldb_writeoptions_set_sync(writeOpts, Util.toByte(opts.sync()));
        return writeOpts;
    }

    private static LevelDBJNA.leveldb_readoptions_t toReadOptions(Options opts) {
        LevelDBJNA.leveldb_readoptions_t readOpts = LevelDBJNA.leveldb_readoptions_create();
        // The checksum flag set here applies to every get and every iterator created by this DB.
        LevelDBJNA.leveldb_readoptions_set_verify_checksums(readOpts, Util.toByte(opts.verifyChecksums()));
        return readOpts;
    }
}
