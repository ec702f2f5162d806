/*
 * Stores one protobuf BackupSessionDataRecord per backup session in a shared key-value store. Each
 * record sits under a 17-byte key: the table prefix byte 12, then the destination identifier and
 * the plan identifier as big-endian longs. getRecord, putRecord and removeRecord encode the
 * session id with toKeyBytes and go straight to the store. Iteration and dump go through
 * BSDIterator, which decodes keys with fromKeyBytes and values with fromRecordBytes and keeps to
 * the FIRST_KEY..LAST_KEY range. The key puts the destination before the plan, although
 * BackupSessionId is constructed plan first.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.DBDumpUtil;
import com.renrilin.archive.IDBIterator;
import com.renrilin.archive.IKeyValueStore;
import com.renrilin.archive.RangeBoundedEntryIterator;
import com.renrilin.archive.VirtualDBTable;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.protos.client.V3LocalStorage;
import com.google.common.base.Preconditions;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Tracks all the backup session data for backup sessions. Essentially a map (planUid, destinationGuid) ->
 * BackupSessionDataRecord
 *
 */
public class BackupSessionDataVirtualTable extends VirtualDBTable {

    /**
     * Key is composed of 1 byte table_prefix (12), 8 byte destination identifier, 8 byte plan identifier
     */
    private static final int KEY_LEN = 17;

    // the first possible key available
    private static final byte[] FIRST_KEY = createBoundaryKey((byte) 0, 1);

    // the last possible key available
    private static final byte[] LAST_KEY = createBoundaryKey((byte) -1, KEY_LEN);

    protected BackupSessionDataVirtualTable(IKeyValueStore db) {
        super(db);
        // The prefix byte logged here has to stay equal to the one written by toKeyBytes and
        // checked by fromKeyBytes and isInRange, or the legend names the wrong key range.
        db.logVirtualTableLegend(getClass().getName(), (byte) 12);
    }

    /**
     * Creates a key starting with the table prefix, filled up to fillLength with the fillValue
     */
    private static byte[] createBoundaryKey(byte fillValue, int fillLength) {
        return createFilledWithPrefix((byte) 12, fillLength, fillValue);
    }

    public V3LocalStorage.BackupSessionDataRecord getRecord(BackupSessionId backupSessionId)
            throws InvalidProtocolBufferException, IOException {

        // The key comes from the same encoding putRecord uses, so an equal session id finds the
        // stored record.
        byte[] keyBytes = toKeyBytes(backupSessionId);
        // fromRecordBytes turns a null result from the store into a null record, so callers must
        // be ready for null when no record exists.
        return fromRecordBytes(getDB().get(keyBytes));
    }

    public void putRecord(BackupSessionId planUidAndDestinationGuid, V3LocalStorage.BackupSessionDataRecord record)
            throws IOException {

        // The session id is encoded exactly as in getRecord, so a later getRecord or removeRecord
        // with an equal id addresses this entry.
        byte[] keyBytes = toKeyBytes(planUidAndDestinationGuid);
        byte[] recordBytes = toRecordBytes(record);

        getDB().put(keyBytes, recordBytes);
    }

    public void removeRecord(BackupSessionId planUidAndDestinationGuid) throws IOException {
        byte[] keyBytes = toKeyBytes(planUidAndDestinationGuid);
        getDB().delete(keyBytes);
    }

    static byte[] toKeyBytes(BackupSessionId planUidAndDestinationGuid) {
        Preconditions.checkNotNull(planUidAndDestinationGuid);
        // The buffer is exactly KEY_LEN long and the three puts fill all 17 bytes, so array()
        // returns a complete key with no unused tail.
        ByteBuffer buf = ByteBuffer.allocate(KEY_LEN);
        buf.put((byte) 12);
        buf.putLong(planUidAndDestinationGuid.getDestinationGuid().asPrimitive());
        // Example: destination guid 5 and plan uid 7 give [12, 0,0,0,0,0,0,0,5, 0,0,0,0,0,0,0,7].
        // In byte order, every session of one destination is therefore adjacent.
        buf.putLong(planUidAndDestinationGuid.getPlanUid().asPrimitive());

        return buf.array();
    }

    static BackupSessionId fromKeyBytes(byte[] key) {
        Preconditions.checkNotNull(key);
        // Guava's checkArgument throws IllegalArgumentException for a key of the wrong length or
        // prefix, instead of misreading another table's bytes.
        Preconditions.checkArgument(key.length == KEY_LEN);
        Preconditions.checkArgument(key[0] == 12);
        ByteBuffer buf = ByteBuffer.wrap(key);
        buf.get(); // skip prefix

        // The read order must mirror toKeyBytes: destination first, then plan. Swapping these
        // reads would silently exchange the two ids.
        DestinationGuid destinationGuid = DestinationGuid.of(buf.getLong());
        PlanUid planUid = PlanUid.of(buf.getLong());
        return new BackupSessionId(planUid, destinationGuid);
    }

