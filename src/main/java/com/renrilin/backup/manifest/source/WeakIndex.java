/*
 * Indexes blocks by a 32-bit weak checksum and packs each block's data into one long: the top byte
 * is a size hash, the next byte is the first MD5 byte, and the low 48 bits are the block number. A
 * key maps to one packed long in weakToOne until a second distinct value arrives. At that point
 * the weakToOne entry becomes a negative marker and the values move to a LongArray in weakToMany.
 * Lookups read weakToOne first and go to weakToMany only when they see the marker. persist writes
 * both maps to a binary file, and load reads them back and then deletes that file.
 */
package com.renrilin.backup.manifest.source;

import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LongArray;

import gnu.trove.map.hash.TIntLongHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntLongProcedure;
import gnu.trove.procedure.TIntObjectProcedure;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class WeakIndex {
	private static final Logger log = LoggerFactory.getLogger(WeakIndex.class);

	/**
	 * The low 48 bits of a packed value hold the block number, so this is the largest number
	 * buildValue can store without losing bits.
	 */
	public static final long MAX_BLOCK_NUM = 281474976710655L; // = 2^48 - 1

	/**
	 * Packed values are positive because blockHash of an int is at most 21, which leaves the sign
	 * bit clear, so a negative entry in weakToOne can only be this marker.
	 */
	private static final long ARRAY_INDICATOR = -1L;

	private final TIntLongHashMap weakToOne;

	private final TIntObjectHashMap<LongArray> weakToMany;

	protected static FileUtilityService fileUtilityService = new FileUtilityService();

	WeakIndex(int initialCapacity, float loadFactor) {
		this.weakToOne = new TIntLongHashMap(initialCapacity, loadFactor);
		this.weakToMany = new TIntObjectHashMap<>(100, loadFactor);
	}

	void clear() {
		this.weakToOne.clear();
		this.weakToMany.clear();
	}

	void addToIndex(int weakChecksum, long blockNumber, int blockSize,
		MD5Value sourceStrongChecksum) {
		// Larger numbers would be cut off by the 48-bit mask in buildValue and would then point at
		// the wrong block.
		if (blockNumber > MAX_BLOCK_NUM) {
			throw new RuntimeException("WeakIndex:: INVALID block number!" + " blockNumber="
					+ blockNumber + ", " + this + "");
		}

		// build a value of the block size hash, the first md5 byte and the block number
		long newValue = buildValue(blockNumber, blockSize, sourceStrongChecksum);

		// Trove returns 0 for a missing key, so 0 here means the checksum has no entry yet.
		long existingValue = this.weakToOne.get(weakChecksum);
		if (existingValue == 0) {
			this.weakToOne.put(weakChecksum, newValue);
		} else if (existingValue != newValue) {
			// A positive existing value is a single entry, so it is promoted to a two-element
			// array and the marker is stored in its place. An equal value is ignored as a
			// duplicate.
			if (existingValue > 0) {
				LongArray array = new LongArray(new long[] {
						existingValue,
						newValue
				});

				this.weakToMany.put(weakChecksum, array);
				this.weakToOne.put(weakChecksum, ARRAY_INDICATOR);
			} else {
				// The contains check keeps each array free of duplicate values.
				LongArray array = this.weakToMany.get(weakChecksum);
				if (array != null && !array.contains(newValue)) {
					array.add(newValue);
				}
			}
		}
	}

	/**
	 * Compares only the size hash, not the MD5 byte or the block number. For example, block sizes
	 * 2981 through 8103 all hash to 8.
	 */
	public boolean containsWeak(int weakChecksum, int blockSize) {
		long value = this.weakToOne.get(weakChecksum);
		if (value != 0) {
			byte myHash = blockHash(blockSize);

			if (value > 0) {
				byte vHash = getSizeHash(value);

				return (myHash == vHash);
			} else {
				LongArray array = this.weakToMany.get(weakChecksum);
				if (array != null) {
					for (long candidate : array.values()) {
						value = candidate;

						byte vHash = getSizeHash(value);

						if (myHash == vHash) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Returns the long value, array of long values, or null
	 */
	Object getValues(int weakChecksum) {
		long existing = this.weakToOne.get(weakChecksum);

		if (existing == 0) {
			return null;
		} else if (existing > 0) {
			return existing;
		} else {
			return this.weakToMany.get(weakChecksum);
		}
	}

	/**
	 * The file is deleted on both success and failure. On failure both maps are cleared so no
	 * partial contents remain.
	 */
	boolean load(String path) {
		File file = fileUtilityService.newFile(path);

		if (file.exists()) {
			try {
				LongLoadProcedure proc = new LongLoadProcedure(path, this.weakToOne,
					this.weakToMany);
				proc.execute();
				return true;
			} catch (Throwable e) {
				DebugException d = new DebugException("Problem persisting LongPair! " + path + ", "
						+ e, e);
				log.warn(d.getMessage(), d);
				this.clear();
				return false;
			} finally {
				if (!file.delete()) {
					log.warn("Unable to delete: {}", file);
				}
			}
		} else {
			return false;
		}
	}

	/**
	 * Record order is two counts, then every weakToOne entry with markers included, then every
	 * array. LongLoadProcedure reads in exactly this order.
	 */
	boolean persist(String path) {
		File file = fileUtilityService.newFile(path);

		if (file.exists() && !file.delete()) {
			log.warn("Unable to delete: {}", file);
		}

		if (!file.getParentFile().exists()) {
			return false;
		} else {
			LongPersistProcedure proc = null;
			try {
				proc = new LongPersistProcedure(path, this.weakToOne.size(),
					this.weakToMany.size());

				this.weakToOne.forEachEntry(proc);
				this.weakToMany.forEachEntry(proc);

				return true;
			} catch (Throwable e) {
				DebugException d = new DebugException("Problem persisting LongPair! " + path + ", "
						+ e, e);
				log.warn(d.getMessage(), d);
				return false;
			} finally {
				if (proc != null) {
					proc.close();
				}
			}
		}
	}

	public int size() {
		return this.weakToOne.size();
	}

	int numMultipleWeaks() {
		return this.weakToMany.size();
	}

	@Override
	public String toString() {
		return "WeakIndex[#entries=" + this.weakToOne.size() + ", #multiEntries="
				+ this.weakToMany.size() + "]";
	}

	private static final class LongPersistProcedure implements TIntLongProcedure,
			TIntObjectProcedure<LongArray> {
		private final ObjectOutputStream out;

		LongPersistProcedure(String path, int numValues, int numArrays) throws IOException {
			this.out =
					new ObjectOutputStream(new BufferedOutputStream(
						fileUtilityService.newFileOutputStream(path)));
			// These counts tell the loader how many records of each kind follow.
			out.writeInt(numValues);
			out.writeInt(numArrays);
		}

		@Override
		public final boolean execute(int key, long value) {
			try {
				this.out.writeInt(key);
				this.out.writeLong(value);
				return true;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public final boolean execute(int key, LongArray value) {
			try {
				this.out.writeInt(key);
				// The array is written as a serialized long[], which the loader reads back with
				// readObject and a cast.
				this.out.writeObject(value.values());

				return true;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		public final void close() {
			if (this.out != null) {
				try {
					this.out.close();
				} catch (Exception e) {
					log.warn("Failed to close file", e);
				}
			}
		}
	}

	private static final class LongLoadProcedure {
		private final TIntLongHashMap singleMap;

		private final TIntObjectHashMap<LongArray> arrayMap;

		private final String path;

		LongLoadProcedure(String path, TIntLongHashMap singleMap,
			TIntObjectHashMap<LongArray> arrayMap) {
			this.singleMap = singleMap;
			this.arrayMap = arrayMap;
			this.path = path;
		}

		public final void execute() throws Exception {
			try (ObjectInputStream in =
					new ObjectInputStream(new BufferedInputStream(
						fileUtilityService.newFileInputStream(this.path)));) {
				int numValues = in.readInt();
				int numArrays = in.readInt();

				for (int i = 0; i < numValues; i++) {
					int key = in.readInt();
					long value = in.readLong();

					this.singleMap.put(key, value);
				}

				for (int i = 0; i < numArrays; i++) {
					int key = in.readInt();
					// This cast matches the long[] that persist wrote with writeObject.
					long[] value = (long[]) in.readObject();

					this.arrayMap.put(key, new LongArray(value));
				}
			}
		}
	}

	/**
	 * Extracts the block number from a value built by buildValue() if the block size hash and the
	 * first md5 byte match, otherwise returns -1.
	 */
	static long getBlockNumberFromValue(long value, int blockSize, MD5Value sourceStrongChecksum) {
		// Returns -1 if either the size hash or the first MD5 byte differs, so a weak match
		// without a matching strong prefix yields no block.
		byte myHash = blockHash(blockSize);

		byte vHash = getSizeHash(value);

		if (myHash == vHash) {
			byte myMd5Byte = sourceStrongChecksum.array()[0];
			byte vMd5Byte = getFirstMD5Byte(value);
			if (myMd5Byte == vMd5Byte) {
				return getBlockNumber(value);
			}
		}

		return -1;
	}

	/**
	 * Consolidates the building of value in one place. Use in conjunction with
	 * getBlockNumberFromValue.
	 */
	static long buildValue(long blockNumber, int blockSize, MD5Value sourceStrongChecksum) {
		byte blockHash = blockHash(blockSize);
		byte firstByte = sourceStrongChecksum.array()[0];
		// Example: block 5, size 4096 (hash 8) and first MD5 byte 0x3A give 0x083A000000000005.
		// The masks strip sign extension, so a byte of -1 contributes only 0x00FF at bits 48 to
		// 55.
		return ((long) blockHash << 56 & 0xFF00000000000000L)
				| ((long) firstByte << 48 & 0x00FF000000000000L) | (blockNumber & 0x0000FFFFFFFFFFFFL);
	}

	static byte blockHash(int blockSize) {
		// Takes the natural log truncated toward zero, so sizes between successive powers of e
		// share one hash.
		return (byte) Math.log(blockSize);
	}

	static long getBlockNumber(long value) {
		return value & 0x0000FFFFFFFFFFFFL;
	}

	/**
	 * @return the first md5 byte stored in bits 48-55 of the value. This is used to avoid false
	 *         positives when weaks match but there is no strong match.
	 */
	static byte getFirstMD5Byte(long value) {
		// Shifts bits 48 to 55 down and masks them, so the byte cast keeps the stored bit pattern.
		return (byte) (value >> 48 & 0x00FF);
	}

	/**
	 * returns a simple hash of the block size
	 */
	static byte getSizeHash(long value) {
		return (byte) (value >> 56 & 0x00FF);
	}
}
