/*
 * Keeps one virtual table of an IKeyValueStore whose keys are the table prefix, then a chain id's
 * bytes, then a UTF-8 path; so far it only registers its prefix and dumps one chain. dump builds a
 * key range for the chain and walks it with a RangeBoundedEntryIterator that strips the chain part
 * from each key. It then hands the rows to DBDumpUtil, which writes them as CSV.
 */
package com.renrilin.archive;

import com.renrilin.archive.utils.LevelDbUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The file chains of a store: for each chain id (e.g. one backup session's archive), the chain's entries keyed by
 * file path. Keys are the table's prefix byte, the chain id's bytes (fixed length, from its factory), then the path.
 *
 * @param <K> the chain id
 */
public class FileChainFile<K> {

	/** Converts a chain id to its key bytes (each id of one kind has the same length). */
	public interface IFileChainIdFactory<K> {

		byte[] toBytes(K id);
	}

	/**
	 * Length, in bytes, of the 0xFF tail that dump appends to the chain prefix to form its upper
	 * bound key.
	 */
	private static final int MAX_PATH_LEN = 1024;

	private final IKeyValueStore db;
	private final byte prefix;
	private final IFileChainIdFactory<K> idFactory;

	public FileChainFile(IKeyValueStore db, byte prefix, IFileChainIdFactory<K> idFactory) {
		this.db = db;
		this.prefix = prefix;
		this.idFactory = idFactory;
		db.logVirtualTableLegend(getClass().getName(), prefix);
	}

	/** Writes the chain's entries as CSV (path, entry bytes as hex). */
	public void dump(K id, OutputStream out) throws IOException {
		// For prefix 5 and id bytes {0, 1} this is {5, 0, 1}, and every key of that chain starts
		// with these three bytes. All ids must share one length; otherwise a shorter id's prefix
		// would also match the keys of a longer id that begins with it.
		byte[] chainPrefix = VirtualDBTable.addPrefix(prefix, idFactory.toBytes(id));
		// The upper bound is the chain prefix followed by MAX_PATH_LEN bytes of 0xFF, 1027 bytes
		// in the example above. Under the unsigned order it sorts after every key of the chain
		// whose path starts below 0xFF.
		byte[] last = Arrays.copyOf(chainPrefix, chainPrefix.length + MAX_PATH_LEN);
		Arrays.fill(last, chainPrefix.length, last.length, (byte) -1);
		try (RangeBoundedEntryIterator<String, byte[]> it = new RangeBoundedEntryIterator<String, byte[]>(db.iterator()) {

			@Override
			protected String toKey(byte[] bytes) {
				// Drops the chain prefix, so the row shows only the path.
				return LevelDbUtils.toString(Arrays.copyOfRange(bytes, chainPrefix.length, bytes.length));
			}

			@Override
			protected byte[] toValue(byte[] bytes) {
				return bytes;
			}

			@Override
			protected byte[] getFirstKeyInRange() {
				return chainPrefix;
			}

			@Override
			protected byte[] getLastKeyInRange() {
				return last;
			}

			@Override
			protected boolean isInRange(byte[] key) {
				// This is the real membership test: the key must begin with the whole chain
				// prefix, and keys of other chains or tables fail it.
				return key.length >= chainPrefix.length
						&& Arrays.equals(chainPrefix, Arrays.copyOf(key, chainPrefix.length));
			}
		}) {
			DBDumpUtil.dump(it, new DBDumpUtil.EntryDumpFunction<String, byte[]>() {

				@Override
				public String getHeader() {
					return DBDumpUtil.CSV_JOINER.join("path", "entry");
				}

				@Override
				public String getRow(String path, byte[] entry) {
					return DBDumpUtil.CSV_JOINER.join(path, VirtualDBTable.asHex(entry));
				}
			}, out);
		}
	}
}
