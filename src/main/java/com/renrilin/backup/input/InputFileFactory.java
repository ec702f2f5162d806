/*
 * Steps through the ways to open a file for backup in a fixed order: DIRECT, SHADOW_COPY,
 * MEMORY_MAPPED. next marks the first way not yet tried. The caller calls
 * openFileWithNextStrategy, and after a failed read asks hasNextStrategy, which also allows the
 * memory-mapped way when the failure was a locked range. A way that is unusable is skipped but
 * still used up, so MEMORY_MAPPED is tried only if hasNextStrategy(true) came before the call that
 * reaches it. Each way is tried at most once per factory.
 */
package com.renrilin.backup.input;

import com.renrilin.backup.handler.BackupEnv;
import com.renrilin.backup.input.reader.ICloseableByteArrayReader;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Opens a file for backup, one way after another: each call of openFileWithNextStrategy tries the next way that is
 * left. First the file itself (LockingInputFile); then, on Windows when the backup set backs up open files, its
 * Volume Shadow Copy (VSSInputFile); and, when a read failed because another program locked part of the file, a
 * memory-mapped read of it.
 */
public class InputFileFactory {

    private static final Logger log = LoggerFactory.getLogger(InputFileFactory.class);

    private enum Strategy { DIRECT, SHADOW_COPY, MEMORY_MAPPED }

    private final Os os;
    private final IShadowFileProvider vss;
    private final File sourceFile;
    private final Long backupSetId;
    private final BackupEnv env;
    /**
     * Index into Strategy.values() of the next way to try; it only grows.
     */
    private int next;
    /**
     * Set through |=, so once allowed it stays allowed.
     */
    private boolean mmapAllowed;

    public InputFileFactory(Os os, IShadowFileProvider vss, File sourceFile, Long backupSetId, BackupEnv env) {
        this.os = os;
        this.vss = vss;
        this.sourceFile = sourceFile;
        this.backupSetId = backupSetId;
        this.env = env;
    }

    /**
     * @return the file opened the next way that works, or null when no way is left
     */
    public IInputFile openFileWithNextStrategy() {
        while (next < Strategy.values().length) {
            // next moves on before the attempt, so a way that is skipped or whose opening throws
            // is never tried again.
            Strategy strategy = Strategy.values()[next++];
            if (!isUsable(strategy)) {
                continue;
            }
            try {
                switch (strategy) {
                    case DIRECT:
                        return new LockingInputFile(sourceFile);
                    case SHADOW_COPY:
                        return new VSSInputFile(sourceFile, backupSetId, os, vss, env);
                    default:
                        return new MemoryMappedInputFile(sourceFile);
                }
            } catch (IOException e) {
                // An IOException while opening is logged and the loop moves on to the next way,
                // rather than ending the call.
                log.debug("Unable to open {} by {}: {}", sourceFile, strategy, e.toString());
            }
        }
        return null;
    }

    /**
     * @param shouldAttemptMMap the last read failed on a locked range, so a memory-mapped read may be tried
     * @return whether another way to open the file is left
     */
    public boolean hasNextStrategy(boolean shouldAttemptMMap) {
        // Example: after DIRECT was returned (next is 1) on a system that is not Windows,
        // hasNextStrategy(false) is false, while hasNextStrategy(true) is true because
        // MEMORY_MAPPED becomes usable.
        mmapAllowed |= shouldAttemptMMap;
        // Only looks ahead without moving next, so a true answer can be followed by
        // openFileWithNextStrategy.
        for (int i = next; i < Strategy.values().length; i++) {
            if (isUsable(Strategy.values()[i])) {
                return true;
            }
        }
        return false;
    }

    private boolean isUsable(Strategy strategy) {
        switch (strategy) {
            case SHADOW_COPY:
                // Shadow copies need Windows, a provider and an env, and the backup set must have
                // open-file backup on.
                return os == Os.Windows && vss != null && env != null
                        && env.getBackupOpenFilesForBackupSetId(backupSetId);
            case MEMORY_MAPPED:
                return mmapAllowed;
            default:
                return true;
        }
    }

    /**
     * Reads the file through a read-only memory mapping.
     */
    private static final class MemoryMappedInputFile implements IInputFile {
        private final File file;

        MemoryMappedInputFile(File file) {
            this.file = file;
        }

        @Override
        public File getNominalFile() {
            return file;
        }

        @Override
        public ICloseableByteArrayReader getCloseableReader() throws IOException {
            // The file and channel are closed when this returns; the mappings made from them stay
            // valid after the channel is closed.
            try (RandomAccessFile raf = new RandomAccessFile(file, "r"); FileChannel channel = raf.getChannel()) {
                final long size = channel.size();
                // One mapping per Integer.MAX_VALUE bytes, since a single map cannot be larger,
                // using ceiling division. Example: a 5,000,000,000-byte file needs 3 maps,
                // starting at 0, 2,147,483,647 and 4,294,967,294, the last being 705,032,706 bytes
                // long. An empty file gives no maps.
                final MappedByteBuffer[] maps = new MappedByteBuffer[(int) ((size + Integer.MAX_VALUE - 1) / Integer.MAX_VALUE)];
                for (int i = 0; i < maps.length; i++) {
                    long start = (long) i * Integer.MAX_VALUE;
                    maps[i] = channel.map(FileChannel.MapMode.READ_ONLY, start, Math.min(Integer.MAX_VALUE, size - start));
                }
                return new ICloseableByteArrayReader() {
                    private int current;

                    @Override
                    public int read(byte[] data) {
                        // Skips maps that are used up, so one read never spans two maps; a read
                        // can return fewer bytes than data holds.
                        while (current < maps.length && !maps[current].hasRemaining()) {
                            current++;
                        }
                        // -1 once every map is used up, which happens on the first read for an
                        // empty file.
                        if (current == maps.length) {
                            return -1;
                        }
                        MappedByteBuffer map = maps[current];
                        int n = Math.min(data.length, map.remaining());
                        map.get(data, 0, n);
                        return n;
                    }

                    @Override
                    public void close() {
                    }
                };
            }
        }

        @Override
        public String toString() {
            return file.toString();
        }
    }
}
