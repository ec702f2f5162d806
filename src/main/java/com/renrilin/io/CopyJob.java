package com.renrilin.io;

import com.renrilin.queue.IJob;
import com.renrilin.utils.Counter;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;

import java.io.File;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The CopyJob class is the model that describes the status of a copy job.
 * 
 */
public class CopyJob implements Serializable, IJob {

  // rate interval and N for moving average
  private static final long RATE_INTERVAL = 5 * 1000L; // ms
  /**
   * RATE_INTERVAL and NUM_FOR_AVERAGE are passed to Counter to produce the moving-average rate.
   */
  private static final int NUM_FOR_AVERAGE = 30;
  
	/**
	 * option to control how to handle a move
	 */
	public enum Option {
		/**
		 * the copy should be a move
		 */
		MOVE,
		/**
		 * conflict resolution - overwrite
		 */
		CONFLICT_OVERWRITE,
		/**
		 * conflict resolution - rename existing file
		 */
		CONFLICT_RENAME_ORIGINAL,
		/**
		 * conflict resolution - ignore
		 */
		CONFLICT_IGNORE,
		/**
		 * verify that contents are the same
		 */
		VERIFY,
		/**
		 * conflict resolution - fail the task
		 */
		CONFLICT_ERROR,
		/**
		 * conflict resolution - rename the existing destination
		 */
		CONFLICT_RENAME_DST,
		/**
		 * delete what the destination holds and the source does not
		 */
		DELETE,
		/**
		 * skip files the destination already holds unchanged
		 */
		INCREMENTAL_COPY,
		/**
		 * with INCREMENTAL_COPY, a file is unchanged when its size matches
		 */
		SKIP_ON_FILE_SIZE,
		/**
		 * with INCREMENTAL_COPY, a file is unchanged when its last modified time matches
		 */
		SKIP_ON_LAST_MODIFIED,
		/**
		 * with INCREMENTAL_COPY, a file is unchanged when its checksum matches
		 */
		SKIP_ON_MD5,
		/**
		 * do not compare the sizes after the copy
		 */
		SKIP_VERIFY_BYTE_SIZE,
		/**
		 * do not check the destination's free space first
		 */
		SKIP_CAPACITY_CHECK
	}

	/**
	 * possible errors that can occur to terminate an copy process.
	 */
	public enum Error {
		NONE, FILE_NOT_FOUND, DESTINATION_NOT_FOUND, DESTINATION_NOT_DIRECTORY, DESTINATION_UNAVAILABLE, NO_FREE_SPACE, FILE_ALREADY_EXISTS, VERIFY_FAILED, SYSTEM
	}

	/**
	 * This describes the actual copy task to do.
	 * 
	 */
	public static class CopyTask implements Serializable {
		private static final long serialVersionUID = -3353128262928430744L;

		private final String source;
		private final String destination;
		/**
		 * An EnumSet, so repeated options collapse into one.
		 */
		private final Set<Option> options = EnumSet.noneOf(Option.class);
		private Error error = Error.NONE;
		/**
		 * Destination files to delete when the task is committed (with Option.DELETE).
		 */
		private final List<File> toBeDeleted = new ArrayList<File>();

		public CopyTask(String source, String destination, Option... options) {
			this.source = source;
			this.destination = destination;

			for (Option o : options) {
				this.options.add(o);
			}
		}

		/**
		 * Returns the source of the path to copy. This may always be a file.
		 */
		public String getSource() {
			return source;
		}

		/**
		 * Returns the destination for the copy. The parent directory is required to exist. If the destination does not exist then the copy
		 * will create a file with the name specified here. If the destination is a directory then a file with the same name as the source will
		 * be created inside the directory.
		 */
		public String getDestination() {
			return destination;
		}

		/**
		 * Returns true is the option is specified in the copy task.
		 */
		public boolean isOption(Option o) {
			return options.contains(o);
		}

		/**
		 * Returns true if the task is in the error state.
		 */
		public boolean isError() {
			// A null error is treated the same as Error.NONE.
			return error != null && !error.equals(Error.NONE);
		}

		/**
		 * Returns the error or Error.NONE if there is no error.
		 */
		public Error getError() {
			return error;
		}

		/**
		 * Sets the error that occurred for this task.
		 */
		public void setError(Error error) {
			this.error = error;
		}

		public List<File> getToBeDeleted() {
			return toBeDeleted;
		}

		public void addToBeDeleted(File file) {
			toBeDeleted.add(file);
		}

