/*
 * Turns one stored block at a time back into source bytes through fixed phases, the stored-bytes
 * check, decrypt, inflate and the source check, then feeds the file checksum. Each phase is timed
 * into InstrumentationStats, and the RestoreBlockHandler both decides which checks run and is told
 * of each failure before it is rethrown. All three restoreBackupData overloads end in the one
 * taking a RestoreJob; the V1 and job-less forms pass no job. Subclasses supply the file checksum
 * through init and updateFileChecksum, and one MD5 digest per tool is reset and reused for every
 * block.
 */
package com.renrilin.backup.handler;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.manifest.BlockType;
import com.renrilin.backup.restore.LegacyRestorableBlock;
import com.renrilin.backup.restore.RestorableBlock;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.blowfishj.BlowfishCBCWithPadding;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressionIOException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.stats.InstrumentationStats;
import com.renrilin.utils.Stopwatch;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Turns stored blocks back into source bytes: checks the stored bytes' checksum, decrypts with the cipher the block
 * type names, inflates when the type says compressed, checks the source checksum, and adds the bytes to the file's
 * checksum (of type C) when asked. The handler decides which checks run and what a failure does. Made by
 * ClientRestoreToolFactory. (RestoreTool is the older form of this class.)
 */
public abstract class BlockRestoreChecksumTool<C> implements IBlockRestoreChecksumTool<C> {

	private static final Logger log = LoggerFactory.getLogger(BlockRestoreChecksumTool.class);

	/**
	 * Used only by toString, to tell tools apart in log lines.
	 */
	private final String id;
	private final BlockRestoreTool blockRestoreTool;
	private final BackupCiphers ciphers;
	/**
	 * One digest reused for every block checksum; getBlockMd5 resets it before each use.
	 */
	private final MD5Digest blockMd5 = new MD5Digest();

	protected BlockRestoreChecksumTool(String id, BlockRestoreTool blockRestoreTool, BackupCiphers ciphers) {
		this.id = id;
		this.blockRestoreTool = blockRestoreTool;
		this.ciphers = ciphers;
	}

	public BackupCiphers getCiphers() {
		return ciphers;
	}

	/** Start the checksum of a new file. */
	public abstract void init();

	/** Add restored bytes (from the position, not moving it) to the file's checksum. */
	protected abstract void updateFileChecksum(ByteBuffer data);

	private MD5Value getBlockMd5(ByteBuffer data) {
		blockMd5.reset();
		// Reads through the backing array from the position for remaining bytes, so the buffer
		// must be array-backed, and its position is not moved.
		blockMd5.update(data.array(), data.arrayOffset() + data.position(), data.remaining());
		return blockMd5.digest();
	}

	/**
	 * Restore a block's source bytes.
	 *
	 * @param blockHandler which checksums to check and what a failure does; may be null (no checks)
	 * @param checksumFile true to add the bytes to the file's checksum
	 */
	public ByteBuffer restoreBackupData(RestorableBlock backupData, RestoreBlockHandler blockHandler,
			boolean checksumFile) throws BlockChecksumFailedException, CryptoException, IOException {
		return restoreBackupData(backupData, blockHandler, checksumFile, null);
	}

