/*
 * Splits one block manifest across several subfolders under a root path and presents them as a
 * single data file. Each folder holds one manifest of type T that starts at a given block number.
 * The folders are found on construction and turned into Pointer objects. These are kept in an
 * array sorted by start block, highest first, so index 0 is the folder new records go to, and a
 * lookup picks the first pointer whose start is at or below the wanted block. Writes land in the
 * latest pointer until a record-count, block-number-gap or byte-size limit is hit; then a new
 * folder is started at the incoming block number. Pointers open their manifests lazily and only
 * after open() has set the manager's open flag.
 */
package com.renrilin.backup.manifest.target;

import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.BlockManifestRuntimeException;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.IArchiveFileNames;
import com.renrilin.backup.manifest.IBlockManifest;
import com.renrilin.backup.manifest.IBlockManifestHandler;
import com.renrilin.backup.manifest.IBlockSilo;
import com.renrilin.backup.manifest.block.BlockManifest;
import com.renrilin.backup.save.BackupData;
import com.renrilin.exception.DebugException;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.Control;
import com.renrilin.io.DataFile;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.IDataFile;
import com.renrilin.io.IOUtil;
import com.renrilin.io.ProgressControl;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A BMF doc is composed of several block manifest folders.
 * Each block manifest folder contains  set of objects that implement the {@link IBlockSilo} interface
 * <p/>
 * Allows the ability to split up the block manifest files into manageable chunks based on a configurable file size.
 * <p/>
 * Each manifest directory has name scheme <prefix><19 digit number>.  The <19 digit number> is the first block number
 * stored in that directory.
 */

public final class ManifestSiloManager<T extends IBlockSilo> implements IDataFile {

  private static final Logger log = LoggerFactory.getLogger(ManifestSiloManager.class);

  /**
   * Upper bound on how far an existing record's block number may pass the latest manifest's last
   * block before a new folder is started; see shouldStartAnotherPointer.
   */
  private static final int MAX_BLOCK_NUMBER_GAP = 10000;
  /**
   * Written as a tag file name into newly created folders by Pointer.tagFolder, which skips ids
   * that are not positive.
   */
  private final long id;
  private final String prefix;
  private final int prefixLen;
  /**
   * Regex used by the folder filter: the prefix followed by exactly 19 digits, which initPointers
   * parses back into the folder's start block.
   */
  private final String folderPattern;
  private final IManifestSource<T> manifestSource;
  /**
   * Byte budget per folder: a BackupData record goes to a new folder when the manifest size
   * reported by the source plus the record's backup length would exceed it.
   */
  private long maxBlockDataFileSize = 4242538496L;
  private final File manifestPath;
  /**
   * Null until setModifiedHandler is called, so pointers built by the constructor start with a
   * null handler and get the real one only when setModifiedHandler walks the array.
   */
  private IBlockManifestHandler handler;

  /**
   * Sorted by start block number in descending order; always replaced as a whole under
   * pointerMonitor rather than edited in place.
   */
  private Pointer[] pointers;
  private final Object pointerMonitor = new Object();

  /**
   * Read by Pointer.open, so no manifest is opened before open() has run or after close() clears
   * it.
   */
  private boolean open;
  private final FileUtilityService fileUtilityService = new FileUtilityService();

  /**
   * Builds the pointer list at once, creating and tagging a first folder at block 0 when the root
   * holds no valid folders, but opens nothing.
   */
  public ManifestSiloManager(String manifestPath, long id, IManifestSource<T> manifestSource) {
    this.id = id;
    this.manifestPath = fileUtilityService.newFile(manifestPath);
    this.manifestSource = manifestSource;
    prefix = IArchiveFileNames.MULTI_FOLDER_PREFIX;
    prefixLen = prefix.length();
    folderPattern = prefix + "\\d{19}";

    initPointers();
  }

  void setMaxBlockDataFileSize(long maxBlockSiloSize) {
    // Rejects zero and negative limits; shouldStartAnotherPointer compares sizes against this
    // value.
    if (maxBlockSiloSize < 1) {
      throw new BlockManifestRuntimeException(
          "BMF: Maximum block data file size must be greater than 0. maxBlockDataFileSize={}, manifestSiloManager={}",
          maxBlockSiloSize, this);
    }
    this.maxBlockDataFileSize = maxBlockSiloSize;
  }

  long getMaxBlockDataFileSize() {
    return maxBlockDataFileSize;
  }

  /**
   * Rebuilds the pointer array from disk. getValidFolders deletes folders the source rejects, and
   * each remaining folder's name suffix is parsed as its start block. A folder whose suffix does
   * not parse as a long is logged and skipped but left on disk. Existing pointers are not closed
   * here, so reloadPointers closes them first.
   */
  private synchronized void initPointers() {
    List<Pointer> list = new ArrayList<Pointer>();
    List<File> folders = getValidFolders();
    if (folders.size() > 0) {
      for (File folder : folders) {
        final String name = folder.getName();
        try {
          long blockNumber = Long.valueOf(name.substring(prefixLen));
          Pointer pointer = newPointer(blockNumber, folder.getPath());
          list.add(pointer);
        } catch (NumberFormatException e) {
          log.warn("Invalid block number for  folder {}, e={}, {}", folder, e.toString(),
              this);
        }
      }
    } else {
      // no folders yet, so start with a single pointer at block 0
      String folder = makeFolder(0);
      Pointer firstPointer = newPointer(0, folder);
      firstPointer.tagFolder(id);
      list.add(firstPointer);
    }
    setPointersArray(list);
  }

