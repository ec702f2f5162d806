/*
 * Packs a cipher code in front of an encrypted path and unpacks it again. build puts the code's
 * ordinal before the path bytes. extract undoes this when the length and first byte fit a
 * structure; otherwise it returns the bytes as they are, with BLOWFISH_128.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupCiphers;

/**
 * The encrypted path of a backed-up file together with the cipher it was encrypted with (the "encrypted path type
 * structure" of the file manifest): one byte for the cipher, then the encrypted bytes. The ciphers pad to whole
 * 8-byte blocks, so a structure is one byte past a multiple of 8; bytes of any other length are the older form, the
 * encrypted path alone, encrypted with BLOWFISH_128.
 */
public final class EncPathBytesHelper {

	private static final int CIPHER_BLOCK = 8;

	private EncPathBytesHelper() {
	}

	public static final class EncPathStructureElements {
		public final BackupCiphers.CipherCode encPathType;
		public final byte[] encPathBytes;

		EncPathStructureElements(BackupCiphers.CipherCode encPathType, byte[] encPathBytes) {
			this.encPathType = encPathType;
			this.encPathBytes = encPathBytes;
		}
	}

	/** The structure of the given cipher and encrypted path. */
	public static byte[] build(BackupCiphers.CipherCode encPathType, byte[] encPathBytes) {
		byte[] structure = new byte[1 + encPathBytes.length];
		// The ordinal itself is stored, so reordering CipherCode would change how stored paths are
		// read.
		structure[0] = (byte) encPathType.ordinal();
		System.arraycopy(encPathBytes, 0, structure, 1, encPathBytes.length);
		return structure;
	}

	/** The cipher and encrypted path of a structure, or of an encrypted path in the older form. */
	public static EncPathStructureElements extract(byte[] encPathStructure) {
		BackupCiphers.CipherCode[] codes = BackupCiphers.CipherCode.values();
		// A 17-byte array whose first byte is a valid ordinal splits into that cipher and 16 path
		// bytes; a 16-byte array fails the length test and is returned whole.
		if (encPathStructure.length % CIPHER_BLOCK == 1 && encPathStructure[0] >= 0 && encPathStructure[0] < codes.length) {
			byte[] encPathBytes = new byte[encPathStructure.length - 1];
			System.arraycopy(encPathStructure, 1, encPathBytes, 0, encPathBytes.length);
			return new EncPathStructureElements(codes[encPathStructure[0]], encPathBytes);
		}
		// The older form hands back the very array it was given, not a copy.
		return new EncPathStructureElements(BackupCiphers.CipherCode.BLOWFISH_128, encPathStructure);
	}
}
