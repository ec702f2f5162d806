/*
 * File input contract: a nominal file, a closeable reader, and a snapshot size that stays empty
 * unless overridden.
 */
package com.renrilin.backup.input;

import com.renrilin.backup.input.reader.ICloseableByteArrayReader;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

public interface IInputFile {
    File getNominalFile();

    ICloseableByteArrayReader getCloseableReader() throws IOException;

    default Optional<Long> getSnapshotSize() throws IOException {
        return Optional.empty();
    }
}
