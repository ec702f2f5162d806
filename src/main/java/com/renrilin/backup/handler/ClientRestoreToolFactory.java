/*
 * Builds the client's restore tool for legacy versions, a BlockRestoreChecksumTool whose file
 * checksum is a running MD5 over the restored bytes. The superclass feeds restored data to
 * updateFileChecksum. init resets the digest before the next file. getFileChecksum reads the value
 * so far without ending the running digest.
 */
package com.renrilin.backup.handler;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupId;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.CryptoException;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Makes the restore tools of the client: the legacy (V1) tool checks files by the MD5 of their restored bytes.
 */
public final class ClientRestoreToolFactory {

	private ClientRestoreToolFactory() {
	}

	public static BlockRestoreChecksumTool<MD5Value> createLegacyRestoreTool(String id,
			BlockRestoreTool blockRestoreTool, BackupCiphers ciphers, BackupId backupId) {
		return new LegacyRestoreTool(id, blockRestoreTool, ciphers);
	}

	private static final class LegacyRestoreTool extends BlockRestoreChecksumTool<MD5Value> {
		private final MessageDigest fileMd5;

		LegacyRestoreTool(String id, BlockRestoreTool blockRestoreTool, BackupCiphers ciphers) {
			super(id, blockRestoreTool, ciphers);
			try {
				// MD5 is an algorithm every Java platform must provide, so this catch is not
				// expected to run; if it does, construction fails as IllegalStateException.
				fileMd5 = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void init() {
			fileMd5.reset();
		}

		@Override
		protected void updateFileChecksum(ByteBuffer data) {
			// Reads straight from the backing array, from position up to limit, so the buffer's
			// position is left where it was; data must be a buffer with an accessible array.
			fileMd5.update(data.array(), data.arrayOffset() + data.position(), data.remaining());
		}

		@Override
		public MD5Value getFileChecksum() throws CryptoException {
			try {
				// a copy, so the file's checksum can go on with the next blocks
				return new MD5Value(((MessageDigest) fileMd5.clone()).digest());
			} catch (CloneNotSupportedException e) {
				throw new CryptoException("MD5 digest cannot be copied", e);
			}
		}
	}
}
