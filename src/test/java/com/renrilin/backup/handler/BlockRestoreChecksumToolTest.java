/*
 * Builds blocks the way the backup stores them, deflating the source and then encrypting it with
 * BLOWFISH_448. The type flags and the source and stored MD5s are recorded in a BackupData. The
 * legacy restore tool must undo these steps, check both checksums and keep a running MD5 over the
 * whole file. A block with one changed stored byte must make the tool throw
 * BlockChecksumFailedException, and make a BlockValidator using the same tool report
 * BACKUP_CHECKSUM_FAILED.
 */
package com.renrilin.backup.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;

import org.junit.Test;

import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.manifest.BlockType;
import com.renrilin.backup.manifest.BlockValidator;
import com.renrilin.backup.manifest.IBlockValidator;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.CompressUtility;
import com.renrilin.keys.ArchiveGuid;

public class BlockRestoreChecksumToolTest {

	/**
	 * A V1 archive key built from 32 ASCII bytes with no metadata; BLOWFISH_448 is taken from
	 * these ciphers.
	 */
	private final BackupCiphers ciphers = new BackupCiphers(ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1)
			.createArchiveKeyFactory().createWithoutMetadata("0123456789abcdef0123456789abcdef".getBytes()));

	/** A block as the backup stores it: deflated, then encrypted with the 448-bit cipher, its type saying so. */
	private BackupData storedBlock(long blockNumber, byte[] source) throws Exception {
		// The compress flag is set first, and the cipher code is added to the same type byte after
		// encryption. The BackupData keeps the source's length and MD5, and separately the MD5 of
		// the encrypted bytes, which is what the damaged-block case breaks.
		byte type = BlockType.setCompress((byte) 0);
		byte[] deflated = toBytes(CompressUtility.deflate(ByteBuffer.wrap(source)));
		byte[] stored = ciphers.getCipherPair(BackupCiphers.CipherCode.BLOWFISH_448).encrypt(deflated);
		type = BlockType.setCipherCode(type, BackupCiphers.CipherCode.BLOWFISH_448);
		return new BackupData(blockNumber, source.length, 0, MD5Digest.generateChecksum(source), (byte) 0, type,
				MD5Digest.generateChecksum(stored), ByteBuffer.wrap(stored));
	}

	/**
	 * Copies the bytes between position and limit and leaves the buffer's position at its limit.
	 */
	private static byte[] toBytes(ByteBuffer buf) {
		byte[] bytes = new byte[buf.remaining()];
		buf.get(bytes);
		return bytes;
	}

	/** Stored blocks come back as their source bytes, and the file checksum covers them in order. */
	@Test
	public void restoresBlocksByteForByteAndChecksumsTheFile() throws Exception {
		byte[] one = "the first block of the file, the first block of the file".getBytes();
		byte[] two = "and then the second one".getBytes();
		BlockRestoreChecksumTool<MD5Value> tool = ClientRestoreToolFactory.createLegacyRestoreTool("test",
				new BlockRestoreTool(), ciphers, new BackupId(1, 2));
		tool.init();
		RestoreBlockHandler checkBoth = new RestoreBlockHandler(true, true);
		assertArrayEquals(one, toBytes(tool.restoreBackupData(storedBlock(1, one), checkBoth, true)));
		assertArrayEquals(two, toBytes(tool.restoreBackupData(storedBlock(2, two), checkBoth, true)));
		MD5Digest whole = new MD5Digest();
		whole.update(one);
		whole.update(two);
		// The tool's file checksum is one MD5 over both blocks' source bytes, in the order they
		// were restored.
		assertEquals(whole.digest(), tool.getFileChecksum());
	}

	/** A block whose stored bytes changed fails its backup checksum; the block validator says so. */
	@Test
	public void damagedBlockFailsItsChecksum() throws Exception {
		BackupData block = storedBlock(1, "some source bytes".getBytes());
		// XOR with 0x55 changes the fourth stored byte in place. The MD5 of the stored bytes no
		// longer matches the one recorded in the BackupData.
		block.getDataBuffer().array()[3] ^= 0x55;
		BlockRestoreChecksumTool<MD5Value> tool = ClientRestoreToolFactory.createLegacyRestoreTool("test",
				new BlockRestoreTool(), ciphers, new BackupId(1, 2));
		try {
			tool.restoreBackupData(block, new RestoreBlockHandler(true, true), false);
			fail("a damaged block restored");
		} catch (BlockChecksumFailedException expected) {
		}
		// The validator uses the same restore tool, so its result follows from restoring the
		// block. An undamaged block gives OK.
		BlockValidator validator = new BlockValidator(ArchiveGuid.of(7));
		validator.setRestoreTool(tool);
		assertEquals(IBlockValidator.Result.BACKUP_CHECKSUM_FAILED, validator.validate(block));
		assertEquals(IBlockValidator.Result.OK, validator.validate(storedBlock(2, "fine".getBytes())));
	}
}
