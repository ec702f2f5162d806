package com.renrilin.indexfile;

import com.renrilin.bplusj.BplusTreeCleared;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.IOIterator;
import com.renrilin.io.IOUtilService;
import com.renrilin.utils.ByteArray;

import java.io.IOException;

/**
 * The B+ tree index file as the engine names it: an IIndexFile over com.renrilin.bplusj.BplusTreeIndexFile.
 * When the tree finds a fault and wipes itself, the call throws IndexFileClearedException.
 */
public class BplusTreeIndexFile implements IIndexFile {

	private final com.renrilin.bplusj.BplusTreeIndexFile index;

	public BplusTreeIndexFile(String path, int keyLength) {
		this.index = new com.renrilin.bplusj.BplusTreeIndexFile(path, keyLength);
	}

	/**
	 * The form the file-todo set uses; the file utility and I/O helper it passes are not needed here, since the
	 * tree does its own file work.
	 */
	public BplusTreeIndexFile(String path, int keyLength, FileUtilityService fileUtilityService,
			IOUtilService ioUtilService) {
		this(path, keyLength);
	}

	/** Replace the keys of this index with those of another. */
	public void copyFromAnother(BplusTreeIndexFile another) throws IOException {
		cleared(() -> {
			index.copyFromAnother(another.index);
			return null;
		});
	}

	public int getNumberOfKeys() throws IOException {
		return cleared(index::getNumberOfKeys);
	}

	private interface IndexCall<T> {
		T call() throws IOException;
	}

	private <T> T cleared(IndexCall<T> call) throws IOException {
		try {
			return call.call();
		} catch (BplusTreeCleared e) {
			throw new IndexFileClearedException(e.getMessage(), e);
		}
	}

	@Override
	public String getPath() {
		return index.getPath();
	}

	@Override
	public void open() throws IOException {
		cleared(() -> {
			index.open();
			return null;
		});
	}

	@Override
	public boolean isOpen() {
		return index.isOpen();
	}

	@Override
	public void close() {
		index.close();
	}

	@Override
	public long length() {
		return index.length();
	}

	@Override
	public void clear() throws IOException {
		cleared(() -> {
			index.clear();
			return null;
		});
	}

	@Override
	public boolean delete() {
		return index.delete();
	}

	@Override
	public boolean containsKey(ByteArray key) throws IOException {
		return cleared(() -> index.containsKey(key));
	}

	@Override
	public long getPosition(ByteArray key) throws IOException {
		return cleared(() -> index.getPosition(key));
	}

	@Override
	public void set(ByteArray key, long position) throws IOException {
		cleared(() -> {
			index.set(key, position);
			return null;
		});
	}

	@Override
	public void removeKey(ByteArray key) throws IOException {
		cleared(() -> {
			index.removeKey(key);
			return null;
		});
	}

	@Override
	public ByteArray firstKey() throws IOException {
		return cleared(index::firstKey);
	}

	@Override
	public ByteArray nextKey(ByteArray afterThisKey) throws IOException {
		return cleared(() -> index.nextKey(afterThisKey));
	}

	@Override
	public IOIterator<ByteArray> keyIterator() {
		final IOIterator<ByteArray> keys = index.keyIterator();
		return new IOIterator<ByteArray>() {
			@Override
			public boolean hasNext() throws IOException {
				return cleared(keys::hasNext);
			}

			@Override
			public ByteArray next() throws IOException {
				return cleared(keys::next);
			}

			@Override
			public void remove() throws IOException {
				cleared(() -> {
					keys.remove();
					return null;
				});
			}
		};
	}

	@Override
	public String toString() {
		return index.toString();
	}
}
