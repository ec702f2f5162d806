/*
 * Stores protobuf records in a shared key-value store under 9-byte keys made of a one-byte table
 * prefix and a big-endian long id, so several tables can share one store. Subclasses supply the
 * prefix, the parser and the dump. The base class builds keys and reads, writes and deletes single
 * records. It also hands out a SeqIdIterator that decodes each key back to its id and each value
 * through the subclass parser, treating keys without this prefix or length as out of range.
 */
package com.renrilin.engine.v3.forensics.localstorage.leveldb;

import com.renrilin.archive.IDBIterator;
import com.renrilin.archive.IKeyValueStore;
import com.renrilin.archive.RangeBoundedEntryIterator;
import com.renrilin.archive.VirtualDBTable;
import com.google.common.base.Preconditions;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Abstract base class for virtual tables that store data with a {@link Long} sequence ID.
 */
public abstract class ASequenceIdVirtualTable<T extends GeneratedMessage> extends VirtualDBTable {
    private static final int FIXED_PREFIX_LEN = 1;
    /**
     * Every key is exactly 9 bytes: the prefix plus the 8 bytes of a long.
     */
    private static final int KEY_LEN = FIXED_PREFIX_LEN + Long.BYTES;

    /**
     * These are instance fields rather than static ones because getTablePrefix is a subclass
     * override. It runs during base construction, before subclass fields are set, so overrides
     * must return a constant.
     */
    private final byte[] FIRST_KEY = createBoundaryKey((byte) 0x00, FIXED_PREFIX_LEN);
    private final byte[] LAST_KEY = createBoundaryKey((byte) 0xff, KEY_LEN);

    public ASequenceIdVirtualTable(IKeyValueStore db) {
        super(db);
        db.logVirtualTableLegend(getClass().getName(), getTablePrefix());
    }

    public abstract void dump(OutputStream out) throws IOException;

    abstract byte getTablePrefix();

    abstract T fromRecordBytes(byte[] recordBytes) throws InvalidProtocolBufferException;

    private byte[] createBoundaryKey(byte fillValue, int fillLength) {
        return createFilledWithPrefix(getTablePrefix(), fillLength, fillValue);
    }

    byte[] toRecordBytes(T record) {
        Preconditions.checkNotNull(record);

        return record.toByteArray();
    }

    /**
     * The long is big-endian, so non-negative ids compare byte-wise in numeric order; with prefix
     * 12, id 5 becomes 0C 00 00 00 00 00 00 00 05.
     */
    byte[] toKeyBytes(long id) {
        ByteBuffer buf = ByteBuffer.allocate(KEY_LEN);
        buf.put(getTablePrefix());
        buf.putLong(id);
        return buf.array();
    }

    /**
     * Reads the bytes after the prefix without checking the prefix itself; a key shorter than 9
     * bytes throws BufferUnderflowException.
     */
    static Long fromKeyBytes(byte[] key) {
        byte[] idBytes = Arrays.copyOfRange(key, FIXED_PREFIX_LEN, key.length);
        return ByteBuffer.wrap(idBytes).getLong();
    }

    @Override
    protected RangeBoundedEntryIterator<Long, T> iterator() {
        return new SeqIdIterator(getDB().iterator());
    }

    @Override
    protected byte[] firstKey() {
        return FIRST_KEY;
    }

    @Override
    protected byte[] lastKey() {
        return LAST_KEY;
    }

    /**
     * Whatever the store returns for a missing key is passed straight to fromRecordBytes, so the
     * subclass decides how an absent record is reported.
     */
    public T getRecord(long id) throws InvalidProtocolBufferException, IOException {
        byte[] keyBytes = toKeyBytes(id);
        return fromRecordBytes(getDB().get(keyBytes));
    }

    /**
     * Writing an existing id overwrites it. A null record fails with a NullPointerException from
     * toByteArray rather than through the precondition in toRecordBytes.
     */
    public void putRecord(long id, T record) throws IOException {
        byte[] keyBytes = toKeyBytes(id);
        byte[] recordBytes = record.toByteArray();
        getDB().put(keyBytes, recordBytes);
    }

    public void removeRecord(long id) throws IOException {
        byte[] keyBytes = toKeyBytes(id);
        getDB().delete(keyBytes);
    }

    /**
     * This is a non-static inner class so that it can call the owning table's fromRecordBytes and
     * getTablePrefix.
     */
    public class SeqIdIterator extends RangeBoundedEntryIterator<Long, T> {
        private SeqIdIterator(IDBIterator idbIterator) {
            super(idbIterator);
        }

        @Override
        protected Long toKey(byte[] bytes) {
            return fromKeyBytes(bytes);
        }

        @Override
        protected T toValue(byte[] bytes) throws InvalidProtocolBufferException {
            return fromRecordBytes(bytes);
        }

        @Override
        protected byte[] getFirstKeyInRange() {
            return FIRST_KEY;
        }

        @Override
        protected byte[] getLastKeyInRange() {
            return LAST_KEY;
        }

        /**
         * Ends the iteration range: entries of other tables, which have a different prefix or key
         * length, count as out of range.
         */
        @Override
        protected boolean isInRange(byte[] key) {
            return key.length == KEY_LEN && key[0] == getTablePrefix();
        }
    }
}
