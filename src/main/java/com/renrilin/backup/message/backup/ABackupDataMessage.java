/*
 * Encodes one block of backup data as a one-byte secured flag, a fixed 54-byte block header, then
 * the raw block bytes. When the session has a cipher pair, only the header is encrypted; it is
 * preceded by its encrypted length, and the block bytes follow outside the cipher. fromBytes
 * reverses toBytes and checks the data length against the header.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.messaging.Session;

import java.nio.ByteBuffer;

public abstract class ABackupDataMessage extends ABackupMessage {

    private static final long serialVersionUID = -2164702448931712286L;

    /**
     * Header size in bytes: 8 + 4 + 4 + 16 + 1 + 1 + 4 + 16 = 54. fillBlockInfo writes the fields
     * and fromBytes reads them back in exactly this order.
     */
    private static final int BLOCK_DATA_SIZE = (Long.SIZE / 8) + // BackupData.blockNumber
            (Integer.SIZE / 8) + // BackupData.sourceLength
            (Integer.SIZE / 8) + // BackupData.sourceWeakChecksum
            16 + // BackupData.sourceStrongChecksum
            (Byte.SIZE / 8) + // BackupData.state
            (Byte.SIZE / 8) + // BackupData.type
            (Integer.SIZE / 8) + // BackupData.backupLength
            16; // BackupData.backupChecksum

    private static final int CHECKSUM_SIZE = 16;

    /**
     * Upper bound of 30 * 1024 * 1024 = 31,457,280 bytes on the declared block length that
     * fromBytes accepts.
     */
    private static final int MAX_DATA_BYTES = 30 * 1024 * 1024;

    protected BackupData backupData;

    /** empty constructor for deserialization **/
    public ABackupDataMessage() {
    }

    public ABackupDataMessage(BackupData backupData) {
        this.backupData = backupData;
    }

    /**
     * Null when there is no session or the session has no cipher pair; that null is what selects
     * the unencrypted layout.
     */
    protected final ICipherPair getCipher() {
        final Session session = getSession();
        return session != null ? session.getSessionCipherPair() : null;
    }

    /**
     * Unsecured, the header takes 1 + 54 = 55 bytes. Secured, it takes 1 flag byte, 4 length bytes
     * and the cipher's output size for 54 input bytes.
     */
    public static int getMessageHeaderSize(final ICipherPair cipher) {
        return (cipher != null)
                ? (Byte.SIZE / Byte.SIZE) + (Integer.SIZE / Byte.SIZE) + cipher.getEncryptOutputSize(BLOCK_DATA_SIZE) // flag, length, header
                : (Byte.SIZE / Byte.SIZE) + BLOCK_DATA_SIZE;
    }

    public BackupData getBackupData() {
        return backupData;
    }

    /**
     * Recreates object for byte array created by <code>toBytes</code>
     * 
     * @param bytes
     *            byte array created by <code>toBytes</code>
     * @see #toBytes
     */
    @Override
    public void fromBytes(byte[] bytes) {
        fromBytes(ByteBuffer.wrap(bytes));
    }

    public void fromBytes(final ByteBuffer buffer) {
        final boolean secured = com.renrilin.io.Byte.toBoolean(buffer.get());

        /** decrypted data **/
        final ByteBuffer dcBuffer;

        /** first section may be encrypted, unencrypt it to separate buffer **/
        if (secured) {

            // The cipher comes from the receiving session, so a set flag requires that this
            // session has a cipher pair.
            final ICipherPair cipherPair = this.getCipher();
            final int encryptedHeaderLen = buffer.getInt();
            final int decryptOutputSize = cipherPair.getDecryptOutputSize(encryptedHeaderLen);

            dcBuffer = ByteBuffer.allocate(decryptOutputSize);

            final int origLimit = buffer.limit();
            // Narrowing the limit makes decrypt see only the encrypted header. The finally block
            // restores the limit so the block bytes stay readable, and flips dcBuffer so the
            // header reads start at its beginning.
            buffer.limit(buffer.position() + encryptedHeaderLen);
            try {
                cipherPair.decrypt(buffer, dcBuffer);
            } catch (CryptoException e) {
                throw new RuntimeException(e);
            } finally {
                buffer.limit(origLimit);
                dcBuffer.flip();
            }

        } else {
            dcBuffer = buffer;
        }

        // decode header
        final long blockNumber = dcBuffer.getLong();
        final int sourceLength = dcBuffer.getInt();
        final int sourceWeakChecksum = dcBuffer.getInt();
        final byte[] sourceStrongChecksum = new byte[16];
        dcBuffer.get(sourceStrongChecksum);
        final byte state = dcBuffer.get();
        final byte type = dcBuffer.get();
        final int backupLength = dcBuffer.getInt();
        final byte[] backupChecksum = new byte[16];
        dcBuffer.get(backupChecksum);

        if (backupLength > MAX_DATA_BYTES) {
            throw new RuntimeException("Invalid data length! - MAX_DATA_BYTES="
                    + MAX_DATA_BYTES + ", backupLength=" + backupLength);
        }

        // Whatever is left in buffer after the header must equal the declared length exactly; for
        // example, a header stating 4096 with 4000 bytes left throws.
        if (buffer.remaining() != backupLength) {
            throw new RuntimeException("Did not receive the full data! - backupLength="
                    + backupLength + ", rem=" + buffer.remaining());
        }

        // The input buffer itself, positioned at the block data, becomes the data buffer of the
        // new BackupData.
        this.backupData = new BackupData(//
                blockNumber,//
                sourceLength, //
                sourceWeakChecksum,//
                new MD5Value(sourceStrongChecksum),//
                state, //
                type, //
                new MD5Value(backupChecksum), //
                buffer//
        );

    }

    @Override
    public byte[] toBytes() {

        // getMessageSize reads the data buffer's remaining count, so it must run before the put
        // below drains that buffer.
        final ByteBuffer buffer = ByteBuffer.allocate(getMessageSize());

        putMessageHeader(buffer);

        buffer.put(backupData.getDataBuffer());
        // put leaves the data buffer at its limit; flip resets the position to 0 with that limit,
        // so the bytes can be read again.
        backupData.getDataBuffer().flip(); // in-case the caller uses backupData later

        return buffer.array();
    }

    @Override
    public int getMessageSizeEstimate() {
        return getMessageSize();
    }

    private int getMessageSize() {

        int dataLength = backupData.getDataBuffer().remaining();

        return getMessageHeaderSize(getCipher())//
                + dataLength;
    }

    protected final void putMessageHeader(final ByteBuffer buffer) {

        final ICipherPair cipherPair = getCipher();
        final boolean secured = (cipherPair != null);

        if (secured) {

            // first section is encrypted
            final ByteBuffer dcBuffer = ByteBuffer.allocate(BLOCK_DATA_SIZE);
            fillBlockInfo(dcBuffer);
            dcBuffer.flip();
            // The length written here is the cipher's predicted output size, and the receiver uses
            // it to bound decryption, so encrypt must produce exactly that many bytes.
            final int encryptOutputSize = cipherPair.getEncryptOutputSize(BLOCK_DATA_SIZE);

            buffer.put(com.renrilin.io.Byte.fromBoolean(secured));
            buffer.putInt(encryptOutputSize);
            try {
                cipherPair.encrypt(dcBuffer, buffer);
            } catch (CryptoException e) {
                throw new RuntimeException(e);
            }

        } else {

            buffer.put(com.renrilin.io.Byte.fromBoolean(secured));
            fillBlockInfo(buffer);
        }

    }

    private final void fillBlockInfo(final ByteBuffer buffer) {
        // The length field comes from getBackupLength, while toBytes appends the data buffer's
        // remaining bytes; the receiver rejects the message unless the two agree.
        int dataLength = backupData.getBackupLength();
        // encode data
        buffer.putLong(backupData.getBlockNumber());
        buffer.putInt(backupData.getSourceLength());
        buffer.putInt(backupData.getSourceWeakChecksum());
        buffer.put(backupData.getSourceStrongChecksum().array());
        buffer.put(backupData.getState());
        buffer.put(backupData.getType());
        buffer.putInt(dataLength);
        buffer.put(backupData.getBackupChecksum().array());

    }

    @Override
    public int length() {
        return //
        getMessageHeaderSize(getCipher()) + // header
                backupData.getDataBuffer().remaining(); // block data
    }

    @Override
    public long getRemoteId() {
        return 0;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName());
        builder.append("@").append(hashCode());
        builder.append("[ ");
        builder.append(backupData);
        builder.append("]");
        return builder.toString();
    }


}
