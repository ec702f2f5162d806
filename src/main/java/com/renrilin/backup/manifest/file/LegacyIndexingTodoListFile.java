/*
 * Keeps a to-do list of versions awaiting indexing as keys in a B+ tree index file, with a stats
 * file counting versions left to index. Adding a key increments that count, and removing one,
 * directly or through the iterator, records a version as indexed, so both files move together.
 * Every data method opens both files lazily on first use. The iterator locks the supplied manifest
 * for each step.
 */
package com.renrilin.backup.manifest.file;

import com.renrilin.archive.IndexingStats;
import com.renrilin.archive.IndexingStatsFile;
import com.renrilin.indexfile.BplusTreeIndexFile;
import com.renrilin.indexfile.IIndexFile;
import com.renrilin.io.IOIterator;
import com.renrilin.utils.ByteArray;

import java.io.IOException;

class LegacyIndexingTodoListFile {

  private static final String STATS_EXT = "s";
  private final IIndexFile indexFile;
  private final IndexingStatsFile statsFile;

  // ------------------------------------
  // Construction
  // ------------------------------------

  LegacyIndexingTodoListFile(String filename) {
    // The stats file name is the index file name with "s" appended; keys are
    // LegacyIndexingTodoListKey.SIZE bytes.
    this(new BplusTreeIndexFile(filename, LegacyIndexingTodoListKey.SIZE), new IndexingStatsFile((filename + STATS_EXT)));
  }

  LegacyIndexingTodoListFile(IIndexFile indexFile, IndexingStatsFile statsFile) {
    this.indexFile = indexFile;
    this.statsFile = statsFile;
  }

  // ------------------------------------
  // Impl
  // ------------------------------------

  void close() {
    this.indexFile.close();
    this.statsFile.close();
  }

  /**
   * Clearing deletes both files rather than emptying them.
   */
  void clear() {
    delete();
  }

  boolean delete() {
    // The && short-circuits: if the index file cannot be deleted, the stats file is left in place
    // and false is returned.
    return this.indexFile.delete() && this.statsFile.delete();
  }

  long length() {
    return this.indexFile.length() + this.statsFile.length();
  }

  void addEntry(LegacyIndexingTodoListKey key) throws IOException {
    openIfNeeded();
    // Only the key carries data; the stored value is always 0.
    this.indexFile.set(key.serialize(), 0);
    this.statsFile.incrementNumVersionsToIndex();
  }

  void removeEntry(LegacyIndexingTodoListKey key) throws IOException {
    openIfNeeded();
    // afterVersionIndexed runs whether or not the key was present.
    this.indexFile.removeKey(key.serialize());
    this.statsFile.afterVersionIndexed();
  }

  IndexingStats getIndexingStats() throws IOException {
    openIfNeeded();
    return this.statsFile.getStats();
  }

  void setIndexingStats(IndexingStats stats) throws IOException {
    openIfNeeded();
    this.statsFile.setStats(stats);
  }

  IOIterator<LegacyIndexingTodoListKey> getIterator(FileManifest manifest) throws IOException {
    openIfNeeded();
    return new LegacyIndexingTodoListIterator(this.indexFile.keyIterator(), manifest, this.statsFile);
  }

  // ------------------------------------
  // Internal
  // ------------------------------------

  private boolean isOpen() {
    // Open state is judged by the index file alone.
    return this.indexFile.isOpen();
  }

  private void openIfNeeded() throws IOException {
    if (!isOpen()) {
      this.statsFile.open();
      this.indexFile.open();
    }
  }

  /**
   * Each call locks the manifest, so iteration interleaves safely with other code synchronized on
   * the same manifest. remove updates the stats exactly as removeEntry does.
   */
  private static class LegacyIndexingTodoListIterator implements IOIterator<LegacyIndexingTodoListKey> {
    private final IOIterator<ByteArray> byteArrayIterator;
    private final FileManifest manifest;
    private final IndexingStatsFile statsFile;

    LegacyIndexingTodoListIterator(IOIterator<ByteArray> keyIterator, FileManifest manifest, IndexingStatsFile statsFile) {
      this.byteArrayIterator = keyIterator;
      this.manifest = manifest;
      this.statsFile = statsFile;
    }

    @Override
    public boolean hasNext() throws IOException {
      synchronized (this.manifest) {
        return this.byteArrayIterator.hasNext();
      }
    }

    @Override
    public LegacyIndexingTodoListKey next() throws IOException {
      synchronized (this.manifest) {
        ByteArray keyBytes = this.byteArrayIterator.next();
        return LegacyIndexingTodoListKey.deserialize(keyBytes);
      }
    }

    @Override
    public void remove() throws IOException {
      synchronized (this.manifest) {
        this.byteArrayIterator.remove();
        this.statsFile.afterVersionIndexed();
      }
    }
  }

  @Override
  public String toString() {
    return "LegacyIndexingTodoListFile [indexFile=" + indexFile + ", isOpen=" + isOpen() + "]";
  }

}
