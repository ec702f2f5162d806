/*
 * Stores one protobuf LocalFileRecord per file path under keys that begin with the prefix byte 10,
 * and reads those records back. Every write and every read passes through ensureRecordFields, so a
 * record missing its file type, last-modified time or length is rejected in both directions.
 * LocalFileViewIterator decodes keys back into paths and values into records, and it stops at keys
 * outside this table's prefix. Because of that, clear() and dump() walk only this table, even
 * though the store is shared with other tables.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.DBDumpUtil;
import com.renrilin.archive.IDBIterator;
import com.renrilin.archive.IKeyValueStore;
import com.renrilin.archive.RangeBoundedEntryIterator;
import com.renrilin.archive.VirtualDBTable;
import com.renrilin.archive.utils.LevelDbUtils;
import com.renrilin.protos.client.V3LocalStorage;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * <pre>
 * LocalFileView (virtual table id 10)
 * 
 * One record per path.
 * 
 * Records are ordered by path.
 * 
 * key: prefix byte ( = 10) with the file path in utf-8.
 * value: protobuf containing metadata about the path.
 * 
 * key components
 * byte offset  
 * 0            prefix (10)
 * 1-~          file path (utf-8)
 *
 * </pre>
 */
public class LocalFileViewVirtualTable extends VirtualDBTable
{
    /**
     * Used only to size LAST_KEY, which gets 1024 + 1 = 1025 fill bytes.
     */
    private static final int OUTER_BOUNDARY_VAL = 1024;

    LocalFileViewVirtualTable(IKeyValueStore db)
    {
        super(db);
        // Records this class name against prefix 10 in the store's legend of virtual tables.
        db.logVirtualTableLegend(getClass().getName(), (byte) 10);
    }

    /**
     * The lower bound passes prefix 10 with a single 0x00 fill byte, and the upper bound passes
     * prefix 10 with 1025 bytes of 0xFF. The iterator uses these two keys as its range.
     */
    private static final byte[] FIRST_KEY = createBoundaryKey((byte) 0x00, 1);
    private static final byte[] LAST_KEY = createBoundaryKey((byte) 0xFF, OUTER_BOUNDARY_VAL + 1);

    private static byte[] createBoundaryKey(byte fillValue, int fillLength)
    {
        return createFilledWithPrefix((byte) 10, fillLength, fillValue);
    }

    public V3LocalStorage.LocalFileRecord getRecord(String path) throws IOException
    {
        // toKeyBytes throws IllegalArgumentException for a blank path before the store is touched.
        // An absent key gives null, while a stored record lacking a required field gives
        // IllegalArgumentException.
        byte[] bytes = getDB().get(toKeyBytes(path));
        if (bytes == null)
        {
            return null;
        }
        return fromRecordBytes(bytes);
    }

    public void putRecord(String path, V3LocalStorage.LocalFileRecord record) throws IOException
    {
        final byte[] key = toKeyBytes(path);
        // Serializing first validates the record, so an incomplete record fails here and nothing
        // is written.
        final byte[] recordBytes = toRecordBytes(record);

        getDB().put(key, recordBytes);
    }

    public void removeRecord(String path) throws IOException
    {
        final byte[] key = toKeyBytes(path);
        getDB().delete(key);
    }

    @Override
    protected LocalFileViewIterator iterator()
    {
        // Wraps a fresh raw iterator over the shared store; the caller must close it, as clear and
        // dump do with try-with-resources.
        return new LocalFileViewIterator(getDB().iterator());
    }

    public void clear() throws IOException
    {
        // Every record in the table is deleted, one key at a time, while the table is being
        // iterated.
        try (LocalFileViewIterator it = iterator())
        {
            it.seekToFirst();
            while (it.valid())
            {
                try
                {
                    removeRecord(it.key());
                }
                finally
                {
                    // The iterator advances even when removeRecord throws, but that exception
                    // still leaves the loop, and the records not yet visited are kept.
                    it.next();
                }
            }
        }
    }

    /* ***********************
     * ----  VirtualTable ----
     * ***********************
     */

    @Override
    protected byte[] firstKey()
    {
        return FIRST_KEY;
    }

    @Override
    protected byte[] lastKey()
    {
        return LAST_KEY;
    }

