/*
 * Keeps one ForensicsDataRecord, holding a queue pointer and a forensics plan uid, in the shared
 * key-value store under a single 5-byte key: table prefix 10 followed by the big-endian int 1.
 * getRecord, putRecord and clear all address that one key, and fromRecordBytes turns a missing
 * value into null. BSDIterator limits iteration to 5-byte keys that start with 10, and dump uses
 * it to write the stored record as a CSV row.
 */
package com.renrilin.engine.v3.forensics.localstorage.leveldb;

import com.renrilin.archive.DBDumpUtil;
import com.renrilin.archive.IDBIterator;
import com.renrilin.archive.IKeyValueStore;
import com.renrilin.archive.RangeBoundedEntryIterator;
import com.renrilin.archive.VirtualDBTable;
import com.renrilin.protos.client.forensics.ForensicsLocalStorage;
import com.renrilin.protos.client.forensics.ForensicsLocalStorage.ForensicsDataRecord;
import com.google.common.base.Preconditions;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Virtual table that stores a single {@link ForensicsLocalStorage.ForensicsDataRecord} under a fixed key.
 */
public class ForensicsDataVirtualTable extends VirtualDBTable {
    /**
     * This is the data type id written into the key, and it is also reused as the fill length of
     * FIRST_KEY.
     */
    private static final int FORENSICS_DATA = 1;
    /**
     * The key is the prefix byte plus a 4-byte int, so the only key, toKeyBytes(1), is 0A 00 00 00
     * 01.
     */
    private static final int KEY_LEN = Integer.BYTES + 1;

    /**
     * These fields can be static because the prefix is the constant 10 rather than an override.
     */
    private static final byte[] FIRST_KEY = createBoundaryKey((byte) 0x00, FORENSICS_DATA);
    private static final byte[] LAST_KEY = createBoundaryKey((byte) 0xff, KEY_LEN);

    protected ForensicsDataVirtualTable(IKeyValueStore db) {
        super(db);
        // The legend logs the same prefix 10 that the keys and range checks use, so all of them
        // must change together.
        db.logVirtualTableLegend(getClass().getName(), (byte) 10);
    }

    private static byte[] createBoundaryKey(byte fillValue, int fillLength) {
        return createFilledWithPrefix((byte) 10, fillLength, fillValue);
    }

    /**
     * Returns null when nothing has been stored yet or after clear, because fromRecordBytes maps
     * null bytes to null.
     */
    public ForensicsDataRecord getRecord() throws InvalidProtocolBufferException, IOException {
        byte[] keyBytes = toKeyBytes(FORENSICS_DATA);
        return fromRecordBytes(getDB().get(keyBytes));
    }

    /**
     * Replaces any earlier record; a null record fails the precondition check in toRecordBytes.
     */
    public void putRecord(ForensicsDataRecord record) throws IOException {
        byte[] keyBytes = toKeyBytes(FORENSICS_DATA);
        byte[] recordBytes = toRecordBytes(record);
        getDB().put(keyBytes, recordBytes);
    }

    public void clear() throws IOException {
        getDB().delete(toKeyBytes(FORENSICS_DATA));
    }

    static byte[] toKeyBytes(int dataTypeId) {
        ByteBuffer buf = ByteBuffer.allocate(KEY_LEN);
        buf.put((byte) 10);
        buf.putInt(dataTypeId);
        return buf.array();
    }

    static byte[] toRecordBytes(ForensicsDataRecord record) {
        Preconditions.checkNotNull(record);

        return record.toByteArray();
    }

    static ForensicsDataRecord fromRecordBytes(byte[] recordBytes) throws InvalidProtocolBufferException {
        if (recordBytes == null) {
            return null;
        }

        return ForensicsDataRecord.parseFrom(recordBytes);
    }

    /**
     * At most one key in the store falls in this table's range, so the iterator yields zero or one
     * entry.
     */
    @Override
    protected BSDIterator iterator() {
        return new BSDIterator(getDB().iterator());
    }

    @Override
    protected byte[] firstKey() {
        return FIRST_KEY;
    }

    @Override
    protected byte[] lastKey() {
        return LAST_KEY;
    }

    @Override
    public void dump(OutputStream out) throws IOException {
        try (BSDIterator it = iterator()) {
            // The first column is the literal "_" in both the header and each row, and the
            // iterator key is ignored because it is always 0.
            DBDumpUtil.dump(it, new DBDumpUtil.EntryDumpFunction<Long, ForensicsDataRecord>() {
                @Override
                public String getHeader() {
                    return DBDumpUtil.CSV_JOINER.join("_", "fileActivityQueuePointer", "forensicsPlanUid");
                }

                @Override
                public String getRow(Long backupSessionId, ForensicsDataRecord record) {
                    return DBDumpUtil.CSV_JOINER.join("_",
                            record.getCurrentQueuePointer().toString(),
                            record.getForensicsPlanUid());
                }
            }, out);
        }
    }

    static class BSDIterator extends RangeBoundedEntryIterator<Long, ForensicsDataRecord> {

        protected BSDIterator(IDBIterator idbIterator) {
            super(idbIterator);
        }

        @Override
        protected Long toKey(byte[] bytes) {
            // Every key maps to 0 because the table holds at most one entry, so the key bytes are
            // never decoded.
            return 0L;
        }

        @Override
        protected ForensicsDataRecord toValue(byte[] bytes) throws InvalidProtocolBufferException {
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

        @Override
        protected boolean isInRange(byte[] key) {
            // Rejects keys of other lengths or prefixes, such as the 9-byte keys of sequence-id
            // tables in the same store.
            return key.length == KEY_LEN && key[0] == 10;
        }
    }
}
