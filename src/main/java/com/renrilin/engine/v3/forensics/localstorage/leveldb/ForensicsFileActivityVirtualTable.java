/*
 * Stores forensics file-activity records in a shared key-value store and keeps each table's rows
 * apart by a one-byte prefix. Each key is that prefix followed by the encoded file path, and each
 * value is a serialized ForensicsFileActivityRecord. Point reads, writes and deletes build the key
 * directly. The iterator and dump walk only keys whose first byte matches the prefix, between
 * fixed first and last boundary keys.
 */
package com.renrilin.engine.v3.forensics.localstorage.leveldb;

import com.renrilin.archive.DBDumpUtil;
import com.renrilin.archive.IDBIterator;
import com.renrilin.archive.IKeyValueStore;
import com.renrilin.archive.RangeBoundedEntryIterator;
import com.renrilin.archive.VirtualDBTable;
import com.renrilin.archive.utils.LevelDbUtils;
import com.renrilin.protos.client.forensics.ForensicsLocalStorage.ForensicsFileActivityRecord;
import com.renrilin.protos.client.forensics.ForensicsLocalStorage.ForensicsFileEventInstance;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

// This class is responsible for reading and writing byte arrays to leveldb, using its internal
// serialization implementation.
public class ForensicsFileActivityVirtualTable extends VirtualDBTable {

    /**
     * A one-byte array holding the table-state prefix, which starts every key this table writes or
     * reads.
     */
    private final byte[] keyPrefix;
    private final byte[] firstKey;
    private final byte[] lastKey;

    private static final int MAX_PATH_LEN = 1024;
    private static final int FIXED_PREFIX_LEN = 1;

    public ForensicsFileActivityVirtualTable(IKeyValueStore db, byte tableStatePrefix) {
        super(db);
        keyPrefix = createKeyPrefix(tableStatePrefix);
        // The code fills keyPrefix.length bytes and then copies the prefix over them, which leaves
        // just the prefix. For prefix 0x05 the first key is [0x05], and it sorts before every key
        // that carries a path.
        firstKey = createBoundaryKey(keyPrefix, (byte) 0x00, keyPrefix.length);
        // The last key is 1025 bytes: the prefix, then 1024 bytes of 0xFF, e.g. [0x05, 0xFF, ...].
        // Under bytewise order it sorts after any key with this prefix whose path encodes to at
        // most 1024 bytes.
        lastKey = createBoundaryKey(keyPrefix, (byte) 0xFF, MAX_PATH_LEN + 1);
        db.logVirtualTableLegend(getClass().getName(), keyPrefix);
    }

    public void putRecord(String path, ForensicsFileActivityRecord record) throws IOException {
        byte[] keyBytes = toKeyBytes(keyPrefix, path);
        byte[] recordBytes = record.toByteArray();
        getDB().put(keyBytes, recordBytes);
    }

    public ForensicsFileActivityRecord getRecord(String path) throws InvalidProtocolBufferException, IOException {
        byte[] keyBytes = toKeyBytes(keyPrefix, path);
        // For a missing key fromRecordBytes returns null, so callers get null for an unknown path.
        return fromRecordBytes(getDB().get(keyBytes));
    }

    public void removeRecord(String path) throws IOException {
        byte[] keyBytes = toKeyBytes(keyPrefix, path);
        getDB().delete(keyBytes);
    }

    /**
     * The buffer holds exactly one prefix byte plus the path, so fixedPrefix must be
     * FIXED_PREFIX_LEN long. For prefix 0x05 and path "a" the key is 0x05 followed by the bytes
     * LevelDbUtils produces for "a".
     */
    static byte[] toKeyBytes(byte[] fixedPrefix, String path) {
        byte[] pathBytes = LevelDbUtils.fromString(path);
        ByteBuffer buf = ByteBuffer.allocate(FIXED_PREFIX_LEN + pathBytes.length);
        buf.put(fixedPrefix);
        buf.put(pathBytes);
        return buf.array();
    }