    @Override
    public void dump(OutputStream out) throws IOException
    {
        // Writes a header row and then one CSV row per record in key order (that is, by path)
        // through DBDumpUtil.dump.
        try (LocalFileViewIterator it = iterator())
        {
            final DBDumpUtil.EntryDumpFunction<String, V3LocalStorage.LocalFileRecord> dFunc =
                new DBDumpUtil.EntryDumpFunction<String, V3LocalStorage.LocalFileRecord>()
                {
                    @Override
                    public String getHeader()
                    {
                        // The 13 header columns must stay in the same order as the values in
                        // getRow, or the columns in the dump will not line up.
                        return DBDumpUtil.CSV_JOINER.join("path",
                                               "fileType",
                                               "lastModified",
                                               "length",
                                               "fileChecksumSha256",
                                               "fileChecksumMd5",
                                               "metadataChecksumMd5",
                                               "isUntrackedParentPath",
                                               "isDeletedEvent",
                                               "forensicsPlanUid",
                                               "excludedPlanUids",
                                               "backupSessionTagRecords(planUid;destinationUid;dataSyncUid)",
                                               "backupSessionExcludedTagRecords(planUid;destinationUid;dataSyncUid)");
                    }

                    @Override
                    public String getRow(String path, V3LocalStorage.LocalFileRecord record)
                    {
                        return DBDumpUtil.CSV_JOINER.join(path,
                                               record.getFileType(),
                                               record.getLastModified(),
                                               record.getLength(),
                                               VirtualDBTable.asHex(record.getFileChecksumSha256()),
                                               VirtualDBTable.asHex(record.getFileChecksumMd5()),
                                               VirtualDBTable.asHex(record.getMetadataChecksumMd5()),
                                               record.getIsUntrackedParentPath(),
                                               record.getIsDeletedEvent(),
                                               record.getForensicsPlanUid(),
                                               getPlanUids(record),
                                               getBackupSessionTagRecords(record, false),
                                               getBackupSessionTagRecords(record, true));
                    }

                    // Each tag becomes planUid;destinationUid;dataSyncUid, and tags are separated
                    // by "|". For example, tags (1,2,3) and (4,5,6) give "1;2;3|4;5;6", and an
                    // empty list gives "".
                    private String getBackupSessionTagRecords(V3LocalStorage.LocalFileRecord lfRecord, boolean getExcludedTags)
                    {
                        StringBuffer buf = new StringBuffer();
                        List<V3LocalStorage.BackupSessionTagRecord> tags =
                            getExcludedTags ? lfRecord.getBackupSessionExcludedTagRecordList() :
                                lfRecord.getBackupSessionTagRecordList();
                        for (V3LocalStorage.BackupSessionTagRecord bstRecord : tags)
                        {
                            if (buf.length() > 0)
                                buf.append("|");
                            buf.append(bstRecord.getPlanUid() + ";" + bstRecord.getDestinationUid() + ";"
                                        + bstRecord.getDataSyncUid());
                        }
                        return buf.toString();
                    }

                    // Joins the excluded plan UIDs with "|"; for example, [7, 9] gives "7|9".
                    private String getPlanUids(V3LocalStorage.LocalFileRecord lfRecord)
                    {
                        StringBuffer buf = new StringBuffer();
                        List<Long> plans = lfRecord.getExcludedForPlanUidsList();
                        for (Long plan : plans)
                        {
                            if (buf.length() > 0)
                                buf.append("|");
                            buf.append(plan);
                        }
                        return buf.toString();
                    }
                };
            DBDumpUtil.dump(it, dFunc, out);
        }
    }

    /* **************************
     * ----- Serialization -----
     * **************************
     */

    @VisibleForTesting
    static V3LocalStorage.LocalFileRecord fromRecordBytes(byte[] bytes) throws InvalidProtocolBufferException
    {
        // A null input gives null, so a lookup that found nothing can pass straight through.
        if (bytes == null)
        {
            return null;
        }

        V3LocalStorage.LocalFileRecord entry = V3LocalStorage.LocalFileRecord.parseFrom(bytes);
        // Records are checked after parsing as well, so a stored record lacking a required field
        // fails on read with IllegalArgumentException.
        ensureRecordFields(entry);
        return entry;
    }

    @VisibleForTesting
    static byte[] toRecordBytes(V3LocalStorage.LocalFileRecord entry)
    {
        ensureRecordFields(entry);

        return entry.toByteArray();
    }

    @VisibleForTesting
    static void ensureRecordFields(V3LocalStorage.LocalFileRecord entry)
    {
        // Each check throws IllegalArgumentException when its field is unset.
        Preconditions.checkArgument(entry.hasFileType());
        Preconditions.checkArgument(entry.hasLastModified());
        Preconditions.checkArgument(entry.hasLength());
    }

    public static byte[] toKeyBytes(String path)
    {
        // Null, empty and whitespace-only paths are all rejected. A valid path becomes the prefix
        // byte 10 followed by the bytes that LevelDbUtils.fromString produces for it.
        Preconditions.checkArgument(!StringUtils.isBlank(path));
        return addPrefix((byte) 10, LevelDbUtils.fromString(path));
    }

    public static String fromKeyBytes(byte[] key)
    {
        Preconditions.checkNotNull(key);
        // Drops the prefix byte at offset 0 and decodes the remaining bytes as the path.
        byte[] pathBytes = Arrays.copyOfRange(key, 1, key.length);
        return LevelDbUtils.toString(pathBytes);
    }

    /**
     * A typed iterator that yields a path and a LocalFileRecord for each entry between FIRST_KEY
     * and LAST_KEY.
     */
    public static class LocalFileViewIterator extends RangeBoundedEntryIterator<String, V3LocalStorage.LocalFileRecord>
    {

        private LocalFileViewIterator(IDBIterator idbIterator)
        {
            super(idbIterator);
        }

        public void seekToKey(byte[] key)
        {
            // Calls invalidateLastKey and then seeks by raw key bytes, which lets a caller
            // position the iterator at an encoded key such as one from toKeyBytes.
            invalidateLastKey();
            super.seekToBytes(key);
        }

        @Override
        protected String toKey(byte[] bytes)
        {
            return fromKeyBytes(bytes);
        }

        @Override
        protected V3LocalStorage.LocalFileRecord toValue(byte[] bytes) throws InvalidProtocolBufferException
        {
            return fromRecordBytes(bytes);
        }

        @Override
        protected byte[] getFirstKeyInRange()
        {
            return FIRST_KEY;
        }

        @Override
        protected byte[] getLastKeyInRange()
        {
            return LAST_KEY;
        }

        @Override
        protected boolean isInRange(byte[] key)
        {
            // A key is in range when its first byte is 10, whatever its length or later bytes.
            return key[0] == 10;
        }
    }
}
