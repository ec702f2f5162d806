package com.renrilin.io;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.WritableByteChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wrapper around an underlying RandomAccessFile, with conveniences like locks, efficient use of internal buffers, and
 * other potentially useful methods
 */
public class DataFile extends ADataFile {

	private static final Logger log = Logger.getLogger(DataFile.class.getName());

	/**
	 * Scratch buffers shared by the primitive get/write methods; they are touched only inside
	 * synchronized methods, so calls on one instance never use one at the same time.
	 */
	private final ByteBuffer byteBuf = ByteBuffer.allocate(1);

	private final ByteBuffer shortBuf = ByteBuffer.allocate(2);

	/**
	 * ByteBuffer defaults to big-endian, so every int, short, long and double is stored most
	 * significant byte first.
	 */
	private final ByteBuffer intBuf = ByteBuffer.allocate(4);

	private final ByteBuffer longBuf = ByteBuffer.allocate(8);

	private final ByteBuffer doubleBuf = ByteBuffer.allocate(8);

	protected final ByteBuffer headerBuffer;

	private final File path;

	private final IOStrategy ioStrategy;

	private RandomAccessFile raf;

	private FileLock fileLock;

	private boolean alwaysForce;

	private long dataSize;

	private boolean closed = true;

	protected final int headerSize;

	/**
	 * Construct a data file with the given path
	 * 
	 * @param path File path as string.
	 */
	public DataFile (String path) {
		this(path, 0);
	}

	/**
	 * Construct a data file with the given path
	 * 
	 * @param path The path name of the file
	 * @param headerSize Number of bytes of the header to reserve when writing content bytes
	 */
	public DataFile (String path, int headerSize) {
		this(new IOStrategyFactory().createStrategyWithoutCache(path), headerSize);
	}

	/**
	 * Construct a data file whose bytes are read and written through the given strategy
	 */
	public DataFile (IOStrategy ioStrategy) {
		this(ioStrategy, 0);
	}

	public DataFile (IOStrategy ioStrategy, int headerSize) {
		this.ioStrategy = ioStrategy;
		this.path = ioStrategy.getPath();
		this.headerSize = headerSize;
		this.headerBuffer = ByteBuffer.allocate(this.headerSize);
	}

	/**
	 * Get the number of bytes used for the header.
	 */
	public final int getHeaderSize () {
		return this.headerSize;
	}

	/* (non-Javadoc)
	 * @see com.renrilin.io.IDataFile#getPath() */
	@Override
	public final File getPath () {
		return this.path;
	}

	/**
	 * See File#getParent()
	 */
	public String getParentPath () {
		return getPath().getParent();
	}

	/**
	 * Passthru to File.exists()
	 */
	public boolean exists () {
		return getPath().exists();
	}

	/**
	 * Passthru to File.length()
	 */
	public long length () {
		return getPath().length();
	}

	/**
	 * Passthru to File.canWrite()
	 */
	public boolean canWrite () {
		return getPath().canWrite();
	}

	/**
	 * Use to force each write to disk.
	 * 
	 * @param alwaysForce If true, force the buffers to be written from cache to disk for each write.
	 */
	public final void setAlwaysForce (boolean alwaysForce) {
		this.alwaysForce = alwaysForce;
	}

	/**
	 * Open the underlying file, if it is not already open.
	 */
	@Override
	public synchronized IDataFile open () throws FileNotFoundException, FileLockException, IOException {
		if (!isOpen()) {
			// Releases any lock and handle left over when isOpen() was false only because the
			// channel died or the path vanished, so a reopen never leaks the old RandomAccessFile.
			closeFile();
			raf = new RandomAccessFile(path, "rw");
			try {
				// dataSize is read from disk only here and in truncate(); after that it is tracked
				// in memory by writeToFile().
				dataSize = raf.getChannel().size();
			} catch (IOException e) {
				throw new DataFileIOException("open(): " + this, e);
			}
			try {
				// tryLock() returns null when another process holds an overlapping lock; the file
				// still opens unlocked, and isLocked() is how callers find out.
				fileLock = raf.getChannel().tryLock();
			} catch (Throwable e) {
				// an exception on tryLock() does not fail the open
				log.warning("DataFile.tryLock() exception=" + e);
			}

			if (fileLock == null) {
				log.warning("Failed to get a lock on the file! - path=" + this.path);
			}

			if (log.isLoggable(Level.FINER)) {
				log.finer("OPENED::: " + this);
			}
			// Must be cleared before init(), because a failed header write calls checkOpen(), and
			// a still-closed flag would turn that I/O error into a closed-file error.
			this.closed = false;
			init();
		} else {
			if (log.isLoggable(Level.FINEST)) {
				log.finest("DataFile already open. " + this);
			}
		}
		return this;
	}

