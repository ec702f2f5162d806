/*
 * Tracks the progress of one restore between a source id and a target id: expected and restored
 * file and byte counts, per-file byte counts for files still in progress, transfer rates, recorded
 * problems and the lifecycle flags (selected, restoring, stopped, completed). A typical flow is
 * init seeding totals from a RestoreJob, then for each file setCurrentFile registering its
 * expected bytes, restoreBackupData crediting received bytes to that file and to the totals, and
 * fileRestoreDone reconciling the file and dropping its entry, with stopped finalizing the totals
 * at the end. All mutable counters are guarded by the instance lock. The problem map and
 * unknown-path counter are transient, so getCopy carries them over explicitly.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.save.BackupData;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.Serializer;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.logging.IntervalLogger;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Pair;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Time;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;

/**
 * Instances order by targetId first, then by sourceId.
 */
public class RestoreStats implements Serializable, Comparable<RestoreStats> {

  private static final long serialVersionUID = -7801267457048573562L;

  @PropertyContainer
  public static class Config {
    /**
     * The value is read once, when each RestoreStats builds its intervalLog, so a change only
     * affects instances created afterwards.
     */
    @Property(name = "restore.client.log.progress.frequency.seconds",
            defaultValue = "300",
            requiresRestart = false)
    @PropertyDescription("The frequency (in seconds) that restore progress log messages are created")
    public static TimeProperty PROGRESS_LOG_FREQUENCY = TimeProperty.create(TimeUnit.SECONDS);
  }

  private static final Logger log = LoggerFactory.getLogger(RestoreStats.class);

  /** The key used in {@link #problemResults} when the path is null. */
  private final static String UNKNOWN_PATH_KEY_PREFIX = "<unknown path> ";
  /** Rate limits the progress logging. */
  private final transient IntervalLogger<Pair<Long, Long>> intervalLog = new IntervalLogger<>(log, Config.PROGRESS_LOG_FREQUENCY.getMillis());
  private final long sourceId;
  private final long targetId;
  private final Stopwatch stopwatch = new Stopwatch();
  @GuardedBy("this")
  private int numFilesToRestore;
  @GuardedBy("this")
  private long numBytesToRestore;
  @GuardedBy("this")
  private int numFilesRestored;
  @GuardedBy("this")
  private long numBytesRestored;
  /**
   * Session counts start at zero in every new instance and are never seeded by init, so they count
   * only what this object saw arrive, unlike the totals copied from the job.
   */
  @GuardedBy("this")
  private int numSessionFilesRestored;
  @GuardedBy("this")
  private long numSessionBytesRestored;
  @GuardedBy("this")
  private double receiveRateInBytesPerSec;
  @GuardedBy("this")
  private double sendRateInBytesPerSec;
  @GuardedBy("this")
  private transient Map<String, RestoreResult> problemResults;
  /**
   * Can exceed the number of entries in problemResults, because a fatal problem charges every file
   * still left to restore.
   */
  @GuardedBy("this")
  private int problemCount;
  @GuardedBy("this")
  private transient int unknownPathProblemCount;
  @GuardedBy("this")
  private int failedChecksumCount;
  @GuardedBy("this")
  private transient int skippedUnsupportedFileCount;
  @GuardedBy("this")
  private transient int redirectedFileCount;
  @GuardedBy("this")
  private transient int renamedFileCount;
  @GuardedBy("this")
  private boolean selectedForRestore;
  @GuardedBy("this")
  private boolean restoring;
  @GuardedBy("this")
  private boolean stopped;
  @GuardedBy("this")
  private boolean completed;
  @GuardedBy("this")
  private Long completedTimeInMillis;
  @GuardedBy("this")
  private long restoreId = 0;
  private final boolean isBackupTarget;
  @GuardedBy("this")
  private transient boolean fatalFailureEncountered = false;