		public void addToBeDeleted(Collection<File> files) {
			toBeDeleted.addAll(files);
		}

		@Override
		public String toString() {
			StringBuilder buffer = new StringBuilder();
			buffer.append(source).append(" to ").append(destination);
			if (isError()) {
				buffer.append(" ERROR=").append(error.toString());
			}
			return buffer.toString();
		}
	}

	private static final long serialVersionUID = -3423220605335054289L;

	private final long id;
	private final List<CopyTask> tasks = new ArrayList<CopyTask>();
	private final List<CopyTask> moveRevertTasks = new ArrayList<CopyTask>();
	private String name;
	private long startedInMillis = 0;
	private boolean done = false;
	private boolean canceled = false;
	private long pausedInMillis = 0;
	private long totalNumBytes;
	private int totalNumFiles;
	private long completedNumBytes;
	private int completedNumFiles;
	private double rateInBytesPerSec = 0;
	/**
	 * Transient, so it is null after deserialization; always reach it through getRateCounter.
	 */
	private transient Counter rateCounter = new Counter(RATE_INTERVAL, NUM_FOR_AVERAGE);

	public CopyJob() {
		this.id = UniqueId.generateId();
	}

	public CopyJob(long id) {
		this.id = id;
	}

	public CopyJob(String source, String destination, Option... options) {
		this();
		this.add(source, destination, options);
	}

	public CopyJob(CopyTask task) {
		this();
		this.add(task);
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}

	// the counter is transient, so recreate it after deserialization
	private Counter getRateCounter() {
		if (this.rateCounter == null) {
			this.rateCounter = new Counter(RATE_INTERVAL, NUM_FOR_AVERAGE);
		}
		return this.rateCounter;
	}

	public void addMoveRevertTask(CopyTask task) {
		moveRevertTasks.add(task);
	}

	public void removeMoveRevertTask(CopyTask task) {
		moveRevertTasks.remove(task);
	}

	public List<CopyTask> getMoveRevertTasks() {
		// Returns a copy, so callers cannot change the job's revert list through it.
		return new ArrayList<CopyTask>(moveRevertTasks);
	}

	public void clearMoveRevertTasks() {
		moveRevertTasks.clear();
	}

	public boolean isError() {
		for (CopyTask task : tasks) {
			if (task.isError()) {
				return true;
			}
		}
		return false;
	}

	public Error getFirstError() {
		for (CopyTask task : tasks) {
			if (task.isError()) {
				return task.getError();
			}
		}
		return Error.NONE;
	}

	public void add(String source, String destination, Option... options) {
		CopyTask task = new CopyTask(source, destination, options);
		this.add(task);
	}

	public void add(CopyTask task) {
		this.tasks.add(task);
	}

	public List<CopyTask> getTasks() {
		// Returns the live list, so changes by the caller alter the job's tasks.
		return tasks;
	}

	public void reset() {
		totalNumBytes = 0;
		totalNumFiles = 0;
		completedNumBytes = 0;
		completedNumFiles = 0;
		moveRevertTasks.clear();
	}

	public long getPausedInMillis() {
		return pausedInMillis;
	}

	public void setPausedInMillis(long pausedInMillis) {
		this.pausedInMillis = pausedInMillis;
	}

	/**
	 * Estimates the remaining time as the remaining bytes divided by the current rate, truncated
	 * to whole seconds. For example, 10,000,000 bytes left at 3,000,000 B/s gives 3 s, returned as
	 * 3000 ms. The estimate is 0 when the total is unknown or the job is not running.
	 */
	public long getDurationInMillis() {
		if (this.getTotalNumBytes() == 0) {
			return 0;
		}
		if (!isRunning()) {
			return 0;
		}

		double rate = this.getRateInBytesPerSec();
		if (rate <= 0) {
			return 0;
		}
		long todoBytes = this.getTotalNumBytes() - this.getCompletedNumBytes();
		long seconds = (long) (todoBytes / rate);
		long millis = seconds * 1000;
		
		return millis;
	}

	public long getId() {
		return id;
	}

	public double getRateInBytesPerSec() {
		// The rate is reported as 0 until the job is running and has completed at least one byte.
		if (!isRunning() || completedNumBytes < 1) {
			return 0;
		}
		return rateInBytesPerSec;
	}

	public long getTotalNumBytes() {
		return totalNumBytes;
	}

	public void setTotalNumBytes(long totalNumBytes) {
		this.totalNumBytes = totalNumBytes;
	}