	/**
	 * Tell if the file has a valid lock. This may be used to tell if getting the lock failed.
	 */
	public final boolean isLocked () {
		return fileLock != null && fileLock.isValid();
	}

	/**
	 * Close the underlying files.
	 */
	@Override
	public final void close () {
		try {
			cleanup();
		} catch (Throwable e) {
			log.log(Level.WARNING, "Exception in cleanup() while closing file - " + this + ", e=" + e, e);
		}
		closeFile();
		if (log.isLoggable(Level.FINER)) {
			log.finer("CLOSED::: " + this);
		}
	}

	/**
	 * Called from close() within a try block, so any implementation can guarantee that file close will proceed
	 * regardless
	 */
	protected void cleanup () {
	}

	private void closeFile () {
		// Set first so isOpen() reports false even if releasing the lock or closing the file below
		// fails.
		closed = true;
		ioStrategy.closed();
		if (fileLock != null) {
			try {
				fileLock.release();
			} catch (Throwable e) {
				log.log(Level.FINER, "Exception releasing file lock during close - " + this + ", e=" + e, e);
			} finally {
				fileLock = null;
			}
		}
		if (raf != null) {
			try {
				FileChannel channel = raf.getChannel();
				if (channel.isOpen()) {
					// Flushes content but not metadata before closing; failures are only logged so
					// the close always completes.
					channel.force(false);
				}
			} catch (Throwable e) {
				log.log(Level.FINER, "Exception forcing write during close - " + this + ", e=" + e, e);
			}
			try {
				raf.close();
			} catch (Throwable e) {
				log.log(Level.FINER, "Exception closing file - " + this + ", e=" + e, e);
			} finally {
				raf = null;
			}
		}
	}

	private RandomAccessFile getRaf () throws DataFileClosedException {
		if (raf != null) {
			return raf;
		}
		throw new DataFileClosedException("Date file is closed! " + this);
	}

	/**
	 * Subclasses should call this in any method where state is important.
	 */
	@Override
	protected boolean isOpen () {
		try {
			// A path deleted from outside counts as closed, so the next open() recreates it in
			// "rw" mode.
			return !closed && (raf != null && raf.getFD().valid() && raf.getChannel().isOpen() && this.path.exists());
		} catch (IOException e) {
			log.warning("Exception calling isOpen(), returning false " + e + ", " + this);
			return false;
		}
	}

	/**
	 * Ensure file is open, else throws an exception
	 */
	public final void checkOpen () throws DataFileClosedException {
		if (!isOpen()) {
			throw new DataFileClosedException("Date file is closed! " + this);
		}
	}

	/**
	 * Empty the file of its contents and re-initialize the header.
	 * 
	 * @throws IOException
	 */
	public synchronized void clear () throws IOException {
		// With a 16-byte header, the file goes to 0 bytes and then back to 16 bytes of initial
		// header.
		truncate(0);
	}

	/**
	 * Delete the underlying path, closing the file if it is open.
	 */
	public boolean delete () {
		close();
		boolean deleted = this.path.delete();
		if (deleted) {
			// dataSize is reset only when the delete succeeded.
			this.dataSize = 0;
		}
		return deleted;
	}

	/**
	 * Called after the file is opened - should initialize automatically if needed. Default behavior is to ensure the
	 * file header size is reserved.
	 * 
	 * @throws IOException
	 */
	protected void init () throws IOException {
		// init the header size so the stuff that comes after does not overlay it
		if (headerSize > 0 && getDataSize() < headerSize) {
			// Subclasses overriding this must return exactly headerSize bytes or writeHeader()
			// throws.
			byte headerBytes[] = getInitHeaderBytes();
			writeHeader(headerBytes);
		}
	}

	protected byte[] getInitHeaderBytes () {
		return new byte[headerSize];
	}

	protected final synchronized void writeHeader (byte headerBytes[]) throws IOException {
		if (headerBytes.length == this.headerSize) {
			this.headerBuffer.clear();
			this.headerBuffer.put(headerBytes);
			// Flip so exactly headerSize bytes are written from offset 0.
			this.headerBuffer.flip();
			this.writeHeader();
		} else {
			throw new DebugRuntimeException("Header bytes length DOES NOT MATCH header size! headerBytes.length=" + headerBytes.length + ", headerSize=" + this.headerSize);
		}
	}

	protected final synchronized void saveHeader () throws IOException {
		headerBuffer.clear();
		// fillHeader() runs between clear() and flip(), so overrides only put bytes and must not
		// flip.
		fillHeader();
		headerBuffer.flip();
		writeHeader();
	}