  /**
   * Expected and received byte counts for one file while it is being restored.
   */
  private static class FileRestoreStats {
    private long currentNumBytesToRestore;
    private long currentNumBytesRestored;

    public FileRestoreStats(long currentNumBytesToRestore) {
      this.currentNumBytesToRestore = currentNumBytesToRestore;
      this.currentNumBytesRestored = 0;
    }
  }

  @GuardedBy("this")
  private transient Map<FileId, FileRestoreStats> inProgressStats;
  @GuardedBy("this")
  private FileVersion currentFile;

  /**
   * lazily gets the problemResults map and creates it if necessary
   */
  private Map<String, RestoreResult> getProblemResultsMap() {
    // The map is null until first used, including after deserialization, since the field is
    // transient.
    if (problemResults == null) {
      problemResults = new LinkedHashMap<String, RestoreResult>();
    }
    return problemResults;
  }

  private Map<FileId, FileRestoreStats> getInProgressStats() {
    if (inProgressStats == null) {
      inProgressStats = new HashMap<FileId, FileRestoreStats>();
    }
    return inProgressStats;
  }

  public RestoreStats(long sourceId, long targetId, boolean isBackupTarget) {
    this.sourceId = sourceId;
    this.targetId = targetId;
    this.isBackupTarget = isBackupTarget;
  }

  /**
   * restoring() runs first so the flags are cleared before the job's stored counts replace the
   * totals.
   */
  public synchronized void init(RestoreJob job) {
    setRestoreId(job.getRestoreId());
    restoring();
    this.numBytesRestored = job.getNumBytesRestored();
    this.numFilesRestored = job.getNumFilesRestored();
    this.numBytesToRestore = job.getNumBytesToRestore();
    this.numFilesToRestore = job.getNumFilesToRestore();
  }

  /**
   * Clears only the flags and in-progress entries; the totals and problems are kept.
   */
  private synchronized void reset() {
    restoring = false;
    stopped = true;
    getInProgressStats().clear();
  }

  public long getSourceId() {
    return sourceId;
  }

  public long getTargetId() {
    return targetId;
  }

  public boolean isBackupTarget() {
    return isBackupTarget;
  }

  public Stopwatch getStopwatch() {
    return stopwatch;
  }

  public synchronized int getNumFilesToRestore() {
    return numFilesToRestore;
  }

  public synchronized void setNumFilesToRestore(int numFilesToRestore) {
    this.numFilesToRestore = numFilesToRestore;
  }

  public synchronized long getNumBytesToRestore() {
    return numBytesToRestore;
  }

  public synchronized void setNumBytesToRestore(long numBytesToRestore) {
    this.numBytesToRestore = numBytesToRestore;
  }

  public synchronized int getNumFilesRestored() {
    return numFilesRestored;
  }

  public synchronized int getNumSessionFilesRestored() {
    return numSessionFilesRestored;
  }

  public synchronized long getNumSessionBytesRestored() {
    return numSessionBytesRestored;
  }

  /**
   * Requires setCurrentFile to have been called first; the chunk's source length goes to both the
   * current file's entry and the overall totals.
   */
  public synchronized void restoreBackupData(BackupData backupData) {
    long numSourceBytes = backupData.getSourceLength();
    adjustCurrentNumBytesRestored(currentFile.getFileId(), numSourceBytes);
    adjustNumBytesRestored(numSourceBytes);
  }

