/*
 * Holds device events as a sequence-id table: ForensicsDeviceEventRecord protobufs keyed by table
 * prefix 12 and a long event id. It parses stored bytes back into records, with null bytes giving
 * null. It dumps every entry as an id,discriminator CSV row. Key building, range bounds and
 * iteration come from ASequenceIdVirtualTable.
 */
package com.renrilin.engine.v3.forensics.localstorage.leveldb;

import com.renrilin.archive.DBDumpUtil;
import com.renrilin.archive.IKeyValueStore;
import com.renrilin.archive.RangeBoundedEntryIterator;
import com.renrilin.protos.client.forensics.ForensicsLocalStorage;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.OutputStream;

public class ForensicsDeviceEventVirtualTable
        extends ASequenceIdVirtualTable<ForensicsLocalStorage.ForensicsDeviceEventRecord> {
    public ForensicsDeviceEventVirtualTable(IKeyValueStore db) {
        super(db);
    }

    @Override
    byte getTablePrefix() {
        // Must differ from the prefixes of other tables in the same store, such as 10 in
        // ForensicsDataVirtualTable. It is read during base construction, so it has to be a
        // constant.
        return 12;
    }

    @Override
    ForensicsLocalStorage.ForensicsDeviceEventRecord fromRecordBytes(byte[] recordBytes)
            throws InvalidProtocolBufferException {
        // Null input, as for a missing entry, yields null instead of a parse exception, so
        // getRecord reports an absent id as null.
        if (recordBytes == null) {
            return null;
        }

        return ForensicsLocalStorage.ForensicsDeviceEventRecord.parseFrom(recordBytes);
    }

    @Override
    public void dump(OutputStream out) throws IOException {
        // try-with-resources closes the iterator even if writing a row throws.
        try (RangeBoundedEntryIterator<Long, ForensicsLocalStorage.ForensicsDeviceEventRecord> it = iterator()) {
            DBDumpUtil.dump(it,
                    new DBDumpUtil.EntryDumpFunction<Long, ForensicsLocalStorage.ForensicsDeviceEventRecord>() {
                        @Override
                        public String getHeader() {
                            return DBDumpUtil.CSV_JOINER.join("id", "discriminator");
                        }

                        @Override
                        public String getRow(Long id, ForensicsLocalStorage.ForensicsDeviceEventRecord record) {
                            return DBDumpUtil.CSV_JOINER.join(id, record.getDiscriminator());
                        }
                    }, out);
        }
    }
}
