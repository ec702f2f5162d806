/*
 * Holds one backup session's usage statistics as a mutable record: timestamps that start at
 * UNSET_TIME and file and byte counts that start at zero. Every accessor locks the instance, and
 * the copy constructor locks the source, so a copy is a consistent snapshot. Count setters and
 * adjusters pass the would-be value through BackupUsageStatValidator first; a rejected value is
 * logged through a shared throttled logger and the field is left unchanged, with no exception
 * thrown.
 */
package com.renrilin.engine.v3.datasession;

import com.renrilin.backup.util.BackupUsageStatValidator;
import com.renrilin.engine.v3.V3PushEngine;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.logging.ThrottledLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Objects;

public class SessionStats {
	private static final Logger log = LoggerFactory.getLogger(SessionStats.class);
	/**
	 * One throttled logger serves all instances, throttled by the engine's V3_STAT_THROTTLE
	 * interval; every invalid-stat message passes the same key, INVALID_STAT.
	 */
	private static final ThrottledLogger<String> throttledLog = new ThrottledLogger<>(log, V3PushEngine.Config.V3_STAT_THROTTLE.getMillis());

	/**
	 * Sentinel for a timestamp that has never been set; all four timestamp fields start with it.
	 */
	public static final long UNSET_TIME = -1l;

	// who/what are these usage statistics for
	private final BackupSessionId backupSessionId;

	// usage statistics for session
	private boolean active;                       // sync'd
	private long lastBackupTimestamp = UNSET_TIME;            // sync'd
	private long lastCompletedBackupTimestamp = UNSET_TIME;   // sync'd
	private long nextBackupTimestamp = UNSET_TIME;            // sync'd
	private long resumeTimestamp = UNSET_TIME;                // sync'd
	private int numScheduledFiles; // sync'd
	private long numScheduledBytes;                             // sync'd
	private int numRemainingFilesToBackup;         // sync'd
	private long numRemainingSourceBytes;                        // sync'd

	@VisibleForTesting
	public SessionStats(BackupSessionId backupSessionId) {
		// checkNotNull fails at once with a NullPointerException, so every instance has a session
		// id.
		this.backupSessionId = Preconditions.checkNotNull(backupSessionId);
	}

	/**
	 * Create a copy of the provided stats.
	 */
	public SessionStats(final SessionStats other) {
		// Locking other holds off its synchronized setters for the whole copy, so all ten fields
		// come from one moment; its getters re-enter the same lock.
		synchronized (other) {
			this.backupSessionId = Objects.requireNonNull(other.getBackupSessionId());
			this.active = other.isActive();
			this.lastBackupTimestamp = other.getLastBackupTimestamp();
			this.lastCompletedBackupTimestamp = other.getLastCompletedBackupTimestamp();
			this.nextBackupTimestamp = other.getNextBackupTimestamp();
			this.numRemainingFilesToBackup = other.getNumRemainingFilesToBackup();
			this.numRemainingSourceBytes = other.getNumRemainingSourceBytes();
			this.numScheduledBytes = other.getNumScheduledBytes();
			this.numScheduledFiles = other.getNumScheduledFiles();
			this.resumeTimestamp = other.getResumeTimestamp();
		}
	}

	public BackupSessionId getBackupSessionId() {
		return backupSessionId;
	}

	public synchronized boolean isActive() {
		return active;
	}

	public synchronized void setIsActive(boolean isActive) {
		this.active = isActive;
	}

	public synchronized long getLastBackupTimestamp() {
		return lastBackupTimestamp;
	}

	public synchronized void setLastBackupTimestamp(long lastBackupTimestamp) {
		this.lastBackupTimestamp = lastBackupTimestamp;
	}

	public synchronized long getLastCompletedBackupTimestamp() {
		return lastCompletedBackupTimestamp;
	}

	public synchronized void setLastCompletedBackupTimestamp(long lastCompletedBackupTimestamp) {
		this.lastCompletedBackupTimestamp = lastCompletedBackupTimestamp;
	}

	public synchronized long getNextBackupTimestamp() {
		return nextBackupTimestamp;
	}

	public synchronized void setNextBackupTimestamp(long nextBackupTimestamp) {
		this.nextBackupTimestamp = nextBackupTimestamp;
	}

	public synchronized long getResumeTimestamp() {
		return resumeTimestamp;
	}

	public synchronized void setResumeTimestamp(long resumeTimestamp) {
		this.resumeTimestamp = resumeTimestamp;
	}

	public synchronized int getNumScheduledFiles() {
		return numScheduledFiles;
	}

	/**
	 * Invalid values are dropped, not clamped: the old count stays, and the caller gets no signal
	 * beyond the log line.
	 */
	public synchronized void setNumScheduledFiles(int numScheduledFiles) {
		if (!BackupUsageStatValidator.isValidNumFiles(numScheduledFiles)) {
			throttledLog.info("INVALID_STAT", "Invalid stat:: numScheduledFiles {}", numScheduledFiles);
			return;
		}

		this.numScheduledFiles = numScheduledFiles;
	}