  /**
   * Returns a snapshot so callers can loop without holding pointerMonitor while appendPointer or
   * removePointer replace the array.
   */
  Pointer[] getCopyOfPointers() {
    synchronized (pointerMonitor) {
      Pointer[] copy = new ManifestSiloManager.Pointer[pointers.length];
      System.arraycopy(pointers, 0, copy, 0, pointers.length);
      return copy;
    }
  }

  /**
   * Opening is a no-op for each pointer while the manager is closed, so the returned pointers are
   * open only after open() has run.
   */
  public Pointer[] getOpenCopyOfPointers() throws IOException {
    Pointer[] copy = getCopyOfPointers();
    for (Pointer pointer : copy) {
      pointer.open();
    }
    return copy;
  }

  /**
   * Every manifest gets the current handler when it is created; during construction that handler
   * is still null.
   */
  private Pointer newPointer(long blockNumber, String path) {
    T manifest = manifestSource.newManifest(path, blockNumber);
    manifest.setModifiedHandler(handler);
    return new Pointer(path, blockNumber, manifest);
  }

  private void setPointersArray(List<Pointer> list) {
    synchronized (pointerMonitor) {
      // Reversing Pointer.compareTo puts the highest start block at index 0, which
      // getOpenLatestPointer and getOpenPointer rely on.
      Collections.sort(list, Collections.reverseOrder());
      pointers = list.toArray(new ManifestSiloManager.Pointer[list.size()]);
    }
  }

  /**
   * Copies into a new list and re-sorts, so the new pointer lands in its block-number position
   * even when it does not have the highest start.
   */
  private void appendPointer(Pointer newPointer) {
    synchronized (pointerMonitor) {
      List<Pointer> list = new ArrayList<Pointer>(pointers.length + 1);
      for (int i = 0; i < pointers.length; i++) {
        list.add(pointers[i]);
      }
      list.add(newPointer);
      setPointersArray(list);
    }
  }

  /**
   * Matches by start block number rather than by identity, so every pointer with the same start is
   * dropped.
   */
  private void removePointer(final Pointer pointerToRemove) {
    synchronized (pointerMonitor) {
      List<Pointer> list = new ArrayList<Pointer>(pointers.length - 1);
      for (int i = 0; i < pointers.length; i++) {
        Pointer pointer = pointers[i];
        if (pointer.blockNumber != pointerToRemove.blockNumber) {
          list.add(pointer);
        }
      }
      setPointersArray(list);
    }
  }

  /**
   * Any matching folder that manifestSource.isFolderValid rejects is deleted with all its
   * contents. listFiles returns null when the root is missing or unreadable; that gives an empty
   * list, and initPointers then creates a fresh block 0 folder.
   */
  private List<File> getValidFolders() {
    List<File> validFolders = new ArrayList<File>();
    File[] folders = this.manifestPath.listFiles(new FolderFilter());

    if (folders != null && folders.length > 0) {
      for (int i = 0; i < folders.length; i++) {
        File folder = folders[i];
        if (manifestSource.isFolderValid(folder)) {
          validFolders.add(folder);
        } else {
          log.warn("Missing file(s) in folder! Removing folder! {}, {}", folder, this);
          fileUtilityService.deleteAll(folder);
        }
      }
    }
    return validFolders;
  }

  /**
   * Creates the folder, tags it, publishes the pointer into the sorted array and then opens it, so
   * the next getOpenLatestPointer call returns this pointer.
   */
  private void startAnotherBlockManifest(long startingBlockNumber) throws IOException {
    String folder = makeFolder(startingBlockNumber);
    log.info("Starting another block manifest. {}; {}", folder, this);
    Pointer newPointer = newPointer(startingBlockNumber, folder);
    newPointer.blockManifest.setModifiedHandler(handler);
    newPointer.tagFolder(id);
    appendPointer(newPointer);
    newPointer.open();
  }

  /**
   * Deletes the pointer's files before taking it out of the array. If that leaves no pointers, the
   * array is rebuilt from disk, creating a block 0 folder when none remain, and the manager is
   * opened again.
   */
  private void removeBlockManifest(final Pointer pointer) throws IOException {
    pointer.delete();
    removePointer(pointer);
    if (getNumberOfPointers() == 0) {
      initPointers();
      open();
    }
  }

  /**
   * Reads index 0 under the monitor but opens it outside, so the monitor is not held during file
   * IO.
   */
  private Pointer getOpenLatestPointer() throws IOException {
    Pointer result;
    synchronized (pointerMonitor) {
      int len = pointers.length;
      result = len > 0 ? pointers[0] : null;
    }
    if (result != null) {
      result.open();
    }
    return result;
  }

  /**
   * For callers that write or number blocks, where a missing latest folder is an error rather than
   * a null result.
   */
  private Pointer getOpenLatestPointerWithNullCheck() throws IOException {
    Pointer pointer = getOpenLatestPointer();
    if (pointer == null) {
      throw new BlockManifestRuntimeException(
          "BMF: Latest pointer is NULL. manifestSiloManager={}", this);
    }
    return pointer;
  }

