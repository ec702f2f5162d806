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
import com.renrilin.nio.shared.SharedMemory.SharedMemoryClosedException;
import com.renrilin.nio.shared.SharedMemoryBuffer;
import com.renrilin.os.RootPathsUtility;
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
 * BackupEnv represents, generically, information that is needed when performing backup archiving related tasks for a
 * single backup target. IMPORTANT:<code><pre>BackupEnv's are NOT backup selection specific, they are backup source specific.</pre></code>
 *
 */
public class BackupEnv implements IOpenFilesCheckByBackupSet
{
	/**
	 * READ_BUFFER_SIZE;<br>
	 * This is the size of the read buffer.
	 */
	private static final int READ_BUFFER_SIZE = 16 * 1024;

	/**
	 * DELTA_BUFFER_SIZE;<br>
	 * This is the size of the buffer used when deltaing files.
	 */
	private static final int DELTA_BUFFER_SIZE = 2 * 1024 * 1024;

	/**
	 * SHARED_MEMORY_SIZE;<br>
	 * This is the size of each of the shared memory regions.
	 */
	private static final int SHARED_MEMORY_SIZE = 2304 * 1024;

	/**
	 * Taken at construction and used only by toString, so log lines can tell environments apart.
	 */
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
	 * Created only on Windows and left null elsewhere; close() sets it back to null. Not final for
	 * that reason.
	 */
	private HashSet<Character> fixedDriveCache;

	/**
	 * A single Deflater reused by every deflate call, which resets it first. close() ends it, so
	 * deflate after close fails.
	 */
	private final Deflater deflater;

	private final SharedMemory todoSharedMemory;
	private final SharedMemory taskSharedMemory;

	public BackupEnv(BackupClientV1 backupTarget, ManifestManager manifestMgr)
	{
		// Fastest compression level, trading ratio for speed.
		this.deflater = new Deflater(Deflater.BEST_SPEED);
		this.envTime = System.currentTimeMillis();

		this.backupTarget = backupTarget;
		this.isLocalBackup = backupTarget.isLocalBackup();

		this.manifestMgr = manifestMgr;
		// Opened here and handed back to the manager in close(); every BackupEnv must be closed so
		// the manifest is released.
		this.manifest = this.manifestMgr.openManifest();

		this.backupQueue = backupTarget.getBackupQueue();
		this.backupCiphers = backupTarget.getBackupManager().getBackupCiphers();

		// These arrays are handed out directly by the getters, so all callers share the same
		// instances.
		this.readBuffer = new byte[READ_BUFFER_SIZE];
		this.deltaBuffer = new byte[DELTA_BUFFER_SIZE];

		this.todoSharedMemory = new SharedMemory(SHARED_MEMORY_SIZE);
		this.taskSharedMemory = new SharedMemory(SHARED_MEMORY_SIZE);

		if (SystemProperties.isOs(Os.Windows))
		{
			this.fixedDriveCache = new HashSet<Character>();

			final List<Volume> fixed = new RootPathsUtility().getFixedRootFiles();
			for (final Volume v : fixed)
			{
				// Keeps only the drive letter, for example 'C' for a root of "C:\".
				this.fixedDriveCache.add(v.rootDir().getAbsolutePath().charAt(0));
			}
		}
	}

	public BackupClientV1 getBackupTarget()
	{
		return this.backupTarget;
	}

	/**
	 * @return whether the backup set is to back up open files or not.
	 */
	@Override
	public boolean getBackupOpenFilesForBackupSetId(Long backupSetId)
	{
		Preconditions.checkNotNull(backupSetId);
		BackupManager backupManager = Objects.requireNonNull(this.backupTarget.getBackupManager());
		// An unknown backup set id gives false instead of an exception.
		BackupSetConfig backupSet = backupManager.getConfig().backupSets.get(backupSetId);
		if (backupSet == null)
		{
			return false;
		}
		else
		{
			return backupSet.backupOpenFiles.getValue();
		}
	}

	public boolean isLocalBackup()
	{
		return this.isLocalBackup;
	}

	public AgentManifest getManifest()
	{
		return this.manifest;
	}

	public BackupQueue getBackupQueue()
	{
		return this.backupQueue;
	}

	public BackupCiphers getBackupCiphers()
	{
		return this.backupCiphers;
	}

