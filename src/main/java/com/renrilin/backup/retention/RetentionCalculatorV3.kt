package com.renrilin.backup.retention

import com.renrilin.archive.IBasicVersion
import com.renrilin.io.path.FileId
import com.renrilin.keys.ArchiveGuid
import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.utils.Time
import com.google.common.collect.Lists

import java.util.Date
import java.util.TimeZone

import org.apache.logging.log4j.Level

/**
 * Limit version over time retention calculator, policy version 3.
 *
 * **Ranges** (newest to oldest, starting at the end of the day of [date]):
 *
 * - last 8 days, sliced by lastWeekIntervalMinutes
 * - next 82 days, sliced by lastNinetyDaysIntervalMinutes
 * - next 275 days, sliced by lastYearIntervalMinutes
 * - 365 days for each year after 2015, sliced by prevYearIntervalMinutes
 */
class RetentionCalculatorV3(
  /**
   * Date the algorithm considers "now" when computing ranges.
   */
  val date: Date,
  timeZone: TimeZone,
  private val lastWeekIntervalMinutes: Int,
  private val lastNinetyDaysIntervalMinutes: Int,
  private val lastYearIntervalMinutes: Int,
  private val prevYearIntervalMinutes: Int,
  logPrefix: String,
  private val archiveGuid: ArchiveGuid,
  private val keepDeletedForever: Boolean,
  private val keepDeletedIntervalMinutes: Int
) : ILimitVersionOverTimeCalculator {

  companion object {
    private val log: Logger = LoggerFactory.getLogger(RetentionCalculatorV3::class.java)
  }

  class DurationAndSliceLength(val durationMs: Long, val sliceLengthInMinutes: Int)

  private val endOfDayDate: Date = Time.getEndOfDayDatePart(date, false, timeZone)
  /**
   * This must follow endOfDayDate, because getRanges reads it during construction.
   */
  private var ranges: List<RetentionRangeV3> = getRanges()
  override val beginningOfPrevYear: Long
    get() {
      // Index 2 is the 275-day range, so this is 365 days before the end of day of date. There are
      // always at least three ranges, because three fixed ones are added before the yearly loop.
      return ranges[2].oldestTimestampInclusiveMs
    }

  private var lastRangeFound: RetentionRangeV3 = ranges.get(0)
  private val allVersions = ArrayList<IBasicVersion>()
  private val stats = RetentionCalculatorStats()
  private var newestVersionSeen: IBasicVersion? = null
  private var newestFolderVersionSeen: IBasicVersion? = null
  private var newestNonDeletedFileVersionSeen: IBasicVersion? = null

  init {
    log.info(
      "LVOT:: {} :: archiveGuid={}, date={}, endOfDayDate={}, timeZone={} ({})", logPrefix, archiveGuid, date, endOfDayDate,
      timeZone.displayName, timeZone.id
    )
  }

  override fun resetRanges() {
    ranges = getRanges()
    lastRangeFound = ranges[0]
  }

  override fun startNextFile(fileId: FileId) {
    // All per-file state is cleared here, so this must be called before each new file.
    stats.reset(fileId)
    allVersions.clear()
    resetRanges()
    newestVersionSeen = null
    newestFolderVersionSeen = null
    newestNonDeletedFileVersionSeen = null
  }

  override fun addAllVersionsForCurrentFile(versions: List<IBasicVersion>?) {
    versions?.forEach {
      // Only versions that are not KEEP_IT go into allVersions, so a version kept on add never
      // shows up in the remove list.
      if (addVersionForCurrentFile(it) != RetentionCalculatorAddResult.KEEP_IT) {
        allVersions.add(it)
      }
    }
  }

  override fun addVersionForCurrentFile(version: IBasicVersion?): RetentionCalculatorAddResult {
    if (version == null) {
      log.warn("trying to add NULL version, archiveGuid={}", archiveGuid)
      // A null version is counted as added but is never tracked.
      stats.added++
      return RetentionCalculatorAddResult.ADDED
    }

    // A version outside every range, either after the end of day or older than the oldest range,
    // is kept.
    val range = getRangeForVersion(version) ?: run {
      stats.kept++
      return RetentionCalculatorAddResult.KEEP_IT
    }

    val addResult = range.addVersion(version)
    if (addResult == RetentionCalculatorAddResult.KEEP_IT) {
      stats.kept++
      return addResult
    } else if (addResult == RetentionCalculatorAddResult.ADDED_WITH_DROP) {
      stats.dropped++
      return addResult
    }

    // The newest-version trackers are updated only on a plain ADDED result, never on KEEP_IT or
    // ADDED_WITH_DROP.
    if (!version.isDirectory && !version.isDeleted) {
      newestNonDeletedFileVersionSeen?.let {
        if (it.versionTimestamp < version.versionTimestamp) {
          newestNonDeletedFileVersionSeen = version
        }
      } ?: run {
        newestNonDeletedFileVersionSeen = version
      }
    }
    if (version.isDirectory) {
      newestFolderVersionSeen?.let {
        if (it.versionTimestamp < version.versionTimestamp) {
          newestFolderVersionSeen = version
        }
      } ?: run {
        newestFolderVersionSeen = version
      }
    }
    newestVersionSeen?.let {
      if (it.versionTimestamp < version.versionTimestamp) {
        newestVersionSeen = version
      }
    } ?: run {
      newestVersionSeen = version
    }

    stats.added++
    return RetentionCalculatorAddResult.ADDED
  }

  /**
   * Get the list of versions to remove. Computed as all versions we've seen for this file that are not in the list of versions to keep.
   *
   * The list is sorted by version timestamp.
   */
  override fun getVersionsToRemoveForCurrentFile(): Collection<IBasicVersion> {
    // The set difference relies on version equality. The result is returned oldest first.
    val result = allVersions.subtract(getVersionsToKeepForCurrentFile().toSet())
    return result.sortedBy { it.versionTimestamp }.toMutableList()
  }

  /**
   * Has the retention period on this file expired?
   */
  fun retentionExpired(): Boolean {
    if (keepDeletedForever) {
      return false
    }
    newestVersionSeen?.let { newestVersion ->
      if (newestVersion.isDeleted) {
        // For example, with keepDeletedIntervalMinutes = 1440 and a newest version deleted 36
        // hours before date, 2160 >= 1440, so retention has expired. An older deleted version does
        // not count if the newest is not deleted.
        val duration = date.time - newestVersion.versionTimestamp
        val durationInMinutes = duration / 1000.0 / 60

        return durationInMinutes >= keepDeletedIntervalMinutes
      }
    }
    return false
  }

  /**
   * The list of versions we want to keep.
   */
  override fun getVersionsToKeepForCurrentFile(): List<IBasicVersion> {
    // When retention has expired nothing is kept, so every tracked version for the file is
    // returned for removal.
    if (retentionExpired()) {
      logStats(0L)
      return Lists.newArrayList()
    }
    val versions = ranges.flatMap { it.versionsToKeep }.toMutableList()
    val nonDirectories = versions.filter { !it.isDirectory }
    val allDeleted = nonDirectories.all { it.isDeleted }

    // If every kept file version is deleted, also keep the newest non-deleted file version seen.
    if (allDeleted) {
      newestNonDeletedFileVersionSeen?.let {
        versions.add(it)
      }
    }

    // Always keep the newest folder version we've seen.
    newestFolderVersionSeen?.let {
      if (!versions.contains(it)) {
        versions.add(it)
      }
    }

    logStats(versions.size.toLong())

    return versions
  }

  private fun logStats(retained: Long) {
    stats.retained = retained
    // Logging is raised to INFO only when a version was dropped.
    val level = if (stats.dropped > 0) Level.INFO else Level.DEBUG
    log.log(level, "Retention Stats, archiveGuid={}, {}", archiveGuid, stats.toString())
  }

  fun getRangeForVersion(v: IBasicVersion): RetentionRangeV3? {
    // Check the last matched range first
    if (lastRangeFound.isVersionInRange(v)) {
      return lastRangeFound
    }

    // Try to find the correct range
    for (range in ranges) {
      if (range.isVersionInRange(v)) {
        lastRangeFound = range
        return range
      }
    }

    // Not in any range
    return null
  }

  fun getRanges(): List<RetentionRangeV3> {
    val ar = ArrayList<RetentionRangeV3>()
    val durations = getDurationsAndSliceLengths()
    // go from newest to oldest, starting at the end of the day of date.
    var newestMs = endOfDayDate.time
    for (duration in durations) {
      // Ranges are contiguous: the first covers end of day minus 8 days up to end of day, the
      // second the 82 days before that, and so on.
      val oldestMs = newestMs - duration.durationMs
      val range = RetentionRangeV3(newestMs, oldestMs, duration.sliceLengthInMinutes)
      ar.add(range)
      newestMs = oldestMs
    }
    return ar
  }

  private fun getDurationsAndSliceLengths(): List<DurationAndSliceLength> {
    val ar = ArrayList<DurationAndSliceLength>()
    // last 8 days
    // A last-week interval of exactly 7 days (10080 minutes) is replaced by 11520 minutes.
    val lastWeekIntervalMinutes = if (this.lastWeekIntervalMinutes * 60000L == Constants.DAYS_7_MS) {
      val eightDaysInMinutes = 11520
      log.debug("LVOT:: Policy Version 3: lastWeekInterval={}; {}", eightDaysInMinutes, this)
      eightDaysInMinutes
    } else {
      this.lastWeekIntervalMinutes
    }
    ar.add(DurationAndSliceLength(Constants.DAYS_8_MS, lastWeekIntervalMinutes))

    // next 82 days (day 8 -- day 90)
    ar.add(DurationAndSliceLength(Constants.DAYS_82_MS, lastNinetyDaysIntervalMinutes))

    // rest of the last year (275 days)
    ar.add(DurationAndSliceLength(Constants.DAYS_275_MS, lastYearIntervalMinutes))

    // 365 days for previous years
    val numExtraYears = Time.getYear(date) - 2015
    // For a date in 2024 this adds 9 yearly ranges. A year of 2015 or earlier adds none, because
    // 1..0 is empty.
    for (i in 1 .. numExtraYears) {
      ar.add(DurationAndSliceLength(Constants.DAYS_365_MS, prevYearIntervalMinutes))
    }
    return ar
  }
}
