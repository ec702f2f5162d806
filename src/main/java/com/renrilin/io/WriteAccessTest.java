/*
 * Checks a folder is writable by creating, writing, measuring and removing a temporary file. Any
 * failure surfaces as an IOException from performTest.
 */
package com.renrilin.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Tests that a folder can be written: {@link #performTest()} writes a small file in it, reads its length back and
 * deletes it, and throws when any step fails.
 */
public class WriteAccessTest {

    private final File folder;

    public WriteAccessTest(String path) {
        this.folder = new File(path);
    }

    public void performTest() throws IOException {
        // createTempFile chooses a name that does not exist yet, so the test never overwrites a
        // file already in the folder.
        final File test = File.createTempFile(".writeAccessTest", ".tmp", this.folder);
        try {
            try (FileOutputStream out = new FileOutputStream(test)) {
                out.write(new byte[] { 4, 2 });
            }
            // Checking the length catches a write that seemed to succeed but left no bytes on
            // disk.
            if (test.length() != 2) {
                throw new IOException("Unable to write to " + this.folder + ", wrote 2 bytes, found " + test.length());
            }
        } finally {
            // The file is removed even when the write or check failed; if the delete fails,
            // removal is deferred until the JVM exits.
            if (!test.delete()) {
                test.deleteOnExit();
            }
        }
    }
}
