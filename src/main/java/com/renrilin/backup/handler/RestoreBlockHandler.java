/*
 * Carries two flags telling a block restore which checksums to test, the backup block's and the
 * source block's, and is told what went wrong. A checksum mismatch throws
 * BlockChecksumFailedException by default. Decrypt and inflate failures are only reported, and are
 * ignored here.
 */
package com.renrilin.backup.handler;

import com.renrilin.backup.restore.RestorableBlock;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.CompressionIOException;

/**
 * Decides which checksums a block restore checks and hears of its failures; by default a checksum mismatch stops the
 * block. Subclasses change that (log only, remove the block...).
 */
public class RestoreBlockHandler {

	private final boolean validateBackupChecksum;
	private final boolean validateSourceChecksum;

	public RestoreBlockHandler(boolean validateBackupChecksum, boolean validateSourceChecksum) {
		this.validateBackupChecksum = validateBackupChecksum;
		this.validateSourceChecksum = validateSourceChecksum;
	}

	/**
	 * final, so subclasses can change how failures are handled but not which checks are made.
	 */
	public final boolean isValidateBackupChecksum() {
		return validateBackupChecksum;
	}

	public final boolean isValidateSourceChecksum() {
		return validateSourceChecksum;
	}

	/**
	 * A subclass that returns instead of throwing lets the restore go on past the block whose
	 * checksum did not match.
	 */
	public void backupBlockChecksumFailed(RestorableBlock backupData, MD5Value testChecksum)
			throws BlockChecksumFailedException {
		throw new BlockChecksumFailedException("RestoreTool: Backup checksum failed. " + backupData + ", checksum="
				+ testChecksum);
	}

	public void sourceBlockChecksumFailed(RestorableBlock backupData, MD5Value testChecksum)
			throws BlockChecksumFailedException {
		throw new BlockChecksumFailedException("RestoreTool: Source checksum failed. " + backupData + ", checksum="
				+ testChecksum);
	}

	/**
	 * Does nothing by default; any reaction to the failure is left to subclasses.
	 */
	public void restoreDecryptFailed(RestorableBlock backupData, CryptoException e) {
	}

	public void restoreInflateFailed(RestorableBlock backupData, CompressionIOException e) {
	}
}
