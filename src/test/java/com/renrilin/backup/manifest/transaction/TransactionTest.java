/*
 * Serializes a BlockRemoved transaction to a ByteBuffer and parses it back. It checks the encoded
 * size, the type byte, every field, and that the removed flag is carried.
 */
package com.renrilin.backup.manifest.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrilin.hash.MD5Digest;
import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

import org.junit.Test;

public class TransactionTest {

    @Test
    public void blockRemovedWrittenAndReadBack() {
        final BlockRemoved tx = new BlockRemoved(1234L, 99L);
        tx.setTxChecksum(MD5Digest.generateChecksum("tx".getBytes()));

        final ByteBuffer buf = tx.toByteBuffer();
        // The encoded record is 53 bytes, so any change to its layout changes this count.
        assertEquals(53, buf.remaining());
        assertEquals(BlockRemoved.TYPE, buf.get(0));
        // Parsing consumes the buffer. hasRemaining being false below shows it read exactly the
        // bytes written.
        final BlockRemoved back = new BlockRemoved(buf);

        assertFalse(buf.hasRemaining());
        assertEquals(99L, back.getBlockNumber());
        assertEquals(1234L, back.getTimestamp());
        // The transaction was built without a file id, so it decodes as FileId.NULL_ID.
        assertEquals(FileId.NULL_ID, back.getFileId());
        assertEquals(tx.getTxChecksum(), back.getTxChecksum());
        assertFalse(back.isRemoved());
        // compareTo gives 0 between the decoded copy and the original, so whatever it orders by
        // survived the round trip.
        assertEquals(0, back.compareTo(tx));

        // Marking the original removed and encoding again yields a copy that reports removed, so
        // the flag is part of the encoding.
        tx.removed();
        assertTrue(new BlockRemoved(tx.toByteBuffer()).isRemoved());
    }
}