  /**
   * Walks from the highest start down and takes the first pointer whose start is at or below
   * blockNumber. Example: with starts 20000, 5000 and 0, blockNumber 7000 gives the 5000 pointer,
   * while a negative number matches none and yields null. Finding a covering pointer does not mean
   * the block exists in it.
   */
  public Pointer getOpenPointer(long blockNumber) throws IOException {
    Pointer result = null;
    synchronized (pointerMonitor) {
      for (int i = 0; i < pointers.length; i++) {
        Pointer pointer = pointers[i];
        if (blockNumber >= pointer.blockNumber) {
          result = pointer;
          break;
        }
      }
    }
    if (result != null) {
      result.open();
    }
    return result;
  }

  /**
   * Closes every pointer, rereads the folders from disk and reopens. close() clears the open flag
   * first, so open() runs its checks again instead of returning early.
   */
  private synchronized void reloadPointers() throws IOException {
    close();
    initPointers();
    open();
  }

  /**
   * Stores the handler for pointers created later and pushes it to the manifests of all current
   * pointers.
   */
  public void setModifiedHandler(IBlockManifestHandler handler) {
    this.handler = handler;
    Pointer[] pointers = getCopyOfPointers();
    for (int i = 0; i < pointers.length; i++) {
      Pointer pointer = pointers[i];
      pointer.blockManifest.setModifiedHandler(handler);
    }
  }

  /**
   * Returns at once if already open. If a pointer's folder has gone from disk, the array is
   * rebuilt from disk once and checked again; a second miss propagates the FileNotFoundException
   * and leaves the manager closed.
   */
  public synchronized IDataFile open() throws IOException {
    if (open) {
      return this;
    }

    try {
      verifyPointersExist();
    } catch (FileNotFoundException e) {
      log.warn("Re-initializing pointers; {}; {}", e.getMessage(), this);
      initPointers();
      verifyPointersExist();
    }
    open = true;
    return this;
  }

  /**
   * Checks only that each folder path exists, not the files inside it.
   */
  private void verifyPointersExist() throws FileNotFoundException {
    synchronized (pointerMonitor) {
      for (Pointer ptr : pointers) {
        if (!fileUtilityService.newFile(ptr.folder).exists()) {
          throw new FileNotFoundException("Missing file: " + ptr.folder);
        }
      }
    }
  }

  /**
   * Clears the flag before closing the pointers, so later Pointer.open calls do nothing until
   * open() runs again; then drops the source's cache.
   */
  public void close() {
    open = false;
    Pointer[] copy = getCopyOfPointers();
    for (int i = 0; i < copy.length; i++) {
      Pointer pointer = copy[i];
      pointer.close();
    }
    manifestSource.resetCache();
  }

  /**
   * Checks only the latest pointer; an IOException while opening it is rethrown as
   * DataFileClosedException.
   */
  public void checkOpen() throws DataFileClosedException {
    try {
      Pointer latestPointer = getOpenLatestPointer();
      if (latestPointer != null) {
        latestPointer.blockManifest.checkOpen();
      }
    } catch (IOException e) {
      throw new DataFileClosedException("IOException during checkOpen()! " + e + ", " + this);
    }
  }

  /**
   * Deletes every folder, drops cached state, then reloads. When every folder was removed,
   * initPointers creates a fresh block 0 folder and the manager ends empty and open.
   */
  public synchronized void clear() throws IOException {
    delete();
    manifestSource.resetCache();
    reloadPointers();
  }

  public synchronized boolean delete() {
    return deletePointers();
  }

  /**
   * Deletes files only; the array still lists the deleted folders until initPointers runs. The
   * delete call comes first in the expression, so one failure does not skip the remaining
   * pointers.
   */
  boolean deletePointers() {
    boolean ok = true;
    synchronized (pointerMonitor) {
      for (int i = 0; i < pointers.length; i++) {
        Pointer pointer = pointers[i];
        ok = pointer.delete() && ok;
      }
    }
    return ok;
  }

  /**
   * True only if every manifest reports that it exists; an empty array yields true.
   */
  public boolean exists() {
    boolean exists = true;
    Pointer[] pointers = getCopyOfPointers();
    for (int i = 0; i < pointers.length; i++) {
      Pointer pointer = pointers[i];
      exists = exists && pointer.blockManifest.exists();
    }
    return exists;
  }

  public File getPath() {
    return manifestPath;
  }

  /**
   * Resets each manifest after opening it; while the manager is closed, the opening step does
   * nothing.
   */
  public synchronized void reset() throws IOException {
    Pointer[] pointers = getOpenCopyOfPointers();
    for (int i = 0; i < pointers.length; i++) {
      Pointer pointer = pointers[i];
      pointer.blockManifest.reset();
    }
  }

  /**
   * Sums the lengths of all manifests, whether opened or not.
   */
  @Override
  public long length() {
    long length = 0;
    Pointer[] pointers = getCopyOfPointers();
    for (int i = 0; i < pointers.length; i++) {
      Pointer pointer = pointers[i];
      length += pointer.blockManifest.length();
    }
    return length;
  }

  public boolean canWrite() {
    boolean canWrite = true;
    Pointer[] pointers = getCopyOfPointers();
    for (int i = 0; i < pointers.length; i++) {
      Pointer pointer = pointers[i];
      canWrite = canWrite && pointer.blockManifest.canWrite();
    }
    return canWrite;
  }

