/*
 * Walks the FileId index keys lazily and turns each key's bytes into a FileId. Each step holds the
 * FileManifest's monitor, so index reads do not interleave with other code synchronized on the
 * manifest. Removal is not supported.
 */
package com.renrilin.backup.manifest.file;

import com.renrilin.io.IOIterator;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.ByteArray;

import java.io.IOException;

/** Iterator used to iterate over all FileIds within a FileManifest without loading all values into memory. */
class FileIdIterator implements IOIterator<FileId> {

	private final IOIterator<ByteArray> keyIter;
	private final FileManifest fileManifest;

	FileIdIterator(final FileManifest fileManifest, final IOIterator<ByteArray> keyIter) {
		this.keyIter = keyIter;
		this.fileManifest = fileManifest;
	}

   @Override
	public final boolean hasNext() throws IOException {
		synchronized(fileManifest) {
			return keyIter.hasNext();
		}
	}

   @Override
	public final FileId next() throws IOException {
		synchronized(fileManifest) {
			final ByteArray key = keyIter.next();
			// Each key holds exactly the FileId's bytes.
			return new FileId(key.array());
		}
	}

   @Override
	public final void remove() throws IOException {
		throw new UnsupportedOperationException("FileIdIterator.remove() is NOT supported! " + fileManifest);
	}

}