	/**
	 * Overload this to set the headerBuffer contents prior to write
	 */
	protected synchronized void fillHeader () {
	}

	protected final synchronized void writeHeader () throws IOException {
		writeToFile(headerBuffer, 0);
	}

	protected final synchronized void readHeader () throws IOException {
		headerBuffer.clear();
		get(headerBuffer, 0);
		headerBuffer.flip();
	}

	protected final synchronized byte[] getHeader () throws IOException {
		byte[] bytes = new byte[this.headerSize];
		get(bytes, 0);
		return bytes;
	}

	public synchronized void truncate (long size) throws IOException {
		try {
			FileChannel channel = getRaf().getChannel();
			channel.truncate(size);
			ioStrategy.truncated(size);
			// Size is re-read rather than set to size, because FileChannel.truncate() never grows
			// a file. Truncating a 10-byte file to 50 leaves dataSize at 10.
			this.dataSize = channel.size();
			// Rewrites the initial header when the file was cut below headerSize.
			init();
		} catch (DataFileClosedException e) {
			// A closed file is rethrown as is, and checkOpen() in the I/O branch turns a failure
			// caused by closing into the same closed error.
			throw e;
		} catch (IOException e) {
			checkOpen();
			throw new DataFileIOException("truncate(): " + this, e);
		}
	}

	/**
	 * Return the total number of bytes used, including header size
	 */
	public final synchronized long getDataSize () {
		return this.dataSize;
	}

	/**
	 * Return the number of bytes used for the content of this data file, i.e. dataSize - headerSize
	 */
	public final synchronized long getContentsSize () {
		// Clamped to 0 while the file is shorter than its header.
		return this.dataSize > this.headerSize ? this.dataSize - this.headerSize : 0;
	}

	public synchronized void write (ByteBuffer src, long position) throws IOException {
		writeToFile(src, position);
	}

	protected final synchronized void writeToFile (ByteBuffer src, long position) throws IOException {
		try {
			int originalRem = src.remaining();
			FileChannel channel = getRaf().getChannel();
			int totalBytesWritten = 0;
			int bytesWritten;
			// channel.write() may take fewer bytes than remain; the loop stops once the buffer is
			// drained or a call writes nothing.
			do {
				bytesWritten = ioStrategy.write(channel, src, position);
				totalBytesWritten += bytesWritten;
			} while (src.hasRemaining() && bytesWritten > 0);
			long endOfWrite = position + totalBytesWritten;
			// dataSize only grows here. A write inside the existing data, such as a header
			// rewrite, leaves it unchanged.
			if (endOfWrite > this.dataSize) {
				this.dataSize = endOfWrite;
			}
			// dataSize is already updated when a short write is reported.
			if (totalBytesWritten != originalRem) {
				throw new DebugRuntimeException("Bytes written DOES NOT MATCH num in buffer - originalRem=" + originalRem + ", totalBytesWritten=" + totalBytesWritten + ", " + this);
			}
			if (alwaysForce) {
				channel.force(false);
			}
		} catch (DataFileClosedException e) {
			throw e;
		} catch (IOException e) {
			checkOpen();
			String msg = e.getMessage();
			// Out-of-space errors are told apart only by message text and surface as
			// DataFileTooLargeException.
			if (msg.indexOf("not enough space") > -1 || msg.indexOf("File too large") > -1) {
				throw new DataFileTooLargeException("write(): " + this, e);
			} else {
				throw new DataFileIOException("write(): " + this, e);
			}
		}
	}

	/**
	 * Write at the current end of the data.
	 */
	public synchronized void write (ByteBuffer src) throws IOException {
		// Appends at the tracked end, dataSize, not at File.length().
		write(src, this.dataSize);
	}

	public synchronized byte[] getBytes (int size, long position) throws IOException {
		byte buf[] = new byte[size];
		get(buf, position);
		return buf;
	}

	public synchronized int get (byte[] dst, long position) throws IOException {
		try {
			RandomAccessFile r = getRaf();
			r.seek(position);
			// Returns -1 at end of file; dst may be only partly filled.
			return r.read(dst);
		} catch (DataFileClosedException e) {
			throw e;
		} catch (IOException e) {
			checkOpen();
			throw new DataFileIOException("get(): " + this, e);
		}
	}

	public synchronized int get (ByteBuffer dst, long position) throws IOException {
		try {
			return ioStrategy.read(getRaf().getChannel(), dst, position);
		} catch (DataFileClosedException e) {
			throw e;
		} catch (IOException e) {
			checkOpen();
			throw new DataFileIOException("get(): " + this, e);
		}
	}

