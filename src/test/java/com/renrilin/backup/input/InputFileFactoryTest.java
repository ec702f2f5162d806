package com.renrilin.backup.input;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renrilin.backup.input.reader.ICloseableByteArrayReader;
import com.renrilin.keys.PlanUid;
import com.renrilin.os.win.vss.VolumeShadowFile;
import com.renrilin.utils.Os;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Optional;

/**
 * The ways the backup queue opens a file, one after the other: the file itself, then (only after a read failed on a
 * locked range) a memory-mapped read; no shadow copy off Windows; nothing left, null.
 */
public class InputFileFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] read(IInputFile input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[7];
        try (ICloseableByteArrayReader reader = input.getCloseableReader()) {
            for (int n; (n = reader.read(buf)) > -1; ) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void directThenMemoryMappedAfterALockFailure() throws Exception {
        File file = tmp.newFile("data.bin");
        byte[] content = "some bytes of a file to back up".getBytes("UTF-8");
        Files.write(file.toPath(), content);
        InputFileFactory factory = new InputFileFactory(Os.Linux, null, file, 1L, null);

        IInputFile direct = factory.openFileWithNextStrategy();
        assertTrue(direct instanceof LockingInputFile);
        assertArrayEquals(content, read(direct));
        assertArrayEquals("read again once the first reader is closed", content, read(direct));

        assertFalse("no other way for a plain read failure", factory.hasNextStrategy(false));
        assertTrue("a locked range may be read through a mapping", factory.hasNextStrategy(true));
        assertArrayEquals(content, read(factory.openFileWithNextStrategy()));
        assertFalse(factory.hasNextStrategy(true));
        assertNull(factory.openFileWithNextStrategy());
    }

    @Test
    public void aShadowCopyIsReadAgainOnceTheFirstReaderIsClosed() throws Exception {
        File file = tmp.newFile("open.bin");
        byte[] content = "a file another program holds open".getBytes("UTF-8");
        Files.write(file.toPath(), content);
        IShadowFileProvider vss = new IShadowFileProvider() {
            public Optional<VolumeShadowFile> getVolumeShadowFile(File f, PlanUid planUid, IOpenFilesCheckByPlan check) {
                return Optional.of(new VolumeShadowFile(f, f));
            }

            public Optional<VolumeShadowFile> getVolumeShadowFile(File f, Long backupSetId, IOpenFilesCheckByBackupSet check) {
                return Optional.of(new VolumeShadowFile(f, f));
            }
        };
        VSSInputFile shadow = new VSSInputFile(file, 1L, Os.Windows, vss, null);
        assertArrayEquals(content, read(shadow));
        assertArrayEquals(content, read(shadow));
    }

    @Test
    public void aMissingFileOpensNoWay() {
        InputFileFactory factory = new InputFileFactory(Os.Linux, null, new File(tmp.getRoot(), "gone"), 1L, null);
        assertNull(factory.openFileWithNextStrategy());
    }
}
