/*
 * Holds a block's number, size and MD5 checksum, and converts size and checksum to and from a
 * 20-byte array: a 4-byte big-endian size followed by 16 MD5 bytes.
 */
package com.renrilin.backup.manifest.source;

import com.renrilin.crypto.MD5Value;

import java.nio.ByteBuffer;

public class ExistingBlock {

    public final long blockNumber;
    public final int blockSize;
    public final MD5Value strongChecksum;

    public ExistingBlock(long blockNumber, int blockSize, MD5Value strongChecksum) {
        this.blockNumber = blockNumber;
        this.blockSize = blockSize;
        this.strongChecksum = strongChecksum;
    }

    /**
     * cacheBytes must hold at least 20 bytes, or the reads underflow.
     */
    ExistingBlock(long blockNumber, byte[] cacheBytes) {
        this.blockNumber = blockNumber;
        ByteBuffer bb = ByteBuffer.wrap(cacheBytes);
        this.blockSize = bb.getInt();
        byte[] md5Tmp = new byte[16];
        bb.get(md5Tmp);
        this.strongChecksum = new MD5Value(md5Tmp);
    }

    byte[] getCacheBytes() {
        // A checksum array longer than 16 bytes would overflow this buffer.
        ByteBuffer bb = ByteBuffer.allocate(4 + 16);
        bb.putInt(this.blockSize);
        bb.put(this.strongChecksum.array());
        return bb.array();
    }

    @Override
    public String toString() {
        return "ExistingBlock[blockNumber = " + this.blockNumber + ", blockSize = " + this.blockSize
                + ", strongChecksum = " + this.strongChecksum + "]";
    }
}
