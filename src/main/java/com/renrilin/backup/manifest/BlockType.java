/*
 * Static helpers that set and test flag bits in a stored block's type byte, with the cipher code
 * packed into two bits.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupCiphers;

/**
 * The type byte of a stored block: bit 0 says the data was compressed, bit 1 that it was encrypted, bits 2 and 3 the
 * cipher code. -1 is the older unknown type (compressed and encrypted with the 128-bit cipher).
 */
public final class BlockType {

	private static final int COMPRESS = 0x01;
	private static final int ENCRYPT = 0x02;
	private static final int CIPHER_SHIFT = 2;
	private static final int CIPHER_MASK = 0x03;

	private BlockType() {
	}

	public static byte setCompress(byte type) {
		return (byte) (type | COMPRESS);
	}

	public static boolean isCompressSet(byte type) {
		return (type & COMPRESS) != 0;
	}

	/** Mark the block encrypted with the given cipher. */
	public static byte setCipherCode(byte type, BackupCiphers.CipherCode cipherCode) {
		// Bits 2 and 3 are cleared first so an earlier cipher code cannot mix with the new one:
		// type 0x01 with ordinal 2 gives 0x01 | 0x02 | 0x08 = 0x0B.
		int cleared = type & ~(CIPHER_MASK << CIPHER_SHIFT);
		return (byte) (cleared | ENCRYPT | (cipherCode.ordinal() << CIPHER_SHIFT));
	}

	public static boolean isEncryptionEnabled(byte type) {
		return (type & ENCRYPT) != 0;
	}

	public static BackupCiphers.CipherCode getCipherCode(byte type) {
		// Bits 2 and 3 are used as an index into CipherCode.values(), so stored types decode
		// correctly only while the codes keep their order.
		return BackupCiphers.CipherCode.values()[(type >> CIPHER_SHIFT) & CIPHER_MASK];
	}
}
