/*
 * Builds the IOStrategy a DataFile reads and writes through. A direct strategy passes each call
 * straight to the FileChannel. A cached strategy serves reads from whole 4096-byte blocks kept in
 * a BlockCache, which many files share under separate fileKeys. Its writes go to the channel and
 * then evict the blocks they touched. Truncating or closing a file evicts every block under its
 * key, so the cache never holds bytes the file no longer has.
 */
package com.renrilin.io;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Makes the I/O strategies of DataFiles: direct file access, or reads through a block cache shared by several files
 * (the block manifests of one archive share one, each file under its own key).
 */
public class IOStrategyFactory {

	/** Size of one cached block of a file. */
	static final int CACHE_BLOCK_SIZE = 4096;

	public IOStrategy createStrategyWithoutCache(String path) {
		return new DirectStrategy(new File(path));
	}

	/**
	 * A cache holding up to maxBlocks whole blocks of CACHE_BLOCK_SIZE bytes, least recently used dropped first.
	 */
	public IBlockCache createCache(String path, int maxBlocks) {
		return new BlockCache(path, maxBlocks);
	}

	/**
	 * Reads of the file at path go through the shared cache, under the key fileKey (the first block number of the
	 * file); writes go to the file and drop the blocks they touch. Without a cache the file is read directly.
	 */
	public IOStrategy createStrategyWithSharedCache(IBlockCache cache, String path, long fileKey) {
		if (cache == null) {
			return createStrategyWithoutCache(path);
		}
		// The cache must come from createCache; any other IBlockCache implementation fails this
		// cast with a ClassCastException.
		return new CachedStrategy(new File(path), (BlockCache) cache, fileKey);
	}

	/**
	 * Stateless apart from its path; truncated and closed do nothing because nothing is cached.
	 */
	private static class DirectStrategy implements IOStrategy {
		private final File path;

		DirectStrategy(File path) {
			this.path = path;
		}

		@Override
		public File getPath() {
			return path;
		}

		@Override
		public int read(FileChannel channel, ByteBuffer dst, long position) throws IOException {
			return channel.read(dst, position);
		}

		@Override
		public int write(FileChannel channel, ByteBuffer src, long position) throws IOException {
			return channel.write(src, position);
		}

		@Override
		public void truncated(long size) {
		}

		@Override
		public void closed() {
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "[" + path + "]";
		}
	}

	/**
	 * Inherits getPath and toString and overrides every call that could leave a cached block
	 * stale.
	 */
	private static class CachedStrategy extends DirectStrategy {
		private final BlockCache cache;
		private final long fileKey;

		CachedStrategy(File path, BlockCache cache, long fileKey) {
			super(path);
			this.cache = cache;
			this.fileKey = fileKey;
		}

		@Override
		public int read(FileChannel channel, ByteBuffer dst, long position) throws IOException {
			// Fills dst one block at a time. For example, at position 5000 with 6000 bytes wanted,
			// it takes 3192 bytes from block 1 at offset 904, then 2808 bytes from block 2.
			int total = 0;
			while (dst.hasRemaining()) {
				long blockNum = position / CACHE_BLOCK_SIZE;
				byte[] block = cache.get(fileKey, blockNum);
				if (block == null) {
					ByteBuffer buf = ByteBuffer.allocate(CACHE_BLOCK_SIZE);
					long blockStart = blockNum * CACHE_BLOCK_SIZE;
					// A channel read may return fewer bytes than asked, so it loops until the
					// block is full or a read returns 0 or -1 at the end of the file.
					while (buf.hasRemaining() && channel.read(buf, blockStart + buf.position()) > 0) {
						// read the whole block, or up to the end of the file
					}
					// The array holds only the bytes actually read, so its length tells a full
					// block from the file's last, short block.
					block = new byte[buf.position()];
					buf.flip();
					buf.get(block);
					if (block.length == CACHE_BLOCK_SIZE) {
						// the last, partial block of a file is not kept: a later write past it may grow it
						cache.put(fileKey, blockNum, block);
					}
				}
				int offset = (int) (position % CACHE_BLOCK_SIZE);
				int length = Math.min(dst.remaining(), block.length - offset);
				// This happens when position is at or past the end of a short block. For example,
				// in a 100-byte file a read at position 100 gives offset 100 and length 0.
				if (length <= 0) {
					break;
				}
				dst.put(block, offset, length);
				total += length;
				position += length;
				if (block.length < CACHE_BLOCK_SIZE) {
					break; // end of file
				}
			}
			// It returns -1 only when nothing was read and dst still had room. A dst with no room
			// returns 0.
			return total == 0 && dst.hasRemaining() ? -1 : total;
		}

		@Override
		public int write(FileChannel channel, ByteBuffer src, long position) throws IOException {
			int written = channel.write(src, position);
			if (written > 0) {
				// Evicts every block the written range covers, for example bytes 4090 to 4099
				// evict blocks 0 and 1, so the next read reloads them from the file.
				cache.remove(fileKey, position / CACHE_BLOCK_SIZE, (position + written - 1) / CACHE_BLOCK_SIZE);
			}
			return written;
		}

		@Override
		public void truncated(long size) {
			cache.removeFile(fileKey);
		}

		@Override
		public void closed() {
			cache.removeFile(fileKey);
		}
	}

	/**
	 * One cache serves many files; each entry's key joins a fileKey with a block number, and every
	 * method is synchronized because strategies on different threads share it.
	 */
	private static class BlockCache implements IBlockCache {
		private final String path;
		private final int maxBlocks;
		private final LinkedHashMap<String, byte[]> blocks;

		BlockCache(String path, int maxBlocks) {
			this.path = path;
			this.maxBlocks = maxBlocks;
			// The true flag orders entries by access, so get moves a block to the young end and
			// removeEldestEntry drops the least recently read one.
			this.blocks = new LinkedHashMap<String, byte[]>(16, 0.75f, true) {
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
					// Runs after each put, so the map never holds more than maxBlocks entries.
					return size() > BlockCache.this.maxBlocks;
				}
			};
		}

		private static String key(long fileKey, long blockNum) {
			return fileKey + ":" + blockNum;
		}

		synchronized byte[] get(long fileKey, long blockNum) {
			return blocks.get(key(fileKey, blockNum));
		}

		synchronized void put(long fileKey, long blockNum, byte[] block) {
			blocks.put(key(fileKey, blockNum), block);
		}

		synchronized void remove(long fileKey, long firstBlock, long lastBlock) {
			for (long b = firstBlock; b <= lastBlock; b++) {
				blocks.remove(key(fileKey, b));
			}
		}

		synchronized void removeFile(long fileKey) {
			// The trailing colon keeps fileKey 1 from matching the blocks of fileKey 12 ("12:3"
			// does not start with "1:").
			String prefix = fileKey + ":";
			for (Iterator<String> it = blocks.keySet().iterator(); it.hasNext();) {
				if (it.next().startsWith(prefix)) {
					it.remove();
				}
			}
		}

		@Override
		public synchronized void resetCache() {
			blocks.clear();
		}

		@Override
		public synchronized String toString() {
			return "BlockCache[" + path + ", blocks=" + blocks.size() + "/" + maxBlocks + "]";
		}
	}
}
