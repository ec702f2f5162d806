package com.renrilin.archive;

import com.renrilin.archive.leveldb.LevelDBFactory;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.FileLockException;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.IDataFile;
import com.renrilin.jna.leveldb.api.Options;
import com.renrilin.logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Optional;

/**
 * Wraps one LevelDB store at path. A null db means closed, and open and close may both be called
 * repeatedly. size and compact need an open store.
 */
public abstract class AbstractLevelDBFile implements IDataFile, AutoCloseable {

	protected final File path;
	private final boolean readOnly;

	private final FileUtilityService fileUtilityService;
	private final IDBFactory dbFactory;

	private IDB db;

	protected AbstractLevelDBFile(File path, boolean readOnly, Optional<IDBFactory> dbFactory,
			Optional<FileUtilityService> fileUtilityService) {
		this.path = path;
		this.readOnly = readOnly;
		// getLevelDBOptions runs here, inside the constructor, so readOnly must be assigned first.
		// Subclass overrides also run before the subclass's own fields are set.
		this.dbFactory = dbFactory.orElseGet(() -> new LevelDBFactory(getLevelDBOptions()));
		this.fileUtilityService = fileUtilityService.orElseGet(() -> new FileUtilityService());
	}

	protected abstract Logger getLogger();

	protected Options getLevelDBOptions() {
		// set max open files very low. From the leveldb docs this
		// "sets the maximum number of files that can be open."
		int maxOpenFiles = 64;
		// Every write is synced, checks are strict, nothing is compressed, and the block cache and
		// write buffer are zero. Subclasses can raise the buffer.
		return Options.builder()
				.createIfMissing(true)
				.sync(true)
				.paranoidChecks(true)
				.verifyChecksums(true)
				.readOnly(readOnly)
				.compressionType(Options.CompressionType.NONE)
				.maxOpenFiles(maxOpenFiles)
				.blockCacheSize(0)
				.writeBufferSize(0)
				.build();
	}

	protected IDB getDB() {
		return db;
	}

	public long size() {
		return db.size();
	}

	@Override
	public File getPath() {
		return path;
	}

	public IDataFile open() throws FileNotFoundException, FileLockException, IOException {
		// Opening an already open file returns it unchanged instead of opening a second handle.
		if(db != null) {
			return this;
		}

		if(!fileUtilityService.exists(path.toPath())) {
			fileUtilityService.ensureExists(path, true);
		}

		db = dbFactory.openDB(path);
		return this;
	}

	@Override
	public void checkOpen() throws DataFileClosedException {
		if(!isOpen()) {
			throw new DataFileClosedException("DataFile is closed " + this);
		}
	}

	public boolean isOpen() {
		return db != null;
	}

	@Override
	public boolean isLocked() {
		// LevelDB holds its folder's lock while the store is open.
		return isOpen();
	}

	@Override
	public void close() {
		if(db == null) {
			return;
		}
		db.close();

		// Clearing the field lets isOpen report false and lets open() run again.
		db = null;
	}

	@Override
	public void clear() throws IOException {
		try {
			if(!delete()) {
				throw new IOException("Unable to clear db");
			}
		} finally {
			// Reopens whether or not the delete succeeded, so the file ends up open after a clear.
			open();
		}
	}

	@Override
	public boolean delete() {
		try {
			// Closes first so the store is not destroyed while this object still holds it. An
			// IOException is logged and turned into false, never thrown.
			close();
			dbFactory.destroyDB(path);
			return true;
		} catch(IOException e) {
			getLogger().warn("Problem deleting db", e);
		}
		return false;
	}

	@Override
	public boolean exists() {
		return path.exists();
	}

	@Override
	public long length() {
		return fileUtilityService.calcDiskUsage(path);
	}

	@Override
	public boolean canWrite() {
		return !readOnly;
	}

	public void compact() throws IOException {
		db.compact();
	}


	public void repair() throws IOException {
		dbFactory.repairDB(path);
	}


	public interface EntryIterator<K, V> extends AutoCloseable {

		public void seekToFirst() throws IOException;

		public void seekToLast() throws IOException;

		public boolean valid() throws IOException;

		public boolean valid(boolean checkStatus) throws IOException;

		public void next();

		public void prev();

		public void close();

		public K key() throws IOException;

		public V value() throws IOException;

		public Map.Entry<K, V> entry() throws IOException;

	}

	/**
	 * Allows iteration across an entire DB instance.
	 */
	protected abstract static class AbstractFullDBEntryIterator<K, V> implements EntryIterator<K, V> {

		protected final IDBIterator it;

		protected AbstractFullDBEntryIterator(IDBIterator idbIterator) {
			this.it = idbIterator;
		}

		@Override
		public void seekToFirst() {
			it.seekToFirst();
		}

		@Override
		public void seekToLast() {
			it.seekToLast();
		}

		@Override
		public boolean valid() {
			return it.valid();
		}

		@Override
		public void next() {
			it.next();
		}

		@Override
		public void prev() {
			it.prev();
		}

		@Override
		public void close() {
			it.close();
		}

		@Override
		public Map.Entry<K, V> entry() throws IOException {
			// Reads the key and then the value at the current position.
			return new AbstractMap.SimpleImmutableEntry<>(key(), value());
		}

	}

}