  /**
   * Truncates this number of records from the end of the file.
   */
  public synchronized void truncateRecords(long numberToRemove) throws IOException {
    // Walks from the latest folder backwards. Each manifest is passed the count still left to
    // remove, and its full original record count is then counted as removed. Example: folders
    // starting at 20000 with 3 records and at 0 with 10, removing 5. The 20000 manifest is asked
    // for 5 and, once empty, is deleted, so numRemoved is 3. The 0 manifest is asked for 2,
    // numRemoved reaches 13 and the loop stops.
    long numRemoved = 0;
    Pointer[] copy = getOpenCopyOfPointers();
    for (int i = 0; i < copy.length; i++) {
      Pointer pointer = copy[i];
      final long numRecords = pointer.blockManifest.getNumRecords();
      final long numToRemoveInThisFile = numberToRemove - numRemoved;
      pointer.blockManifest.truncateRecords(numToRemoveInThisFile);
      // The block 0 folder is kept even when emptied, so truncation never deletes the first
      // folder.
      if (pointer.blockNumber > 0 && pointer.blockManifest.getNumRecords() == 0) {
        removeBlockManifest(pointer);
      }
      numRemoved += numRecords;
      if (numRemoved >= numberToRemove) {
        break;
      }
    }

  }

  /**
   * Truncate and leave the records up to and including the blockNumber
   */
  public synchronized void truncateAfterBlockNumber(long blockNumber) throws IOException {
    // Pointers starting after blockNumber are deleted whole, the one holding blockNumber is cut
    // back to it, and lower pointers are untouched.
    final Pointer[] pointers = getOpenCopyOfPointers();
    for (int i = 0; i < pointers.length; i++) {
      final Pointer pointer = pointers[i];
      if (pointer.blockNumber > blockNumber) {
        removeBlockManifest(pointer);
      } else if (pointer.blockManifest.containsBlock(blockNumber)) {
        pointer.blockManifest.truncateAfterBlockNumber(blockNumber);
      }
    }
  }

  /**
   * Uses the covering pointer; logs a warning and returns false when no pointer covers the number.
   */
  public synchronized boolean containsBlock(long blockNumber) throws IOException {
    Pointer pointer = getOpenPointer(blockNumber);
    if (pointer != null) {
      return pointer.blockManifest.containsBlock(blockNumber);
    }
    logNullPointer("containsBlock(): blockNumber=" + blockNumber);
    return false;
  }

  public synchronized byte[] generateChecksum() throws IOException {
    MD5Digest md5 = new MD5Digest();
    populateChecksum(md5);
    return md5.digest().array();
  }

  /**
   * Feeds manifests from the end of the array, lowest start block first, so the digest follows
   * ascending block order despite the array's descending sort.
   */
  void populateChecksum(MD5Digest md5) throws IOException {
    Pointer[] pointers = getOpenCopyOfPointers();
    for (int i = pointers.length - 1; i >= 0; i--) {
      Pointer pointer = pointers[i];
      pointer.blockManifest.populateChecksum(md5);
    }
  }

  public void dumpBMF(long timestamp) throws IOException {
    Pointer[] pointers = getOpenCopyOfPointers();
    for (int i = 0; i < pointers.length; i++) {
      Pointer pointer = pointers[i];
      pointer.blockManifest.dumpBMF(timestamp);
    }
  }

  public void dumpBMF(String ext) throws IOException {
    Pointer[] pointers = getOpenCopyOfPointers();
    for (int i = 0; i < pointers.length; i++) {
      Pointer pointer = pointers[i];
      pointer.blockManifest.dumpBMF(ext);
    }
  }

  /**
   * Writes only the latest pointer's header.
   */
  public void dumpHeader(Logger log, OutputStream out) throws IOException {
    Pointer pointer = getOpenLatestPointer();
    if (pointer != null) {
      pointer.blockManifest.dumpHeader(log, out);
    }
  }

  /**
   * The new number comes from the latest manifest and is set on the record before the folder
   * limits are checked; the number finally stored is returned.
   */
  public synchronized long addBlockRecord(BlockRecord blockRecord) throws IOException {
    // -5 means no block number has been assigned yet
    if (blockRecord.getBlockNumber() == -5L) {
      blockRecord.setBlockNumber(getNewBlockNum());
    }
    return addBlockRecord(blockRecord, false);
  }

  public synchronized void addExistingBlockRecord(BlockRecord blockRecord) throws IOException {
    addBlockRecord(blockRecord, true);
  }

  /**
   * The record must not come before the latest folder's start, since records only go into the
   * latest folder. If a limit is hit, a folder starting at the record's block number is created.
   * The public entry point is then called again; it finds that folder as the latest pointer and
   * stores the record there. A record that already carries a number is not renumbered on that
   * second pass.
   */
  private synchronized long addBlockRecord(BlockRecord blockRecord, boolean existing)
      throws IOException {
    Pointer pointer = getOpenLatestPointerWithNullCheck();

    if (blockRecord.getBlockNumber() < pointer.blockNumber) {
      throw new BlockManifestRuntimeException(
          "BMF: Invalid block number. Block number is smaller than latest block archive. blockRecord={}, "
              + "pointer={}, manifestSiloManager={}", blockRecord, pointer, this);
    }

    if (shouldStartAnotherPointer(pointer, blockRecord, existing)) {
      startAnotherBlockManifest(blockRecord.getBlockNumber());
      if (existing) {
        addExistingBlockRecord(blockRecord);
      } else {
        addBlockRecord(blockRecord);
      }
    } else {
      if (existing) {
        pointer.blockManifest.addExistingBlockRecord(blockRecord);
      } else {
        pointer.blockManifest.addBlockRecord(blockRecord);
      }
    }
    // we want to return the block number that we've assigned the record
    return blockRecord.getBlockNumber();

  }

