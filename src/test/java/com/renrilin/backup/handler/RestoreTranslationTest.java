/*
 * Exercises RestoreLocationTranslatorImpl and RestoreTotalsAccumulator. translate builds a context
 * with a Windows source user's home, a Linux user's home, an alternate folder and a directory
 * checker chosen by each test. sanitizeAndFlattenForTargetDir is tested directly for restores into
 * another folder. For the totals, a proxy IBackupClient answers each file-contents query from a
 * map of version sizes per path. It calls back into the accumulator at once, and the accumulator
 * runs every task on the calling thread.
 */
package com.renrilin.backup.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.event.restore.RestoreTotalsUpdatedEvent;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.restore.RestoreTotalsAccumulator;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.Os;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * A restore of files backed up on another OS: the path is translated for this OS and this user, or put into
 * another folder; the restore's totals are the sum of what the archive holds under the selected paths.
 */
public class RestoreTranslationTest {

    private final RestoreLocationTranslatorImpl translator = new RestoreLocationTranslatorImpl();

    /**
     * The source home is "C:/Users/joe", this user's home "/home/ann" and the alternate folder
     * "/home/ann/restored". Only the source path, the destination OS and the directory checker
     * vary between tests.
     */
    private RestoreLocationTranslator.TranslationResult translate(String source, Os destOs, DirExistsChecker dirs) {
        return translator.translate(new RestoreTranslationContext(source, destOs, "C:/Users/joe", "/home/ann",
                "/home/ann/restored", 4096, dirs, p -> true, true));
    }

    @Test
    public void aWindowsPathIsTranslatedForLinuxAndIntoAnotherFolder() {
        // the source user's home becomes this user's home
        RestoreLocationTranslator.TranslationResult home = translate("C:/Users/joe/Documents/a.txt", Os.Linux, p -> true);
        // The "C:/Users/joe" prefix is swapped for "/home/ann", and "Documents/a.txt" carries over
        // unchanged.
        assertEquals(CrossOsPathMapper.MappingKind.HOME_REMAP, home.getKind());
        assertEquals("/home/ann/Documents/a.txt", home.getPath());

        // a Windows name that Linux cannot hold as is: the ADS is skipped
        RestoreLocationTranslator.TranslationResult ads = translate("C:/Users/joe/a.txt:Zone.Identifier", Os.Linux, p -> true);
        // The ":Zone.Identifier" suffix makes this an alternate data stream, which the result
        // flags as OS metadata to skip.
        assertTrue(ads.getSkipOsMetadata());

        // into another folder (the path below it is returned): a Linux name that Windows cannot hold gets its
        // lookalike, one too long for what the folder leaves is shortened
        assertEquals("home/joe/what\uFF1F.txt",
                translator.sanitizeAndFlattenForTargetDir("home/joe/what?.txt", "D:/restore", Os.Windows, 260, true));
        String longName = "home/joe/" + "x".repeat(300) + "/b.txt";
        String flat = translator.sanitizeAndFlattenForTargetDir(longName, "D:/restore", Os.Windows, 260, true);
        // With a limit of 260 and "D:/restore/" taking 11 characters, the flattened path must fit
        // in 249 characters while still ending in the file name.
        assertTrue(flat, flat.length() <= 260 - "D:/restore/".length());
        assertTrue(flat, flat.endsWith("/b.txt"));
    }

    @Test
    public void aLinuxFolderNamedLikeADriveGetsItsLookalikeInAnotherFolder() {
        // "a:b" is a folder name, not a drive: its colon gets the lookalike like any other
        assertEquals("a\uFF1Ab/c.txt",
                translator.sanitizeAndFlattenForTargetDir("a:b/c.txt", "D:/restore", Os.Windows, 260, true));
    }

