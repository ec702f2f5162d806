/*
 * Describes one transaction log entry: its type byte, timestamp, file id and removal state, plus
 * its serialized form. setTxChecksum lets the log set the checksum that chains the entry after the
 * entry is built.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * An entry of a manifest's transaction log: what changed (its type), for which file, when, and the checksum that
 * chains it to the log. A removed transaction has the null checksum.
 */
public interface ITransaction {

    byte getTxType();

    MD5Value getTxChecksum();

    void setTxChecksum(MD5Value txChecksum);

    long getTimestamp();

    FileId getFileId();

    boolean isRemoved();

    /**
     * @return the transaction's record, flipped for reading
     */
    ByteBuffer toByteBuffer();
}