    static byte[] toRecordBytes(V3LocalStorage.BackupSessionDataRecord record) {
        Preconditions.checkNotNull(record);
        return record.toByteArray();
    }

    static V3LocalStorage.BackupSessionDataRecord fromRecordBytes(byte[] recordBytes)
            throws InvalidProtocolBufferException {

        // Only a null array maps to null. An empty array would still be parsed into a default
        // record.
        if (recordBytes == null) {
            return null;
        }

        return V3LocalStorage.BackupSessionDataRecord.parseFrom(recordBytes);
    }

    /**
     * @see com.renrilin.archive.VirtualDBTable#iterator()
     */
    @Override
    protected BSDIterator iterator() {
        // The store iterator spans every table; BSDIterator limits it to this table's prefix and
        // key length.
        return new BSDIterator(getDB().iterator());
    }

    /**
     * @see com.renrilin.archive.VirtualDBTable#firstKey()
     */
    @Override
    protected byte[] firstKey() {
        return FIRST_KEY;
    }

    /**
     * @see com.renrilin.archive.VirtualDBTable#lastKey()
     */
    @Override
    protected byte[] lastKey() {
        return LAST_KEY;
    }

    @Override
    public void dump(OutputStream out) throws IOException {
        // Try-with-resources closes the iterator even when writing the dump fails.
        try (BSDIterator it = iterator()) {
            DBDumpUtil.dump(it, new DBDumpUtil.EntryDumpFunction<BackupSessionId, V3LocalStorage.BackupSessionDataRecord>() {

                @Override
                public String getHeader() {
                    // The 17 column names must stay in the same order as the values joined in
                    // getRow, or the CSV columns shift.
                    return DBDumpUtil.CSV_JOINER.join("planUid", "destinationGuid", "currentQueuePointer",
                        "lastBackupTimestamp", "fileActivityLoadedTimestamp", "filesQueuedToCurrent",
                        "bytesQueuedToCurrent", "filesScheduledForFuture", "bytesScheduledForFuture", "validationState",
                        "lastCompletedBackupTimestamp", "resumeTimestamp", "dataSyncUid",
                        "recoverySentBlockPageToken", "recoveryLatestFileVersionPageToken", "destinationHasSpace",
                        "shouldCheckForExcludedFiles");
                }

                @Override
                public String getRow(BackupSessionId backupSessionId, V3LocalStorage.BackupSessionDataRecord record) {
                    // Only the latest-file-version page token is converted to a UTF-8 string here;
                    // every other value goes to the joiner as returned.
                    return DBDumpUtil.CSV_JOINER.join(backupSessionId.getPlanUid(),
                        backupSessionId.getDestinationGuid(), record.getCurrentQueuePointer(),
                        record.getLastBackupTs(), record.getFileActivityLoadedTs(), record.getFilesQueuedToCurrent(),
                        record.getBytesQueuedToCurrent(), record.getFilesScheduledForFuture(),
                        record.getBytesScheduledForFuture(), record.getValidationState(),
                        record.getLastCompletedBackupTs(), record.getResumeTs(), record.getDataSyncUid(),
                        record.getRecoverySentBlockPageToken(), record.getRecoveryLatestFileVersionPageToken()
                            .toStringUtf8(), record.getDestinationHasSpace(),
                        record.getShouldCheckForExcludedFiles());
                }
            }, out);
        }
    }

    /**
     * Decodes raw store entries into session ids and records, bounded by this table's fixed first
     * and last keys.
     */
    static class BSDIterator
            extends
            RangeBoundedEntryIterator<BackupSessionId, V3LocalStorage.BackupSessionDataRecord> {

        protected BSDIterator(IDBIterator idbIterator) {
            super(idbIterator);
        }

        @Override
        protected BackupSessionId toKey(byte[] bytes) {
            return fromKeyBytes(bytes);
        }

        @Override
        protected V3LocalStorage.BackupSessionDataRecord toValue(byte[] bytes) throws InvalidProtocolBufferException {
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
            // A key belongs to this table only if it is exactly 17 bytes long and starts with 12.
            // For example, an 18-byte key starting with 12 is rejected.
            return (key.length == KEY_LEN) && key[0] == 12;
        }

    }
}
