/*
 * Scans a file manifest data file from offset zero and marks corrupted stretches as removed. For
 * each entry it checks the fixed portion, the full entry and the entry's checksum against its file
 * history. repairFMF moves a shared RepairState cursor entry by entry. On a bad entry it records
 * the file id and calls getOnTrack. getOnTrack probes forward one byte at a time until an entry
 * validates, then marks the gap from the bad entry up to that point removed, in chunks whose path
 * length fits a short. If no valid entry turns up before the end, scanning stops and the bad
 * entry's offset is reported as the truncate length.
 */
package com.renrilin.backup.manifest.file;

import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.DataFile;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.throttle.IThrottlerInstance;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Stopwatch;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public class FileManifestRepair {

  static final Logger log = LoggerFactory.getLogger(FileManifestRepair.class);

  private final FileManifestDataFile dataFile;
  private final DataFile historyDataFile;
  /**
   * Applied to most log texts and to the out-of-bytes IOException message before they are emitted;
   * the warnings in the outer catch blocks and the debug line use plain text.
   */
  private final Function<String, String> msgR;

  /**
   * Reused for every entry: validateEntryChecksum takes a write buffer from it to serialize each
   * entry before hashing.
   */
  private final FMFEntryBuffer entryWriteBuf = new FMFEntryBuffer();

  public FileManifestRepair(FileManifestDataFile dataFile, DataFile historyDataFile, Function<String, String> msgR) {
    this.dataFile = dataFile;
    this.historyDataFile = historyDataFile;
    this.msgR = msgR;
  }

  /**
   * Returns FAIL only when the fixed bytes at the cursor cannot be read. Otherwise it returns OK
   * with the corrupted count and removed file ids. IOExceptions are rethrown unchanged, and any
   * other exception is wrapped in a CorruptFileManifestException.
   */
  public RepairResult repairFMF(IThrottlerInstance throttle) throws IOException {
    Stopwatch st = new Stopwatch();
    long dataSize = dataFile.getDataSize();
    DecimalFormat per = new DecimalFormat("0.0%");
    List<FileId> removedFiles = new ArrayList<FileId>();

    log.info(msgR.apply("Start repairing FMF...dataSize=" + dataSize));

    RepairState state = new RepairState();
    // -1 equals RepairResult.NO_TRUNCATE, so the OK result reports no truncation unless getOnTrack
    // gives up on a bad entry.
    long truncateResult = -1;
    try {
      // Stops when the cursor reaches the data size or when getOnTrack clears run.
      while (state.entryPos < dataSize && state.run) {
        if (throttle != null) {
          throttle.throttle();
        }
        // Counts every visited entry, corrupted ones included, so it drives the progress log.
        state.count++;

        // An empty result ends the repair with FAIL at the current cursor, carrying the file ids
        // removed so far.
        Optional<ByteBuffer> maybeFixedBuffer = dataFile.getFixedByteBufferAtPosition(state.entryPos);
        if (maybeFixedBuffer.isEmpty()) {
          return RepairResult.FAIL(state.corruptedCount, state.entryPos, "ran out of bytes",
              ImmutableList.copyOf(removedFiles));
        }
        FixedPortion fixed = new FixedPortion(state.entryPos, maybeFixedBuffer.get());

        try {
          validateEntry(fixed, false);
          short pathLen = fixed.encPathLen;

          // Logs progress every 100000 entries; for example, entryPos 50 of dataSize 200 prints
          // 25.0%.
          if (state.count % 100000 == 0 && state.count > 0) {
            log.info(
                msgR.apply("... repairing FMF count=" + state.count + ", corruptedCount=" + state.corruptedCount
                    + ", pos: " + state.entryPos + "/" + dataSize + " ("
                    + per.format(MathUtils.getRatio(state.entryPos, dataSize)) + ")"));
          }
          // 88 bytes of fixed portion followed by the encrypted path
          state.entryPos += FileManifest.FIXED_PORTION_SIZE + pathLen;
        } catch (CorruptFileManifestException e) {
          log.warn(
              msgR.apply("... repairing; corrupted entry - corruptedCount=" + state.corruptedCount + ", fixed=" + fixed
                  + ", " + e));
          // Incremented after the warning, so the logged corruptedCount excludes the current
          // entry.
          state.corruptedCount++;
          // This file id was read from bytes that just failed validation.
          removedFiles.add(fixed.fileId);

          // Either moves state.entryPos to the next entry that validates and marks the gap
          // removed, or clears state.run.
          getOnTrack(state, dataSize, fixed);
          // walked off end of datafile or could not get back on track
          if (!state.run) {
            log.warn(msgR.apply("Still off track, truncating at bad entry - " + fixed));
            // Truncating at the start of the bad entry drops it and everything after it, since
            // nothing past it validated.
            truncateResult = fixed.entryPosition;
          }
        }
      }
      log.info(msgR.apply(
          "Done repairing FMF! time(ms)=" + st.stop() + ", count=" + state.count + ", corruptedCount="
              + state.corruptedCount));
      return RepairResult.OK(state.corruptedCount, truncateResult, ImmutableList.copyOf(removedFiles));
    } catch (IOException e) {
      log.warn("FMF-ERROR: IO Error repairing FMF. " + this, e);
      throw e;
    } catch (Exception e) {
      log.warn("FMF-ERROR: Unexpected Error repairing FMF. " + this, e);
      throw new CorruptFileManifestException("FMF-ERROR: Unexpected Exception repairing FMF! ", e);
    }
  }

  /**
   * Starts one fixed-portion size past the bad entry's start and validates in repair mode at each
   * byte offset. A candidate is tried only while a full fixed portion fits strictly before
   * dataSize. Example with an 88-byte fixed portion: bad entry at 1000, valid entry found at 1300,
   * so variableLen = 1300 - 1088 = 212. removeCorrupted(1000, 212) then covers 88 + 212 = 300
   * bytes, ending exactly at 1300.
   */
  private void getOnTrack(RepairState state, long dataSize, FixedPortion fixed) throws IOException {
    boolean offTrack = true;
    state.entryPos += FileManifest.FIXED_PORTION_SIZE; // skip bad entry
    long offTrackCount = 0;
    while (offTrack && state.entryPos + FileManifest.FIXED_PORTION_SIZE < dataSize) {
      try {
        Optional<ByteBuffer> maybeFixedPortion = dataFile.getFixedByteBufferAtPosition(state.entryPos);
        if (maybeFixedPortion.isEmpty()) {
          throw new IOException(msgR.apply("Unexpectedly ran out of bytes during repair"));
        }
        FixedPortion tmpFixed = new FixedPortion(state.entryPos, maybeFixedPortion.get());
        validateEntry(tmpFixed, true);

        // this is where we got stuck
        long variableLen = state.entryPos - (fixed.entryPosition + FileManifest.FIXED_PORTION_SIZE);
        int numEntriesInGap = 0;
        // The path length field is a short, so a larger gap is split into several removed entries,
        // each with its own fixed portion.
        if (variableLen <= Short.MAX_VALUE) {
          // the whole gap as a single chunk to remove
          dataFile.removeCorrupted(fixed.entryPosition, (short) variableLen);
          numEntriesInGap = 1;
        } else {
          // Trace for variableLen 40000 at position 1000: the first chunk is removeCorrupted(1000,
          // 32767) and tmpPosition becomes 33855. The second pass subtracts 88, leaving gap 7145,
          // and calls removeCorrupted(33855, 7145), ending at 41088 = 1000 + 88 + 40000.
          long tmpPosition = fixed.entryPosition;
          long gap = variableLen;
          while (gap > 0) {
            if (gap != variableLen) {
              // skip past last removed entry
              gap -= FileManifest.FIXED_PORTION_SIZE;
            }
            short pathLen = 0;
            // several chunks to remove..
            if (gap <= Short.MAX_VALUE) {
              pathLen = (short) gap;
            } else {
              pathLen = Short.MAX_VALUE;
              // If the leftover cannot hold a fixed portion, the chunk is shortened so the
              // leftover is exactly 88. For variableLen 32800, rem is 33, so pathLen becomes 32767
              // - 55 = 32712. The next pass then removes an empty-path entry of 88 bytes, for a
              // total of 88 + 32712 + 88 = 32888 = 88 + 32800.
              long rem = gap - pathLen;
              // no room for a fixed entry
              if (rem < FileManifest.FIXED_PORTION_SIZE) {
                // backup up so that we can skip it
                pathLen -= (short) (FileManifest.FIXED_PORTION_SIZE - rem);
              }
            }
            // we are removing this much..
            gap -= pathLen;
            // mark gap corrupted
            dataFile.removeCorrupted(tmpPosition, pathLen);
            numEntriesInGap++;
            tmpPosition = tmpPosition + FileManifest.FIXED_PORTION_SIZE + pathLen;
          }
        }
        log.warn(msgR.apply(
            "... repairing; on track - variableLen=" + variableLen + ", numEntriesInGap=" + numEntriesInGap
                + ", tmpFixed=" + tmpFixed));
        offTrack = false;
      } catch (CorruptFileManifestException c) {
        // This offset did not validate, so the probe moves one byte forward; progress is logged
        // every 1048576 failed offsets.
        state.entryPos++;
        offTrackCount++;
        if (offTrackCount % (1024 * 1024) == 0 && offTrackCount > 0) {
          log.warn(msgR.apply(
              "... repairing; off track - offTrackCount=" + offTrackCount + ", entryPos=" + state.entryPos));
        }
      }
    }
    // Clearing run ends the repairFMF loop, which then reports the bad entry's offset as the
    // truncate length.
    if (offTrack) {
      // we walked off the end of the datafile and never got on track
      state.run = false;
    }
  }

  /**
   * Validates the fixed portion, loads the full entry and checks it against its file history.
   */
  private void validateEntry(FixedPortion fixedPortion, boolean repairMode) throws IOException {
    // repairMode is passed to both checks; in validateEntryChecksum it only silences the warning
    // logs, so getOnTrack's byte-by-byte probing does not log every failed offset.
    dataFile.validateFixedPortion(fixedPortion, repairMode);
    FileManifestEntry entry = dataFile.getEntryAtPosition(fixedPortion);
    validateEntryChecksum(entry, repairMode);
  }

  /**
   * Passes for removed entries and for histories that hold no checksum. An invalid history
   * pointer, a missing history or an MD5 mismatch throws a message-less
   * CorruptFileManifestException, which the callers treat as a bad entry.
   */
  private void validateEntryChecksum(FileManifestEntry entry, boolean repairMode) throws IOException {
    // skip check if this entry is removed
    if (entry.isRemoved()) {
      return;
    }
    FileHistoryPointer fileHistoryPointer = entry.getFileHistoryPointer();
    if (!dataFile.validateFileHistoryPointer(fileHistoryPointer)) {
      String msg = msgR.apply("invalid history pointer " + entry);
      if (!repairMode) {
        log.warn("{}", msg);
      }
      throw new CorruptFileManifestException(null);
    }

    FileManifestDataFile.FileHistoryResult result = dataFile.getFileHistory(entry.getFileHistoryPointer(),
        historyDataFile);

    if (result.fileHistory == null) {
      if (!repairMode) {
        log.warn("{}", msgR.apply("invalid file history, " + result.reason + ", " + entry));
      }
      throw new CorruptFileManifestException(null);
    }

    FileHistory fileHistory = result.fileHistory;
    MD5Value checksum = fileHistory.getFileManifestEntryChecksum();
    if (checksum == null) {
      log.debug("no checksum, fileId={}, position={}", entry.getFileId(), entry.getPosition());
      return;
    }

    // The entry is serialized into the shared buffer in checksum form and hashed by the data file,
    // then compared with the checksum stored in its file history.
    ByteBuffer probeBuffer = entryWriteBuf.getWriteBuf(entry);
    entry.toChecksumByteBuffer(probeBuffer, true);
    MD5Value probe = dataFile.getEntryMd5(probeBuffer);
    if (!checksum.equals(probe)) {
      String msg = msgR.apply("history checksum mismatch" + entry);
      if (!repairMode) {
        log.warn("{}", msg);
      }
      throw new CorruptFileManifestException(null);
    }
  }

  /**
   * Mutable cursor shared by repairFMF and getOnTrack: entryPos is a byte offset into the data
   * file, and run is cleared only by getOnTrack.
   */
  private static class RepairState {

    int count = 0;

    int corruptedCount = 0;

    long entryPos = 0;

    boolean run = true;

  }

  /**
   * Only FAIL sets ok to false. repairFMF passes the cursor position as FAIL's truncateLength, so
   * shouldTruncate is also true for those results.
   */
  public static class RepairResult {

    public static final long NO_TRUNCATE = -1;

    final boolean ok;
    final int corruptedCount;
    final long truncateLength;
    final String reason;
    final ImmutableList<FileId> removedFiles;

    public RepairResult(boolean ok, int corruptedCount, long truncateLength, String reason,
                        ImmutableList<FileId> removedFiles) {
      this.ok = ok;
      this.corruptedCount = corruptedCount;
      this.truncateLength = truncateLength;
      this.reason = reason;
      this.removedFiles = removedFiles;
    }

    public boolean shouldTruncate() {
      return truncateLength != NO_TRUNCATE;
    }

    public static RepairResult OK(int corruptedCount, long truncateLength, ImmutableList<FileId> removedFiles) {
      return new RepairResult(true, corruptedCount, truncateLength, null, removedFiles);
    }

    public static RepairResult FAIL(int corruptedCount, long truncateLength, String reason,
                                    ImmutableList<FileId> removedFiles) {
      return new RepairResult(false, corruptedCount, truncateLength, reason, removedFiles);
    }
  }

}
