/*
 * Per-backup working state built once from a backup client and a ManifestManager. The constructor
 * opens the manifest, takes the queue and ciphers from the client, and allocates a 16 KiB read
 * buffer, a 2 MiB delta buffer and two shared-memory pools. On Windows it also caches the letters
 * of fixed drives. deflate and encrypt write into array-backed caller ByteBuffers and leave
 * output's position at its start and its limit after the written bytes. close() releases the
 * pools, closes the manifest and ends the Deflater.
 */
package com.renrilin.backup.handler;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupClientV1;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.input.IOpenFilesCheckByBackupSet;
import com.renrilin.backup.manifest.AgentManifest;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.save.BackupQueue;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.io.CompressionIOException;
import com.renrilin.messaging.IMessageSession;
import com.renrilin.nio.shared.SharedMemory;
import com.renrilin.nio.shared.SharedMemoryBuffer;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.zip.Deflater;

/**
 * Holds the backup specific buffers, shared memory, compressor and manifest of a single backup.
 */
public class BackupEnv implements IOpenFilesCheckByBackupSet {

    private static final int READ_BUFFER_SIZE = 16 * 1024;
    private static final int DELTA_BUFFER_SIZE = 2 * 1024 * 1024;
    private static final int SHARED_MEMORY_SIZE = 9 * 256 * 1024;

    private final long envTime;
    private final BackupClientV1 backupTarget;
    private final boolean isLocalBackup;
    private final ManifestManager manifestMgr;
    private final AgentManifest manifest;
    private final BackupQueue backupQueue;
    private final BackupCiphers backupCiphers;
    private final byte[] readBuffer;
    private final byte[] deltaBuffer;
    /**
     * Filled only on Windows and otherwise left null; close() sets it to null again. It holds the
     * first character of each fixed volume's absolute root path.
     */
    private HashSet<Character> fixedDriveCache;

    /**
     * A single Deflater at BEST_SPEED is reused by every deflate call through reset(); its native
     * memory is released only by end() in close().
     */
    private final Deflater deflater = new Deflater(Deflater.BEST_SPEED);
    private final SharedMemory todoSharedMemory;
    private final SharedMemory taskSharedMemory;

    public BackupEnv(final BackupClientV1 backupTarget, final ManifestManager manifestMgr) {
        envTime = System.currentTimeMillis();
        this.backupTarget = backupTarget;
        isLocalBackup = backupTarget.isLocalBackup();
        this.manifestMgr = manifestMgr;
        // The manifest is opened here and closed in close(), so it stays open for the whole life
        // of this env.
        manifest = this.manifestMgr.openManifest();
        backupQueue = backupTarget.getBackupQueue();
        backupCiphers = backupTarget.getBackupManager().getBackupCiphers();
        readBuffer = new byte[READ_BUFFER_SIZE];
        deltaBuffer = new byte[DELTA_BUFFER_SIZE];
        todoSharedMemory = new SharedMemory(SHARED_MEMORY_SIZE);
        taskSharedMemory = new SharedMemory(SHARED_MEMORY_SIZE);

        if (SystemProperties.isOs(Os.Windows)) {
            fixedDriveCache = new HashSet<Character>();
            final List<Volume> fixed = RootPaths.getFixedRootFiles();
            for (final Volume v : fixed) {
                // On Windows the absolute root path starts with the drive letter, so a root of C:\
                // adds 'C'.
                fixedDriveCache.add(v.getRootDir().getAbsolutePath().charAt(0));
            }
        }
    }

    public BackupClientV1 getBackupTarget() {
        return backupTarget;
    }

    @Override
    public boolean getBackupOpenFilesForBackupSetId(final Long backupSetId) {
        // A null id throws NullPointerException. An id missing from the config's backupSets map
        // returns false instead of throwing; otherwise the set's backupOpenFiles value decides.
        Preconditions.checkNotNull(backupSetId);
        final BackupManager backupManager = Objects.requireNonNull(backupTarget.getBackupManager());
        final BackupSetConfig backupSet = backupManager.getConfig().backupSets.get(backupSetId);
        if (backupSet == null) {
            return false;
        }
        return backupSet.backupOpenFiles.getValue();
    }

