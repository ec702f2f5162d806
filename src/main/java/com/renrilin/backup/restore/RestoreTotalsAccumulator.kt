package com.renrilin.backup.restore

import com.renrilin.backup.IBackupClient
import com.renrilin.backup.event.restore.RestoreTotalsUpdatedEvent
import com.renrilin.backup.manifest.FileContents
import com.renrilin.io.path.FileId
import com.renrilin.io.path.Path
import com.renrilin.logging.IntervalLogger
import com.renrilin.logging.LoggerFactory
import com.renrilin.utils.Formatter
import java.util.LinkedHashMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.JvmField
import kotlin.math.max
import kotlin.math.min

/**
 * Calculates the totals (files/bytes) for a restore job asynchronously, retrying until the query results can be
 * trusted or the time budget is exhausted.
 */
class RestoreTotalsAccumulator @JvmOverloads constructor(
  private val restoreJob: RestoreJob,
  private val restoreStats: RestoreStats,
  private val backupClient: IBackupClient,
  private val executor: Executor,
  private val retryIntervalMillis: Long = DEFAULT_RETRY_INTERVAL_MILLIS,
  private val totalBudgetMillis: Long = DEFAULT_TOTAL_BUDGET_MILLIS
) {
  companion object {
    /**
     * Default interval between attempts to resolve the query results and recalculate the totals.
     */
    private const val DEFAULT_RETRY_INTERVAL_MILLIS: Long = 2_000L

    /**
     * Maximum total amount of time to spend attempting to calculate totals; after this the best
     * calculation available is used.
     */
    private const val DEFAULT_TOTAL_BUDGET_MILLIS: Long = 5 * 60 * 1000L

    /**
     * How often to emit the "retrying calculation" progress message while the budget allows.
     */
    private const val RETRY_LOG_INTERVAL_MILLIS = 30L * 1000L

    /**
     * Maximum number of example paths to include when summarizing query resolution issues.
     */
    private const val MAX_PATHS_LOGGED = 5

    /**
     * How often to emit query-failure warnings for a given path while still retrying within the budget.
     */
    private const val QUERY_FAILURE_LOG_INTERVAL_MILLIS = 30L * 1000L
  }

  private val log = LoggerFactory.getLogger(RestoreTotalsAccumulator::class.java, "RESTORE_TOTALS_CALCULATION:: ")
  private val retryLog = IntervalLogger<Long>(log, RETRY_LOG_INTERVAL_MILLIS)
  private val queryFailureLog = IntervalLogger<String>(log, QUERY_FAILURE_LOG_INTERVAL_MILLIS)
  private val attemptCount = AtomicInteger()

  private val pendingMap = ConcurrentHashMap<String, CompletableFuture<FileContents>>()

  /**
   * Nanotime of start
   */
  private var startTimeNanos = 0L

  /**
   * Start the background calculation.
   */
  fun start() {
    // Taken before any query is issued so the budget also covers issuing them. nanoTime is used
    // because only the difference is read, and it does not jump with wall-clock changes.
    startTimeNanos = System.nanoTime()
    val futuresList = issuePendingQueries()
    // With no paths, no attempt is ever scheduled and the job's existing totals stay as they are.
    if (futuresList.isEmpty()) {
      log.debug("Skip since there are no paths.")
      return
    }

    log.info("Starting background totals calculation for restoreId={}; queries={}, subType={}, targetId={}, " +
        "includeDeleted={}, startingTotals={}, budget={}, retryInterval={}",
      restoreJob.restoreId,
      futuresList.size,
      restoreJob.clientRestoreSubType,
      backupClient.targetId,
      restoreJob.isIncludeDeleted,
      Totals(restoreJob.numFilesToRestore, restoreJob.numBytesToRestore),
      Formatter.getDurationString(totalBudgetMillis),
      Formatter.getDurationString(retryIntervalMillis)
    )

    scheduleAttempt()
  }

  /**
   * Issue a query for every path in the restore groups that does not already have a pending or resolved future.
   * A path that already has one keeps it; only missing (or invalidated) paths are queried again.
   */
  private fun issuePendingQueries(): List<CompletableFuture<FileContents>> {
    val futuresList = mutableListOf<CompletableFuture<FileContents>>()
    restoreJob.restoreGroups.forEach { group ->
      val timestamp = group.timestamp
      group.pathSet.allPaths.forEach { path ->
        val fileId = createFileId(path)
        val key = getKey(fileId, timestamp)
        // A key already in the map keeps its future, whether still pending or already resolved.
        // Only keys removed by invalidateSuspiciousResults, or never seen, get a new query.
        var future = pendingMap[key]
        if (future != null) {
          futuresList.add(future)
        } else {
          future = CompletableFuture()
          pendingMap[key] = future
          // The future is put in the map before the query is sent, so a result passed to
          // complete() for this key finds it.
          triggerQuery(future, fileId, path, timestamp)
          futuresList.add(future)
        }
      }
    }
    return futuresList
  }

  /**
   * Schedule an attempt to read the currently pending results and recalculate the totals.
   *
   * An attempt waits up to the smaller of the current retry interval and the remaining budget for every pending query
   * to resolve, calculates the best totals available, and then either retries after a delay or gives up when the
   * budget is exhausted.
   */
  private fun scheduleAttempt() {
    // Snapshot of the current futures. Queries added after this point are not waited on by this
    // attempt.
    val futuresList = pendingMap.values.toList()
    // Never waits past the budget. Once the budget is spent, the wait is 0, so the attempt runs
    // right away.
    val waitMillis = min(retryIntervalMillis, remainingBudgetMillis()).coerceAtLeast(0L)
    // The timeout completes the combined future with null instead of failing it. handleAsync
    // ignores both value and error, so onAttemptComplete runs exactly once per attempt on the
    // executor, whatever state the queries are in.
    CompletableFuture.allOf(*futuresList.toTypedArray())
      .completeOnTimeout(null, waitMillis, TimeUnit.MILLISECONDS)
      .handleAsync({ _, _ -> onAttemptComplete() }, executor)
  }

  /**
   * Handle the resolution of an attempt to calculate the totals.
   *
   * Totals are only used directly when every query has resolved without failures or blank contents for a selected
   * path; in that case the totals are applied and calculation is complete.  Otherwise the suspect results are dropped
   * and queried again after a delay while the overall budget allows.  When the budget is exhausted, calculation stops
   * and the best available result is applied, unless the calculated totals are zero, in which case the totals are
   * left unchanged.
   */
  private fun onAttemptComplete() {
    val attempt = attemptCount.incrementAndGet()
    val result = calculateWithResolution()

    if (result.trustworthy) {
      applyTotals(result, attempt)
    } else if (remainingBudgetMillis() <= 0) {
      applyTotalsAtBudgetExhaustion(result, attempt)
    } else {
      logRetry(result, attempt)
      // Must run before retryAfterDelay. Removing the failed and blank entries is what makes
      // issuePendingQueries send those paths' queries again.
      invalidateSuspiciousResults()
      retryAfterDelay()
    }
  }

  /**
   * Emit a periodic progress message while the calculation is retrying.
   */
  private fun logRetry(result: CalculationResult, attempt: Int) {
    // Keyed by restoreId, so this message appears at most once per RETRY_LOG_INTERVAL_MILLIS,
    // whatever the attempt rate.
    retryLog.info(restoreJob.restoreId,
      "Retrying totals calculation for restoreId={}; attempt={}, {} of {} queries resolved, blankSelected={}, " +
          "failed={}, unresolved={}, {} left in budget",
      restoreJob.restoreId,
      attempt,
      result.doneCount,
      result.totalCount,
      summarizePaths(result.blankSelectedPaths),
      summarizePaths(result.failedPaths),
      summarizePaths(result.unresolvedPaths),
      Formatter.getDurationString(remainingBudgetMillis().coerceAtLeast(0))
    )
  }

  /**
   * Summarize a list of affected restore paths for log messages, capping the number of paths that are included.
   */
  private fun summarizePaths(paths: List<String>): String {
    return when {
      paths.isEmpty() -> "none"
      // Example: 7 paths give the first five in brackets followed by " and 2 more".
      paths.size <= MAX_PATHS_LOGGED -> paths.joinToString(prefix = "[", postfix = "]")
      else -> paths.take(MAX_PATHS_LOGGED).joinToString(prefix = "[", postfix = "]") +
          " and ${paths.size - MAX_PATHS_LOGGED} more"
    }
  }

  /**
   * Retry the calculation after the retry delay, using freshly issued queries for the paths without results.
   */
  private fun retryAfterDelay() {
    // Capped by the remaining budget, so the final attempt starts no later than the budget's end.
    val delayMillis = min(retryIntervalMillis, remainingBudgetMillis()).coerceAtLeast(0L)
    CompletableFuture.runAsync(
      {
        issuePendingQueries()
        scheduleAttempt()
      },
      CompletableFuture.delayedExecutor(delayMillis, TimeUnit.MILLISECONDS, executor))
  }

  /**
   * Get the amount of time which has elapsed since start was called.
   */
  private fun elapsedMillis(): Long {
    return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTimeNanos)
  }

  /**
   * Get the amount of time that remains in the budget, will be negative after the total budget has been exhausted.
   */
  private fun remainingBudgetMillis(): Long {
    return totalBudgetMillis - elapsedMillis()
  }

  /**
   * Remove pending results that cannot be trusted (the query failed or the results were blank) so that the path will
   * be queried again on retry.
   */
  private fun invalidateSuspiciousResults() {
    for ((key, future) in pendingMap) {
      // Queries still pending are kept. Iterating a ConcurrentHashMap while removing entries is
      // allowed and does not throw.
      if (!future.isDone) continue
      if (future.isCompletedExceptionally) {
        pendingMap.remove(key)
        continue
      }
      // getNow cannot wait here because the future is done. A null result is kept as is.
      val contents = future.getNow(null) ?: continue
      if (isBlank(contents)) {
        pendingMap.remove(key)
      }
    }
  }

  /**
   * Determine if file contents are blank: no files, no directories and a size of zero.
   */
  private fun isBlank(contents: FileContents): Boolean {
    return contents.numFiles == 0 && contents.numDirectories == 0 && contents.size == 0L
  }

  /**
   * Create a file id for the given path.
   */
  private fun createFileId(path: Path): FileId {
    // A plan uid on the path takes precedence over the job's plan uid.
    val planUid = path.planUid ?: restoreJob.planUid.orElse(null)
    return if (planUid != null) {
      FileId.getFileId(planUid, path.safePath)
    } else {
      FileId.getFileId(path.safePath)
    }
  }

  /**
   * Trigger a query to calculate the file totals for a given path.
   */
  private fun triggerQuery(future: CompletableFuture<FileContents>, fileId: FileId, path: Path, timestamp: Long) {
    try {
      // On success this future is not completed here. It completes only when the result comes back
      // through complete(). Only a thrown exception completes it, exceptionally.
      val query = BackupQueryData.builder(restoreJob.sourceId, backupClient.targetId, fileId)
        .timestamp(timestamp)
        .includeDeletes(restoreJob.isIncludeDeleted)

      log.debug("Triggering query for fileId={}, path={}, timestamp={}, restoreId={}",
        fileId, path.safePath, timestamp, restoreJob.restoreId)

      backupClient.getFileContents(query.build())
    } catch (e: Exception) {
      // Keyed by path, so repeated failures for one path are logged at most once per
      // QUERY_FAILURE_LOG_INTERVAL_MILLIS.
      queryFailureLog.warn(
        path.safePath,
        "Unable to get file contents for path={}, restoreId={}",
        path.safePath,
        restoreJob.restoreId,
        e
      )
      future.completeExceptionally(e)
    }
  }

  /**
   * Complete the pending future for the given query with its file contents.
   */
  fun complete(query: BackupQueryData, contents: FileContents) {
    val fileId = query.fileId
    val key = getKey(fileId, query.timestamp)
    // A result whose key is absent, for example because it was invalidated for retry, is logged
    // and dropped. A second result for an already completed future has no effect.
    val future = pendingMap[key]
    if (future != null) {
      future.complete(contents)
    } else {
      log.warn("NO future found for key={}, fileId={}, timestamp={}, restoreId={}. Current keys: {}",
        key, query.fileId, query.timestamp, restoreJob.restoreId, summarizePaths(pendingMap.keys.toList()))
    }
  }

  /**
   * Get the key used to store timestamp-specific futures.
   */
  private fun getKey(fileId: FileId, timestamp: Long): String {
    // Example: fileId F at timestamp 1700 gives "F_1700". The same path in groups with different
    // timestamps therefore gets separate futures.
    return "${fileId}_$timestamp"
  }

  /**
   * Total number of files and bytes to restore.
   */
  data class Totals(
    /**
     * The total number of files.
     */
    @JvmField val files: Int,
    /**
     * The total size, in bytes.
     */
    @JvmField val bytes: Long
  ) {
    override fun toString(): String {
      return "Totals(files=$files, size=${Formatter.getFileSizeString(bytes)})"
    }
  }

  /**
   * Calculate the totals for the restore job from the results available so far; see [calculateWithResolution].
   */
  fun calculate(): Totals = calculateWithResolution().totals

  /**
   * Calculate the totals for the restore job along with information about how well the queries resolved, which is
   * used to decide whether the totals can be trusted or when to retry or give up.
   *
   * Selected paths contribute their file count and size.  Each deselected path's totals are subtracted from the
   * deepest selected path it is equal to or under, never going below zero.
   */
  private fun calculateWithResolution(): CalculationResult {
    var totalFiles = 0L
    var totalBytes = 0L
    var doneCount = 0
    var totalCount = 0
    val blankSelectedPaths = mutableListOf<String>()
    val failedPaths = mutableListOf<String>()
    val unresolvedPaths = mutableListOf<String>()

    restoreJob.restoreGroups.forEach { group ->
      val timestamp = group.timestamp
      // Rebuilt for each group, so a deselected path only reduces selected paths that share its
      // timestamp.
      val selectedResults = LinkedHashMap<String, LongArray>()
      val deselectedResults = mutableListOf<PathResult>()

      group.pathSet.allPaths.forEach { path ->
        totalCount++
        val fileId = createFileId(path)
        val key = getKey(fileId, timestamp)
        val future = pendingMap[key]
        // A missing entry counts as unresolved. This happens for an invalidated path before its
        // query is issued again.
        if (future == null || !future.isDone) {
          unresolvedPaths.add(path.safePath)
        } else {
          doneCount++
          if (future.isCompletedExceptionally) {
            failedPaths.add(path.safePath)
          } else {
            // Does not block, because the future is done and did not fail.
            val contents = future.join()
            if (path.isSelected) {
              if (isBlank(contents)) {
                blankSelectedPaths.add(path.safePath)
              }
              // Keyed by safePath, so a repeated selected path in one group keeps only its last
              // result.
              selectedResults[path.safePath] = longArrayOf(contents.numFiles.toLong(), contents.size)
            } else {
              deselectedResults.add(PathResult(path.safePath, contents.numFiles.toLong(), contents.size))
            }
          }
        }
      }

      // Subtract the results for unselected paths from the deepest selected path containing them.
      deselectedResults.forEach { pathResult ->
        selectedResults.keys
          .filter { isUnderOrEqual(it, pathResult.safePath) }
          .maxByOrNull { it.length }
          ?.let { parentPath ->
            val res = selectedResults.getValue(parentPath)
            // Index 0 holds files and index 1 holds bytes. The clamp means subtracting 5 from 3
            // gives 0, not -2.
            res[0] = max(0L, res[0] - pathResult.files)
            res[1] = max(0L, res[1] - pathResult.bytes)
          }
      }

      selectedResults.values.forEach {
        totalFiles += it[0]
        totalBytes += it[1]
      }
    }

    log.debug("Calculated totals: files={}, bytes={} (done {} of {} queries, {} blank selected, {} failed)",
      totalFiles, totalBytes, doneCount, totalCount, blankSelectedPaths.size, failedPaths.size)

    // Coerce at zero and INT_MAX
    val calculated = Totals(
      files = max(0L, totalFiles).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
      bytes = max(0L, totalBytes)
    )
    return CalculationResult(
      totals = calculated,
      doneCount = doneCount,
      totalCount = totalCount,
      blankSelectedPaths = blankSelectedPaths,
      failedPaths = failedPaths,
      unresolvedPaths = unresolvedPaths
    )
  }

  /**
   * The result of calculating the totals and how well the query results resolved.
   */
  private data class CalculationResult(
    val totals: Totals,
    val doneCount: Int,
    val totalCount: Int,
    val blankSelectedPaths: List<String>,
    val failedPaths: List<String>,
    val unresolvedPaths: List<String>
  ) {
    val blankSelectedCount: Int
      get() = blankSelectedPaths.size

    val failedCount: Int
      get() = failedPaths.size

    /**
     * True when every query has resolved.
     */
    val fullyResolved: Boolean
      get() = doneCount == totalCount

    /**
     * True when the totals can be trusted: every query resolved to real contents for every selected path.
     */
    val trustworthy: Boolean
      get() = fullyResolved && blankSelectedPaths.isEmpty() && failedPaths.isEmpty()
  }

  /**
   * Result of an individual path query.
   */
  private data class PathResult(val safePath: String, val files: Long, val bytes: Long)

  /**
   * Check whether [path] is equal to or under [ancestorPath].
   */
  private fun isUnderOrEqual(ancestorPath: String, path: String): Boolean {
    /**
     * Trimming lets "/a/" match "/a/b". Requiring the separator keeps "/ab" from counting as under
     * "/a". An ancestor of "/" trims to "", which matches every path starting with "/".
     */
    val normalizedAncestor = ancestorPath.trimEnd('/')
    return path == normalizedAncestor || path.startsWith("$normalizedAncestor/")
  }

  /**
   * Apply the trusted [CalculationResult.totals] and stop.  The log message differs depending on whether the restore
   * job already had totals.
   */
  private fun applyTotals(result: CalculationResult, attempt: Int) {
    val duration = Formatter.getDurationString(elapsedMillis())
    val totals = result.totals
    // This check only chooses the log message. The totals are committed either way.
    if (restoreJob.numFilesToRestore <= 0 && restoreJob.numBytesToRestore <= 0) {
      log.info("Finished in {} with {} for restoreId={}; attempts={}", duration, totals, restoreJob.restoreId, attempt)
    } else {
      log.info("Final totals updated in {} with {} for restoreId={}; attempts={}",
        duration, totals, restoreJob.restoreId, attempt)
    }
    commitTotals(totals)
  }

  /**
   * Called when the budget is exhausted before every query resolved to real contents, so the calculation will not be
   * retried again.
   *
   *  * When the calculated totals are zero, the existing totals are left untouched.
   *  * Otherwise the calculated (possibly partial) totals are committed.
   */
  private fun applyTotalsAtBudgetExhaustion(result: CalculationResult, attempt: Int) {
    val duration = Formatter.getDurationString(elapsedMillis())
    val totals = result.totals
    // Zero totals are never committed after the budget runs out, so the job keeps whatever totals
    // it had before.
    if (totals.files <= 0 && totals.bytes <= 0) {
      val bytesRestored = restoreStats.numBytesRestored
      // This condition only chooses between info and warn. Both branches return without changing
      // any totals.
      if (result.fullyResolved && result.failedCount == 0 && bytesRestored == 0L) {
        // Every query resolved without failures but the results were blank and nothing has been restored yet.
        log.info("Could not determine totals after {} for restoreId={}; leaving them unknown so the UI stays " +
            "indeterminate. Every query answered but {} came back blank, and nothing has been restored so far -- " +
            "consistent with a selection that has no restorable content (includeDeleted={}). attempts={}",
            duration, restoreJob.restoreId, summarizePaths(result.blankSelectedPaths), restoreJob.isIncludeDeleted,
            attempt)
      } else {
        log.warn("Unable to finish calculating totals after {} for restoreId={}; leaving totals unknown so the UI " +
            "stays indeterminate ({} of {} queries completed; attempts={}, blankSelected={}, failed={}, " +
            "unresolved={}, bytesAlreadyRestored={})",
          duration, restoreJob.restoreId, result.doneCount, result.totalCount, attempt,
          summarizePaths(result.blankSelectedPaths), summarizePaths(result.failedPaths),
          summarizePaths(result.unresolvedPaths), bytesRestored)
      }
      return
    }

    if (result.fullyResolved) {
      log.warn("Applying totals of {} after exhausting the budget in {} for restoreId={}; attempts={}, " +
          "blankSelected={}, failed={}",
        totals, duration, restoreJob.restoreId, attempt,
        summarizePaths(result.blankSelectedPaths), summarizePaths(result.failedPaths))
    } else {
      log.warn("Applying partial totals of {} after {} for restoreId={} ({} of {} queries completed); attempts={}, " +
          "unresolved={}, blankSelected={}, failed={}",
        totals, duration, restoreJob.restoreId, result.doneCount, result.totalCount, attempt,
        summarizePaths(result.unresolvedPaths), summarizePaths(result.blankSelectedPaths),
        summarizePaths(result.failedPaths))
    }
    commitTotals(totals)
  }

  /**
   * Save the totals on the restore job and stats and report them to the backup client.
   *
   * The totals are replaced with the max of the calculated totals and the restorer's running counters, so they never
   * fall below what has already been restored.
   */
  private fun commitTotals(totals: Totals) {
    // Example: calculated 100 files with 120 already restored gives 120, so progress never exceeds
    // the total.
    val files = max(totals.files, restoreStats.numFilesRestored)
    val bytes = max(totals.bytes, restoreStats.numBytesRestored)
    // Job and stats are both updated before the event is sent, so listeners read the new values.
    restoreJob.numFilesToRestore = files
    restoreJob.numBytesToRestore = bytes
    restoreStats.numFilesToRestore = files
    restoreStats.numBytesToRestore = bytes
    log.info("Posted totals update for restoreId={} with {}; UI refresh only, not a restore start",
      restoreJob.restoreId, totals)
    backupClient.sendEvent(RestoreTotalsUpdatedEvent(backupClient, restoreJob))
  }
}