	public int getTotalNumFiles() {
		return totalNumFiles;
	}

	public void setTotalNumFiles(int totalNumFiles) {
		this.totalNumFiles = totalNumFiles;
	}

	public long getCompletedNumBytes() {
		return completedNumBytes;
	}

	public void incrementCompletedNumBytes(long bytes) {
		// The first completed bytes reset the counter, so the rate is measured from the start of
		// real progress.
		if (completedNumBytes == 0) {
			this.getRateCounter().reset();
		}
		this.completedNumBytes += bytes;
		this.getRateCounter().add(bytes);
		rateInBytesPerSec = this.getRateCounter().getRate();
	}

	public int getCompletedNumFiles() {
		return completedNumFiles;
	}

	public void incrementCompletedNumFiles(long files) {
		this.completedNumFiles += files;
	}

	/**
	 * Count files as completed, whether their copies were verified or they were skipped as unchanged.
	 */
	public void incrementCompletedNumFiles(int files, boolean verified, boolean skipped) {
		incrementCompletedNumFiles(files);
	}

	/**
	 * The current rate for the log, such as "1.5 MB/s".
	 */
	public String getRateForLogging() {
		return Formatter.getFileSizeString((long) getRateInBytesPerSec()) + "/s";
	}

	public boolean isDone() {
		// A canceled job also counts as done.
		return done || canceled;
	}

	public boolean isCanceled() {
		return canceled;
	}
	
	public boolean isPaused() {
		// A job is only paused if it has a pause timestamp and is neither done nor canceled.
		return !done && !canceled && pausedInMillis > 0;
	}

	public boolean isRunning() {
		return startedInMillis > 0 && !done && !canceled;
	}

	public void setPaused(boolean paused) {
		if (paused) {
			this.pausedInMillis = Time.getNowInMillis();
		} else {
			this.pausedInMillis = 0;
		}
	}

	public void start() {
		// This check only runs when assertions are enabled.
		assert !isPaused() : "Should not be able to start a paused CopyJob.";

		this.startedInMillis = Time.getNowInMillis();
		this.done = false;
		this.canceled = false;
	}

	public void stop(boolean doneit) {
		// Clearing startedInMillis makes isRunning false.
		this.startedInMillis = 0;
		this.done = doneit;
		this.canceled = false;
	}

	public void cancel() {
		// stop(true) sets done and clears canceled, so canceled must be set afterwards.
		this.stop(true);
		this.canceled = true;
	}

	public int compareTo(CopyJob o) {
		final int BEFORE = -1;
		final int EQUAL = 0;
		final int AFTER = 1;

		long thisVal = this.id;
		long anotherVal = o.id;
		// Orders by id alone, matching equals and hashCode.
		return (thisVal < anotherVal ? BEFORE : (thisVal == anotherVal ? EQUAL : AFTER));
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int the same way Long.hashCode does.
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CopyJob) {
			CopyJob other = (CopyJob) obj;
			return id == other.id;
		} else if (obj instanceof Long) {
			return id == (Long) obj;
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
		buffer.append("copyJobId=").append(id);
		if (isRunning()) {
			buffer.append(", RUNNING");
		}
		if (done) {
			buffer.append(", DONE");
		}
		if (canceled) {
			buffer.append(", CANCELED");
		}
		if (this.isPaused()) {
			buffer.append(", PAUSED");
		}
		if (this.getDurationInMillis() > 0) {
			buffer.append(", dur=").append(Time.getLoggingElapsedTimeShortString(this.getDurationInMillis()));
		}
		if (totalNumBytes > 0) {
			// Shows progress while incomplete, and only totals once all bytes are copied.
			if (totalNumBytes != completedNumBytes) {
				buffer.append(MessageFormat.format(", {0} ({1}) of {2} ({3})", completedNumFiles, Formatter.getFileSizeString(completedNumBytes),
						totalNumFiles, Formatter.getFileSizeString(totalNumBytes)));
			} else {
				buffer.append(MessageFormat.format(", {0} ({1})", totalNumFiles, Formatter.getFileSizeString(totalNumBytes)));
			}
		}
		if (!tasks.isEmpty()) {
			buffer.append(", [ ");
			boolean first = true;
			for (CopyTask task : tasks) {
				if (!first) {
					buffer.append(", ");
				}
				first = false;
				buffer.append(task.toString());
			}
			buffer.append(" ]");
		}
		buffer.append(" ]");
		return buffer.toString();
	}

}
