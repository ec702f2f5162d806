/*
 * Adapts the local file view table's iterator to ILocalFilePathIterator, exposing each key as a
 * path and each value as a LocalFile through LocalStorageAdapter. Checked IOExceptions from the
 * underlying iterator are rethrown as UncheckedIOException, since the interface methods declare
 * none.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.engine.v3.localstorage.ILocalFilePathIterator;
import com.renrilin.engine.v3.localstorage.LocalFile;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Walks the local file view table in path order, from a start path (or the first path).
 */
public class LevelDbLocalFilePathIterator implements ILocalFilePathIterator {

	private final LocalFileViewVirtualTable.LocalFileViewIterator it;
	private final String startPath;

	public LevelDbLocalFilePathIterator(LocalFileViewVirtualTable table, String startPath) {
		// Created here but not positioned; seekToStart picks the first entry or the start path.
		this.it = table.iterator();
		this.startPath = startPath;
	}

	@Override
	public void seekToStart() {
		try {
			if (startPath == null) {
				it.seekToFirst();
			} else {
				// The start path goes through the table's own key encoding, so the seek compares
				// it the same way stored paths were written.
				it.seekToKey(LocalFileViewVirtualTable.toKeyBytes(startPath));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public boolean valid() {
		try {
			return it.valid();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void next() {
		it.next();
	}

	@Override
	public String getPath() {
		try {
			return it.key();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public LocalFile getRecordForPath() {
		try {
			return LocalStorageAdapter.toLocalFile(it.value());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void close() {
		// The caller must close this to release the table iterator.
		it.close();
	}
}
