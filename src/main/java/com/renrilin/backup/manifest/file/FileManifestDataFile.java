package com.renrilin.backup.manifest.file;

import com.renrilin.backup.manifest.EncPathBytesHelper;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.CompressionIOException;
import com.renrilin.io.DataFile;
import com.renrilin.io.IOStrategy;
import com.renrilin.os.file.FileStat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Optional;

/**
 * Reads and rewrites the 88-byte fixed portion of each fmf entry. The entry's variable path
 * structure follows it, and its length sits in the last two bytes. Layout: file type at 32,
 * version from 33 (timestamp 33-40, version type 73), history position 74-81, history length
 * 82-85, path length 86-87.
 */
public class FileManifestDataFile extends DataFile {

    private final MD5Digest entryMd5 = new MD5Digest();
    /**
     * Shared read buffer handed out by getFixedByteBufferAtPosition. Each call overwrites it.
     */
    private final ByteBuffer fixedBuf = ByteBuffer.allocate(FileManifest.FIXED_PORTION_SIZE);


    public FileManifestDataFile(IOStrategy fmfStrategy) {
        super(fmfStrategy);
    }

    @Override
    public boolean isOpen() {
        return super.isOpen();
    }

    @Override
    public void cleanup() {
        super.cleanup();
    }

    /**
     * Overwrite the bytes of the entry at the expectedEntryPosition, marking its file history pointer
     * as removed and zeroing its file history length.
     */
    void remove(ByteBuffer fixedBuf, long expectedEntryPosition) throws IOException {
        // Only the history position and length change. The other bytes of fixedBuf are written
        // back as given, so it must hold the entry's full 88 bytes.
        fixedBuf.position(FileManifest.FH_DATA_POS_POS);
        fixedBuf.putLong(-1L);
        fixedBuf.position(FileManifest.FH_DATA_LEN_POS);
        fixedBuf.putInt(0); // file history length

        // The puts leave the position at 86. Rewinding makes write send the whole buffer from byte
        // 0.
        fixedBuf.rewind();
        write(fixedBuf, expectedEntryPosition);
    }

    /**
     * Overwrite a corrupted entry with a removed entry of a valid type and timestamp, keeping the given
     * path length so the following entries can still be located.
     */
    void removeCorrupted(long expectedEntryPosition, short encPathLen) throws IOException {
        // A local buffer, not the shared field, so a buffer a caller got from
        // getFixedByteBufferAtPosition is left untouched.
        ByteBuffer fixedBuf = ByteBuffer.allocate(FileManifest.FIXED_PORTION_SIZE);
        // The same type byte goes into both the file type slot and the version type slot, so the
        // typesMatch check passes when the entry is read back.
        byte fileType = FileStat.DIRECTORY;
        fixedBuf.position(FileManifest.TYPE_POS);
        fixedBuf.put(fileType);
        fixedBuf.position(FileManifest.LATEST_VERSION_POS);
        fixedBuf.putLong(System.currentTimeMillis());
        fixedBuf.position(73);
        fixedBuf.put(fileType);
        fixedBuf.position(FileManifest.PATH_LEN_POS);
        // Keeping the original length lets getNextEntryPosition still step over the old path
        // bytes. For example, length 40 puts the next entry at position + 128.
        fixedBuf.putShort(encPathLen); // junk path length
        remove(fixedBuf, expectedEntryPosition);
    }

    /**
     * @throws IOException If an IOException occurs while accessing the underlying file.
     */
    FileManifestEntry getEntryAtPosition(FixedPortion fixedPortion) throws IOException {
        long position = fixedPortion.entryPosition;
        short pathLen = fixedPortion.encPathLen;

        // A zero length gives an empty array and no read. A negative length would throw here, and
        // validateFixedPortion treats it as corrupt.
        byte[] encPathStructure = new byte[pathLen];
        if (pathLen > 0) {
            // Read the encPathStructure bytes that follow the fixed portion in the fmf file.
            get(encPathStructure, position + FileManifest.PATH_POS);
        }

        // Build the backup file, file version and file history pointer from the constituent parts
        EncPathBytesHelper.EncPathStructureElements elements = EncPathBytesHelper.extract(encPathStructure);
        SecureBackupFile bf =
                new SecureBackupFile(fixedPortion.fileId, fixedPortion.parentFileId, fixedPortion.fileType,
                        elements.encPathType, elements.encPathBytes);
        SecureFileVersion fv = new SecureFileVersion(bf, fixedPortion.version);
        FileHistoryPointer pointer = new FileHistoryPointer(fixedPortion.fileId, fixedPortion.fhPosition,
                fixedPortion.fhLength);
        return new FileManifestEntry(position, fv, pointer, pathLen);
    }

