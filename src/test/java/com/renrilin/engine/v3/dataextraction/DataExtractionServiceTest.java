/*
 * Runs DataExtractionService on real files, backed by a LevelDB LocalStorageService, and records
 * everything it hands to the delegate. setUp starts the storage before the service, and tearDown
 * stops them in the reverse order, so the service never runs without its storage. The first test
 * rebuilds the file from every block except the last. It then checks the whole-file MD5, the
 * digest over the block checksums, the metadata block checksum and the decrypted path. The second
 * test checks that a missing file gives a delete with no blocks, and that a refused content block
 * ends the file before any FileData.
 */
package com.renrilin.engine.v3.dataextraction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.BackupCiphers.CipherCode;
import com.renrilin.backup.manifest.Version;
import com.renrilin.crypto.MD5Value;
import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator.DataPipeResult;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.fileprocessing.BlockData;
import com.renrilin.engine.v3.fileprocessing.FileData;
import com.renrilin.engine.v3.fileprocessing.IFileProcessingDelegate;
import com.renrilin.engine.v3.localstorage.LocalStorageService;
import com.renrilin.engine.v3.localstorage.leveldb.LevelDbLocalStorage;
import com.renrilin.engine.v3.vss.VSSService;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.transport.FileType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The data extraction of a file for its backup: the service reads the file on its threads, cuts it into
 * content-defined (Rabin) blocks with their checksums, adds the file's encrypted metadata block and gives the file's
 * data with its path encrypted by the plan's cipher.
 */
public class DataExtractionServiceTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Plan 7 and destination 99 serve only as the session identity passed to extract; nothing in
	 * this test looks them up.
	 */
	private final BackupSessionId session = new BackupSessionId(PlanUid.of(7L), DestinationGuid.of(99L));
	private final byte[] rawKey = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
	/**
	 * clone() gives each caller a fresh array, so no cipher code that alters the array it receives
	 * can change rawKey for later calls.
	 */
	private final IArchiveKey key = () -> rawKey.clone();
	/**
	 * The first test decrypts the path with this same spec's cipher pair, so the spec must be the
	 * one that extraction used.
	 */
	private final PlanArchiveSpec spec = new PlanArchiveSpec(key, CipherCode.BLOWFISH_448, 1);
	private LocalStorageService storage;
	private DataExtractionService service;

	/** Collects what the extraction hands on; refuses content blocks when told to. */
	private final List<BlockData> blocks = new ArrayList<>();
	private final List<FileData> files = new ArrayList<>();
	/**
	 * Only the second test sets this, and it stays set until that test ends.
	 */
	private boolean refuseBlocks;
	private final IFileProcessingDelegate delegate = new IFileProcessingDelegate() {
		@Override
		public DataPipeResult handleBlockData(BlockData blockData) {
			// Metadata blocks are let through, so an APPLICATION_ERROR seen by the test must come
			// from a content block.
			if (refuseBlocks && !blockData.isMetadata()) {
				return DataPipeResult.APPLICATION_ERROR;
			}
			// Blocks are kept in arrival order; the first test treats the last entry as the
			// metadata block.
			blocks.add(blockData);
			return DataPipeResult.SUCCESS;
		}

		@Override
		public DataPipeResult handleFileData(FileData fileData) {
			files.add(fileData);
			return DataPipeResult.SUCCESS;
		}
	};

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh LevelDB folder inside the TemporaryFolder, so no stored state
		// carries over between tests.
		storage = new LocalStorageService(new LevelDbLocalStorage(temp.newFolder("ldb").getPath()));
		storage.startAsync().awaitRunning();
		service = new DataExtractionService(storage, new VSSService());
		service.startAsync().awaitRunning();
	}

	@After
	public void tearDown() {
		service.stopAsync().awaitTerminated();
		storage.stopAsync().awaitTerminated();
	}

	@Test
	public void fileIsCutIntoBlocksAndItsPathEncrypted() throws Exception {
		File file = temp.newFile("data.bin");
		byte[] content = new byte[300_000];
		// Seed 3 makes the 300,000 bytes the same on every run, so the block cuts and the block
		// count are repeatable.
		new Random(3).nextBytes(content);
		Files.write(file.toPath(), content);

		// The event carries the file's real modification time and length; the last argument is a
		// Runnable that does nothing.
		DataPipeResult result = service.extract(session, new FileActivityEvent(file.getPath(), FileType.FILE,
				file.lastModified(), content.length), spec, delegate, () -> { });
		assertEquals(DataPipeResult.SUCCESS, result);

		// the content blocks put together are the file; the metadata block comes after them, encrypted
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		MessageDigest overBlocks = MessageDigest.getInstance("MD5");
		// subList stops before the last element, so only content bytes are joined and only content
		// checksums go into overBlocks.
		for (BlockData block : blocks.subList(0, blocks.size() - 1)) {
			byte[] bytes = new byte[block.getSourceBlock().remaining()];
			// duplicate() reads through its own position, so the source buffer's position is left
			// unchanged for the remaining() calls.
			block.getSourceBlock().duplicate().get(bytes);
			joined.write(bytes);
			// The digest of the content checksums, fed in block order, is what FileData must
			// report as its source blocks checksum.
			overBlocks.update(block.getSourceChecksum().array());
		}
		// More than two blocks means at least two content blocks plus the metadata block, so the
		// file really was cut.
		assertTrue("cut into several blocks: " + blocks.size(), blocks.size() > 2);
		assertArrayEquals(content, joined.toByteArray());
		BlockData metadata = blocks.get(blocks.size() - 1);
		assertTrue(metadata.isMetadata() && metadata.getTransformedBlock() != null);

		FileData fileData = files.get(0);
		assertEquals(new MD5Value(MessageDigest.getInstance("MD5").digest(content)), fileData.getProcessedFile().getMd5());
		assertEquals(new MD5Value(overBlocks.digest()), fileData.getSrcBlocksChecksum().get());
		assertEquals(metadata.getSourceChecksum(), fileData.getFileMetadataBlockChecksum().get());
		// Decrypting with the spec's BLOWFISH_448 pair must give back exactly the UTF-8 bytes of
		// the path.
		assertArrayEquals(file.getPath().getBytes(StandardCharsets.UTF_8),
				spec.getBackupCiphers().getCipherPair(CipherCode.BLOWFISH_448).decrypt(fileData.getEncryptedPath()));
	}

	@Test
	public void goneFileIsADeleteAndARefusedBlockEndsTheFile() throws Exception {
		// The file is never created, so extract sees a path that does not exist.
		File gone = new File(temp.getRoot(), "gone.txt");
		assertEquals(DataPipeResult.SUCCESS, service.extract(session,
				new FileActivityEvent(gone.getPath(), FileType.FILE, 1L, 10L), spec, delegate, () -> { }));
		// A missing file yields a FileData whose MD5 is Version.DELETED and hands on no block at
		// all.
		assertEquals(Version.DELETED, files.get(0).getProcessedFile().getMd5());
		assertTrue(blocks.isEmpty());

		File file = temp.newFile("refused.txt");
		Files.write(file.toPath(), "some text".getBytes(StandardCharsets.UTF_8));
		// From here on, content blocks are refused; the 9 passed as the length at the extract call
		// is the byte count of "some text".
		refuseBlocks = true;
		assertEquals(DataPipeResult.APPLICATION_ERROR, service.extract(session,
				new FileActivityEvent(file.getPath(), FileType.FILE, file.lastModified(), 9L), spec, delegate, () -> { }));
		// files still holds only the delete from the first half, so the refused file produced no
		// FileData of its own.
		assertEquals("no file data after a refused block", 1, files.size());
	}
}
