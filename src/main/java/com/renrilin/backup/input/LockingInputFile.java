package com.renrilin.backup.input;

import com.renrilin.backup.input.reader.CloseableInputStreamReader;
import com.renrilin.backup.input.reader.ICloseableByteArrayReader;
import com.renrilin.io.FileUtilityService;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.AccessDeniedException;

/**
 * Hands out a reader directly over a file on disk. Only one reader may be open at a time.
 */
public class LockingInputFile implements IInputFile {
    private final File file;
    private FileInputStream inputStream;
    
    protected FileUtilityService fileUtilityService = new FileUtilityService();

    /**
     * @param file File to read.
     * @throws IOException if the file does not exist
     */
    public LockingInputFile(File file) throws IOException {
        this.file = file;
        // Existence is checked only here; the file can still vanish before getCloseableReader,
        // which then throws FileNotFoundException.
        if (!file.exists()) { throw new FileNotFoundException(); }
    }

    /**
     * @return The file being read.
     */
    @Override
    public File getNominalFile() {
        return file;
    }

    /**
     * Opens the file and returns a closeable reader over it.
     * 
     * @return The reader instance.
     * @throws IOException - if the file cannot be opened; a permission failure is reported as
     *             {@link AccessDeniedException}.
     */
    @Override
    public synchronized ICloseableByteArrayReader getCloseableReader() throws IOException {
        // One open stream per instance at a time: the check and the assignment below share the method
        // lock, so two threads cannot both pass while the field is still null.
        Preconditions.checkState(inputStream == null, "should only open once at a time");
        try {
            inputStream = fileUtilityService.newFileInputStream(file);
        }
        catch (FileNotFoundException ex) {
            // A permission failure is recognised only by its message text and is reported as
            // AccessDeniedException; any other cause is rethrown unchanged.
            if (ex.getMessage().contains("Permission denied")) throw new AccessDeniedException(file.toString());
            throw ex;
        }
        // Closing the reader frees this file for the next open.
        return new CloseableInputStreamReader(inputStream) {
            @Override
            public void close() throws IOException {
                super.close();
                synchronized (LockingInputFile.this) {
                    inputStream = null;
                }
            }
        };
    }

    @Override
    public String toString() {
        return file.toString();
    }
}
