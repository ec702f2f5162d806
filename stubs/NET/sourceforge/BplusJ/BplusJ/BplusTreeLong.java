/*
 * Stand-in for the BplusJ B+ tree library, which no registry serves. Written for this project from its one
 * caller, com.renrilin.bplusj.BplusTreeIndexFile, with only the members it calls: a real on-disk B+ tree
 * from keys of up to keyLength bytes (ordered as signed bytes, as Java compares them, a shorter prefix first:
 * the file manifest's first child key, 0x80 bytes, sorts before every child) to long values.
 *
 * File: a header (HEADERPREFIX, key length, node size, root block, head of the free block chain, block
 * count, CRC32), then fixed-size blocks, each a leaf, an inner node or a free block. Changes stay in memory
 * until commit(). A commit writes the changed nodes to blocks outside the committed tree (copy on write),
 * then the header naming the new root, and only then frees the blocks of the old tree; so abort(), or a
 * crash before the header is written, leaves the last committed tree whole. Nodes emptied by removals are
 * freed; nodes are not merged.
 */
package NET.sourceforge.BplusJ.BplusJ;

import com.renrilin.utils.ByteArray;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

public class BplusTreeLong {

	/** A tree file starts with these bytes; a file no longer than them holds no tree. */
	public static final byte[] HEADERPREFIX = { 'B', 'p', 'l', 'u', 's', 'J', 'L', '1' };

	private static final int HEADER_SIZE = 64;
	private static final int HEADER_FIELDS = HEADERPREFIX.length + 4 + 4 + 8 + 8 + 8;
	private static final byte FREE = 0, LEAF = 1, INNER = 2;
	private static final long NONE = -1;

	/** The key order: byte by byte as signed values; a shorter key that is the start of the other comes first. */
	public static int compareKeys(byte[] a, byte[] b) {
		int len = Math.min(a.length, b.length);
		for (int i = 0; i < len; i++) {
			if (a[i] != b[i]) {
				return Byte.compare(a[i], b[i]);
			}
		}
		return a.length - b.length;
	}

	private static final class Node {
		final long block;
		final boolean leaf;
		final ArrayList<byte[]> keys = new ArrayList<byte[]>();
		/** A leaf's values, one a key; an inner node's child blocks, one more than its keys. */
		final ArrayList<Long> ptrs = new ArrayList<Long>();

		Node(long block, boolean leaf) {
			this.block = block;
			this.leaf = leaf;
		}

		/** The key's index, or -(insertion point) - 1. */
		int search(byte[] key) {
			int lo = 0, hi = keys.size() - 1;
			while (lo <= hi) {
				int mid = (lo + hi) >>> 1;
				int c = compareKeys(keys.get(mid), key);
				if (c < 0) {
					lo = mid + 1;
				} else if (c > 0) {
					hi = mid - 1;
				} else {
					return mid;
				}
			}
			return -lo - 1;
		}

		/** The child that holds the key: child i holds the keys from keys[i-1] up to below keys[i]. */
		int child(byte[] key) {
			int i = search(key);
			return i >= 0 ? i + 1 : -i - 1;
		}
	}

	private final RandomAccessFile file;
	private final int keyLength;
	private final int nodeSize;
	private final int blockSize;
	private boolean open = true;