  /**
   * For existing records the test is the block-number gap: a last block of 100 and a record at
   * 10101 give a gap of 10001, over 10000, so a new folder is started. For new records the test is
   * the manifest's record count against BlockManifest.MAX_NUMBER_OF_RECORDS. Only if neither
   * triggers does the byte check run, and only when the source reports a size and the record is
   * BackupData.
   */
  boolean shouldStartAnotherPointer(Pointer pointer, BlockRecord blockRecord, boolean existing)
      throws IOException {
    long blockNumber;
    boolean reachedLimit;
    if (existing) {
      blockNumber = blockRecord.getBlockNumber();
      long lastBlockNumber = pointer.blockManifest.getLastBlockNum();
      long gap = blockNumber - lastBlockNumber;
      // put a cap on how much of a range we are going to allocate for each bma (pointer)
      reachedLimit = gap > MAX_BLOCK_NUMBER_GAP;
      if (reachedLimit) {
        log.info(
            "MAX GAP REACHED. Starting another BMF. blockNumber={}, lastBlockNumber={}, gap={}, "
                + "pointer={}, blockRecord={}, {}", blockNumber, lastBlockNumber, gap,
            pointer, blockRecord, this);
      }
    } else {
      reachedLimit = pointer.blockManifest.getNumRecords() >= BlockManifest.MAX_NUMBER_OF_RECORDS;
      if (reachedLimit) {
        log.info(
            "Max number of BMF records reached. Starting another BMF. pointer={}, blockRecord={}, {}",
            pointer, blockRecord, this);
      }
    }
    if (!reachedLimit) {
      Long manifestSize = manifestSource.getManifestSize(pointer.blockManifest);
      if (manifestSize != null && blockRecord instanceof BackupData) {
        BackupData backupData = (BackupData) blockRecord;
        // Example with a 100 byte limit: a size of 80 plus a 30 byte record gives 110, so a new
        // folder is started; a 120 byte record exceeds the limit alone and throws, since no folder
        // could hold it.
        reachedLimit = manifestSize + backupData.getBackupLength() > maxBlockDataFileSize;
        if (reachedLimit && backupData.getBackupLength() > maxBlockDataFileSize) {
          throw new BlockManifestRuntimeException(
              "BMF: Backup data length may not be greater than max block data length."
                  + " backupData={}, manifestSiloManager={}", backupData, this);
        }
      }
    }
    return reachedLimit;
  }

  /**
   * Looks up in the covering pointer; returns null with a warning when none covers the number.
   */
  public BlockRecord getBlockRecordIndex(long blockNumber) throws IOException {
    Pointer pointer = getOpenPointer(blockNumber);
    if (pointer != null) {
      return pointer.blockManifest.getBlockRecordIndex(blockNumber);
    }
    logNullPointer("getBlockRecordIndex(): blockNumber=" + blockNumber);
    return null;
  }

  public synchronized BlockRecord getBlockRecord(long blockNumber) throws IOException {
    Pointer pointer = getOpenPointer(blockNumber);
    if (pointer != null) {
      return pointer.blockManifest.getBlockRecord(blockNumber);
    }
    logNullPointer("getBlockRecord(): blockNumber=" + blockNumber);
    return null;
  }

  /**
   * Retrieves the block record from the BMF only.
   *
   * @param blockNumber - the block number to find.
   * @return BlockRecord from the BMF, or null if no pointer holds the block number.
   * @throws IOException - if the file is not found or other IO problems.
   */
  public synchronized BlockRecord getBlockRecordFromOnlyBMF(long blockNumber) throws IOException {
    Pointer pointer = getOpenPointer(blockNumber);
    if (pointer != null) {
      return pointer.blockManifest.getBlockRecordFromOnlyBMF(blockNumber);
    }
    logNullPointer("getBlockRecord(): blockNumber=" + blockNumber);
    return null;
  }


  /**
   * Counts records across folders in ascending start order to map a global zero-based index to a
   * folder and a local index. Example: folders with 10 and 5 records and index 12. Since 12 is not
   * below 10, start becomes 10; 12 is below 15, so the result is local index 2 in the second
   * folder. An index at or past the total throws. The monitor stays held while pointers are
   * opened.
   */
  public RecordLocator findRecordNumber(long overallRecordNum) throws IOException {
    long start = 0;
    synchronized (pointerMonitor) {
      for (int i = pointers.length - 1; i >= 0; i--) {
        Pointer pointer = pointers[i];
        pointer.open();
        long numRecords = pointer.blockManifest.getNumRecords();
        if (overallRecordNum < start + numRecords) {
          long recordNum = overallRecordNum - start;
          return new RecordLocator(pointer, recordNum);
        }
        start += numRecords;
      }
    }
    throw new BlockManifestRuntimeException(
        "BMF: Failed to locate record num. overallRecordNum={}", overallRecordNum);
  }

  public synchronized BlockRecord getBlockRecordForRecordNum(long overallRecordNum)
      throws IOException {
    RecordLocator recordLocator = findRecordNumber(overallRecordNum);
    return recordLocator.pointer.blockManifest
        .getBlockRecordForRecordNum(recordLocator.recordNumberInPointer);
  }

