/*
 * Stores FileActivityRecord protobufs keyed by file path for one backup session and one table
 * state, in a shared key-value store. Each key is a 17-byte fixed prefix followed by the path
 * bytes from LevelDbUtils.fromString. The prefix is the state byte given to the constructor, then
 * the destination and plan identifiers as big-endian longs. firstKey and lastKey bound this
 * prefix's range, and BackupSessionFileActivityIterator decodes entries and accepts only keys
 * whose first 17 bytes equal the prefix. Two instances differing only in state byte therefore
 * never share keys.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.DBDumpUtil;
import com.renrilin.archive.IDBIterator;
import com.renrilin.archive.IKeyValueStore;
import com.renrilin.archive.RangeBoundedEntryIterator;
import com.renrilin.archive.VirtualDBTable;
import com.renrilin.archive.utils.LevelDbUtils;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.protos.client.V3LocalStorage;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class BackupSessionFileActivityVirtualTable extends VirtualDBTable {

    /**
     * Exactly FIXED_PREFIX_LEN bytes, built once in the constructor and reused for every key of
     * this table.
     */
    private final byte[] keyPrefix;
    private final byte[] firstKey;
    private final byte[] lastKey;

    /**
     * Used only to size lastKey; path length is not checked when keys are written.
     */
    private static final int MAX_PATH_LEN = 1024;
    // 1 byte table prefix, 8 byte destination identifier, 8 byte plan identifier
    private static final int FIXED_PREFIX_LEN = 17;

    protected BackupSessionFileActivityVirtualTable(IKeyValueStore db, byte tableStatePrefix,
            BackupSessionId backupSessionId) {
        super(db);
        keyPrefix = createKeyPrefix(tableStatePrefix, backupSessionId);

        // With length equal to the prefix length, the zero fill is fully overwritten, so firstKey
        // is the prefix itself.
        firstKey = createBoundaryKey(keyPrefix, (byte) 0, keyPrefix.length);
        // lastKey is the prefix followed by 1024 bytes of 0xFF, 1041 bytes in all. In bytewise
        // order, any key with this prefix and a path of up to 1024 encoded bytes sorts no later
        // than it.
        lastKey = createBoundaryKey(keyPrefix, (byte) -1, FIXED_PREFIX_LEN + MAX_PATH_LEN);

        // The full 17-byte prefix is logged, so the legend distinguishes sessions and states.
        db.logVirtualTableLegend(getClass().getName(), keyPrefix);
    }

    public void putRecord(String path, V3LocalStorage.FileActivityRecord record) throws IOException {
        // One key per path, so writing a path again addresses the same entry.
        byte[] keyBytes = toKeyBytes(keyPrefix, path);
        byte[] recordBytes = record.toByteArray();
        getDB().put(keyBytes, recordBytes);
    }

    public V3LocalStorage.FileActivityRecord getRecord(String path) throws InvalidProtocolBufferException, IOException {
        byte[] keyBytes = toKeyBytes(keyPrefix, path);
        return fromRecordBytes(getDB().get(keyBytes));
    }

    public void removeRecord(String path) throws IOException {
        byte[] keyBytes = toKeyBytes(keyPrefix, path);
        getDB().delete(keyBytes);
    }

    public boolean contains(String path) throws InvalidProtocolBufferException, IOException {
        // Decides presence by fetching and parsing the whole record.
        return null != getRecord(path);
    }

    static byte[] toKeyBytes(byte[] fixedPrefix, String path) {
        byte[] pathBytes = LevelDbUtils.fromString(path);

        // fixedPrefix must be exactly FIXED_PREFIX_LEN bytes: a longer one overflows the buffer,
        // and a shorter one leaves zero bytes at the end. Example: a 10-byte path gives a 27-byte
        // key.
        ByteBuffer buf = ByteBuffer.allocate(FIXED_PREFIX_LEN + pathBytes.length);
        buf.put(fixedPrefix);
        buf.put(pathBytes);

        return buf.array();
    }

    static V3LocalStorage.FileActivityRecord fromRecordBytes(byte[] recordBytes)
            throws InvalidProtocolBufferException {

        // A missing key yields a null record rather than a parse of empty bytes.
        if (recordBytes == null) {
            return null;
        }

        return V3LocalStorage.FileActivityRecord.parseFrom(recordBytes);
    }

    /**
     * @see com.renrilin.archive.VirtualDBTable#iterator()
     */
    @Override
    protected BackupSessionFileActivityIterator iterator() {
        // The store iterator covers every table; the returned iterator limits itself to this
        // prefix.
        return new BackupSessionFileActivityIterator(getDB().iterator());
    }

    /**
     * @see com.renrilin.archive.VirtualDBTable#firstKey()
     */
    @Override
    protected byte[] firstKey() {
        return this.firstKey;
    }

    /**
     * @see com.renrilin.archive.VirtualDBTable#lastKey()
     */
    @Override
    protected byte[] lastKey() {
        return this.lastKey;
    }

    @Override
    public void dump(OutputStream out) throws IOException {
        try (BackupSessionFileActivityIterator it = iterator()) {
            DBDumpUtil.dump(it, new DBDumpUtil.EntryDumpFunction<String, V3LocalStorage.FileActivityRecord>() {

                @Override
                public String getHeader() {
                    // The seven column names match the order of values joined in getRow.
                    return DBDumpUtil.CSV_JOINER.join("path", "fileType", "lastMod", "length",
                        "is_untracked_parent_path", "isDeletedEvent", "excluded_for_plan_uids");
                }

                @Override
                public String getRow(String path, V3LocalStorage.FileActivityRecord record) {
                    return DBDumpUtil.CSV_JOINER.join(path, record.getFileType(), record.getLastMod(),
                        record.getLength(), record.getIsUntrackedParentPath(), record.getIsDeletedEvent(),
                        getSentBlockChecksums(record));
                }

                // Formats the record's excluded-for-plan ids for the last CSV column, enclosed in
                // brackets.
                private String getSentBlockChecksums(V3LocalStorage.FileActivityRecord record) {
                    StringBuffer buf = new StringBuffer();
                    buf.append('[');
                    for (Long excludedPlan : record.getExcludedForPlanUidsList()) {
                        if (buf.length() > 0) {
                            buf.append("|");
                        }
                        buf.append(excludedPlan);
                    }
                    buf.append(']');
                    return buf.toString();
                }
            }, out);
        }

    }

    private static byte[] createKeyPrefix(byte tableStatePrefix, BackupSessionId backupSessionId) {
        // Same layout as the session data key, but the first byte is the state byte passed in
        // rather than a fixed table byte.
        final ByteBuffer buffer = ByteBuffer.allocate(FIXED_PREFIX_LEN);

        buffer.put(tableStatePrefix);
        buffer.putLong(backupSessionId.getDestinationGuid().asPrimitive());
        buffer.putLong(backupSessionId.getPlanUid().asPrimitive());

        return buffer.array();
    }

    private static byte[] createBoundaryKey(byte[] fixedPrefix, byte fillValue, int length) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, fillValue);
        // The fill is written first and the prefix then copied over the front; length must be at
        // least the prefix length, or arraycopy throws.
        System.arraycopy(fixedPrefix, 0, bytes, 0, fixedPrefix.length);
        return bytes;
    }

    static String fromKeyBytes(byte[] key) {
        // Drops the first 17 bytes without checking them. A key shorter than 17 bytes makes
        // copyOfRange throw IllegalArgumentException.
        byte[] pathBytes = Arrays.copyOfRange(key, FIXED_PREFIX_LEN, key.length);
        return LevelDbUtils.toString(pathBytes);
    }

    /**
     * Not static, so it reads the bounds and prefix of the table instance that created it.
     */
    public class BackupSessionFileActivityIterator
            extends
            RangeBoundedEntryIterator<String, V3LocalStorage.FileActivityRecord> {

        private BackupSessionFileActivityIterator(IDBIterator idbIterator) {
            super(idbIterator);
        }

        @Override
        protected String toKey(byte[] bytes) {
            return fromKeyBytes(bytes);
        }

        @Override
        protected V3LocalStorage.FileActivityRecord toValue(byte[] bytes) throws InvalidProtocolBufferException {
            // Parses directly, without fromRecordBytes' null check, since entries reached by
            // iteration carry stored bytes.
            return V3LocalStorage.FileActivityRecord.parseFrom(bytes);
        }

        @Override
        protected byte[] getFirstKeyInRange() {
            return BackupSessionFileActivityVirtualTable.this.firstKey;
        }

        @Override
        protected byte[] getLastKeyInRange() {
            return BackupSessionFileActivityVirtualTable.this.lastKey;
        }

        @Override
        protected boolean isInRange(byte[] key) {
            // copyOfRange zero-pads a key shorter than 17 bytes instead of throwing, so the
            // comparison always gets a 17-byte array.
            final byte[] prefix = Arrays.copyOfRange(key, 0, FIXED_PREFIX_LEN);
            return Arrays.equals(BackupSessionFileActivityVirtualTable.this.keyPrefix, prefix);
        }

    }

    public byte[] getKeyPrefix() {
        // Returns the field array itself, the same array used to build every key of this table.
        return keyPrefix;
    }
}