	public byte[] getReadBuffer()
	{
		return this.readBuffer;
	}

	public byte[] getDeltaBuffer()
	{
		return this.deltaBuffer;
	}

	/**
	 * This method allocates the requested amount of shared memory from the todo shared memory for backup data.
	 */
	public final SharedMemoryBuffer getTodoSharedMemoryForBackupData(final int len) throws SharedMemoryClosedException
	{
		return this.todoSharedMemory.allocate(len);
	}

	/**
	 * Allocates room for a header and data from the task shared memory. The buffer position is moved past the header
	 * and marked there.
	 */
	final SharedMemoryBuffer getTaskSharedMemoryForBackupData(final int headerLen, final int dataLen) throws SharedMemoryClosedException
	{
		// Allocates header plus data in one region, for example 16 + 100 = 116 bytes. Position
		// then moves 16 bytes past the start and is marked, so reset() returns to the data start
		// while the header area is left in front.
		final SharedMemoryBuffer sharedMem = this.taskSharedMemory.allocate(headerLen + dataLen);
		final ByteBuffer sb = sharedMem.getBuffer();
		sb.position(sb.position() + headerLen);
		sb.mark();
		return sharedMem;
	}

	final ICipherPair getSessionCipher()
	{
		IMessageSession session = this.backupTarget.getSession();
		// Null when the client has no session, so callers must handle a missing cipher.
		return session != null ? session.getSessionCipherPair() : null;
	}

	/**
	 * Compresses the data in the specified input ByteBuffer into the specified output ByteBuffer, using the Deflater.
	 * Returns the total number of compressed bytes in the output buffer.
	 *
	 * @param input
	 *            The ByteBuffer containing data that should be compressed.
	 * @param output
	 *            The ByteBuffer into which the compressed data should be written.
	 * @return The total number of compressed bytes that were written into the output buffer.
	 * @throws CompressionIOException
	 *             Thrown in any exceptional case, with the exception being wrapped in a CompressionIOException.
	 */
	final int deflate(ByteBuffer input, ByteBuffer output) throws CompressionIOException
	{
		try
		{
			this.deflater.reset();
			// Both buffers must be array-backed. The input buffer's position is not advanced.
			this.deflater.setInput(input.array(), input.position(), input.remaining());
			this.deflater.finish();
			final int outPos = output.position();
			// Output position stays at outPos. Only the limit moves, for example outPos 10 plus 50
			// compressed bytes gives limit 60.
			int compressedDataLength = this.deflater.deflate(output.array(), outPos, output.remaining());

			if (!this.deflater.finished())
			{
				// Happens only if the output buffer was too small for the compressed data.
				throw new Exception("Deflate DID NOT FINISH! compressedDataLength=" + compressedDataLength);
			}

			output.limit(outPos + compressedDataLength);
			return compressedDataLength;
		}
		catch (Exception e)
		{
			// Covers both the unfinished case and any Deflater error, such as calling after
			// close().
			throw new CompressionIOException("IOException in BackupHandler.deflate - input=" + input + ", output=" + output + ", " + this, e);
		}
	}

	/**
	 * Encrypts the data into the output buffer, then sets the output buffer's position back to where the encrypted data
	 * starts and its limit to where it ends.
	 */
	final void encrypt(ICipherPair cipher, ByteBuffer toEncrypt, ByteBuffer output) throws CryptoException
	{
		final int outPos = output.position();
		final int numBytes = cipher.encrypt(toEncrypt, output);
		// Rewinds so the caller reads the encrypted bytes from where they begin.
		output.position(outPos);
		output.limit(outPos + numBytes);
	}

	public final void close()
	{
		// Shared memory is closed first, so any later allocation fails with
		// SharedMemoryClosedException.
		this.todoSharedMemory.close();
		this.taskSharedMemory.close();
		this.manifestMgr.closeManifest(this.manifest);
		this.manifestMgr.closeFilesIfUnused();
		this.deflater.end();
		this.fixedDriveCache = null;
	}

	public BackupId getBackupId()
	{
		return this.manifestMgr.getBackupId();
	}

	@Override
	public String toString()
	{
		return "BackupEnv[envTime = " + this.envTime + ", near = " + this.isLocalBackup + ", todoSharedMemory = " + this.todoSharedMemory
				+ ", taskSharedMemory = " + this.taskSharedMemory + "]";
	}
}