    @Test
    public void aPathOutsideTheHomeOnAMissingDriveIsParked() {
        // "E:/data" lies outside the source home, and the checker reports no directory anywhere.
        // The file is therefore redirected under the alternate folder, keeping "data/b.txt" at the
        // end.
        RestoreLocationTranslator.TranslationResult parked = translate("E:/data/b.txt", Os.Linux, p -> false);
        assertTrue(parked.getKind().getRedirectsToAlternate());
        assertTrue(parked.getPath(), parked.getPath().startsWith("/home/ann/restored/"));
        assertTrue(parked.getPath(), parked.getPath().endsWith("/data/b.txt"));
    }

    private static final BackupCiphers CIPHERS = new BackupCiphers(new IArchiveKey() {
        public byte[] getRawKey() {
            return "0123456789abcdef".getBytes();
        }
    });

    /**
     * Builds one version per size. Each version's times, checksum and path are the same fixed
     * values, so only the sizes can affect the totals.
     */
    private static FileContents contents(FileId id, long... sizes) throws Exception {
        FileContents contents = new FileContents(id);
        for (long size : sizes) {
            Version version = new Version(1L, 1L, size, MD5Digest.generateChecksum(new byte[0]), FileStat.FILE);
            contents.addToContents(new SecureFileVersion(new FileVersion(new BackupFile(id, id, FileStat.FILE, "/x"), version),
                    CIPHERS.getDefaultCipherPair128()));
        }
        return contents;
    }

    @Test
    public void theTotalsAddUpTheSelectedPathsLessTheDeselectedOnes() throws Exception {
        RestoreJob job = new RestoreJob(1, 10L, 20L);
        PathSet paths = new PathSet();
        paths.addPath(new Path("/home/joe/docs", true));
        paths.addPath(new Path("/home/joe/docs/tmp", true).setSelected(false));
        paths.addPath(new Path("/home/joe/pics", true));
        // The group is restored as of timestamp 5, and the proxy asserts that every query carries
        // that timestamp.
        job.addRestoreGroup(paths, 5L);
        RestoreStats stats = new RestoreStats(10L, 20L, false);

        // what the archive holds under each path
        Map<FileId, long[]> archive = new HashMap<>();
        // docs holds three versions of 600 bytes in all, tmp one of 200 bytes, and pics one of
        // 1000 bytes.
        archive.put(FileId.getFileId("/home/joe/docs"), new long[] { 100, 200, 300 });
        archive.put(FileId.getFileId("/home/joe/docs/tmp"), new long[] { 200 });
        archive.put(FileId.getFileId("/home/joe/pics"), new long[] { 1000 });

        List<Object> events = new ArrayList<>();
        // The one-element array lets the proxy's lambda, which is created before the accumulator,
        // reach it later.
        RestoreTotalsAccumulator[] acc = new RestoreTotalsAccumulator[1];
        IBackupClient client = (IBackupClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IBackupClient.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getTargetId":
                        return 20L;
                    case "getFileContents": // the archive answers each query
                        BackupQueryData query = (BackupQueryData) args[0];
                        assertEquals(5L, query.getTimestamp());
                        // The query is completed inside getFileContents, before the call returns.
                        acc[0].complete(query, contents(query.getFileId(), archive.get(query.getFileId())));
                        return null;
                    case "sendEvent":
                        events.add(args[0]);
                        return null;
                    default:
                        return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        // Runnable::run executes every task on the calling thread, so all queries are answered
        // before start returns and the totals can be checked straight away.
        acc[0] = new RestoreTotalsAccumulator(job, stats, client, Runnable::run);
        acc[0].start();

        // docs gives 3 files and 600 bytes, minus the deselected tmp with 1 file and 200 bytes,
        // plus pics with 1 file and 1000 bytes. That makes 3 files and 1400 bytes, in both the job
        // and the stats.
        assertEquals(3, job.getNumFilesToRestore());
        assertEquals(1400L, job.getNumBytesToRestore());
        assertEquals(3, stats.getNumFilesToRestore());
        assertEquals(1400L, stats.getNumBytesToRestore());
        // The accumulator sends exactly one totals event for the whole computation.
        assertEquals(1, events.size());
        assertTrue(events.get(0) instanceof RestoreTotalsUpdatedEvent);
    }
}