  /**
   * Directories count toward bytes but not files.
   */
  public synchronized void fileRestoreDone(SecureFileVersion fileVersion) {
    if (!fileVersion.isDirectory()) {
      incrementNumFilesRestored();
    }

    FileRestoreStats fileRestoreStats = getInProgressStats().get(fileVersion.getFileId());
    // Files with no known expected size (zero or less) are left uncorrected.
    if (fileRestoreStats != null && fileRestoreStats.currentNumBytesToRestore > 0) {
      // if we didn't get all the bytes for this file, adjust the count
      long adjustment = fileRestoreStats.currentNumBytesToRestore - fileRestoreStats.currentNumBytesRestored;
      if (adjustment != 0) {
        adjustNumBytesRestored(adjustment);
      }
    }

    // A known total is raised to match an overshoot: to 5000 with 5200 restored becomes 5200. A
    // total of zero is treated as unknown and is left alone.
    if (numBytesToRestore > 0 && numBytesRestored > numBytesToRestore) {
      numBytesToRestore = numBytesRestored;
    }
    getInProgressStats().remove(fileVersion.getFileId());
  }

  private synchronized void incrementNumFilesRestored() {
    numFilesRestored++;
    numSessionFilesRestored++;
    // Zero means the file total is unknown, so it is not raised.
    if (numFilesToRestore > 0) {
      numFilesToRestore = Math.max(numFilesToRestore, numFilesRestored);
    }
  }

  public synchronized long getNumBytesRestored() {
    return numBytesRestored;
  }

  /**
   * Not synchronized itself; every caller shown holds the lock. Only positive adjustments trigger
   * a progress message, and the interval logger limits how often messages go out.
   */
  private void adjustNumBytesRestored(long adjustment) {
    numBytesRestored += adjustment;
    numSessionBytesRestored += adjustment;

    if (adjustment > 0) {
      intervalLog.info(new Pair<>(sourceId, targetId), () -> Logger.processObjects("BS:: RESTORE: {}", new Object[] { toProgressString() }));
    }
  }

  /**
   * While running with no known byte total, the method reports 0. A ratio at or above 1 reports
   * 0.99 until completed is set, for example 1000 of 1000 bytes while still restoring gives 0.99.
   */
  public synchronized double getCompletionRatio() {
    if (numBytesToRestore <= 0 && !stopped) {
      return 0d;
    }

    double ratio = MathUtils.getRatio(numBytesRestored, numBytesToRestore);

    if (ratio < 0) {
      ratio = 0d;
    } else if (ratio >= 1d) {
      ratio = completed ? 1d : 0.99d;
    }

    return ratio;
  }

  /**
   * For example, a ratio of 0.4567 formats as "45.67%".
   */
  public String getPercentCompleteText() {
    return new DecimalFormat("0.00%").format(getCompletionRatio());
  }

  /**
   * @return the rate at which data is being received
   */
  public synchronized double getReceiveRateInBytesPerSec() {
    return this.receiveRateInBytesPerSec;
  }

  /**
   * Updates the rate at which data is being received
   */
  public synchronized void setReceiveRateInBytesPerSec(double receiveRate) {
    this.receiveRateInBytesPerSec = receiveRate;
  }

  /**
   * @return the rate at which data is being sent
   */
  public synchronized double getSendRateInBytesPerSec() {
    return this.sendRateInBytesPerSec;
  }

  /**
   * Updates the rate at which data is being sent
   */
  public synchronized void setSendRateInBytesPerSec(double sendRate) {
    this.sendRateInBytesPerSec = sendRate;
  }

  /**
   * Clamped at zero, so an overshoot yields no remaining time. toProgressString treats the result
   * as seconds.
   */
  public synchronized double getEstimatedTimeRemainingToReceive() {
    long remaining = Math.max(0, numBytesToRestore - numBytesRestored);
    return MathUtils.getDuration(remaining, receiveRateInBytesPerSec);
  }

  public synchronized Collection<RestoreResult> getProblemResults() {
    return getProblemResultsMap().values();
  }

