/*
 * Builds a small destination archive through TargetManifestManager. Each block is saved deflated
 * and encrypted with the test's DataKey, and each file version is saved with its block numbers.
 * The tests then run ArchiveDumpTool.main on the archive and check the files written under
 * <guid>.restore. runMain captures the console by swapping System.out, and afterwards stops and
 * removes the restore-log appender the tool adds to the root logger, so one run's log does not
 * follow into the next. The resume test walks the manifest to find the first regular file, plants
 * a last_fileid marker naming it, and expects the tool to skip that file and write the rest. The
 * missing-key test starts the tool in a separate JVM so that the exit code can be read.
 */
package com.renrilin.backup.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.handler.rule.DefaultBackupRule;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.BlockType;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.target.TargetManifest;
import com.renrilin.backup.manifest.target.TargetManifestManager;
import com.renrilin.backup.save.BackupData;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.path.FileId;
import com.renrilin.os.file.FileStat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ArchiveDumpTool as its users run it, on a destination archive written through the target manifest (blocks
 * compressed and encrypted with the data key as the backup stores them): the current files go to root, the deleted
 * one's last version to deleted, byte for byte; --ignore-deleted leaves deleted out; a run after an interruption
 * goes on after its marker; its lines reach its restore log; a missing --key prints the message and the usage and exits 1.
 */
