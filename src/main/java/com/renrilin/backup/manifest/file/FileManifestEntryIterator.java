package com.renrilin.backup.manifest.file;

import com.renrilin.io.IOIterator;

import java.io.IOException;
import java.util.Optional;

/**
 * Iterator for entries in the file manifest data file. Removed entries are skipped unless
 * includeRemoved is set.
 */
public final class FileManifestEntryIterator implements IOIterator<FileManifestEntry> {

    private final FileManifest fileManifest;
    private final boolean includeRemoved;
    /**
     * hasNext both reads and advances. Call it once before each next, because a second call skips
     * an entry.
     */
    private long position = 0;
    private Long previousPosition = -1L;
    private FileManifestEntry entry;

    FileManifestEntryIterator(FileManifest fileManifest, boolean includeRemoved) {
        this.fileManifest = fileManifest; // used as the lock
        this.includeRemoved = includeRemoved;
    }

    @Override
    public boolean hasNext() throws IOException {
        synchronized (fileManifest) {
            entry = null;
            try {
                while (entry == null && (position < fileManifest.getDataSize())) {
                    entry = fileManifest.getEntryAtPosition(position); // may throw IOException
                    // remember where this entry was read from
                    previousPosition = position;
                    // Advance before the removed check so removed entries are still stepped over.
                    position = entry.getNextEntryPosition();
                    // When skipping removed entries, the entry needs to be explicitly nulled!
                    // The while conditions are not sufficient.
                    if (!includeRemoved && entry.isRemoved()) {
                        entry = null;
                    }
                }
            } catch (IOException e) {
                // On failure the position has not moved past the failing entry, so the next
                // hasNext rereads it. Meanwhile next returns null.
                entry = null;
                throw e;
            }
            return entry != null;
        }
    }

    @Override
    public FileManifestEntry next() {
        synchronized (fileManifest) {
            // Returns the entry cached by hasNext without advancing. Returns null if hasNext
            // returned false.
            return entry;
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("FileManifestEntryIterator.remove() is NOT supported! " + fileManifest);
    }

    /**
     * @return position of the last entry read by hasNext(). Will be empty() if no entry has been read yet.
     */
    public Optional<Long> getPreviousPosition() {
        // Also set for skipped removed entries, so after hasNext returns false this can name a
        // removed entry.
        if (previousPosition > -1) {
            return Optional.of(previousPosition);
        } else {
            return Optional.empty();
        }
    }
}