  /**
   * putIfAbsent keeps the first result for a path. A repeat of that path returns false and leaves
   * every count unchanged. A result with no path always gets a fresh key.
   */
  public synchronized boolean addProblemResult(RestoreResult result, boolean isFatalProblem) {
    boolean added = false;

    // used to know if this problem is new or an existing update
    if (getProblemResultsMap().putIfAbsent(getProblemResultKey(result), result) == null) {

      if (!isFatalProblem) {
        this.problemCount++;
      } else {
        // The first fatal problem charges all files not yet restored, with a minimum of 1. For
        // example, 100 to restore with 40 done adds 60. Later fatal problems add 0.
        int numFailedFiles = (fatalFailureEncountered) ? 0 : Math.max(1, getNumFilesToRestore() - getNumFilesRestored());
        problemCount += numFailedFiles;
        fatalFailureEncountered = true;
      }

      if (result.isProblemChecksumFailed()) {
        this.failedChecksumCount++;
      }
      added = true;
    }
    return added;
  }

  private String getProblemResultKey(RestoreResult result) {
    String outputPath = result.getOutputPath();
    // The counter advances on every null-path call, giving keys such as "<unknown path> 0", then
    // "<unknown path> 1".
    return (outputPath != null) ? outputPath : UNKNOWN_PATH_KEY_PREFIX + unknownPathProblemCount++;
  }

  public synchronized void incrementSkippedUnsupportedFileCount() {
    skippedUnsupportedFileCount++;
  }

  public synchronized int getSkippedUnsupportedFileCount() {
    return skippedUnsupportedFileCount;
  }

  public synchronized void incrementRedirectedFileCount() {
    redirectedFileCount++;
  }

  public synchronized int getRedirectedFileCount() {
    return redirectedFileCount;
  }

  public synchronized void incrementRenamedFileCount() {
    renamedFileCount++;
  }

  public synchronized int getRenamedFileCount() {
    return renamedFileCount;
  }

  public synchronized int getProblemCount() {
    return problemCount;
  }

  public synchronized int getFailedChecksumCount() {
    return failedChecksumCount;
  }

  public synchronized Path getCurrentFile() {
    return (currentFile == null) ? null : currentFile.getPath();
  }

  /**
   * Replaces any existing entry for the same FileId with a fresh one whose restored count is zero.
   */
  public synchronized void setCurrentFile(FileVersion fileVersion, long currentNumBytesToRestore) {
    FileRestoreStats fileRestoreStats = new FileRestoreStats(currentNumBytesToRestore);
    getInProgressStats().put(fileVersion.getFileId(), fileRestoreStats);
    currentFile = fileVersion;
  }

  public synchronized long getCurrentNumBytesToRestore(FileId fileId) {
    FileRestoreStats fileRestoreStats = getInProgressStats().get(fileId);
    // Returns 0 for files that are not in progress.
    return (fileRestoreStats == null) ? 0 : fileRestoreStats.currentNumBytesToRestore;
  }

  private synchronized void adjustCurrentNumBytesRestored(FileId fileId, long adjustment) {
    FileRestoreStats fileRestoreStats = getInProgressStats().get(fileId);
    // Bytes for a file with no in-progress entry are dropped from the per-file tally but still
    // counted in the totals by the caller.
    if (fileRestoreStats != null) {
      fileRestoreStats.currentNumBytesRestored += adjustment;
    }
  }

  /**
   * Aggregates every in-progress file, not only currentFile.
   */
  public synchronized double getCurrentFileCompletionRatio() {
    FileRestoreStats fileRestoreStats = getCurrentTotalStats();
    return MathUtils.getRatio(fileRestoreStats.currentNumBytesRestored, fileRestoreStats.currentNumBytesToRestore);
  }

  /**
   * Builds a throwaway summary whose fields are the sums over all in-progress entries. Callers
   * hold the lock.
   */
  private FileRestoreStats getCurrentTotalStats() {
    FileRestoreStats fileRestoreStats = new FileRestoreStats(0);
    getInProgressStats().values().forEach((stats) -> {
      fileRestoreStats.currentNumBytesRestored += stats.currentNumBytesRestored;
      fileRestoreStats.currentNumBytesToRestore += stats.currentNumBytesToRestore;
    });
    return fileRestoreStats;
  }

