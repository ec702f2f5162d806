/*
 * Declares the operations on a file manifest. They cover its lifecycle (open, close, truncate,
 * clear, delete) and lookup of entries, versions, children, paths and file histories by file id.
 * They also cover iteration, entry counts, compaction, dumping, repair, report generation and
 * saving versions with their histories, plus raw writes at a given position.
 */
package com.renrilin.backup.manifest.file;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.manifest.ArchiveMetadataEntryHandler;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileVersionSetBatch;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.VersionHistory;
import com.renrilin.crypto.CryptoException;
import com.renrilin.io.IOIterator;
import com.renrilin.io.ProgressControl;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.throttle.IThrottlerInstance;
import com.renrilin.utils.SizedMap;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/**
 * Operations on a file manifest.
 */

public interface IFileManifest {

  IFileManifest open() throws IOException;

  void close();

  /**
   * Declared to throw IOException, so callers can turn a closed manifest into an I/O failure
   * before using it.
   */
  void checkOpen() throws IOException;

  void truncate(long size) throws IOException;

  void clear() throws IOException;

  boolean delete();

  long length();

  void saveRemovedEntry(SecureBackupFile sbf) throws IOException;

  boolean removeSecureBackupFile(FileId fileId) throws IOException;

  boolean contains(FileId fileId) throws IOException;

  SecureFileVersion getSecureBackupFileVersion(FileId fileId) throws IOException;

  List<SecureFileVersion> getChildren(FileId fileId) throws IOException;

  /**
   * The caller supplies both a cache of already resolved paths keyed by file id and a list of file
   * ids used while walking up the parents. A missing parent or a bad file id is reported through
   * its own checked exception.
   */
  String getSecureComparePath(SecureBackupFile sbf, SizedMap<FileId, String> cache, List<FileId> pathDeque)
      throws MissingParentException, InvalidFileIdException, IOException;

  FileManifestEntry getEntry(FileId fileId) throws IOException;

  FileHistory getFileHistory(FileId fileId) throws IOException;

  /**
   * Overload that looks up a history through a stored pointer instead of by file id.
   */
  FileHistory getFileHistory(FileHistoryPointer pointer) throws IOException;

  VersionHistory getVersionHistory(FileId fileId) throws IOException;

  boolean isMaintenanceRequiredForIndexing();

  void iterateFileIds(FileIdConsumer callback) throws IOException;

  IOIterator<FileManifestEntry> fileManifestEntryIterator() throws IOException;

  /**
   * The flag chooses whether entries marked removed are also returned.
   */
  IOIterator<FileManifestEntry> fileManifestEntryIterator(boolean includeRemoved) throws IOException;

  int getNumEntries();

  int getNumSavedFiles();

  int calcNumSavedFiles() throws IOException;

  int calcNumEntries() throws IOException;

  void compact(CompactFileManifestRule rule, ProgressControl progressControl) throws IOException;

  /**
   * Same as the two-argument compact, with the extra boolean fl passed through.
   */
  void compact(CompactFileManifestRule rule, ProgressControl pc, boolean fl) throws IOException;

  void dumpFMF(long bp, boolean showAllData, BackupCiphers backupCiphers) throws IOException;

  void dumpFMF(Logger logger, OutputStream fmf, OutputStream fml, BackupCiphers backupCiphers) throws IOException;

  /**
   * Takes a throttler so a long repair can be paced, and returns an int result.
   */
  int repair(IThrottlerInstance throttler) throws IOException;

  long generateReportEntries(ArchiveMetadataEntryHandler handler, BackupCiphers backupCiphers) throws IOException;

  long getDataSize();

  List<FileId> getChildrenFileIds(FileId fileId) throws IOException;

  List<FileId> getChildrenFileIds(FileId fileId, FileVersionSetBatch fileVersionBatch) throws IOException;

  Collection<SecureFileVersion> getFileVersionsBySourcePath(String path, boolean receiveRemovedEntries, BackupCiphers ctxbc,
      FileVersionSetBatch fvsb) throws IOException, CryptoException;

  void initStats(boolean isRebuilding) throws IOException;

  void saveSecureBackupFileVersionAndFileHistory(SecureFileVersion sfv, FileHistory fileHistory) throws IOException;

  /**
   * The two save overloads differ in their last argument: a maintenance flag, or a callback that
   * receives the FileHistory to update.
   */
  boolean saveSecureBackupFileVersionData(SecureFileVersion sfv, VersionData versionData, boolean isMaintenance)
      throws IOException;

  boolean saveSecureBackupFileVersionData(SecureFileVersion sfv, VersionData versionData,
      Consumer<FileHistory> fileHistoryUpdater) throws IOException;

  /**
   * Writes the buffer's bytes to the manifest at appendPos.
   */
  void write(ByteBuffer bb, long appendPos) throws IOException;

  long getPosition(FileId fileId) throws IOException;

  /**
   * Unlike java.util.function.Consumer, apply may throw IOException, so iterateFileIds callbacks
   * can do I/O themselves.
   */
  @FunctionalInterface
  public interface FileIdConsumer {

    void apply(FileId fileId) throws IOException;
  }
}
