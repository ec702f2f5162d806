/*
 * Binds the LevelDB C functions as static native methods, registered once in the class initializer
 * against whichever library file loads. The opaque handle classes keep each C struct pointer apart
 * in Java signatures. Options, comparators, caches, batches and iterators made by the create
 * functions must each be freed with the matching destroy function. Functions that can fail take an
 * errptr that LevelDB fills with a malloc'd message, which Util.checkError reads and frees. Byte
 * parameters and results carry the C API's unsigned char booleans, converted with Util.toByte and
 * Util.fromByte.
 */
package com.renrilin.jna.leveldb;

import com.renrilin.jna.types.SizeTPointerByReference;
import com.sun.jna.Callback;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * The LevelDB C API (leveldb/c.h) through JNA direct mapping. The native library is the system's libleveldb, by
 * its plain name or, where only the versioned file is installed (Debian's libleveldb1d), by its soname.
 */
public final class LevelDBJNA {

    static {
        // The plain name is tried first; if both lookups fail, the second UnsatisfiedLinkError
        // leaves the initializer, and every later use of the class fails with
        // NoClassDefFoundError.
        NativeLibrary lib;
        try {
            lib = NativeLibrary.getInstance("leveldb");
        } catch (UnsatisfiedLinkError e) {
            lib = NativeLibrary.getInstance("libleveldb.so.1d");
        }
        // Binds every static native method declared in this class to the loaded library in one
        // step.
        Native.register(LevelDBJNA.class, lib);
    }

    private LevelDBJNA() {
    }

    /**
     * Opaque handles: LevelDB allocates and frees the structs and Java only passes the pointer on;
     * a NULL returned by a create call arrives as null.
     */
    public static class leveldb_t extends PointerType {
    }

    public static class leveldb_options_t extends PointerType {
    }

    public static class leveldb_readoptions_t extends PointerType {
    }

    public static class leveldb_writeoptions_t extends PointerType {
    }

    public static class leveldb_writebatch_t extends PointerType {
    }

    public static class leveldb_iterator_t extends PointerType {
    }

    public static class leveldb_cache_t extends PointerType {
    }

    public static class leveldb_comparator_t extends PointerType {
    }

    /**
     * Called when LevelDB destroys the comparator, with the state pointer that was given to
     * leveldb_comparator_create.
     */
    public interface leveldb_comparator_destructor_fn extends Callback {
        void callback(Pointer state);
    }

    /**
     * Must return a negative, zero or positive value when the alen bytes at a sort before, equal
     * to or after the blen bytes at b; it runs on every key comparison, including those made
     * during background compaction.
     */
    public interface leveldb_comparator_compare_fn extends Callback {
        int callback(Pointer state, Pointer a, SizeTPointerByReference.size_t alen, Pointer b,
                SizeTPointerByReference.size_t blen);
    }

    public interface leveldb_comparator_name_fn extends Callback {
        String callback(Pointer state);
    }

    // database
    public static native leveldb_t leveldb_open(leveldb_options_t options, String name, PointerByReference errptr);

    /**
     * The handle must not be used after this; a comparator or cache set in the open options is not
     * freed by it and stays the caller's to destroy.
     */
    public static native void leveldb_close(leveldb_t db);

    /**
     * Keys and values go in as Java arrays that JNA copies to native memory for the duration of
     * the call, with their lengths passed separately.
     */
    public static native void leveldb_put(leveldb_t db, leveldb_writeoptions_t options, byte[] key,
            SizeTPointerByReference.size_t keylen, byte[] val, SizeTPointerByReference.size_t vallen,
            PointerByReference errptr);

    public static native void leveldb_delete(leveldb_t db, leveldb_writeoptions_t options, byte[] key,
            SizeTPointerByReference.size_t keylen, PointerByReference errptr);

    /**
     * Applies every put and delete in the batch atomically.
     */
    public static native void leveldb_write(leveldb_t db, leveldb_writeoptions_t options,
            leveldb_writebatch_t batch, PointerByReference errptr);

    /**
     * Returns a malloc'd copy of the value, or null with vallen set to 0 when the key is absent; a
     * non-null result must be released with leveldb_free.
     */
    public static native Pointer leveldb_get(leveldb_t db, leveldb_readoptions_t options, byte[] key,
            SizeTPointerByReference.size_t keylen, SizeTPointerByReference vallen, PointerByReference errptr);

    /**
     * The iterator starts unpositioned, so a seek must come before any key or value is read, and
     * it must be destroyed before the database is closed.
     */
    public static native leveldb_iterator_t leveldb_create_iterator(leveldb_t db, leveldb_readoptions_t options);

    /**
     * For each of num_ranges ranges, reads a start and limit key with their lengths and fills
     * sizes with one approximate on-disk byte count.
     */
    public static native void leveldb_approximate_sizes(leveldb_t db, int num_ranges,
            PointerByReference range_start_key, SizeTPointerByReference range_start_key_len,
            PointerByReference range_limit_key, SizeTPointerByReference range_limit_key_len, LongByReference sizes);

    /**
     * A null start or limit key means before the first or after the last key, so passing two nulls
     * compacts the whole database.
     */
    public static native void leveldb_compact_range(leveldb_t db, byte[] start_key,
            SizeTPointerByReference.size_t start_key_len, byte[] limit_key,
            SizeTPointerByReference.size_t limit_key_len);

    /**
     * Deletes the database's files; the database must not be open.
     */
    public static native void leveldb_destroy_db(leveldb_options_t options, String name, PointerByReference errptr);

    /**
     * Rebuilds what it can of a damaged database; a custom comparator must be set in the options
     * so the rebuilt tables keep their key order.
     */
    public static native void leveldb_repair_db(leveldb_options_t options, String name, PointerByReference errptr);

    // iterator
    public static native void leveldb_iter_destroy(leveldb_iterator_t it);

    /**
     * Nonzero while the iterator is on an entry; key, value, next and prev may be used only then.
     */
    public static native byte leveldb_iter_valid(leveldb_iterator_t it);

    public static native void leveldb_iter_seek_to_first(leveldb_iterator_t it);

    public static native void leveldb_iter_seek_to_last(leveldb_iterator_t it);

    public static native void leveldb_iter_seek(leveldb_iterator_t it, byte[] k, SizeTPointerByReference.size_t klen);

    public static native void leveldb_iter_next(leveldb_iterator_t it);

    public static native void leveldb_iter_prev(leveldb_iterator_t it);

    /**
     * Points into the iterator's own memory, klen bytes long and not null-terminated, valid until
     * the iterator moves or is destroyed; it is not freed with leveldb_free.
     */
    public static native Pointer leveldb_iter_key(leveldb_iterator_t it, SizeTPointerByReference klen);

    public static native Pointer leveldb_iter_value(leveldb_iterator_t it, SizeTPointerByReference vlen);

    /**
     * Sets errptr when iteration stopped on an error rather than at the end.
     */
    public static native void leveldb_iter_get_error(leveldb_iterator_t it, PointerByReference errptr);

    // write batch
    public static native leveldb_writebatch_t leveldb_writebatch_create();

    public static native void leveldb_writebatch_destroy(leveldb_writebatch_t batch);

    /**
     * Empties the batch so it can be reused.
     */
    public static native void leveldb_writebatch_clear(leveldb_writebatch_t batch);

    public static native void leveldb_writebatch_put(leveldb_writebatch_t batch, byte[] key,
            SizeTPointerByReference.size_t klen, byte[] val, SizeTPointerByReference.size_t vlen);

    public static native void leveldb_writebatch_delete(leveldb_writebatch_t batch, byte[] key,
            SizeTPointerByReference.size_t klen);

    // options
    public static native leveldb_options_t leveldb_options_create();

    public static native void leveldb_options_destroy(leveldb_options_t options);

    /**
     * LevelDB keeps this pointer, so the comparator must outlive every database opened with these
     * options.
     */
    public static native void leveldb_options_set_comparator(leveldb_options_t options, leveldb_comparator_t cmp);

    /**
     * Nonzero lets open create a missing database.
     */
    public static native void leveldb_options_set_create_if_missing(leveldb_options_t options, byte v);

    /**
     * Nonzero makes LevelDB fail on detected internal corruption instead of carrying on.
     */
    public static native void leveldb_options_set_paranoid_checks(leveldb_options_t options, byte v);

    /**
     * LevelDB keeps this pointer and does not free the cache.
     */
    public static native void leveldb_options_set_cache(leveldb_options_t options, leveldb_cache_t cache);

    public static native void leveldb_options_set_write_buffer_size(leveldb_options_t options,
            SizeTPointerByReference.size_t size);

    public static native void leveldb_options_set_max_open_files(leveldb_options_t options, int n);

    /**
     * 0 for none and 1 for Snappy, the same codes as Options.CompressionType values.
     */
    public static native void leveldb_options_set_compression(leveldb_options_t options, int compression);

    // comparator
    public static native leveldb_comparator_t leveldb_comparator_create(Pointer state,
            leveldb_comparator_destructor_fn destructor, leveldb_comparator_compare_fn compare,
            leveldb_comparator_name_fn name);

    /**
     * Frees the comparator; only call this after every database using it is closed.
     */
    public static native void leveldb_comparator_destroy(leveldb_comparator_t cmp);

    // read and write options
    public static native leveldb_readoptions_t leveldb_readoptions_create();

    public static native void leveldb_readoptions_destroy(leveldb_readoptions_t options);

    /**
     * Nonzero checks each block read against its stored checksum.
     */
    public static native void leveldb_readoptions_set_verify_checksums(leveldb_readoptions_t options, byte v);

    public static native leveldb_writeoptions_t leveldb_writeoptions_create();

    public static native void leveldb_writeoptions_destroy(leveldb_writeoptions_t options);

    /**
     * Nonzero makes each write wait for the log to reach the disk before it returns.
     */
    public static native void leveldb_writeoptions_set_sync(leveldb_writeoptions_t options, byte v);

    // cache
    public static native leveldb_cache_t leveldb_cache_create_lru(SizeTPointerByReference.size_t capacity);

    /**
     * Frees the cache; only call this after every database using it is closed.
     */
    public static native void leveldb_cache_destroy(leveldb_cache_t cache);

    // utility
    public static native void leveldb_free(Pointer ptr);
}