  /**
   * Result of findRecordNumber: the folder and the zero-based record index within its manifest.
   */
  public final class RecordLocator {

    public final Pointer pointer;
    public final long recordNumberInPointer;

    public RecordLocator(Pointer pointer, long recordNumberInPointer) {
      this.pointer = pointer;
      this.recordNumberInPointer = recordNumberInPointer;
    }

  }

  public synchronized long getLastBlockNum() throws IOException {
    Pointer pointer = getOpenLatestPointerWithNullCheck();
    return pointer.blockManifest.getLastBlockNum();
  }

  public synchronized long getNextBlockNum() throws IOException {
    Pointer pointer = getOpenLatestPointerWithNullCheck();
    return pointer.blockManifest.getNextBlockNum();
  }

  /**
   * Resets the new block number of the latest pointer.
   *
   * @throws IOException IOException
   */
  public void resetNewBlockNumber() throws IOException {
    Pointer pointer = getOpenLatestPointerWithNullCheck();
    pointer.blockManifest.resetNewBlockNumber();
  }

  /**
   * Numbers come only from the latest folder, which is where addBlockRecord places new records.
   */
  public synchronized long getNewBlockNum() throws IOException {
    Pointer pointer = getOpenLatestPointerWithNullCheck();
    return pointer.blockManifest.getNewBlockNum();
  }

  public synchronized long getNumRecords() throws IOException {
    return _getNumRecords();
  }

  /**
   * Holds pointerMonitor across the opens, so the sum is taken over a single array.
   */
  private long _getNumRecords() throws IOException {
    long numRecords = 0;
    synchronized (pointerMonitor) {
      for (int i = 0; i < pointers.length; i++) {
        Pointer pointer = pointers[i];
        pointer.open();
        numRecords += pointer.blockManifest.getNumRecords();
      }
    }
    return numRecords;
  }

  public synchronized long getNumSlots() throws IOException {
    long numSlots = 0;
    synchronized (pointerMonitor) {
      for (int i = 0; i < pointers.length; i++) {
        Pointer pointer = pointers[i];
        pointer.open();
        numSlots += pointer.blockManifest.getNumSlots();
      }
    }
    return numSlots;
  }

  /**
   * @return total number of records that are not to be removed in all files.
   * @throws IOException IOException
   */
  public synchronized long getNumberOfNonRemovedRecords() throws IOException {
    long total = 0;
    Pointer[] pointers = getOpenCopyOfPointers();
    for (int i = 0; i < pointers.length; i++) {
      Pointer pointer = pointers[i];
      total += pointer.blockManifest.getNumberOfNonRemovedRecords();
    }
    return total;
  }

  public synchronized boolean removeBlock(long blockNumber) throws IOException {
    Pointer pointer = getOpenPointer(blockNumber);
    if (pointer != null) {
      return pointer.blockManifest.removeBlock(blockNumber);
    }
    logNullPointer("removeBlock(): blockNumber=" + blockNumber);
    return false;
  }

  /**
   * Maps the global record index to a folder with findRecordNumber, which throws when the index is
   * out of range.
   */
  public synchronized boolean removeBlockForRecordNumber(long overallRecordNum) throws IOException {
    RecordLocator recordLocator = findRecordNumber(overallRecordNum);
    return recordLocator.pointer.blockManifest
        .removeBlockForRecordNumber(recordLocator.recordNumberInPointer);
  }

  /**
   * Runs each manifest's own verification, then verifyPointers to fix overlaps between folders;
   * the returned count adds both.
   */
  public synchronized long verify(boolean deep, ProgressControl control) throws IOException {
    log.info("MBA: ===== Verifying blocks...{}", this);
    Stopwatch st = new Stopwatch();
    long numRemoved = 0;
    Pointer[] pointers = getOpenCopyOfPointers();
    for (int i = 0; i < pointers.length; i++) {
      Pointer pointer = pointers[i];
      numRemoved += pointer.blockManifest.verify(deep, control);
    }
    long numTruncated = verifyPointers(control);
    numRemoved += numTruncated;
    log.info("MBA: ===== DONE verifying blocks - time(ms)={}, numRemoved={}, {}", st.stop(),
        numRemoved, this);
    return numRemoved;
  }

  /**
   * Walks from the highest start down, where previous is the folder above the current one. The
   * current folder's start plus its record count must not pass previous's start, and any excess is
   * truncated from its end. Example: previous starts at 5000 and the current starts at 0 with 5003
   * records, so diff is 3 and 3 records are cut. control.check() runs once per folder, before its
   * check.
   */
  public synchronized long verifyPointers(Control control) throws IOException {
    log.info("MBA: ===== Verifying pointers...{}", this);
    Stopwatch st = new Stopwatch();
    long numTruncated = 0;
    Pointer previous = null;
    Pointer[] pointers = getOpenCopyOfPointers();
    for (int i = 0; i < pointers.length; i++) {
      if (control != null) {
        control.check();
      }
      Pointer pointer = pointers[i];

      if (previous != null) {
        long numRecords = pointer.blockManifest.getNumRecords();
        long diff = pointer.blockNumber + numRecords - previous.blockNumber;
        if (diff > 0) {
          DebugException d = new DebugException(
              "verifyPointers(): Invalid number of records in pointer!  Truncating diff=" + diff
                  + ", pointer=" + pointer + ", previous=" + previous + ", " + this);
          log.warn(d.getMessage(), d);
          pointer.blockManifest.truncateRecords(diff);
          numTruncated += diff;
        }
      }
      previous = pointer;
    }

    log.info("MBA: ===== DONE verifying pointers - time(ms)={}, numTruncated={}, {}", st.stop(),
        numTruncated, this);

    if (numTruncated > 0) {
      logPointers();
    }

    return numTruncated;
  }