  public String getCurrentFilePercentCompleteText() {
    return new DecimalFormat("0.00%").format(getCurrentFileCompletionRatio());
  }

  public synchronized boolean isSelectedForRestore() {
    return selectedForRestore;
  }

  /**
   * Any change of selection also marks the stats stopped and clears in-progress files.
   */
  public synchronized void setSelectedForRestore(boolean selectedForRestore) {
    this.selectedForRestore = selectedForRestore;
    reset();
  }

  public synchronized long getRestoreId() {
    return restoreId;
  }

  public synchronized void setRestoreId(long id) {
    this.restoreId = id;
  }

  /**
   * Clears the completion state, so a restarted restore no longer reports 100%.
   */
  public synchronized void restoring() {
    restoring = true;
    stopped = false;
    completed = false;
    completedTimeInMillis = null;
  }

  /**
   * For a completed job, the to-counts are set equal to the restored counts. Together with
   * completed being true, this makes getCompletionRatio reach exactly 1.
   */
  public synchronized void stopped(RestoreJob job) {
    if (job.isCompleted()) {
      completedTimeInMillis = job.getCompletedTimeInMillis();

      // for completed jobs, ensure restored >= to
      numBytesToRestore = numBytesRestored;
      numFilesToRestore = numFilesRestored;

      normalizeCompletedJobTotals(job);
    }

    // completed is set after the totals are adjusted, and an unfinished job keeps its totals and
    // ends with completed false.
    completed = job.isCompleted();
    stopped = true;
    restoring = false;
  }

  /**
   * This should only be called with fully restored jobs.
   * 
   * Ensures that to >= restored in both bytes and files
   * 
   */
  public static void normalizeCompletedJobTotals(RestoreJob job) {
    job.setNumFilesToRestore(Math.max(job.getNumFilesToRestore(), job.getNumFilesRestored()));
    job.setNumBytesToRestore(Math.max(job.getNumBytesToRestore(), job.getNumBytesRestored()));
  }

  public synchronized boolean isRestoring() {
    return restoring;
  }

  public synchronized boolean isStopped() {
    return stopped;
  }

  public synchronized boolean isCompleted() {
    return completed;
  }

  public synchronized Long getCompletedTimeInMillis() {
    return completedTimeInMillis;
  }

  /**
   * The copy is made under the lock, so it reflects one consistent state. The transient problem
   * map and counter are copied by hand, with a new map so the two objects don't share entries. Any
   * failure is rethrown unchecked with the stats text attached.
   */
  public synchronized RestoreStats getCopy() {
    try {
      RestoreStats copy = (RestoreStats) Serializer.copy(this);
      copy.problemResults = new LinkedHashMap<String, RestoreResult>(getProblemResultsMap());
      copy.unknownPathProblemCount = unknownPathProblemCount;
      return copy;
    } catch (Exception e) {
      throw new DebugRuntimeException("Problem copying stats " + this + ", " + e, e);
    }
  }

  @Override
  public int compareTo(RestoreStats rs) {
    if (rs.targetId != this.targetId) {
      // Ties on targetId fall through to sourceId.
      return this.targetId < rs.targetId ? -1 : 1;
    } else {
      return Long.compare(this.sourceId, rs.sourceId);
    }
  }

