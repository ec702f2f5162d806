package com.renrilin.io;

import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.exception.InvalidParamException;
import com.renrilin.io.CopyJob.CopyTask;
import com.renrilin.io.CopyJob.Error;
import com.renrilin.io.CopyJob.Option;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.throttle.IThrottlerInstance;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileCopier {

    /**
     * 10 * 1024 * 1024 bytes.
     */
    public static final long DEFAULT_BLOCK_SIZE = 10485760L;

    /**
     * Minimum size per block. Anything less than this will cause a warning to be logged (and overwritten with the
     * minimum value).
     */
    private static final long MIN_BLOCK_SIZE = 1024L;

    /**
     * Running totals filled in by calculateFile during calculate().
     */
    public static class FileCounter {

        public long bytes = 0;
        public int files = 0;

    }

    /**
     * Prefix used when creating temporary directories.
     */
    public static final String TEMP_DIR_PREFIX = ".c42" + FileCopier.class.getSimpleName();

    /**
     * Thrown when one of the file copy tasks fails when processing the job.
     */
    public class CopyFailedException extends DebugException {

        private static final long serialVersionUID = 1L;

        public CopyFailedException() {
        }

        public CopyFailedException(String message, Object[] objects) {
            super(message, objects);
        }

        public CopyFailedException(String message, Throwable cause, Object[] objects) {
            super(message, cause, objects);
        }

        public CopyFailedException(String message, Throwable cause) {
            super(message, cause);
        }

        public CopyFailedException(String message) {
            super(message);
        }

    }

    /**
     * Thrown when a job is stopped, paused, or interrupted.
     */
    public static class StoppedException extends DebugException {

        private static final long serialVersionUID = -5857323637582345991L;

    }

    /**
     * Thrown when a job does not have enough free space on the disk to copy the job.
     */
    public static class OutOfSpaceException extends DebugException {

        private static final long serialVersionUID = -864180667144496199L;

    }

    public static final Logger log = Logger.getLogger(FileCopier.class.getName());

    private static final long serialVersionUID = -8148933884445684037L;
    private final FileCopierFreeSpaceCalculator freeSpaceCalculator;
    private final IFileCopierWatcher watcher;
    private final FileCopierUtil copierUtil = new FileCopierUtil();
    private long blockSize = DEFAULT_BLOCK_SIZE;

    public FileCopier() {
        // Null-object defaults, so neither collaborator field is ever null when built through
        // these constructors.
        this(new NullFileCopierFreeSpaceCalculator(), new NullFileCopierWatcher());
    }

    public FileCopier(FileCopierFreeSpaceCalculator freeSpaceCalculator) {
        this(freeSpaceCalculator, new NullFileCopierWatcher());
    }

    public FileCopier(FileCopierFreeSpaceCalculator freeSpaceCalculator, IFileCopierWatcher watcher) {
        this.freeSpaceCalculator = freeSpaceCalculator;
        this.watcher = watcher;
    }

    /**
     * Get the number of bytes to move at a time. Defaults to 10 MB.
     */
    public long getBlockSize() {
        return blockSize;
    }

    /**
     * Set the number of bytes to move at a time. Defaults to {@link #DEFAULT_BLOCK_SIZE}.
     */
    public void setBlockSize(long blockSize) {
        // Any value under 1024, including zero and negatives, is raised to 1024.
        if (blockSize < MIN_BLOCK_SIZE) {
            log.warning("Using the minimum block size of 1 KB! blockSize=" + blockSize);
            blockSize = MIN_BLOCK_SIZE;
        }
        this.blockSize = blockSize;
    }

    /**
     * Private function that reverts the direct moves of a job in case that the job failed or was stopped.
     * 
     * @param job
     */
    private void revert(CopyJob job) {
    	// Each failed rename is only logged, so the remaining tasks are still reverted.
    	for (CopyTask task : job.getMoveRevertTasks()) {
    		throttle();
    		File srcFile = copierUtil.getSrcFile(task);
    		File tmpFile = copierUtil.getTmpFile(task, job, srcFile);
    		boolean moved = tmpFile.renameTo(srcFile);
    		if (!moved) {
    			CopyFailedException e = new CopyFailedException("Failed to revert move from " + tmpFile + " to " + srcFile);
    			log.log(Level.WARNING, e.toString(), e);
    		}
    	}
    }
    
    private void commit(File srcFile, File dstFile, CopyTask task, CopyJob job) throws Throwable {
    	try {
    		// This should only happen if we're in an incremental backup and the source task doesn't exist any more
			if (!srcFile.exists() && task.isOption(Option.INCREMENTAL_COPY)) {
				// With INCREMENTAL_COPY, a file that skipSourceFile judged identical never gets a
				// temp file, so there is nothing to commit for it.
				return;
			}
			
	    	commitObject(srcFile, dstFile, task, job);
	    	
	    	// Only commit any deletions if the DELETE option is set
	    	if (!task.isOption(Option.DELETE)) {
	    		return;
	    	}
	    	
	    	// Delete the files which are listed at the deleted task
	    	for (File delete : task.getToBeDeleted()) {
	    		throttle();
	    		boolean deleted = FileUtility.deleteAll(delete, true, true);
	    		if (!deleted) {
	    			throw new CopyFailedException("Failed to delete dst files", new Object[]{delete});
	    		}
	    	}
    	}
    	catch (Throwable t) {
    		// Every failure here is rethrown as CopyFailedException, including a StoppedException
    		// or InterruptedException from jobStopped. A stop during the commit phase therefore
    		// reaches copy() through its catch-all branch, not the stop branches.
    		throw new CopyFailedException("WARNING! Unable to properly commit copy job, it is half completed! " + t.toString(), t, new Object[] {job.toString()});
    	}
    }
    
    private void commitObject(File srcFile, File dstFile, CopyTask task, CopyJob job) throws Throwable {
    	jobStopped(job);
    	throttle();
		if (FileUtility.isDirectory(srcFile)) {
			commitDirectory(srcFile, dstFile, task, job);
		} else {
			if (!isConflictResolved(srcFile, dstFile, task, job)) {
				task.setError(Error.SYSTEM);
				throw new CopyFailedException("Failed because conflict exists in destination. conflictFile=" + dstFile, new Object[] { "dst=" + dstFile, "tmpDst=" + srcFile });
			}
	
			if (!dstFile.exists()) {
				commitFile(srcFile, dstFile, task, job);
			} else {
				if (!task.isOption(Option.CONFLICT_IGNORE)) {
					throw new CopyFailedException("A conflict object mysteriously still exists: " + dstFile, new Object[]{srcFile, dstFile});
				}
			}
		}
    	
    }
    
	private void commitDirectory(File srcDir, File dstDir, CopyTask task, CopyJob job) throws Throwable {
		// If the target does not exist, we can simply move the source directory
		if (!dstDir.exists()) {
			// When the target does not exist, a single rename moves the whole temp tree.
			boolean moved = srcDir.renameTo(dstDir);
			if (!moved) {
				throw new CopyFailedException("Failed to create dstDir " + dstDir, new Object[] { srcDir, dstDir, task, job });
			}
			if (log.isLoggable(Level.FINER)) {
				log.finer("FC:: Created dir " + dstDir + "; copyJobId=" + job.getId());
			}
			return;
		}
		
		// Otherwise recursively move all individual items
		File[] children = srcDir.listFiles();
        // Merging into an existing directory goes through commitObject per child, so the conflict
        // options apply to each file.
        for (File child : children) {
            File nextDst = new File(dstDir, child.getName());
            commitObject(child, nextDst, task, job);
        }
	}
	
	private void commitFile(File srcFile, File dstFile, CopyTask task, CopyJob job) throws Throwable {
		boolean moved = srcFile.renameTo(dstFile);
		if (moved) {
			// Once the file is in its final place, it must no longer be renamed back by revert().
			job.removeMoveRevertTask(task);
		} else {
			task.setError(Error.SYSTEM);
			throw new CopyFailedException("Failed to move from temp to destination. toFile=" + dstFile, new Object[] { "dst=" + dstFile, "tmpDst=" + srcFile });
		}

		if (log.isLoggable(Level.FINER)) {
			log.finer("FC:: Moved " + srcFile + " to " + dstFile + "; copyJobId=" + job.getId());
		}
	}
	
    private boolean isConflictResolved(File srcFile, File dstFile, CopyTask task, CopyJob job) throws Throwable {
    	// If the destination does not exist, we are always good
    	if (!dstFile.exists()) {
			return true;
        }
    	
    	// By now, the destination already exists
    	
    	if (task.isOption(Option.CONFLICT_ERROR)) {
    		return false;
    	}
    	
    	if (task.isOption(Option.CONFLICT_IGNORE)) {
    		return true;
    	}

    	if (task.isOption(Option.CONFLICT_RENAME_DST)) {
    		File renameFile = copierUtil.getNextName(dstFile);
			if (renameFile != null) {
				boolean renamed = dstFile.renameTo(renameFile);
				if (renamed) {
					if (FileCopier.log.isLoggable(Level.FINER)) {
						FileCopier.log.finer("    Renamed from " + dstFile + " to " + renameFile);
					}
				} else {
					task.setError(Error.SYSTEM);
					throw new CopyFailedException("Unable to copy, failed to rename original for conflict. Could not rename to new file.", new Object[] {
							task, "conflict=" + dstFile, "Testing rename from " + dstFile + " to " + renameFile });
				}
			} else {
				task.setError(Error.SYSTEM);
				throw new CopyFailedException("Unable to copy, failed to rename original for conflict. Could not find rename file.", new Object[] { task,
						"conflict=" + dstFile });
			}
    		return true;
    	}
    	
		if (task.isOption(Option.CONFLICT_OVERWRITE)) {
			boolean deleted = FileUtility.deleteAll(dstFile);
			if (deleted) {
				if (log.isLoggable(Level.FINER)) {
					log.finer("    Deleted conflict " + dstFile + "; copyJobId=" + job.getId());
				}
				return true;
			} else {
				task.setError(Error.SYSTEM);
				throw new CopyFailedException("Failed to remove conflict from destination. conflictFile=" + dstFile, new Object[] { "dst=" + dstFile,
						"tmpDst=" + srcFile });
			}
		}
		
		// With no conflict option set, an existing destination is unresolved, and the callers fail
		// the task.
		return false;
    }
    
    /**
     * Private function that throws a StoppedException if the job was cancelled or paused and an InterruptedException
     * if the watcher reports an interruption. Should be called in various places when processing.
     * 
     * @param job
     * @throws StoppedException
     * @throws InterruptedException
     */
    private void jobStopped(CopyJob job) throws StoppedException, InterruptedException {
    	// Order of checks: cancel, then thread interrupt, then pause.
    	jobCancelled(job);
    	
        if (watcher.isInterrupted()) {
            throw new InterruptedException();
        }
        
        if (job.isPaused()) {
            throw new StoppedException();
        }
    }
    
    /**
     * Method that is called whenever the job is checked if it is cancelled. The default implementation throws the
     * {@code StoppedException} if the job is cancelled, which will stop the job.
     * 
     * @param job
     * @throws StoppedException
     */
    protected void jobCancelled(CopyJob job) throws StoppedException {
    	// Only cancellation is checked here; pause and interrupt are handled by jobStopped.
        if (job.isCanceled()) {
            throw new StoppedException();
        }    
    }

    /**
     * This method is the main work horse for copying files. This method copies all the files scheduled to be copied
     * from one disk to another (file by file, chunk by chunk), first into temporary locations and then commits them to
     * their destinations. If the job is stopped, the job is reset and its size recalculated. Always rethrows the
     * InterruptedException that gets thrown if the thread is being stopped while copying files.
     * 
     * @param job the job to copy
     * @return false if the job was stopped and may be run again, otherwise true
     * @throws InterruptedException if the current thread is being stopped
     */
    public boolean copy(CopyJob job) throws Exception {
        log.finer("FC:: Copying " + job);
        Stopwatch sw = new Stopwatch();

        try {
        	// Removes temp directories a previous run may have left behind, before anything new is
        	// written into them.
        	cleanup(job);
        	
            // We always try and determine disk usage/free space before doing anything
            calculate(job, true);

            // We should validate all the source files before the start to avoid a case where the first copy task succeeds, but 
            // the second fails as this can be seen as an incomplete backup.
            List<CopyTask> tasks = job.getTasks();
            // Every task is validated before anything is written, so a bad later task cannot leave
            // earlier ones committed.
            for (CopyTask task : tasks) {
            	throttle();
            	copierUtil.validate(task, job);
            }
            
            // ========================================================================
            // PHASE ONE
            // ------------------------------------------------------------------------
            // Copies all files to their destination directory under a temp name
            // ========================================================================
            for (CopyTask task : tasks) {
            	throttle();
                log.fine("  Copying " + task + "; copyJobId=" + job.getId());
                copierUtil.validate(task, job);

                File srcFile = copierUtil.getSrcFile(task);
                File tmpFile = copierUtil.getTmpFile(task, job, srcFile);
                File dstFile = copierUtil.getDstFile(task, srcFile);
                
                log.info("FC:: Copying " + srcFile + " " + dstFile + " (" + tmpFile + ")");
                
                if (task.isOption(Option.MOVE)) {
                    move(srcFile, tmpFile, dstFile, task, job);
                } else {
                    copy(srcFile, tmpFile, dstFile, task, job);
                }
            }
            // Checked between the phases so that a stop after the last copy never starts
            // committing.
            jobStopped(job);

            // ========================================================================
            // PHASE TWO
            // ------------------------------------------------------------------------
            // Moves all successful files to their destination locations
            // ========================================================================
            for (CopyTask task : tasks) {
            	throttle();
                File srcFile = copierUtil.getSrcFile(task);
                File tmpFile = copierUtil.getTmpFile(task, job, srcFile);
				File dstFile = copierUtil.getDstFile(task, srcFile);
                
                // The temp file is the source of the commit. Phase one wrote there, and this phase
                // renames it into place.
                commit(tmpFile, dstFile, task, job);
            }
            jobStopped(job);

        } catch (StoppedException e) {
            // revert() runs here, before the finally block's cleanup(), so files renamed straight
            // into a temp location are moved back to their sources before the temp directories are
            // deleted. A stop with an error or cancel counts as finished (true). A pause resets
            // the job, recounts it and returns false so the caller can run it again.
            revert(job);
            if (job.isError() || job.isCanceled()) {
            	return true;
            }
            job.reset();
            // verify=false only recounts totals. It does not re-check free space.
            calculate(job, false); // Reset the job size since we've reset it
            return false;
        } catch (OutOfSpaceException e) {
        	revert(job);
            return true;
        } catch (InterruptedException e) {
        	revert(job);
        	if (!job.isError() && !job.isCanceled()) {
                job.reset();
        		calculate(job, false); // Reset the job size since we've reset it
        	}
            throw e;
        } catch (Throwable e) {
            // Catch-all for non-copy issues encountered, such as minor copy stuff not being set in the task or other 
            // pre-copy operations failing.
            try { 
                revert(job);
            	// Marks the first task with a system error so the job reports failure, unless an
            	// error is already set or there are no tasks.
            	if (!job.isError() && !job.getTasks().isEmpty()) {
                	job.getTasks().get(0).setError(Error.SYSTEM);
	        	}
            } catch (Throwable th) {
            	FileCopier.log.log(Level.WARNING, "FC:: Failed to revert job " + job, th);
                // The finally block below still logs the original failure before this return.
                return true;
            } finally {
            	FileCopier.log.log(Level.WARNING, "FC:: !! FAILED JOB !! " + job, e);
            }
            return true;
        } finally {
            try {
            	// Runs on every exit path, after any revert, so no temp directory survives the
            	// job.
            	cleanup(job);
            } catch (Throwable e) {
            	FileCopier.log.log(Level.WARNING, "FC:: Failed to cleanup job " + job, e);
            }
            // Logged on every exit path, including failures.
            log.info("FC:: Job completed in " + Formatter.getDurationString(sw.getElapsed()) + "; txfer rate=" + job.getRateForLogging() + "; " + job.toString());
        }
        return true;
    }
    
    protected IThrottlerInstance throttlerInstance;

    public void throttle() {
        // Without a throttler this is a no-op.
        if (throttlerInstance != null) {
            throttlerInstance.throttle();
        }
    }

    public void setThrottlerInstance(IThrottlerInstance ti) {
        this.throttlerInstance = ti;
    }

    private void cleanup(CopyJob job) {
    	Stopwatch sw = new Stopwatch();
		for (CopyTask task : job.getTasks()) {
			File tmpDir = copierUtil.getTmpDir(task, job);
			FileUtility.deleteAll(tmpDir);
			log.finer("FC:: Cleanup temporary destination dir at " + tmpDir + "; copyJobId=" + job.getId());
		}
		log.fine("FC:: Cleanup job in " + Time.getLoggingElapsedTimeShortString(sw.getElapsed()) + "; " + job);
    }
    
    public void calculate(CopyJob job, boolean verify) throws StoppedException, OutOfSpaceException {
    	Stopwatch sw = new Stopwatch();
		List<CopyTask> tasks = job.getTasks();
		FileCounter counter = new FileCounter();
		for (CopyTask task : tasks) {
			throttle();
			// Only cancellation is checked while counting; pause and interrupt are not.
			jobCancelled(job);
			File sourceFile = new File(task.getSource());
			copierUtil.calculateFile(sourceFile, counter, job, verify, this);
            if (verify && !task.isOption(Option.SKIP_CAPACITY_CHECK)) {
                // Check the free space for all the tasks. We should be able to map source files to
                // their destinations, in order to check free space.
                File destination = copierUtil.getDstFile(task, copierUtil.getSrcFile(task));
                try {
                    File freeSpaceFile = destination;
                    // Free space can only be measured on an existing path, so walk up to the
                    // nearest existing ancestor of the destination.
                    while (freeSpaceFile != null && !freeSpaceFile.exists()) {
                        File parentFile = freeSpaceFile.getParentFile();
                        // A path whose parent equals itself would never terminate the walk, so it
                        // is rejected.
                        if (parentFile != null && parentFile.equals(freeSpaceFile)) {
                            throw new DebugRuntimeException("Endless loop detected while processing destination " + destination + ", freeSpaceFile=" + freeSpaceFile + ", parentFile=" + parentFile);
                        }
                        freeSpaceFile = parentFile;
                    }
                    if (freeSpaceFile == null || !freeSpaceFile.exists()) {
                        throw new DebugRuntimeException("Cannot measure free disk space for a destination that does not exist: " + destination);
                    } else {
                        // counter.bytes is cumulative over the tasks counted so far, not just this
                        // task. With tasks of 5 MB and 3 MB, the second task asks for 8 MB free at
                        // its destination.
                        boolean freespace = freeSpaceCalculator.isFreeSpace(freeSpaceFile, counter.bytes);
                        if (!freespace) {
                            task.setError(Error.NO_FREE_SPACE);
                            log.warning("Unable to copy, not enough free space. destination=" + task.getDestination());
                            throw new OutOfSpaceException();
                        }
                    }
                } catch (Exception e) {
                    // Wrap this all up so that callers of this function don't have to expect a random exception
                    throw new DebugRuntimeException("Failed while measuring free disk space on " + destination, e);
                }
            }
		}
		job.setTotalNumBytes(counter.bytes);
		job.setTotalNumFiles(counter.files);

		log.fine("  Calculated job size in " + Time.getLoggingElapsedTimeShortString(sw.getElapsed()) + "; " + job);
		watcher.notify(job);
    }

    /**
     * This method should only be called on the DESTINATION file to see if conflicts need to be resolved. If "directory
     * conflict" is not specified and the dst file is a directory, the directories are not treated as a conflict and
     * false is returned. Based on CONFLICT task options: determines if the copy task is in conflict with the
     * original/existing path, and checks whether the conflict can be resolved according to the task.
     * 
     * @param srcFile the local source we are currently copying (not request)
     * @param dstFile the actual dstFile that we are copying to
     * @param task we are copying under
     */
    private boolean isConflictDetected(File srcFile, File dstFile, CopyTask task, CopyJob job, boolean directoriesConflict) throws Exception {
        if (dstFile.exists()) {
            // copy() passes false, so an existing directory is merged into. move() passes true, so
            // the directory counts as a conflict like a file.
            if (FileUtility.isDirectory(dstFile) && !directoriesConflict) {
            	// If these are both directories, then we can merge them except if we're a pair 
            	// of symmlinked directories - in which case we'd like to move them without 
            	// moving their contents.
                return false;
            }

            if (task.isOption(Option.CONFLICT_ERROR)) {
            	return true;
            }
            
            if (task.isOption(Option.CONFLICT_IGNORE)) {
            	// if the orig exists and we already downloaded the request, then we're already done
                if (FileCopier.log.isLoggable(Level.FINER)) {
                    FileCopier.log.finer("        Leave original in destination, do not copy/more");
                }
                return false;
            }

            if (task.isOption(Option.CONFLICT_OVERWRITE)) {
            	// if the original needs to be overwritten (not possible on read only filesystems)
                if (FileCopier.log.isLoggable(Level.FINER)) {
                    FileCopier.log.finer("        Overwrite original in destination");
                }
                // Only checks writability here; the actual delete happens later in
                // isConflictResolved.
                if (!dstFile.canWrite()) {
                    task.setError(Error.FILE_ALREADY_EXISTS);
                    throw new CopyFailedException("Unable to copy, cannot overwrite for conflict. " + dstFile.getAbsolutePath(), new Object[] { task, "conflict=" + dstFile });
                }
                return false;
            }

            if (task.isOption(Option.CONFLICT_RENAME_DST)) {
            	// if the original needs to be renamed (not possible on read only filesystems)
            	// we didn't do the rename, because that would have to go in the apply phase which doesn't receive the copy task
                if (FileCopier.log.isLoggable(Level.FINER)) {
                    FileCopier.log.finer("        Renaming original in destination");
                }
                // Only checks writability here; the actual rename happens later in
                // isConflictResolved.
                if (!dstFile.canWrite()) {
                	task.setError(Error.FILE_ALREADY_EXISTS);
                    throw new CopyFailedException("Unable to copy, cannot rename for conflict.", new Object[] { task, "srcFile=" + srcFile, "conflict=" + dstFile });
                }
                return false;
            }

            // Option.CONFLICT_ERROR is the default option
            return true;
        }
        return false;
    }

    /**
     * Skip the source file if the files exists and if it the same.
     * 
     * @param srcFile the local source
     * @param srcMD5 MD5Value for the source file being copied or null if we don't have it
     * @param tmpFile the temp destination file that we should create or we already created
     * @param dstFile the actual destination file
     * @param task being copied
     * @param job the job being copied
     * @return true if we should skip, otherwise false
     */
    private boolean skipSourceFile(File srcFile, MD5Value srcMD5, File tmpFile, File dstFile, CopyTask task, CopyJob job) throws Exception {
    	// This is in case that we do it twice
    	if (dstFile.exists() && task.isOption(Option.CONFLICT_IGNORE)) {
    		return true;
    	}
    	
    	if (!dstFile.exists() || FileUtility.isDirectory(srcFile)) {
    		return false;
    	}

        // END BLIND COPY // START SMARTER VERIFY OPTIMS
        if (!task.isOption(Option.INCREMENTAL_COPY)) {
            return false;
        }

        if (task.isOption(Option.SKIP_ON_FILE_SIZE)) {
            long srcBytes = FileUtility.calcDiskUsage(srcFile);
            // Compares disk usage, not length.
            long dstBytes = FileUtility.calcDiskUsage(dstFile);
            if (srcBytes != dstBytes) {
                return false; // Not matched
            }
        }

        if (task.isOption(Option.SKIP_ON_LAST_MODIFIED)) {
            long lastModified = srcFile.lastModified();

            if (lastModified != dstFile.lastModified()) {
                return false; // Not matched
            }
        }

        // MD5 is compared when SKIP_ON_MD5 is set, or when neither the size nor the timestamp
        // option is set. So an incremental copy with no skip option compares checksums.
        if (task.isOption(Option.SKIP_ON_MD5) || (!task.isOption(Option.SKIP_ON_FILE_SIZE) && !task.isOption(Option.SKIP_ON_LAST_MODIFIED))) {
        	// move() passes null, so the source checksum is computed only when it is needed.
        	if (srcMD5 == null) {
        		jobStopped(job);
                srcMD5 = FileUtility.generateFileChecksum(srcFile);
			}
        	jobStopped(job);
            MD5Value dstMD5 = FileUtility.generateFileChecksum(dstFile);
            jobStopped(job);
            if (!dstMD5.equals(srcMD5)) {
                return false; // Not matched
            }
        }

        // If we haven't found any false matches, it must be true!
        return true;
    }

    /**
     * Directory copy does not create the destination if one has been provided already. Needs to be manually cleaned up
     * on crash/failure.
     * 
     * @param srcFile
     * @param tmpFile
     * @param dstFile if there is already a destination directory
     * @param task
     * @param job
     * @throws Throwable
     */
    private void copyDirectory(File srcFile, File tmpFile, File dstFile, CopyTask task, CopyJob job) throws Throwable {
        jobStopped(job);
        boolean created = FileUtility.mkdir(tmpFile);
        // An already existing temp directory is accepted.
        if (!created && !tmpFile.exists()) {
            throw new CopyFailedException("Unable to copy, failed to create destination directory. " + tmpFile.getAbsolutePath());
        }
        if (log.isLoggable(Level.FINEST)) {
            log.finest("      Create directory " + tmpFile + "; copyJobId=" + job.getId());
        }
        
        // Starts as every existing destination child. Each child present in the source is removed
        // below, leaving only entries the source no longer has.
        List<File> toBeDeleted = Collections.emptyList();
        
        if (dstFile.exists() && FileUtility.isDirectory(dstFile)) {
        	toBeDeleted = new LinkedList<File>(LangUtils.toCollection(dstFile.listFiles()));
        }
        
        // Copy all children over
        File[] children = srcFile.listFiles();
        if (children != null) {
	        for (File child : children) {
	            File nextSrc = new File(srcFile, child.getName());
	            File nextDst = new File(tmpFile, child.getName());
	            File nextReal = new File(dstFile, child.getName());
	            
	            copy(nextSrc, nextDst, nextReal, task, job);
	            	            
	            toBeDeleted.remove(nextReal);
	        }
        }
        
        task.addToBeDeleted(toBeDeleted);
    }

    private void copyFile(File srcFile, MD5Value srcMD5, File dstFile, CopyTask task, CopyJob job) throws Throwable {
    	// copy() computes srcMD5 whenever VERIFY is set, so this holds on that path.
    	if (task.isOption(Option.VERIFY) && srcMD5 == null) {
    		throw new InvalidParamException("src md5 is required if we're verifying md5 values", new Object[] { srcFile, task, job });
    	}
    	
        // Threshold for the slow-transfer wait. With the default 10485760-byte block it is 2097152
        // bytes; with the 1024-byte minimum it is 204 bytes.
        long minimumPerCopy = (long) (blockSize * 0.20);
        long originalFileLength = srcFile.length();
        long originalLastModified = srcFile.lastModified();

        // Init all the IO
        FileInputStream is = null;
        FileOutputStream os = null;
        FileChannel src = null, dst = null;
        try {
        	is = new FileInputStream(srcFile);
        	os = new FileOutputStream(dstFile, false);
            src = is.getChannel();
            dst = os.getChannel();
            long srcPosition = 0, read = 0;
            long readZero = 0;
            long sleepCount = 0;
            // Copies the contents of src to dst.
            do {
                jobStopped(job);
                throttle();
                // Read a block from src then write to dest.
                read = src.transferTo(srcPosition, blockSize, dst);
                if (read > 0) {
                    srcPosition += read;
                    job.incrementCompletedNumBytes(read);
                    watcher.notify(job);
                    if (log.isLoggable(Level.FINEST)) {
                        double rate = job.getRateInBytesPerSec();
                        String msg = MessageFormat.format("      {0} ({1}) of {2} ({3}) at {4}/s;     copyJobId={5,number,#}", job.getCompletedNumFiles(),
                                Formatter.getFileSizeString(job.getCompletedNumBytes()), job.getTotalNumFiles(), Formatter.getFileSizeString(job.getTotalNumBytes()),
                                Formatter.getFileSizeString((long) rate), job.getId());
                        log.finest(msg);
                    }
                    // If the file is not finished and transferTo moved less than a fifth of a
                    // block, the loop waits 100 ms before the next transfer. Every 100th such wait
                    // is logged as a warning.
                    if (srcPosition < originalFileLength && read < minimumPerCopy) {
                    	if (++sleepCount % 100 == 0) {
                    		log.warning("File Copier is repeatedly sleeping for 100ms!");
                    	}
                        LangUtils.sleep(100); // 100 ms
                    }
                } else {
                    // A zero-byte transfer ends the loop only if the position has reached the
                    // file's current length. Otherwise it is retried after 100 ms, and the tenth
                    // zero read fails the task.
                    long currentFileLength = srcFile.length();
                    // Check if read == 0 but there are still bytes left to read in this file.
                    if (srcPosition >= currentFileLength) {
                        break;
                    }
                    readZero++;
                    if (readZero >= 10) {
                        task.setError(Error.SYSTEM);
                        throw new CopyFailedException("Read failed more than once; aborting src copy: " + srcFile + " to " + dstFile, new Object[] { task, srcFile,
                                dstFile });
                    }
                    LangUtils.sleep(100); // 100 ms
                }
            } while (srcPosition < originalFileLength);
            // Data only, no metadata
            dst.force(false);
        } finally {
            // Close all the IO
            IOUtil.close(src);
            IOUtil.close(is);
            IOUtil.close(dst);
            IOUtil.close(os);
        }
        jobStopped(job);
        throttle();
        
        // Set after the streams are closed, so the copy keeps the source's timestamp.
        // SKIP_ON_LAST_MODIFIED relies on that timestamp to match on later incremental runs.
        dstFile.setLastModified(originalLastModified);

        // Length Check
        if (!task.isOption(Option.SKIP_VERIFY_BYTE_SIZE)) {
            // Compares against the source's length now, after the copy.
            if (dstFile.length() != srcFile.length()) {
                task.setError(Error.VERIFY_FAILED);
                throw new CopyFailedException("Unable to copy, verify byte size after copy failed (file size didn't match).",
                        new Object[] { task, "srcFile=" + srcFile, "dstFile=" + dstFile });
            }
        }

        // Checksum
        boolean verified = false;
        if (task.isOption(Option.VERIFY)) {
            MD5Value dstMD5 = FileUtility.generateFileChecksum(dstFile);
            jobStopped(job);
            throttle();
            if (!srcMD5.equals(dstMD5)) {
                task.setError(Error.VERIFY_FAILED);
                throw new CopyFailedException("Unable to copy, verify after copy failed.", new Object[] { task, "srcFile=" + srcFile, "dstFile=" + dstFile });
            }
            verified = true;
            if (log.isLoggable(Level.FINER)) {
                log.finer("      VERIFIED! " + dstFile + "; copyJobId=" + job.getId());
            }
        }
        
        // Counted only after the length and checksum checks pass.
        job.incrementCompletedNumFiles(1, verified, false);
    }

    /**
     * Moves the source directly to the temporary location when on the same volume, otherwise copies it and schedules
     * the source for deletion.
     * 
     * @param srcFile
     * @param tmpFile
     * @param dstFile
     * @param task
     * @param job
     * @throws Throwable
     */
    private void move(File srcFile, File tmpFile, File dstFile, CopyTask task, CopyJob job) throws Throwable {
    	// If the destination directory exists, then we can not just rename. The temporary
    	// directory should not exist.
    	if (isConflictDetected(srcFile, dstFile, task, job, true)) {
    		task.setError(Error.FILE_ALREADY_EXISTS);
			throw new CopyFailedException("Unable to move, file already exists. " + dstFile.getAbsolutePath(), new Object[] { task, "conflict=" + dstFile });
    	}
    	
    	// For a move, the existing destination is renamed or deleted now, in phase one, rather
    	// than at commit.
    	if (!isConflictResolved(srcFile, dstFile, task, job)) {
    		task.setError(Error.FILE_ALREADY_EXISTS);
			throw new CopyFailedException("Unable to resolve conflict, file already exists. " + dstFile.getAbsolutePath(), new Object[] { task, "conflict=" + dstFile });
		}
    	
    	if (skipSourceFile(srcFile, null, tmpFile, dstFile, task, job)) {
    		copierUtil.updateJobStats(job, srcFile, true, true, this);
    		return;
    	}
    	
		boolean moved = false;
		// A direct rename is attempted only on the same volume. Otherwise the source is copied and
		// the original is listed for deletion at commit.
		if (FileUtility.isSameVolume(srcFile, tmpFile)) {
			moved = srcFile.renameTo(tmpFile);
		}
		if (moved) {
			log.fine("FC:: Direct move of " + srcFile + " to " + tmpFile + "; jobId=" + job.getId());
			
			// Recorded right after the rename so revert() can rename the temp file back to the
			// source if the job later fails.
			job.addMoveRevertTask(task);
			watcher.save();
			
			copierUtil.updateJobStats(job, tmpFile, true, false, this);
		} else {
			copy(srcFile, tmpFile, dstFile, task, job);
			task.addToBeDeleted(srcFile);
		}
    }
    
    /**
     * Does the work of copying a single file. Calls either {@link #copyFile} or {@link #copyDirectory} based on
     * whether srcFile is a directory. If dstFile exists, then we have a CONFLICT.
     */
    private void copy(File srcFile, File tmpFile, File dstFile, CopyTask task, CopyJob job) throws Throwable {
    	// none of these three should be null
        if (srcFile == null || tmpFile == null || dstFile == null) {
        	throw new InvalidParamException("All three paths are required", new Object[]{srcFile, tmpFile, dstFile});
        }
        
		// Copying a file onto itself does no I/O but is counted as completed.
		if (srcFile.equals(dstFile)) {
			File sourceFile = copierUtil.getSrcFile(task);
			copierUtil.updateJobStats(job, sourceFile, true, true, this);
			watcher.notify(job);
			return;
		}
		
		jobStopped(job);
		throttle();

		MD5Value srcMD5 = null;

		// We only need these elements for tracking how many files we copied compared to the total.
		// Part of lowering the chances of losing files.
		int originalNumFiles = job.getCompletedNumFiles();

		if (log.isLoggable(Level.FINER)) {
			log.finer("FC:: Copy " + srcFile + " to " + dstFile + " through " + tmpFile + "; copyJobId=" + job.getId());
		}
		
		try {
			// Do this first, if it freaks, then we won't have to revert/reload form remote
			srcMD5 = task.isOption(CopyJob.Option.VERIFY) ? FileUtility.generateFileChecksum(srcFile) : null;
			jobStopped(job);
			throttle();
	
			if (isConflictDetected(srcFile, dstFile, task, job, false)) {
				if (log.isLoggable(Level.FINER)) {
					log.finer("      CONFLICT with " + dstFile);
				}
				task.setError(Error.FILE_ALREADY_EXISTS);
				throw new CopyFailedException("Unable to copy, file already exists. " + dstFile.getAbsolutePath(), new Object[] { task, "conflict=" + dstFile });
			}
	
			if (FileUtility.isDirectory(srcFile)) {
				copyDirectory(srcFile, tmpFile, dstFile, task, job);
			} else if (skipSourceFile(srcFile, srcMD5, tmpFile, dstFile, task, job)) {
				copierUtil.updateJobStats(job, srcFile, true, true, this);
			} else {
				copyFile(srcFile, srcMD5, tmpFile, task, job);
			}
		} catch (Throwable e) {
			throw e;
		} finally {
			// The watcher is notified only if this call changed the completed file count.
			if (originalNumFiles != job.getCompletedNumFiles()) {
				watcher.notify(job);
			}
		}
    }
    
}
