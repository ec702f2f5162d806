package com.renrilin.archive;

import com.renrilin.archive.jna.ArchiveComparator;
import com.renrilin.crypto.SecureRandomUtil;
import com.renrilin.io.FileLockException;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.IDataFile;
import com.renrilin.jna.leveldb.api.Options;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.properties.PropertyContainer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Optional;

@PropertyContainer
public class MetadataLevelDB extends AbstractLevelDBFile implements IKeyValueStore {

	private final Logger log = LoggerFactory.getLogger(MetadataLevelDB.class);

	public MetadataLevelDB(File path, boolean readOnly) {
		// Null arguments become empty Optionals, so the base class builds its default factory and
		// file utility.
		this(path, readOnly, null, null);
	}

	public MetadataLevelDB(File path, boolean readOnly, IDBFactory dbFactory, FileUtilityService fileUtility) {
		super(path, readOnly, Optional.ofNullable(dbFactory), Optional.ofNullable(fileUtility));
	}

	@Override
	protected Logger getLogger() {
		return log;
	}

	@Override
	public Options getLevelDBOptions() {
		return Options.builder(super.getLevelDBOptions())
				.writeBufferSize(128 * 1024)
				.comparator(ArchiveComparator.getV2VirtualTableComparator())
				.build();
	}

	@Override
	public IDataFile open() throws FileNotFoundException, FileLockException, IOException {
		return super.open();
	}

	@Override
	public void close() {
		super.close();
	}

	public void dump(OutputStream out, Archive42File.DumpLevel dumpLevel) throws IOException {
		throw new UnsupportedOperationException();
	}

	/**
	 * These calls go straight to the open store; getDB() is null while closed.
	 */
	@Override
	public IDBIterator iterator() {
		return this.getDB().iterator();
	}

	@Override
	public void put(byte[] key, byte[] val) throws IOException {
		this.getDB().put(key, val);
	}

	@Override
	public byte[] get(byte[] key) throws IOException {
		return this.getDB().get(key);
	}

	@Override
	public LoggingWriteBatch createWriteBatch() {
		return new LoggingWriteBatch(this.getDB().createWriteBatch());
	}

	@Override
	public void write(LoggingWriteBatch batch) throws IOException {
		// Unwraps the batch made by createWriteBatch and writes it in one call.
		this.getDB().write(batch.getWriteBatch());
	}

	@Override
	public void delete(byte[] key) throws IOException {
		this.getDB().delete(key);
	}

	@Override
	public long getApproximateSize(byte[] startKey, byte[] limitKey) {
		return this.getDB().getApproximateSize(startKey, limitKey);
	}

	@Override
	public void logVirtualTableLegend(String virtualTable, byte prefix) {
		//no op
	}

	@Override
	public void logVirtualTableLegend(String virtualTable, byte[] prefix) {
		//no op
	}

	@Override
	public void writeToTxLog(String... parts) {
		//no op
	}

	@Override
	public void performWriteVerification(byte prefix, String key) throws IOException {
		// Writes 1024 random bytes under a test key and deletes them again, so a failing store
		// shows up as an IOException. If the delete fails, the entry stays.
		SecureRandom rd = SecureRandomUtil.getNewInstance();
		byte[] testData = new byte[1024];
		rd.nextBytes(testData);
		byte[] keyBytes = key.getBytes();
		// The key is the prefix byte followed by the key string's bytes in the platform charset.
		// For example, prefix 5 and "ab" give 3 bytes: 5, 'a', 'b'.
		byte[] testKey = new byte[keyBytes.length + 1];
		testKey[0] = prefix;
		System.arraycopy(keyBytes, 0, testKey, 1, keyBytes.length);
		put(testKey, testData);
		delete(testKey);
	}
}