  @Override
  public synchronized String toString() {
    // Byte counts are summed over all in-progress files, not just the current one.
    FileRestoreStats fileRestoreStats = getCurrentTotalStats();
    DecimalFormat per = new DecimalFormat("0.00%");
    DecimalFormat rate = new DecimalFormat("0.000");
    StringBuilder buffer = new StringBuilder();

    buffer.append("RestoreStats[").append(isBackupTarget ? "BT " : "BS ");

    buffer.append("sourceId = ").append(sourceId);
    buffer.append(", targetId = ").append(targetId);
    buffer.append(", restoreId = ").append(restoreId);
    buffer.append(", selectedForRestore = ").append(selectedForRestore);
    buffer.append(", restoring = ").append(restoring);
    buffer.append(", completed = ").append(completed);
    buffer.append(", completedTimeInMillis = ").append(completedTimeInMillis);
    buffer.append(", stopwatch = ").append(stopwatch);
    buffer.append(", numFilesToRestore = ").append(numFilesToRestore);
    buffer.append(", numBytesToRestore = ").append(numBytesToRestore);
    buffer.append(", numFilesRestored = ").append(numFilesRestored);
    buffer.append(", numBytesRestored = ").append(numBytesRestored);
    buffer.append(", %complete = ").append(per.format(getCompletionRatio()));
    buffer.append(", receiveRateInBytesPerSec(B/s) = ").append(rate.format(receiveRateInBytesPerSec));
    buffer.append(", sendRateInBytesPerSec(B/s) = ").append(rate.format(sendRateInBytesPerSec));
    // The remaining time uses the receive rate, even for a backup source.
    buffer.append(", estimatedTimeRemaining = ").append(rate.format(getEstimatedTimeRemainingToReceive()));
    buffer.append(", fileNumBytesToRestore = ").append(fileRestoreStats.currentNumBytesToRestore);
    buffer.append(", fileNumBytesRestored = ").append(fileRestoreStats.currentNumBytesRestored);
    buffer.append(", %completeCurrentFile = ").append(per.format(getCurrentFileCompletionRatio()));
    buffer.append(", numSessionFilesRestored = ").append(numSessionFilesRestored);
    buffer.append(", numSessionBytesRestored = ").append(numSessionBytesRestored);
    buffer.append(", problemCount = ").append(problemCount);
    if (failedChecksumCount > 0) {
      buffer.append(", failedChecksumCount = ").append(failedChecksumCount);
    }
    buffer.append("]");
    return buffer.toString();
  }

  /**
   * Builds the text used for progress log messages.
   */
  public synchronized String toProgressString() {
    DecimalFormat per = new DecimalFormat("0.0%");
    StringBuilder b = new StringBuilder();

    b.append(sourceId).append(">").append(targetId);
    b.append(", elapsed = ").append(Time.getLoggingElapsedTimeMachineReadable(stopwatch.getElapsed()));
    b.append(", #files todo = ").append(numFilesToRestore);
    b.append(", #files restored = ").append(numFilesRestored);
    b.append(", #bytes todo = ").append(Formatter.getSizeString(numBytesToRestore, com.renrilin.io.Byte.Type.Decimal, true));
    b.append(", #bytes restored = ").append(Formatter.getSizeString(numBytesRestored, com.renrilin.io.Byte.Type.Decimal, true));
    b.append(", %complete = ").append(per.format(getCompletionRatio()));
    // The current-file percentage and the estimate are shown only on a backup target, the side
    // that receives data.
    if (isBackupTarget) {
      b.append(", %complete current file = ").append(per.format(getCurrentFileCompletionRatio()));
      // Converts seconds to milliseconds, rounded.
      b.append(", est rem = ").append(Time.getLoggingElapsedTimeShortString(Math.round(1000d * getEstimatedTimeRemainingToReceive())));
    }
    // Uses the receive rate on a target and the send rate on a source, with the fraction cut off
    // by the cast.
    long rate = (long) (isBackupTarget ? receiveRateInBytesPerSec : sendRateInBytesPerSec);
    b.append(", rate = ").append(Formatter.getFileSizeString(rate)).append("ps");
    b.append(", problemCount = ").append(problemCount);
    if (failedChecksumCount > 0) {
      b.append(", failedChecksumCount = ").append(failedChecksumCount);
    }
    if (skippedUnsupportedFileCount > 0) {
      b.append(", skippedUnsupportedFileCount = ").append(skippedUnsupportedFileCount);
    }
    return b.toString();
  }
}