	public synchronized byte get (long position) throws IOException {
		byteBuf.clear();
		try {
			getRaf().getChannel().read(byteBuf, position);
		} catch (DataFileClosedException e) {
			throw e;
		} catch (IOException e) {
			checkOpen();
			throw new DataFileIOException("get(): " + this, e);
		}
		byteBuf.flip();
		return byteBuf.get();
	}

	public synchronized short getShort (long position) throws IOException {
		shortBuf.clear();
		try {
			getRaf().getChannel().read(shortBuf, position);
		} catch (DataFileClosedException e) {
			throw e;
		} catch (IOException e) {
			checkOpen();
			throw new DataFileIOException("getShort(): " + this, e);
		}
		shortBuf.flip();
		return shortBuf.getShort();
	}

	public synchronized int getInt (long position) throws IOException {
		intBuf.clear();
		try {
			getRaf().getChannel().read(intBuf, position);
		} catch (DataFileClosedException e) {
			throw e;
		} catch (IOException e) {
			checkOpen();
			throw new DataFileIOException("getInt(): " + this, e);
		}
		intBuf.flip();
		return intBuf.getInt();
	}

	public synchronized long getLong (long position) throws IOException {
		longBuf.clear();
		try {
			getRaf().getChannel().read(longBuf, position);
		} catch (DataFileClosedException e) {
			throw e;
		} catch (IOException e) {
			checkOpen();
			throw new DataFileIOException("getLong(): " + this, e);
		}
		longBuf.flip();
		return longBuf.getLong();
	}

	public synchronized double getDouble (long position) throws IOException {
		doubleBuf.clear();
		try {
			getRaf().getChannel().read(doubleBuf, position);
		} catch (DataFileClosedException e) {
			throw e;
		} catch (IOException e) {
			checkOpen();
			throw new DataFileIOException("getDouble(): " + this, e);
		}
		doubleBuf.flip();
		return doubleBuf.getDouble();
	}

	public synchronized void write (long position, byte value) throws IOException {
		byteBuf.clear();
		// Flip so only the one byte just put is written.
		byteBuf.put(value).flip();
		write(byteBuf, position);
	}

	public synchronized void writeShort (long position, short value) throws IOException {
		shortBuf.clear();
		shortBuf.putShort(value).flip();
		write(shortBuf, position);
	}

	public synchronized void writeInt (long position, int value) throws IOException {
		intBuf.clear();
		intBuf.putInt(value).flip();
		write(intBuf, position);
	}

	public synchronized void writeLong (long position, long value) throws IOException {
		longBuf.clear();
		longBuf.putLong(value).flip();
		write(longBuf, position);
	}

	public synchronized void writeDouble (long position, double value) throws IOException {
		doubleBuf.clear();
		doubleBuf.putDouble(value).flip();
		write(doubleBuf, position);
	}

	/**
	 * Transfer the whole file, from the start, to the given channel.
	 */
	public synchronized void transferTo (WritableByteChannel target) throws IOException {
		try {
			// Sends the on-disk length from offset 0, header included.
			FileChannel channel = getRaf().getChannel();
			long size = length();
			long transferred = 0;
			long count;
			do {
				count = channel.transferTo(transferred, size - transferred, target);
				transferred += count;
			} while (transferred < size && count > 0);
			if (transferred != size) {
				throw new DebugRuntimeException("Bytes transferred DOES NOT MATCH file length - size=" + size + ", transferred=" + transferred + ", " + this);
			}
		} catch (DataFileClosedException e) {
			throw e;
		} catch (IOException e) {
			checkOpen();
			throw new DataFileIOException("transferTo(): " + this, e);
		}
	}

	/**
	 * These static helpers do nothing for null, and delete() returns false for it.
	 */
	public static void open (IDataFile dataFile) throws IOException {
		if (dataFile != null) {
			dataFile.open();
		}
	}

	public static void close (IDataFile dataFile) {
		if (dataFile != null) {
			dataFile.close();
		}
	}

	public static boolean delete (IDataFile dataFile) {
		if (dataFile != null) {
			return dataFile.delete();
		} else {
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString() */
	@Override
	public String toString () {
		StringBuilder sb = new StringBuilder();
		sb.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
		sb.append("path = ").append(path);
		sb.append(", closed = ").append(closed);
		sb.append(", isOpen = ").append(isOpen());
		sb.append(", isLocked = ").append(isLocked());
		sb.append(", dataSize = ").append(dataSize);
		sb.append(", headerSize = ").append(headerSize);
		sb.append("]");
		return sb.toString();
	}

}