    /**
     * Sanity check to verify that the data contained in the entry looks valid.
     * @param repairMode When true we won't log the error and message will be null. The caller intends
     * on handling the data errors gracefully.
     */
    void validateFixedPortion(FixedPortion fixedPortion, boolean repairMode) throws
            CorruptFileManifestException {

        // Every check is computed before deciding, so one warning can report all of them together.
        boolean validType = FileStat.isValidType(fixedPortion.fileType);
        boolean validBackupTs = isValid(fixedPortion.version.getTimestamp(),
                FileManifest.ValidFields.MIN_BACKUP_TIMESTAMP, FileManifest.ValidFields.MAX_TIMESTAMP);
        byte versionFileType = fixedPortion.version.getFileType();
        boolean validVersionType = FileStat.isValidType(versionFileType);
        boolean typesMatch = fixedPortion.fileType == versionFileType;
        // encPathLen is a short, so the upper bound equals Short.MAX_VALUE and only negative
        // lengths fail.
        boolean validEncPathLength = isValid(fixedPortion.encPathLen, 0, FileManifest.ValidFields.MAX_ENC_PATH_LEN);
        boolean validBasics = validType && validBackupTs && validVersionType && validEncPathLength && typesMatch;
        boolean removed = fixedPortion.isRemoved();
        if (removed) {
            // Removed entries only need the basic fields to be valid.
            if (!validBasics) {
                // In repair mode nothing is logged and the message stays null, but the exception
                // is still thrown.
                String msg = null;
                if (!repairMode) {
                    StringBuilder m = new StringBuilder();
                    m.append(", validType = ").append(validType);
                    m.append(", validBackupTs = ").append(validBackupTs);
                    m.append(", validVersionType = ").append(validVersionType);
                    m.append(", validEncPathLength = ").append(validEncPathLength);
                    m.append(", typesMatch = ").append(typesMatch);
                    msg = "CORRUPT FMF ENTRY (REMOVED) " + fixedPortion + m + ", " + this;
                    FileManifest.log.warn(msg);
                }
                throw new CorruptFileManifestException(msg);
            }
        } else {
            // The upper bound is 2^50. The history position bound below is 10 * 2^40, with -1 also
            // accepted.
            boolean validSourceLength = isValid(fixedPortion.version.getSourceLength(), 0L,
                    FileManifest.ValidFields.MAX_SOURCE_LEN);
            boolean validFHPos = isValid(fixedPortion.fhPosition, -1L,
                    FileManifest.ValidFields.MAX_FH_POS);
            boolean validFHLength = isValid(fixedPortion.fhLength, 0, FileManifest.ValidFields.MAX_FH_LEN);
            // This is a corrupt record
            if (!validBasics || !validSourceLength || !validFHPos || !validFHLength) {
                String msg = null;
                if (!repairMode) {
                    StringBuilder m = new StringBuilder();
                    m.append(", validType = ").append(validType);
                    m.append(", validBackupTs = ").append(validBackupTs);
                    m.append(", validSourceLength = ").append(validSourceLength);
                    m.append(", validVersionType = ").append(validVersionType);
                    m.append(", validFHPos = ").append(validFHPos);
                    m.append(", validFHLength = ").append(validFHLength);
                    m.append(", validEncPathLength = ").append(validEncPathLength);
                    m.append(", typesMatch = ").append(typesMatch);
                    msg = "CORRUPT FMF ENTRY " + fixedPortion + m + ", " + this;
                    FileManifest.log.warn(msg);
                }
                throw new CorruptFileManifestException(msg);
            }
        }
    }

    private static boolean isValid(long val, long min, long max) {
        return val >= min && val <= max;
    }

    private static boolean isValid(int val, int min, int max) {
        return val >= min && val <= max;
    }

    /**
     * @return Whether the given 'pointer' has history and a length within proper bounds, or not.
     */
    boolean validateFileHistoryPointer(FileHistoryPointer pointer) {
        // A pointer without history, or with a length below 1, is rejected, so getFileHistory
        // never reads zero bytes.
        int fhLen = pointer.getFhLength();
        if (pointer.hasHistory() && fhLen >= 1 &&
                fhLen <= Integer.MAX_VALUE) {
            return true;
        }
        return false;
    }

    final MD5Value getEntryMd5(ByteBuffer data) {
        // One digest is reused per instance, so it is reset first. It reads the backing array from
        // the current position without moving it, so data must be array-backed.
        entryMd5.reset();
        entryMd5.update(data.array(), data.position(), data.remaining());
        return entryMd5.digest();
    }

    Optional<ByteBuffer> getFixedByteBufferAtPosition(long entryPosition) throws IOException {

        // A short read near the end of the file gives empty instead of a partial entry. The
        // returned buffer is the shared field and is only good until the next call.
        fixedBuf.clear();
        get(fixedBuf, entryPosition);
        fixedBuf.flip();
        if (fixedBuf.remaining() != FileManifest.FIXED_PORTION_SIZE) {
            return Optional.empty();
        } else {
            return Optional.of(fixedBuf);
        }
    }

    /**
     * Exactly one field is set: fileHistory on success, reason on failure.
     */
    public static class FileHistoryResult {

        final FileHistory fileHistory;
        final String reason;

        public FileHistoryResult(FileHistory fileHistory, String reason) {
            this.fileHistory = fileHistory;
            this.reason = reason;
        }
    }

    /**
     * synchronized naively to ensure ownership by only one thread at a time.
     * @param historyDataFile The handle to the history data file to read from.
     * @return a result holding the FileHistory, or a null FileHistory if there has been an error. The error
     * string can be retrieved from FileHistoryResult.reason when FileHistoryResult.fileHistory is null.
     */
    public final synchronized FileHistoryResult getFileHistory(FileHistoryPointer pointer,
                                                               DataFile historyDataFile) {
        long fhPosition = pointer.getFhPosition();
        int fhLen = pointer.getFhLength();

        // Failures, including an invalid pointer, come back as a reason. This method never throws.
        if (!validateFileHistoryPointer(pointer)) {
            return new FileHistoryResult(null, "INVALID File history pointer=" + pointer);
        }
        try {
            byte[] fhBytes = historyDataFile.getBytes(fhLen, fhPosition);
            return new FileHistoryResult(new FileHistory(fhBytes), null);
        } catch (CompressionIOException e) {
            return new FileHistoryResult(null, "Compression exception: " + e.getMessage());
        } catch (IOException e) {
            return new FileHistoryResult(null, "IO Exception reading history: " + e.getMessage());
        } catch (Exception e) {
            return new FileHistoryResult(null, "Exception: " + e.getMessage());
        }
    }
}