    static ForensicsFileActivityRecord fromRecordBytes(byte[] recordBytes) throws InvalidProtocolBufferException {
        if (recordBytes == null) {
            return null;
        }
        return ForensicsFileActivityRecord.parseFrom(recordBytes);
    }

    @Override
    protected ForensicsFileActivityIterator iterator() {
        return new ForensicsFileActivityIterator(getDB().iterator());
    }

    @Override
    protected byte[] firstKey() {
        return firstKey;
    }

    @Override
    protected byte[] lastKey() {
        return lastKey;
    }

    @Override
    public void dump(OutputStream out) throws IOException {
        try (ForensicsFileActivityIterator it = iterator()) {
            // Writes a CSV header and then one row per record in this table's range. The event
            // list is packed into a single column by getForensicsEventRecords.
            DBDumpUtil.dump(it, new DBDumpUtil.EntryDumpFunction<String, ForensicsFileActivityRecord>() {
                @Override
                public String getHeader() {
                    return DBDumpUtil.CSV_JOINER.join("path", "fileType", "fileLastMod",
                            "forensicsEvents[origin;type;eventTime]");
                }

                @Override
                public String getRow(String path, ForensicsFileActivityRecord record) {
                    return DBDumpUtil.CSV_JOINER
                            .join(path, record.getFileType(), record.getLastMod(), getForensicsEventRecords(record));
                }

            }, out);
        }
    }

    private String getForensicsEventRecords(ForensicsFileActivityRecord record) {
        StringBuffer buf = new StringBuffer();
        buf.append("[");
        List<ForensicsFileEventInstance> forensicsEvents = record.getFileEventsList();
        for (ForensicsFileEventInstance f : forensicsEvents) {
            // A length above one means an entry already follows the opening bracket, so a
            // separator is needed. Two events give "[o;t;1|o;t;2]", and no events give "[]".
            if (buf.length() > 1) {
                buf.append("|");
            }
            buf.append(f.getEventOrigin() + ";" + f.getEventType() + ";" + f.getEventTimestamp());
        }
        buf.append("]");
        return buf.toString();
    }

    private static byte[] createKeyPrefix(byte tableStatePrefix) {
        ByteBuffer buffer = ByteBuffer.allocate(FIXED_PREFIX_LEN);
        buffer.put(tableStatePrefix);
        return buffer.array();
    }

    private static byte[] createBoundaryKey(byte[] fixedPrefix, byte fillValue, int length) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, fillValue);
        System.arraycopy(fixedPrefix, 0, bytes, 0, fixedPrefix.length);
        return bytes;
    }

    static String fromKeyBytes(byte[] key) {
        // Reverses toKeyBytes: it drops the single prefix byte and decodes the rest as the path.
        byte[] pathBytes = Arrays.copyOfRange(key, FIXED_PREFIX_LEN, key.length);
        return LevelDbUtils.toString(pathBytes);
    }

    public class ForensicsFileActivityIterator
            extends RangeBoundedEntryIterator<String, ForensicsFileActivityRecord> {
        private ForensicsFileActivityIterator(IDBIterator idbIterator) {
            super(idbIterator);
        }

        @Override
        protected String toKey(byte[] bytes) {
            return ForensicsFileActivityVirtualTable.fromKeyBytes(bytes);
        }

        @Override
        protected ForensicsFileActivityRecord toValue(byte[] bytes) throws InvalidProtocolBufferException {
            return ForensicsFileActivityRecord.parseFrom(bytes);
        }

        @Override
        protected byte[] getFirstKeyInRange() {
            return firstKey;
        }

        @Override
        protected byte[] getLastKeyInRange() {
            return lastKey;
        }

        @Override
        protected boolean isInRange(byte[] key) {
            // Only the first byte is compared, so iteration stops once it reaches a key that
            // belongs to another prefix in the same store.
            byte[] prefix = Arrays.copyOfRange(key, 0, FIXED_PREFIX_LEN);
            return Arrays.equals(keyPrefix, prefix);
        }
    }

    public byte[] getKeyPrefix() {
        return keyPrefix;
    }
}
