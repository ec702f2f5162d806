/*
 * Declares the per-file retention calculator contract: call startNextFile, feed in the file's
 * versions, then read the keep and remove sets before moving on.
 */
package com.renrilin.backup.retention

import com.renrilin.archive.IBasicVersion
import com.renrilin.io.path.FileId

/**
 * Works out, one file at a time, which versions a limit-version-over-time retention policy keeps as of a date: start
 * the file, add its versions, then ask for the versions to keep or to remove.
 */
interface ILimitVersionOverTimeCalculator {

  /**
   * Where the ranges of the previous years begin: versions older than this are limited by the previous years'
   * interval.
   */
  val beginningOfPrevYear: Long

  /**
   * Empties the ranges, forgetting the versions they hold.
   */
  fun resetRanges()

  /**
   * Forgets the previous file's versions and starts the next file.
   */
  fun startNextFile(fileId: FileId)

  /**
   * LimitVersionOverTimeCalculatorV1 treats a null list as no versions.
   */
  fun addAllVersionsForCurrentFile(versions: List<IBasicVersion>?)

  /**
   * The result says whether the version is kept now, may still be dropped, or is dropped.
   */
  fun addVersionForCurrentFile(version: IBasicVersion?): RetentionCalculatorAddResult

  fun getVersionsToRemoveForCurrentFile(): Collection<IBasicVersion>

  fun getVersionsToKeepForCurrentFile(): List<IBasicVersion>
}