public class ArchiveDumpToolTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final long T1 = 1700000000000L;
	/**
	 * T2 is one hour after T1 in milliseconds; only b.txt's deletion uses it.
	 */
	private static final long T2 = T1 + 3600000L;
	/**
	 * A and A2 are a.txt's two blocks, so the expected dump of a.txt is their concatenation.
	 */
	private static final byte[] A = "first block of a.txt, first block of a.txt|".getBytes(StandardCharsets.UTF_8);
	private static final byte[] A2 = "and its second block".getBytes(StandardCharsets.UTF_8);
	private static final byte[] B = "b.txt, deleted later".getBytes(StandardCharsets.UTF_8);
	private static final byte[] C = "c.txt in the subfolder".getBytes(StandardCharsets.UTF_8);

	private final DataKey key = new DataKey();
	private final BackupCiphers ciphers = new BackupCiphers(key);
	/**
	 * Block numbers start at 1 and rise with each block saved into the archive; JUnit makes a new
	 * instance for each test, so every archive starts again at 1.
	 */
	private long nextBlock = 1;

	/** A block as the backup stores it: deflated, then encrypted with the 448-bit cipher, its type saying so. */
	private long saveBlock(TargetManifest manifest, byte[] source) throws Exception {
		final ByteBuffer deflated = CompressUtility.deflate(ByteBuffer.wrap(source));
		// The deflated bytes are copied out of the buffer because encrypt takes a byte array.
		final byte[] plain = new byte[deflated.remaining()];
		deflated.get(plain);
		final byte[] stored = ciphers.getCipherPair(BackupCiphers.CipherCode.BLOWFISH_448).encrypt(plain);
		final byte type = BlockType.setCipherCode(BlockType.setCompress((byte) 0), BackupCiphers.CipherCode.BLOWFISH_448);
		final long number = nextBlock++;
		// Two checksums are stored, one of the source bytes and one of the encrypted stored bytes,
		// along with the source length.
		manifest.saveBackupData(new BackupData(number, source.length, 0, MD5Digest.generateChecksum(source), (byte) 0,
				type, MD5Digest.generateChecksum(stored), ByteBuffer.wrap(stored)));
		return number;
	}

	private SecureFileVersion save(TargetManifest manifest, String path, String parent, byte fileType, byte[]... blocks)
			throws Exception {
		// The version's checksum runs over all blocks in order and its length is their sum; for
		// a.txt that is A followed by A2.
		final MD5Digest whole = new MD5Digest();
		final long[] numbers = new long[blocks.length];
		int length = 0;
		for (int i = 0; i < blocks.length; i++) {
			numbers[i] = saveBlock(manifest, blocks[i]);
			whole.update(blocks[i]);
			length += blocks[i].length;
		}
		// Every version gets the same two times, so nothing in these tests depends on their order.
		final Version version = new Version(T1, T1 - 10, length, whole.digest(), fileType);
		// Only the root gets ROOT_ID as its parent; every other entry points to its parent path's
		// id, which is what the walk from the root follows.
		final BackupFile file = new BackupFile(FileId.getFileId(path),
				parent == null ? FileId.ROOT_ID : FileId.getFileId(parent), fileType, path);
		final SecureFileVersion secure = new SecureFileVersion(new FileVersion(file, version),
				ciphers.getDefaultCipherPair128());
		// Directories get an empty block array, so they carry length 0 and a checksum of no bytes.
		manifest.saveBackupFile(secure, new VersionData(version, new DefaultBackupRule().getRuleId(), -1L, null, numbers),
				BlockRecord.State.KEEP_1);
		return secure;
	}

	/** /d/a.txt (two blocks), /d/b.txt (deleted at T2), /d/s/c.txt; archive folder named by its guid. */
	private File makeArchive(long guid) throws Exception {
		// The tool names its output folder "<guid>.restore" from this folder's name, as the tests
		// expect.
		final File archive = new File(tmp.newFolder(), String.valueOf(guid));
		final TargetManifestManager mgr = new TargetManifestManager(
				new ManifestConfiguration(archive.getPath(), guid, 7, false, false, 1 << 20), () -> {
				});
		final TargetManifest manifest = mgr.openManifest();
		try {
			// Three directories and three files make six entries, the count the restore log
			// reports.
			save(manifest, "/", null, FileStat.DIRECTORY);
			save(manifest, "/d", "/", FileStat.DIRECTORY);
			save(manifest, "/d/s", "/d", FileStat.DIRECTORY);
			save(manifest, "/d/a.txt", "/d", FileStat.FILE, A, A2);
			final SecureFileVersion b = save(manifest, "/d/b.txt", "/d", FileStat.FILE, B);
			save(manifest, "/d/s/c.txt", "/d/s", FileStat.FILE, C);
			// The delete record is a copy of b's version marked deleted at T2; b's blocks stay
			// saved, so its last version can still be dumped under deleted.
			final Version deleted = new Version(b.getVersion());
			deleted.deleted(T2);
			manifest.deleteBackupFile(new SecureFileVersion(b.getBackupFile(), deleted));
			// Indexes are built after all saves and the delete, before the manifest is closed.
			manifest.getFileManifest().buildIndexes();
		} finally {
			// closeManifest then release run in finally, so the manager is freed even if a save
			// fails.
			mgr.closeManifest(manifest);
			mgr.release();
		}
		return archive;
	}

	private String runMain(String... args) throws Exception {
		final PrintStream out = System.out;
		final ByteArrayOutputStream console = new ByteArrayOutputStream();
		// Autoflush is on, so everything the tool prints reaches the buffer before it is read.
		System.setOut(new PrintStream(console, true));
		try {
			ArchiveDumpTool.main(args);
		} finally {
			System.setOut(out);
			final LoggerConfig root = ((LoggerContext) LogManager.getContext(false)).getConfiguration().getRootLogger();
			// The appender names are copied first, because removing appenders while iterating the
			// live key set would throw ConcurrentModificationException.
			for (String name : new ArrayList<>(root.getAppenders().keySet()))
				if (name.endsWith("restore.log")) { // the run's restore log, which the tool leaves open as its JVM ends
					root.getAppenders().get(name).stop();
					root.removeAppender(name);
				}
		}
		return console.toString();
	}

	private static byte[] concat(byte[] one, byte[] two) {
		final byte[] both = Arrays.copyOf(one, one.length + two.length);
		System.arraycopy(two, 0, both, one.length, two.length);
		return both;
	}

	private static void assertContent(byte[] expected, File file) throws Exception {
		assertTrue(file + " missing", file.isFile());
		assertArrayEquals(file.getPath(), expected, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void dumpsCurrentFilesToRootAndDeletedOnesToDeleted() throws Exception {
		final File archive = makeArchive(5101);
		final File tgt = tmp.newFolder();
		// key.encode() gives the data key as the text the tool takes after --key.
		final String out = runMain("--key", key.encode(), "--src", archive.getPath(), "--tgt", tgt.getPath());
		assertTrue(out, out.contains("SUCCESS") && !out.contains("file errors"));
		final File dump = new File(tgt, "5101.restore");
		assertContent(concat(A, A2), new File(dump, "root/d/a.txt"));
		assertContent(C, new File(dump, "root/d/s/c.txt"));
		// b.txt was deleted, so it appears only under deleted and never under root.
		assertFalse(new File(dump, "root/d/b.txt").exists());
		assertContent(B, new File(dump, "deleted/d/b.txt"));
		// deleted/d holds only b.txt.
		assertEquals(1, new File(dump, "deleted/d").list().length);
		// After a full run no resume marker is left behind.
		assertFalse(new File(dump, "last_fileid").exists());
		final String log = new String(Files.readAllBytes(new File(dump, "logs/restore.log").toPath()), StandardCharsets.UTF_8);
		// The count of 6 covers the three directories and the three files.
		assertTrue(log, log.contains("Restored 6 files; 0 failed files") && log.contains("SUCCESS"));
	}

	@Test
	public void ignoreDeletedLeavesDeletedOut() throws Exception {
		final File archive = makeArchive(5102);
		final File tgt = tmp.newFolder();
		final String out = runMain("--key", key.encode(), "--src", archive.getPath(), "--tgt", tgt.getPath(),
				"--ignore-deleted");
		assertTrue(out, out.contains("SUCCESS"));
		final File dump = new File(tgt, "5102.restore");
		assertContent(concat(A, A2), new File(dump, "root/d/a.txt"));
		assertContent(C, new File(dump, "root/d/s/c.txt"));
		assertFalse(new File(dump, "root/d/b.txt").exists());
		assertFalse(new File(dump, "deleted").exists());
	}

	/** The tool's walk: parent before children, in the manifest's order. */
	private static void walk(TargetManifest manifest, FileId parent, List<SecureFileVersion> order) throws Exception {
		// Depth first: each child is listed, then its whole subtree, before the next sibling.
		for (SecureFileVersion child : manifest.getChildrenFileVersions(parent, 0, true).getFileVersions()) {
			order.add(child);
			walk(manifest, child.getFileId(), order);
		}
	}

	@Test
	public void secondRunAfterAnInterruptionResumesAfterItsMarker() throws Exception {
		final File archive = makeArchive(5103);
		final List<SecureFileVersion> order = new ArrayList<>();
		final TargetManifestManager mgr = new TargetManifestManager(
				new ManifestConfiguration(archive.getPath(), 5103, 42, false, false, 1 << 20), () -> {
				});
		final TargetManifest manifest = mgr.openManifest();
		try {
			walk(manifest, FileId.ROOT_ID, order);
		} finally {
			mgr.closeManifest(manifest);
			mgr.release();
		}
		final Map<String, byte[]> outputs = new LinkedHashMap<>(); // regular files in walk order -> content
		for (SecureFileVersion v : order) {
			// Stored paths are encrypted, so reading one goes through toFileVersion with the
			// ciphers.
			final String path = v.toFileVersion(ciphers).getBackupFile().getSourcePath();
			if (path.endsWith(".txt")) {
				// Each key is the file's expected dump path (b.txt under deleted, the others under
				// root) and each value its expected bytes.
				outputs.put(path.equals("/d/b.txt") ? "deleted" + path : "root" + path,
						path.equals("/d/a.txt") ? concat(A, A2) : path.equals("/d/b.txt") ? B : C);
			}
		}
		assertEquals(3, outputs.size());
		// interrupted after the first file: its marker names it, and nothing after it was written
		final SecureFileVersion marker = order.stream()
				.filter(v -> v.getBackupFile().isFile()).findFirst().get();
		final File dump = new File(tmp.newFolder(), "5103.restore");
		// The interrupted run's root and deleted folders already exist; both must be created for
		// the test to go on.
		assertTrue(new File(dump, "root").mkdirs() && new File(dump, "deleted").mkdir());
		Files.write(new File(dump, "last_fileid").toPath(), marker.getFileId().asHex().getBytes());

		// --tgt is the parent folder, so the tool finds 5103.restore with the marker inside it.
		final String out = runMain("--key", key.encode(), "--src", archive.getPath(), "--tgt", dump.getParent());
		assertTrue(out, out.contains("Attempting to resume from fileId: " + marker.getFileId())
				&& out.contains("Found resume location: " + marker.getFileId()) && out.contains("SUCCESS"));
		final List<String> paths = new ArrayList<>(outputs.keySet());
		// The marked file counts as already done and is not written again, while the two after it
		// are.
		assertFalse(paths.get(0), new File(dump, paths.get(0)).exists());
		for (String path : paths.subList(1, 3)) {
			assertContent(outputs.get(path), new File(dump, path));
		}
		assertFalse(new File(dump, "last_fileid").exists());
	}

	@Test
	public void missingKeyPrintsTheMessageAndTheUsageAndExits1() throws Exception {
		// The child runs the same JVM binary with the same classpath, and its stderr is merged
		// into the output read below.
		final Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), ArchiveDumpTool.class.getName(), "--src", tmp.getRoot().getPath(),
				"--tgt", tmp.getRoot().getPath()).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot block on a full pipe.
		final String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 1, p.waitFor());
		assertTrue(out, out.startsWith("Missing required param: key"));
		assertTrue(out, out.contains("usage: java com.renrilin.backup.util.ArchiveDumpTool")
				&& out.contains("--key <data_key>      Archive data key"));
	}
}