	/**
	 * The validator sees the sum, so a delta that would make the count invalid is dropped whole;
	 * with numScheduledFiles at 5 and an adjustment of -7 the candidate is -2, and if the
	 * validator rejects it the count stays 5. The sum is int arithmetic, so it wraps past
	 * Integer.MAX_VALUE before the check.
	 */
	public synchronized void adjustNumScheduledFiles(int adjustment) {
		if (!BackupUsageStatValidator.isValidNumFiles(this.numScheduledFiles + adjustment)) {
			throttledLog.info("INVALID_STAT", "Invalid stat:: numScheduledFiles {}", this.numScheduledFiles + adjustment);
			return;
		}

		this.numScheduledFiles += adjustment;
	}

	public synchronized long getNumScheduledBytes() {
		return numScheduledBytes;
	}

	public synchronized void setNumScheduledBytes(long numScheduledBytes) {
		if (!BackupUsageStatValidator.isValidNumBytes(numScheduledBytes)) {
			throttledLog.info("INVALID_STAT", "Invalid stat:: numScheduledBytes {}", numScheduledBytes);
			return;
		}

		this.numScheduledBytes = numScheduledBytes;
	}

	/**
	 * The same rule in long arithmetic: 100 scheduled bytes adjusted by 50 is checked as 150 and
	 * stored only if isValidNumBytes accepts it.
	 */
	public synchronized void adjustNumScheduledBytes(long adjustment) {
		if (!BackupUsageStatValidator.isValidNumBytes(this.numScheduledBytes + adjustment)) {
			throttledLog.info("INVALID_STAT", "Invalid stat:: numScheduledBytes {}", this.numScheduledBytes + adjustment);
			return;
		}

		this.numScheduledBytes += adjustment;
	}

	public synchronized int getNumRemainingFilesToBackup() {
		return numRemainingFilesToBackup;
	}

	public synchronized void setNumRemainingFilesToBackup(int numRemainingFilesToBackup) {
		if (!BackupUsageStatValidator.isValidNumFiles(numRemainingFilesToBackup)) {
			throttledLog.info("INVALID_STAT", "Invalid stat:: numRemainingFilesToBackup {}", numRemainingFilesToBackup);
			return;
		}

		this.numRemainingFilesToBackup = numRemainingFilesToBackup;
	}

	/**
	 * Applies the check-the-sum rule to numRemainingFilesToBackup.
	 */
	public synchronized void adjustNumRemainingFileToBackup(int adjustment) {
		if (!BackupUsageStatValidator.isValidNumFiles(this.numRemainingFilesToBackup + adjustment)) {
			throttledLog.info("INVALID_STAT", "Invalid stat:: numRemainingFilesToBackup {}", this.numRemainingFilesToBackup + adjustment);
			return;
		}

		this.numRemainingFilesToBackup += adjustment;
	}

	public synchronized long getNumRemainingSourceBytes() {
		return numRemainingSourceBytes;
	}

	public synchronized void setNumRemainingSourceBytes(long numRemainingSourceBytes) {
		if (!BackupUsageStatValidator.isValidNumBytes(numRemainingSourceBytes)) {
			throttledLog.info("INVALID_STAT", "Invalid stat:: numRemainingSourceBytes {}", numRemainingSourceBytes);
			return;
		}

		this.numRemainingSourceBytes = numRemainingSourceBytes;
	}

	public synchronized void adjustNumRemainingSourceBytes(long adjustment) {
		if (!BackupUsageStatValidator.isValidNumBytes(this.numRemainingSourceBytes + adjustment)) {
			throttledLog.info("INVALID_STAT", "Invalid stat:: numRemainingSourceBytes {}", this.numRemainingSourceBytes + adjustment);
			return;
		}

		this.numRemainingSourceBytes += adjustment;
	}

	/**
	 * Labels the output BackupSessionStats and leaves out active; it reads the fields without
	 * taking the lock.
	 */
	@Override
	public String toString() {
		return "BackupSessionStats [backupSessionId=" + backupSessionId + ", lastBackupTimestamp="
		       + lastBackupTimestamp + ", lastCompletedBackupTimestamp=" + lastCompletedBackupTimestamp
		       + ", nextBackupTimestamp=" + nextBackupTimestamp + ", resumeTimestamp=" + resumeTimestamp
		       + ", numScheduledFiles=" + numScheduledFiles + ", numScheduledBytes=" + numScheduledBytes
		       + ", numRemainingFilesToBackup=" + numRemainingFilesToBackup + ", numRemainingSourceBytes="
		       + numRemainingSourceBytes + "]";
	}

}