  /**
   * Only logs when no folder covers the block.
   */
  public synchronized void markAsKeep(long blockNumber, byte keepState) throws IOException {
    Pointer pointer = getOpenPointer(blockNumber);
    if (pointer != null) {
      pointer.blockManifest.markAsKeep(blockNumber, keepState);
    } else {
      logNullPointer("markAsInUse(): blockNumber=" + blockNumber);
    }
  }

  /**
   * Removes the reduction blocks that the given function allows to be removed.
   *
   * @param canRemoveReductionBlockFn if the block can be removed.
   * @param control                   progress control passed to each manifest.
   * @return num reduction blocks removed.
   * @throws IOException IOException
   */
  public synchronized long removeReductionBlocks(IBlockManifest.ICanRemoveReductionBlockFn canRemoveReductionBlockFn,
      ProgressControl control) throws IOException {

    log.info("MBA: ===== Removing reduction blocks... {}, {}", canRemoveReductionBlockFn.toString(),
        this);

    Stopwatch st = new Stopwatch();
    long numRemoved = 0;
    // Each manifest applies the function itself, and the result is the sum of their counts.
    Pointer[] pointers = getOpenCopyOfPointers();
    for (int i = 0; i < pointers.length; i++) {
      Pointer pointer = pointers[i];
      numRemoved += pointer.blockManifest.removeReductionBlocks(canRemoveReductionBlockFn, control);
    }
    log.info("MBA: ===== DONE removing reduction blocks - time(ms)={}, numRemoved={}, {}, {}",
        st.stop(), numRemoved, canRemoveReductionBlockFn, this);

    return numRemoved;
  }

  /**
   * Builds the path under the root, creates the directory and confirms it exists as a directory;
   * any other outcome throws, so callers never get a missing path.
   */
  private String makeFolder(long blockNumber) {
    String path = getManifestPath(ManifestSiloFolderName.getFolderName(prefix, blockNumber));
    File dir = fileUtilityService.newFile(path);
    fileUtilityService.mkdir(dir);
    if (dir.exists() && dir.isDirectory()) {
      return path;
    } else {
      throw new BlockManifestRuntimeException("BMF-ERROR: Failed to make block archive directory! " +
          dir + ", exists=" + dir.exists() + ", isDir=" + dir.isDirectory() + ", " + this);
    }
  }

  /**
   * Joins with a forward slash, which getPointerFolder relies on when it takes the part after the
   * last slash.
   */
  String getManifestPath(String path) {
    return this.manifestPath + "/" + path;
  }

  public void logNullPointer(String msg) {
    log.warn("Pointer is NULL! {}; {}", msg, this);
  }

  public int getNumberOfPointers() {
    synchronized (pointerMonitor) {
      return pointers.length;
    }
  }

  public void logPointers() {
    synchronized (pointerMonitor) {
      log.info("== POINTERS == : {}", this);
      for (int i = 0; i < pointers.length; i++) {
        Pointer pointer = pointers[i];
        log.info("{}", pointer);
      }
    }
  }

  /**
   * One folder and its manifest. blockNumber is the first block number the folder holds and
   * decides the sort order. pointerOpen tracks whether this pointer has opened the manifest,
   * separately from the manager's open flag.
   */
  public class Pointer implements Comparable<Pointer> {

    public final String folder;
    public final long blockNumber;
    public final T blockManifest;

    boolean pointerOpen;
    protected FileUtilityService fileUtilityService = new FileUtilityService();

    Pointer(String folder, long blockNumber, T blockManifest) {
      this.folder = folder;
      this.blockNumber = blockNumber;
      this.blockManifest = blockManifest;
    }

    /**
     * Opens only when the manager is open and this pointer is not yet open; repeated calls do
     * nothing.
     */
    private void open() throws IOException {
      if (open && !pointerOpen) {
        DataFile.open(blockManifest);
        pointerOpen = true;
      }
    }

    private void close() {
      if (pointerOpen) {
        pointerOpen = false;
        DataFile.close(blockManifest);
      } else {
        if (log.isTraceEnabled()) {
          log.trace("Pointer already closed. {}", this);
        }
      }
    }

    /**
     * Closes first, so the manifest is not open while its files are removed. The folder itself is
     * removed only if it is empty after the manifest deletes its files; a folder that still holds
     * other files is kept without changing the result.
     */
    private boolean delete() {
      close();
      boolean deleted = blockManifest.delete();
      File rem = fileUtilityService.newFile(folder);
      if (rem.exists() && fileUtilityService.isEmptyDirectory(rem)) {
        deleted = rem.delete() && deleted;
      }
      return deleted;
    }