	private long root = NONE;
	private long committedRoot = NONE;
	private long blockCount;
	private long committedBlockCount;
	/** The free chain on disk as of the last commit, less the blocks taken since. */
	private final ArrayDeque<Long> free = new ArrayDeque<Long>();
	private final List<Long> taken = new ArrayList<Long>();
	/** Blocks given to nodes since the last commit; they are no part of the committed tree. */
	private final Set<Long> fresh = new HashSet<Long>();
	/** Blocks let go since the last commit; they become free when it is committed. */
	private final List<Long> released = new ArrayList<Long>();
	private final Map<Long, Node> dirty = new HashMap<Long, Node>();
	private int footPrintLimit = 100;
	private final LinkedHashMap<Long, Node> cache = new LinkedHashMap<Long, Node>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<Long, Node> eldest) {
			return size() > footPrintLimit;
		}
	};

	private BplusTreeLong(RandomAccessFile file, int keyLength, int nodeSize) throws BplusTreeException {
		if (keyLength < 1 || keyLength > 0xffff || nodeSize < 2) {
			throw new BplusTreeException("bad key length " + keyLength + " or node size " + nodeSize);
		}
		this.file = file;
		this.keyLength = keyLength;
		this.nodeSize = nodeSize;
		this.blockSize = 1 + 4 + nodeSize * (2 + keyLength) + (nodeSize + 1) * 8;
	}

	/** Makes a new, empty tree in the file, dropping what it held. */
	public static BplusTreeLong initializeInStream(RandomAccessFile file, int keyLength, int nodeSize)
			throws BplusTreeException, BufferFileException {
		BplusTreeLong tree = new BplusTreeLong(file, keyLength, nodeSize);
		try {
			file.setLength(0);
			tree.writeHeader(NONE);
			file.getChannel().force(false);
		} catch (IOException e) {
			throw new BufferFileException("cannot write a new tree: " + e, e);
		}
		return tree;
	}

	/** Opens the tree that the file holds, with the key length and node size it was made with. */
	public static BplusTreeLong setupFromExistingStream(RandomAccessFile file)
			throws BplusTreeException, BufferFileException {
		byte[] header = new byte[HEADER_SIZE];
		try {
			file.seek(0);
			file.readFully(header);
		} catch (IOException e) {
			throw new BufferFileException("cannot read the tree header: " + e, e);
		}
		ByteBuffer b = ByteBuffer.wrap(header);
		byte[] prefix = new byte[HEADERPREFIX.length];
		b.get(prefix);
		if (!Arrays.equals(prefix, HEADERPREFIX)) {
			throw new BplusTreeException("not a tree file");
		}
		BplusTreeLong tree = new BplusTreeLong(file, b.getInt(), b.getInt());
		long root = b.getLong(), freeHead = b.getLong(), count = b.getLong();
		if (b.getLong() != crc(header)) {
			throw new BplusTreeException("tree header checksum does not match");
		}
		if (count < 0 || root < NONE || root >= count) {
			throw new BplusTreeException("bad tree header: root=" + root + ", blocks=" + count);
		}
		tree.root = tree.committedRoot = root;
		tree.blockCount = tree.committedBlockCount = count;
		if (!tree.loadFreeChain(freeHead)) {
			// nodes of an unfinished commit stand in blocks the chain still lists
			tree.rebuildFreeChain(tree.check());
		}
		return tree;
	}

	public void setFootPrintLimit(int limit) {
		footPrintLimit = Math.max(limit, 1);
	}

	public boolean isOpen() {
		return open;
	}

	/** Closes the file; changes not committed are dropped. */
	public void shutdown() throws BufferFileException {
		abort();
		open = false;
		try {
			file.close();
		} catch (IOException e) {
			throw new BufferFileException("cannot close the tree file: " + e, e);
		}
	}

	public long get(ByteArray key) throws BplusTreeException, BufferFileException {
		byte[] k = checkKey(key);
		Node leaf = findLeaf(k);
		int i = leaf == null ? -1 : leaf.search(k);
		if (i < 0) {
			throw new BplusTreeKeyMissing("no such key " + key);
		}
		return leaf.ptrs.get(i);
	}

	public boolean containsKey(ByteArray key) throws BplusTreeException, BufferFileException {
		byte[] k = checkKey(key);
		Node leaf = findLeaf(k);
		return leaf != null && leaf.search(k) >= 0;
	}

	public ByteArray firstKey() throws BplusTreeException, BufferFileException {
		if (root == NONE) {
			return null;
		}
		Node n = node(root);
		while (!n.leaf) {
			n = node(n.ptrs.get(0));
		}
		return n.keys.isEmpty() ? null : new ByteArray(n.keys.get(0).clone());
	}

	/** The smallest key above the given one, which the tree need not hold; null past the last. */
	public ByteArray nextKey(ByteArray afterThisKey) throws BplusTreeException, BufferFileException {
		if (afterThisKey == null || afterThisKey.array() == null) {
			throw new BplusTreeBadKeyValue("null key");
		}
		byte[] next = root == NONE ? null : next(node(root), afterThisKey.array());
		return next == null ? null : new ByteArray(next.clone());
	}

	private byte[] next(Node n, byte[] after) throws BplusTreeException, BufferFileException {
		if (n.leaf) {
			int i = n.search(after);
			i = i >= 0 ? i + 1 : -i - 1;
			return i < n.keys.size() ? n.keys.get(i) : null;
		}
		for (int c = n.child(after); c < n.ptrs.size(); c++) {
			byte[] found = next(node(n.ptrs.get(c)), after);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public void set(ByteArray key, long value) throws BplusTreeException, BufferFileException {
		byte[] k = checkKey(key).clone();
		if (root == NONE) {
			Node n = newNode(true);
			n.keys.add(k);
			n.ptrs.add(value);
			root = n.block;
			return;
		}
		ArrayDeque<Node> path = new ArrayDeque<Node>();
		Node n = writablePathTo(k, path);
		int i = n.search(k);
		if (i >= 0) {
			n.ptrs.set(i, value);
			return;
		}
		n.keys.add(-i - 1, k);
		n.ptrs.add(-i - 1, value);
		while (n.keys.size() > nodeSize) {
			Node right = newNode(n.leaf);
			int mid = n.keys.size() / 2;
			byte[] up;
			if (n.leaf) {
				up = n.keys.get(mid);
				move(n.keys, mid, right.keys);
				move(n.ptrs, mid, right.ptrs);
			} else {
				up = n.keys.get(mid);
				move(n.keys, mid + 1, right.keys);
				n.keys.remove(mid);
				move(n.ptrs, mid + 1, right.ptrs);
			}
			Node parent = path.poll();
			if (parent == null) {
				parent = newNode(false);
				parent.ptrs.add(n.block);
				root = parent.block;
			}
			int at = parent.ptrs.indexOf(n.block);
			parent.keys.add(at, up);
			parent.ptrs.add(at + 1, right.block);
			n = parent;
		}
	}

	public void removeKey(ByteArray key) throws BplusTreeException, BufferFileException {
		byte[] k = checkKey(key);
		if (!containsKey(key)) {
			throw new BplusTreeKeyMissing("no such key " + key);
		}
		ArrayDeque<Node> path = new ArrayDeque<Node>();
		Node n = writablePathTo(k, path);
		int i = n.search(k);
		n.keys.remove(i);
		n.ptrs.remove(i);
		while (n.ptrs.isEmpty()) {
			release(n.block);
			Node parent = path.poll();
			if (parent == null) {
				root = NONE;
				return;
			}
			int at = parent.ptrs.indexOf(n.block);
			parent.ptrs.remove(at);
			if (!parent.keys.isEmpty()) {
				parent.keys.remove(at == 0 ? 0 : at - 1);
			}
			n = parent;
		}
		for (Node r = node(root); !r.leaf && r.ptrs.size() == 1; r = node(root)) {
			release(r.block);
			root = r.ptrs.get(0);
		}
	}

	/** Writes the changes since the last commit to the file. */
	public void commit() throws BufferFileException {
		if (dirty.isEmpty() && released.isEmpty() && root == committedRoot) {
			return;
		}
		try {
			for (Node n : dirty.values()) {
				writeNode(n);
			}
			file.getChannel().force(false);
			long head = free.isEmpty() ? NONE : free.peekFirst();
			writeHeader(head);
			file.getChannel().force(false);
			// the new root is on disk: the blocks let go may now be overwritten
			for (int i = released.size() - 1; i >= 0; i--) {
				long block = released.get(i);
				writeFree(block, head);
				cache.remove(block);
				free.addFirst(block);
				head = block;
			}
			if (!released.isEmpty()) {
				writeHeader(head);
			}
		} catch (IOException e) {
			throw new BufferFileException("cannot commit the tree: " + e, e);
		}
		committedRoot = root;
		committedBlockCount = blockCount;
		cache.putAll(dirty);
		dirty.clear();
		fresh.clear();
		taken.clear();
		released.clear();
	}

	/** Drops the changes since the last commit. */
	public void abort() {
		dirty.clear();
		fresh.clear();
		released.clear();
		for (int i = taken.size() - 1; i >= 0; i--) {
			free.addFirst(taken.get(i));
		}
		taken.clear();
		root = committedRoot;
		blockCount = committedBlockCount;
	}

	/**
	 * Commits, then checks the tree: a tree out of order or a block used twice throws. Blocks that neither the
	 * tree nor the free chain hold (left by a commit cut short) are freed when correctErrors is set, else throw.
	 */
	public void recover(boolean correctErrors) throws BplusTreeException, BufferFileException {
		commit();
		Set<Long> used = check();
		Set<Long> listed = new HashSet<Long>(free);
		listed.retainAll(used);
		if (listed.isEmpty() && used.size() + free.size() == blockCount) {
			return;
		}
		if (!correctErrors) {
			throw new BplusTreeException("free blocks do not match the tree: " + blockCount + " blocks, "
					+ used.size() + " in the tree, " + free.size() + " free");
		}
		rebuildFreeChain(used);
	}

	private byte[] checkKey(ByteArray key) throws BplusTreeBadKeyValue {
		if (key == null || key.array() == null || key.length() > keyLength) {
			throw new BplusTreeBadKeyValue("bad key " + key + " for key length " + keyLength);
		}
		return key.array();
	}

	private Node findLeaf(byte[] key) throws BplusTreeException, BufferFileException {
		if (root == NONE) {
			return null;
		}
		Node n = node(root);
		while (!n.leaf) {
			n = node(n.ptrs.get(n.child(key)));
		}
		return n;
	}

	/** The leaf for the key, with it and the inner nodes above it (pushed on path) made writable. */
	private Node writablePathTo(byte[] key, ArrayDeque<Node> path) throws BplusTreeException, BufferFileException {
		Node n = writable(node(root));
		root = n.block;
		while (!n.leaf) {
			path.push(n);
			int c = n.child(key);
			Node child = writable(node(n.ptrs.get(c)));
			n.ptrs.set(c, child.block);
			n = child;
		}
		return n;
	}

	private Node writable(Node n) {
		if (fresh.contains(n.block)) {
			return n;
		}
		Node copy = newNode(n.leaf);
		copy.keys.addAll(n.keys);
		copy.ptrs.addAll(n.ptrs);
		released.add(n.block);
		return copy;
	}

	private Node newNode(boolean leaf) {
		long block;
		if (free.isEmpty()) {
			block = blockCount++;
		} else {
			block = free.pollFirst();
			taken.add(block);
		}
		Node n = new Node(block, leaf);
		fresh.add(block);
		dirty.put(block, n);
		return n;
	}

	private void release(long block) {
		if (fresh.remove(block)) {
			dirty.remove(block);
		}
		released.add(block);
	}

	private static <T> void move(ArrayList<T> from, int index, ArrayList<T> to) {
		List<T> tail = from.subList(index, from.size());
		to.addAll(tail);
		tail.clear();
	}

	private Node node(long block) throws BplusTreeException, BufferFileException {
		Node n = dirty.get(block);
		if (n == null) {
			n = cache.get(block);
		}
		if (n == null) {
			n = readNode(block);
			cache.put(block, n);
		}
		return n;
	}

	private Node readNode(long block) throws BplusTreeException, BufferFileException {
		if (block < 0 || block >= blockCount) {
			throw new BplusTreeException("block " + block + " is outside the file's " + blockCount + " blocks");
		}
		byte[] buf = new byte[blockSize];
		try {
			file.seek(HEADER_SIZE + block * blockSize);
			file.readFully(buf);
		} catch (IOException e) {
			throw new BufferFileException("cannot read block " + block + ": " + e, e);
		}
		ByteBuffer b = ByteBuffer.wrap(buf);
		byte type = b.get();
		int count = b.getInt();
		if ((type != LEAF && type != INNER) || count < 0 || count > nodeSize) {
			throw new BplusTreeException("block " + block + " is no node");
		}
		Node n = new Node(block, type == LEAF);
		for (int i = 0; i < count; i++) {
			int len = b.getShort(5 + i * (2 + keyLength)) & 0xffff;
			if (len > keyLength) {
				throw new BplusTreeException("block " + block + " holds a key too long");
			}
			n.keys.add(Arrays.copyOfRange(buf, 5 + i * (2 + keyLength) + 2, 5 + i * (2 + keyLength) + 2 + len));
		}
		b.position(5 + nodeSize * (2 + keyLength));
		for (int i = 0; i < count + (n.leaf ? 0 : 1); i++) {
			n.ptrs.add(b.getLong());
		}
		return n;
	}

	private void writeNode(Node n) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(blockSize);
		b.put(n.leaf ? LEAF : INNER).putInt(n.keys.size());
		for (int i = 0; i < n.keys.size(); i++) {
			b.position(5 + i * (2 + keyLength));
			b.putShort((short) n.keys.get(i).length).put(n.keys.get(i));
		}
		b.position(5 + nodeSize * (2 + keyLength));
		for (long p : n.ptrs) {
			b.putLong(p);
		}
		file.seek(HEADER_SIZE + n.block * blockSize);
		file.write(b.array());
	}

	private void writeFree(long block, long next) throws IOException {
		file.seek(HEADER_SIZE + block * blockSize);
		file.write(ByteBuffer.allocate(9).put(FREE).putLong(next).array());
	}

	private void writeHeader(long freeHead) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(HEADER_SIZE);
		b.put(HEADERPREFIX).putInt(keyLength).putInt(nodeSize).putLong(root).putLong(freeHead).putLong(blockCount);
		b.putLong(crc(b.array()));
		file.seek(0);
		file.write(b.array());
	}

	private static long crc(byte[] header) {
		CRC32 crc = new CRC32();
		crc.update(header, 0, HEADER_FIELDS);
		return crc.getValue();
	}

	/** Reads the free chain; false when it names a block that is not free. */
	private boolean loadFreeChain(long head) throws BufferFileException {
		byte[] buf = new byte[9];
		for (long block = head; block != NONE;) {
			if (block < 0 || block >= blockCount || free.contains(block)) {
				free.clear();
				return false;
			}
			try {
				file.seek(HEADER_SIZE + block * blockSize);
				file.readFully(buf);
			} catch (IOException e) {
				throw new BufferFileException("cannot read free block " + block + ": " + e, e);
			}
			ByteBuffer b = ByteBuffer.wrap(buf);
			if (b.get() != FREE) {
				free.clear();
				return false;
			}
			free.addLast(block);
			block = b.getLong();
		}
		return true;
	}

	/** Makes every block outside the tree free. */
	private void rebuildFreeChain(Set<Long> used) throws BufferFileException {
		free.clear();
		long head = NONE;
		try {
			for (long block = blockCount - 1; block >= 0; block--) {
				if (!used.contains(block)) {
					writeFree(block, head);
					cache.remove(block);
					free.addFirst(block);
					head = block;
				}
			}
			writeHeader(head);
			file.getChannel().force(false);
		} catch (IOException e) {
			throw new BufferFileException("cannot write the free blocks: " + e, e);
		}
	}

	/** Walks the committed tree: its blocks, each once, and its keys in order. */
	private Set<Long> check() throws BplusTreeException, BufferFileException {
		Set<Long> used = new HashSet<Long>();
		if (root != NONE) {
			check(root, null, null, used);
		}
		return used;
	}

	private void check(long block, byte[] low, byte[] high, Set<Long> used)
			throws BplusTreeException, BufferFileException {
		if (!used.add(block)) {
			throw new BplusTreeException("block " + block + " stands twice in the tree");
		}
		Node n = node(block);
		for (int i = 0; i < n.keys.size(); i++) {
			byte[] key = n.keys.get(i);
			boolean ordered = i == 0 ? low == null || compareKeys(low, key) <= 0
					: compareKeys(n.keys.get(i - 1), key) < 0;
			if (!ordered || (high != null && compareKeys(key, high) >= 0)) {
				throw new BplusTreeException("keys out of order in block " + block);
			}
		}
		for (int i = 0; !n.leaf && i < n.ptrs.size(); i++) {
			check(n.ptrs.get(i), i == 0 ? low : n.keys.get(i - 1), i == n.keys.size() ? high : n.keys.get(i), used);
		}
	}
}
