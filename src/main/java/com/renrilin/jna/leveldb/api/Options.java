/*
 * Holds immutable settings that DBFactory and DB read through the accessors. The private
 * constructor copies every Builder field, and builder(Options) copies them back, so a changed copy
 * starts from all of the source's values. A new setting must be added to the fields, the
 * constructor, builder(Options) and Builder; a field left out of builder(Options) takes the
 * default in copies without any error.
 */
package com.renrilin.jna.leveldb.api;

/**
 * The settings a DB is opened with: those LevelDB takes when opening (DBFactory) and the read and write options
 * the DB uses for each call. Made with {@link #builder()}, or {@link #builder(Options)} to change a copy.
 */
public class Options {

    /**
     * Each constant's value is the code DBFactory passes to leveldb_options_set_compression.
     */
    public enum CompressionType {
        NONE(0), SNAPPY(1);

        private final int value;

        CompressionType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    private final boolean createIfMissing;
    private final boolean sync;
    private final boolean paranoidChecks;
    private final boolean verifyChecksums;
    private final boolean readOnly;
    private final CompressionType compressionType;
    /**
     * Passed to LevelDB as the limit on table files held open at once.
     */
    private final int maxOpenFiles;
    /**
     * In bytes; DBFactory creates a shared LRU cache of this capacity, or none when it is 0 or
     * less.
     */
    private final long blockCacheSize;
    /**
     * In bytes; the amount of writes LevelDB keeps in memory before writing them out as a table.
     */
    private final long writeBufferSize;
    /**
     * Null for LevelDB's default byte-wise order; DBFactory wraps a non-null one as a native
     * comparator.
     */
    private final DBComparator comparator;

    private Options(Builder b) {
        this.createIfMissing = b.createIfMissing;
        this.sync = b.sync;
        this.paranoidChecks = b.paranoidChecks;
        this.verifyChecksums = b.verifyChecksums;
        this.readOnly = b.readOnly;
        this.compressionType = b.compressionType;
        this.maxOpenFiles = b.maxOpenFiles;
        this.blockCacheSize = b.blockCacheSize;
        this.writeBufferSize = b.writeBufferSize;
        this.comparator = b.comparator;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copies field by field; the comparator object is shared rather than copied, so the copy
     * orders keys the same way.
     */
    public static Builder builder(Options from) {
        Builder b = new Builder();
        b.createIfMissing = from.createIfMissing;
        b.sync = from.sync;
        b.paranoidChecks = from.paranoidChecks;
        b.verifyChecksums = from.verifyChecksums;
        b.readOnly = from.readOnly;
        b.compressionType = from.compressionType;
        b.maxOpenFiles = from.maxOpenFiles;
        b.blockCacheSize = from.blockCacheSize;
        b.writeBufferSize = from.writeBufferSize;
        b.comparator = from.comparator;
        return b;
    }

    public boolean createIfMissing() {
        return createIfMissing;
    }

    public boolean sync() {
        return sync;
    }

    public boolean paranoidChecks() {
        return paranoidChecks;
    }

    public boolean verifyChecksums() {
        return verifyChecksums;
    }

    public boolean readOnly() {
        return readOnly;
    }

    public CompressionType compressionType() {
        return compressionType;
    }

    public int maxOpenFiles() {
        return maxOpenFiles;
    }

    public long blockCacheSize() {
        return blockCacheSize;
    }

    public long writeBufferSize() {
        return writeBufferSize;
    }

    public DBComparator comparator() {
        return comparator;
    }

    /**
     * Unset values are LevelDB's own defaults (max open files 1000, Snappy, 4 MB write buffer, 8 MB cache).
     */
    public static class Builder {
        /**
         * The booleans start false: no creation, no sync, no paranoid checks, no checksum
         * verification, and not read-only.
         */
        private boolean createIfMissing;
        private boolean sync;
        private boolean paranoidChecks;
        private boolean verifyChecksums;
        private boolean readOnly;
        private CompressionType compressionType = CompressionType.SNAPPY;
        private int maxOpenFiles = 1000;
        /**
         * 8 * 1024 * 1024 = 8388608 bytes; any positive value makes DBFactory create the cache,
         * and 0 turns it off.
         */
        private long blockCacheSize = 8 * 1024 * 1024;
        /**
         * 4 * 1024 * 1024 = 4194304 bytes.
         */
        private long writeBufferSize = 4 * 1024 * 1024;
        private DBComparator comparator;

        public Builder createIfMissing(boolean value) {
            this.createIfMissing = value;
            return this;
        }

        public Builder sync(boolean value) {
            this.sync = value;
            return this;
        }

        public Builder paranoidChecks(boolean value) {
            this.paranoidChecks = value;
            return this;
        }

        public Builder verifyChecksums(boolean value) {
            this.verifyChecksums = value;
            return this;
        }

        public Builder readOnly(boolean value) {
            this.readOnly = value;
            return this;
        }

        public Builder compressionType(CompressionType value) {
            this.compressionType = value;
            return this;
        }

        public Builder maxOpenFiles(int value) {
            this.maxOpenFiles = value;
            return this;
        }

        public Builder blockCacheSize(long value) {
            this.blockCacheSize = value;
            return this;
        }

        public Builder writeBufferSize(long value) {
            this.writeBufferSize = value;
            return this;
        }

        public Builder comparator(DBComparator value) {
            this.comparator = value;
            return this;
        }

        /**
         * Each build takes a snapshot of the builder, so the builder can be changed and built
         * again without affecting Options built earlier.
         */
        public Options build() {
            return new Options(this);
        }
    }
}