	/**
	 * The same, adding the time spent checking, decrypting and inflating to the restore job's stats (none when the
	 * job is null).
	 */
	public ByteBuffer restoreBackupData(RestorableBlock backupData, RestoreBlockHandler blockHandler,
			boolean checksumFile, RestoreJob restoreJob) throws BlockChecksumFailedException, CryptoException, IOException {
		// Without a job a throwaway stats object takes the timings, so the phases below need no
		// null checks.
		final InstrumentationStats stats = restoreJob != null ? restoreJob.getInstrumentationStats() : new InstrumentationStats();
		final Stopwatch timer = new Stopwatch();
		final byte type = backupData.getType();
		final ICipherPair default128 = ciphers.getCipherPair(BackupCiphers.CipherCode.BLOWFISH_128);
		final boolean compressed;
		final boolean encrypted;
		ICipherPair cipher = null;
		// A type of -1 is taken as compressed and encrypted with the 128-bit cipher without asking
		// BlockType.
		if (type == -1) {
			compressed = true;
			encrypted = true;
			cipher = default128;
		} else {
			compressed = BlockType.isCompressSet(type);
			encrypted = BlockType.isEncryptionEnabled(type);
			if (encrypted) {
				cipher = ciphers.getCipherPair(BlockType.getCipherCode(type));
			}
		}

		final ByteBuffer stored = backupData.getDataBuffer();
		ByteBuffer data = stored;
		// Checked only when the stored bytes differ from the source; for a plain block the source
		// check later covers the very same bytes. If the handler returns instead of throwing,
		// restoring goes on with the same bytes.
		if (blockHandler != null && blockHandler.isValidateBackupChecksum() && (encrypted || compressed)) {
			MD5Value testBackupChecksum = getBlockMd5(stored);
			if (!backupData.getBackupChecksum().equals(testBackupChecksum)) {
				blockHandler.backupBlockChecksumFailed(backupData, testBackupChecksum);
			}
		}
		// Each reset closes one timing phase, so the check time is recorded even when no check
		// ran.
		stats.incrementChecksumVerificationTime(timer.reset());

		boolean retried = false;
		try {
			while (true) {
				try {
					// A fresh duplicate on each attempt starts from the stored buffer's own
					// position and limit, so a retry is not disturbed by the first attempt moving
					// it.
					data = stored.duplicate();
					if (encrypted) {
						data = copy(blockRestoreTool.decrypt(cipher, data));
					}
					stats.incrementDecryptTime(timer.reset());
					if (compressed) {
						data = uncompress(data);
					}
					stats.incrementDecompressTime(timer.reset());
					break;
				} catch (BlowfishCBCWithPadding.InvalidPaddingException | CompressionIOException e) {
					// a block from an older backup may be encrypted with the 128-bit cipher whatever its type says
					if (encrypted && cipher instanceof Blowfish448 && !retried) {
						log.debug("{} with the 448-bit cipher, trying the 128-bit one. {}; {}", e, backupData, this);
						cipher = default128;
						retried = true;
					} else {
						throw e;
					}
				}
			}
		} catch (CompressionIOException e) {
			if (blockHandler != null) {
				blockHandler.restoreInflateFailed(backupData, e);
			}
			throw e;
		} catch (CryptoException e) {
			if (blockHandler != null) {
				blockHandler.restoreDecryptFailed(backupData, e);
			}
			throw e;
		}

		// getBlockMd5 does not move the position, so the returned buffer still starts at the
		// restored bytes.
		if (blockHandler != null && blockHandler.isValidateSourceChecksum()) {
			MD5Value testSourceChecksum = getBlockMd5(data);
			if (!backupData.getSourceStrongChecksum().equals(testSourceChecksum)) {
				blockHandler.sourceBlockChecksumFailed(backupData, testSourceChecksum);
			}
		}
		stats.incrementChecksumVerificationTime(timer.reset());
		// Added only after the source check, so the handler has seen a mismatch before the bytes
		// enter the file checksum.
		if (checksumFile) {
			updateFileChecksum(data);
		}
		return data;
	}

	/** The same for a V1 archive's block (see LegacyRestorableBlock). */
	public ByteBuffer restoreBackupData(BackupData backupData, RestoreBlockHandler blockHandler, boolean checksumFile)
			throws BlockChecksumFailedException, CryptoException, IOException {
		// Delegates without a restore job, so no phase times are recorded for a V1 block.
		return restoreBackupData(LegacyRestorableBlock.wrap(backupData), blockHandler, checksumFile);
	}

	/** The decrypt buffer is reused by the next block, so the result is copied out of it. */
	private static ByteBuffer copy(ByteBuffer data) {
		// Drains the source buffer to its limit; the new buffer is array-backed with its position
		// at 0, as getBlockMd5 and the gzip path need.
		byte[] bytes = new byte[data.remaining()];
		data.get(bytes);
		return ByteBuffer.wrap(bytes);
	}

	/** Data compressed by gzip (older blocks) or by deflate. */
	private ByteBuffer uncompress(ByteBuffer toUncompress) throws CompressionIOException {
		// A gzip failure is logged and the same bytes are tried with inflate, so only an inflate
		// failure reaches the caller.
		if (CompressUtility.isGzip(toUncompress)) {
			try {
				return ByteBuffer.wrap(CompressUtility.uncompress(toUncompress.array(),
						toUncompress.arrayOffset() + toUncompress.position(), toUncompress.remaining()));
			} catch (CompressionIOException e) {
				log.warn("CompressionIOException using GZIP unzip, trying inflate! {}; {}", e.getCause(), this);
			}
		}
		// The inflated bytes are copied into a new array-backed buffer, just as the decrypted ones
		// are.
		return copy(blockRestoreTool.inflate(toUncompress));
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + id + "]";
	}
}
