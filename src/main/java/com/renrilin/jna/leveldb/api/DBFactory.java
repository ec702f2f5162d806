/*
 * Turns an Options value into native LevelDB options, calls the C open, destroy or repair
 * function, and converts any error into an exception. Each call builds its own native options
 * struct and frees it before returning, because LevelDB copies what it needs during the call.
 * LevelDB does keep pointers to the comparator and cache, so these are freed here only when open
 * fails or a repair ends; otherwise they are handed to the DB.
 */
package com.renrilin.jna.leveldb.api;

import com.renrilin.jna.leveldb.LevelDBJNA;
import com.renrilin.jna.pool.ByReferencePool;
import com.renrilin.jna.types.SizeTPointerByReference;

import java.io.File;
import java.io.IOException;

/**
 * Opens, destroys and repairs LevelDB databases with one set of {@link Options}. A DB it opens owns its native
 * comparator and block cache and frees them on close.
 */
public class DBFactory {

    private final Options options;

    public DBFactory(Options options) {
        this.options = options;
    }

    public DB openDB(File path) throws IOException {
        // Each open gets a new native comparator, so every DB owns, and can destroy, its own.
        NativeComparatorContainer comparator = options.comparator() == null ? null
                : new NativeComparatorContainer(new NativeDBComparator(options.comparator()));
        // A block cache size of 0 or less sets no cache, and LevelDB then uses its own internal
        // one.
        LevelDBJNA.leveldb_cache_t cache = options.blockCacheSize() > 0
                ? LevelDBJNA.leveldb_cache_create_lru(new SizeTPointerByReference.size_t(options.blockCacheSize()))
                : null;
        LevelDBJNA.leveldb_options_t opts = toNativeOptions(comparator, cache);
        try (ByReferencePool.PointerByReferenceWrapper errptr = ByReferencePool.getPointerByReference()) {
            LevelDBJNA.leveldb_t db = LevelDBJNA.leveldb_open(opts, path.getAbsolutePath(), errptr);
            // On failure nothing owns the comparator and cache yet, so they are freed here before
            // the error is rethrown; on success the DB frees them on close.
            try {
                Util.checkError(errptr);
            } catch (IOException e) {
                if (comparator != null) {
                    LevelDBJNA.leveldb_comparator_destroy(comparator.getNativeComparator());
                }
                if (cache != null) {
                    LevelDBJNA.leveldb_cache_destroy(cache);
                }
                throw e;
            }
            return new DB(db, comparator, cache, options, path);
        } finally {
            // Runs on both paths, after open has copied what it needs from the options.
            LevelDBJNA.leveldb_options_destroy(opts);
        }
    }

    public void destroyDB(File path) throws IOException {
        LevelDBJNA.leveldb_options_t opts = LevelDBJNA.leveldb_options_create();
        try (ByReferencePool.PointerByReferenceWrapper errptr = ByReferencePool.getPointerByReference()) {
            LevelDBJNA.leveldb_destroy_db(opts, path.getAbsolutePath(), errptr);
            Util.checkError(errptr);
        } finally {
            LevelDBJNA.leveldb_options_destroy(opts);
        }
    }

    public void repairDB(File path) throws IOException {
        NativeComparatorContainer comparator = options.comparator() == null ? null
                : new NativeComparatorContainer(new NativeDBComparator(options.comparator()));
        // No cache is passed for a repair; the comparator is, so the rebuilt tables keep the key
        // order they were written with.
        LevelDBJNA.leveldb_options_t opts = toNativeOptions(comparator, null);
        try (ByReferencePool.PointerByReferenceWrapper errptr = ByReferencePool.getPointerByReference()) {
            LevelDBJNA.leveldb_repair_db(opts, path.getAbsolutePath(), errptr);
            Util.checkError(errptr);
        } finally {
            LevelDBJNA.leveldb_options_destroy(opts);
            // Unlike open, this frees the comparator whatever the outcome, because no DB keeps it
            // after a repair.
            if (comparator != null) {
                LevelDBJNA.leveldb_comparator_destroy(comparator.getNativeComparator());
            }
        }
    }

    /**
     * The caller owns the result and must free it with leveldb_options_destroy; the comparator and
     * cache are only referenced by it.
     */
    private LevelDBJNA.leveldb_options_t toNativeOptions(NativeComparatorContainer comparator,
            LevelDBJNA.leveldb_cache_t cache) {
        LevelDBJNA.leveldb_options_t opts = LevelDBJNA.leveldb_options_create();
        LevelDBJNA.leveldb_options_set_create_if_missing(opts, Util.toByte(options.createIfMissing()));
        LevelDBJNA.leveldb_options_set_paranoid_checks(opts, Util.toByte(options.paranoidChecks()));
        // The enum's value is the C API's compression code, 0 or 1.
        LevelDBJNA.leveldb_options_set_compression(opts, options.compressionType().value());
        LevelDBJNA.leveldb_options_set_max_open_files(opts, options.maxOpenFiles());
        // Wrapped as size_t so the argument has the platform's width.
        LevelDBJNA.leveldb_options_set_write_buffer_size(opts,
                new SizeTPointerByReference.size_t(options.writeBufferSize()));
        if (cache != null) {
            LevelDBJNA.leveldb_options_set_cache(opts, cache);
        }
        if (comparator != null) {
            LevelDBJNA.leveldb_options_set_comparator(opts, comparator.getNativeComparator());
        }
        return opts;
    }

    /**
     * A native comparator with the Java callbacks it calls; holding both keeps the callbacks reachable for as long
     * as the DB uses them.
     */
    public static class NativeComparatorContainer {
        private final NativeDBComparator callbacks;
        private final LevelDBJNA.leveldb_comparator_t nativeComparator;

        NativeComparatorContainer(NativeDBComparator callbacks) {
            this.callbacks = callbacks;
            // A null state pointer is passed, so the callbacks receive null as their state.
            this.nativeComparator = LevelDBJNA.leveldb_comparator_create(null, callbacks.getDestructor(),
                    callbacks.getCompare(), callbacks.getName());
        }

        public LevelDBJNA.leveldb_comparator_t getNativeComparator() {
            return nativeComparator;
        }
    }
}