    /**
     * Writes a file named after the id into the folder, containing the folder name. Does nothing unless id is positive.
     *
     * @param id the id used as the tag file name.
     */
    private void tagFolder(long id) {
      // Skips the write when the target path is a symbolic link. Any failure is logged and
      // swallowed, so tagging never stops folder creation, and the stream is closed in finally
      // whether or not the write ran.
      if (id > 0) {
        String idPath = this.folder + "/" + id;
        FileOutputStream out = null;
        try {
          if (!Files.isSymbolicLink(Paths.get(idPath))) {
            out = fileUtilityService.newFileOutputStream(idPath);
            String str = ManifestSiloFolderName.getFolderName(prefix, this.blockNumber);
            out.write(str.getBytes());
          } else {
            log.warn("Failed to tag block folder! Path is not valid.  idPath={}", idPath);
          }
        } catch (Exception e) {
          log.warn("Failed to tag block folder! idPath={}", idPath);
        } finally {
          IOUtil.close(out);
        }
      }
    }

    /**
     * Compares instead of subtracting, so block numbers far apart cannot overflow the int result.
     */
    public int compareTo(Pointer another) {
      long thisVal = this.blockNumber;
      long anotherVal = another.blockNumber;
      return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
    }

    public String toString() {
      StringBuilder buffer = new StringBuilder();
      buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
      buffer.append("blockNumber = ").append(blockNumber);
      buffer.append(", pointerOpen = ").append(pointerOpen);
      buffer.append(", blockManifest = ").append(blockManifest);
      buffer.append("]");
      return buffer.toString();
    }
  }

  /**
   * Accepts only directories whose full name matches folderPattern, so other entries neither
   * become pointers nor get deleted by getValidFolders.
   */
  private final class FolderFilter implements FileFilter {

    public boolean accept(File pathname) {
      String name = pathname.getName();
      return pathname.isDirectory() && name.matches(folderPattern);
    }
  }

  public String toString() {
    StringBuilder buffer = new StringBuilder();
    buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
    buffer.append("manifestPath = ").append(manifestPath);
    buffer.append(", open = ").append(open);
    if (pointers != null) {
      buffer.append(", #pointers = ").append(pointers.length);
    }
    buffer.append("]");
    return buffer.toString();
  }

  public long getId() {
    return id;
  }

  /**
   * Supplies the per-folder manifests and the rules for them. newManifest builds the manifest for
   * a folder path and start block, and isFolderValid decides whether a found folder is kept or
   * deleted. A null from getManifestSize skips the byte-size check, and resetCache is called on
   * close and clear.
   */
  public interface IManifestSource<T extends IBlockSilo> {

    void resetCache();

    T newManifest(String path, long blockNumber);

    boolean isFolderValid(File folder);

    Long getManifestSize(T manifest) throws IOException;
  }

  /**
   * True only if every manifest is locked; an empty array gives true.
   */
  @Override
  public boolean isLocked() {
    for (Pointer p : getCopyOfPointers()) {
      if (!p.blockManifest.isLocked()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Searches the field directly, latest folder first, and acts on the first manifest that contains
   * the block. Because of the short-circuit &&, the record is removed only after the block data
   * was deleted successfully.
   */
  public boolean deleteBlock(Long blockNumber, BackupBlock backupBlock) throws IOException {
    for (Pointer p : pointers) {
      if (p.blockManifest.containsBlock(blockNumber)) {
        return ((BlockArchive) p.blockManifest).deleteBlockData(blockNumber, backupBlock) &&
            ((BlockArchive) p.blockManifest).removeBlock(blockNumber);
      }
    }
    return false;
  }

  /**
   * Corrupt the block data in the silos, but leave the values in the metadata.
   */
  public boolean corruptBlock(Long blockNumber, BackupBlock backupBlock) throws IOException {
    // Acts on the first folder, from the latest down, whose manifest contains the block; returns
    // false if none does.
    for (Pointer p : pointers) {
      if (p.blockManifest.containsBlock(blockNumber)) {
        return ((BlockArchive) p.blockManifest).corruptBlock(blockNumber, backupBlock);
      }
    }
    return false;
  }

  /**
   * Corrupt the block metadata record in the BMF, while leaving the block data in the silos intact.
   *
   * @param blockNumber the block number of the BMF record to corrupt.
   * @param backupBlock the backupBlock.
   * @return true if the record is found and corrupted.
   * @throws IOException IOException
   */
  public boolean corruptBlockMetadataRecord(Long blockNumber, BackupBlock backupBlock)
      throws IOException {
    for (Pointer p : pointers) {
      if (p.blockManifest.containsBlock(blockNumber)) {
        return ((BlockArchive) p.blockManifest).corruptBlockRecord(blockNumber, backupBlock);
      }
    }
    return false;
  }

  /**
   * Sets the removed/corrupted state of the block's record in the pointer that contains the block.
   *
   * @param blockNumber the blockNumber
   * @param backupBlock the backupBlock.
   * @return the result of the update, or false if no pointer contains the block
   * @throws IOException IO ERROR
   */
  public boolean setToRemovedCorrupted(Long blockNumber, BackupBlock backupBlock,
      boolean isRemoved) throws IOException {
    for (Pointer p : pointers) {
      if (p.blockManifest.containsBlock(blockNumber)) {
        return ((BlockArchive) p.blockManifest)
            .setToRemovedCorrupted(blockNumber, backupBlock, isRemoved);
      }
    }
    return false;
  }

  /**
   * Returns only the last path segment of the first folder that contains the block, or null when
   * none does.
   */
  public String getPointerFolder(Long blockNumber) throws IOException {
    for (Pointer p : pointers) {
      if (p.blockManifest.containsBlock(blockNumber)) {
        return p.folder.substring(p.folder.lastIndexOf("/") + 1);
      }
    }
    return null;
  }

}