    public boolean isLocalBackup() {
        return isLocalBackup;
    }

    public AgentManifest getManifest() {
        return manifest;
    }

    public BackupQueue getBackupQueue() {
        return backupQueue;
    }

    public BackupCiphers getBackupCiphers() {
        return backupCiphers;
    }

    public byte[] getReadBuffer() {
        return readBuffer;
    }

    public byte[] getDeltaBuffer() {
        return deltaBuffer;
    }

    public final SharedMemoryBuffer getTodoSharedMemoryForBackupData(final int len)
        throws SharedMemory.SharedMemoryClosedException {
        return todoSharedMemory.allocate(len);
    }

    /**
     * Allocates header plus data as one block, then moves position past the header and marks
     * there, so data is written after the space left for the header. Example: headerLen 16 and
     * dataLen 100 on a buffer at position 0 allocate 116 bytes and leave position and mark at 16.
     */
    final SharedMemoryBuffer getTaskSharedMemoryForBackupData(final int headerLen, final int dataLen)
        throws SharedMemory.SharedMemoryClosedException {
        final SharedMemoryBuffer sharedMem = taskSharedMemory.allocate(headerLen + dataLen);
        final ByteBuffer sb = sharedMem.getBuffer();
        sb.position(sb.position() + headerLen);
        sb.mark();
        return sharedMem;
    }

    final ICipherPair getSessionCipher() {
        final IMessageSession session = backupTarget.getSession();
        // Returns null when the client has no session, so callers have to check the result before
        // encrypting with it.
        return session != null ? session.getSessionCipherPair() : null;
    }

    /**
     * Compresses all of input's remaining bytes in one pass into output's backing array, starting
     * at output's position; array() requires both buffers to be array-backed. Neither buffer's
     * position moves. On success output's limit becomes position plus compressed length, which is
     * also returned. Example: output at position 10 with 40 compressed bytes gets limit 50.
     */
    final int deflate(final ByteBuffer input, final ByteBuffer output)
        throws CompressionIOException {
        try {
            // reset() clears the state left by the previous call, so each call compresses its
            // input as its own complete stream.
            deflater.reset();
            deflater.setInput(input.array(), input.position(), input.remaining());
            deflater.finish();

            final int outPos = output.position();
            final int compressedDataLength = deflater.deflate(output.array(), outPos, output.remaining());
            // If output has too little room, the Deflater cannot emit all of the compressed data
            // and reports unfinished, which ends this call with an exception.
            if (!deflater.finished()) {
                throw new Exception("Deflate DID NOT FINISH! compressedDataLength=" + compressedDataLength);
            }
            output.limit(outPos + compressedDataLength);
            return compressedDataLength;
        } catch (final Exception e) {
            throw new CompressionIOException("IOException in BackupHandler.deflate - input=" + input
                + ", output=" + output + ", " + this, e);
        }
    }

    /**
     * Leaves output positioned at its original start with the limit just past the bytes the cipher
     * reports. Example: a start of 16 and 48 encrypted bytes give limit 64.
     */
    final void encrypt(final ICipherPair cipher, final ByteBuffer toEncrypt, final ByteBuffer output)
        throws CryptoException {
        final int outPos = output.position();
        final int numBytes = cipher.encrypt(toEncrypt, output);
        // Reset position/set limit in case the crypto changed these
        output.position(outPos);
        output.limit(outPos + numBytes);
    }

    /**
     * Frees both shared-memory pools, then closes the manifest and lets the manager close files it
     * no longer uses, and finally ends the Deflater. Any later deflate call then fails, because
     * the Deflater's native memory is gone.
     */
    public final void close() {
        todoSharedMemory.close();
        taskSharedMemory.close();
        manifestMgr.closeManifest(manifest);
        manifestMgr.closeFilesIfUnused();

        deflater.end();
        fixedDriveCache = null;
    }

    public BackupId getBackupId() {
        return manifestMgr.getBackupId();
    }

    @Override
    public String toString() {
        // The isLocalBackup flag is printed under the label near.
        return "BackupEnv[" + "envTime = " + envTime + ", near = " + isLocalBackup + ", todoSharedMemory = "
            + todoSharedMemory + ", taskSharedMemory = " + taskSharedMemory + "]";
    }

}
