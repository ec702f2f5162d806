/*
 * Works out the source, destination and temporary files of a copy task, and checks them before
 * copying. getDstFile, getTmpDir and getTmpFile share one rule: a directory destination means a
 * child named after the source. So the temporary copy and the final file share a parent directory
 * and a name. validate records the kind of failure on the task before throwing. calculateFile and
 * updateJobStats walk trees, calling back into the FileCopier between entries.
 */
package com.renrilin.io;

import com.renrilin.exception.DebugException;
import com.renrilin.io.CopyJob.CopyTask;
import com.renrilin.io.CopyJob.Error;

import java.io.File;
import java.nio.file.Files;

/**
 * Where the FileCopier puts things. A task's source is copied to the destination, or into it when the destination is
 * a directory; the copy is first written to a temporary directory beside its final place (so the commit is a rename)
 * named FileCopier.TEMP_DIR_PREFIX + "." + the job id.
 */
class FileCopierUtil {

	private static final String ORIGINAL = "original";

	File getSrcFile(CopyTask task) {
		return new File(task.getSource());
	}

	File getDstFile(CopyTask task, File srcFile) {
		File destination = new File(task.getDestination());
		// Example: source "/a/report.txt" with destination "/b", an existing directory, gives
		// "/b/report.txt"; a destination "/b/x.txt" that is not a directory is used as it is.
		return destination.isDirectory() ? new File(destination, srcFile.getName()) : destination;
	}

	File getTmpDir(CopyTask task, CopyJob job) {
		// Made absolute first, so getParentFile is not null for a bare relative name such as
		// "x.txt".
		File dstFile = getDstFile(task, getSrcFile(task)).getAbsoluteFile();
		// Example: final file "/b/report.txt" with job id 7 gives the directory "/b" + "/" +
		// TEMP_DIR_PREFIX + ".7".
		return new File(dstFile.getParentFile(), FileCopier.TEMP_DIR_PREFIX + "." + job.getId());
	}

	/**
	 * The temporary place of the task's copy; its directory is made when missing.
	 */
	File getTmpFile(CopyTask task, CopyJob job, File srcFile) {
		File tmpDir = getTmpDir(task, job);
		// Runs on every call; mkdirs leaves an existing directory as it is.
		tmpDir.mkdirs();
		return new File(tmpDir, getDstFile(task, srcFile).getName());
	}

	/**
	 * Check that the source exists and the destination's directory is there and writable; otherwise set the error on
	 * the task and throw.
	 */
	void validate(CopyTask task, CopyJob job) throws DebugException {
		File srcFile = getSrcFile(task);
		// exists() is false for a dangling symbolic link, so isSymbolicLink is checked too and
		// such a link still counts as a source.
		if (!srcFile.exists() && !Files.isSymbolicLink(srcFile.toPath())) {
			task.setError(Error.FILE_NOT_FOUND);
			throw new DebugException("Source not found. {}", task, job);
		}
		File destination = new File(task.getDestination()).getAbsoluteFile();
		// A destination that is an existing directory is used itself; otherwise the copy goes into
		// its parent. A path with no parent gives null, which is reported as not found.
		File dir = destination.isDirectory() ? destination : destination.getParentFile();
		if (dir == null || !dir.exists()) {
			task.setError(Error.DESTINATION_NOT_FOUND);
			throw new DebugException("Destination not found. {}", task, job);
		}
		// Reached when the parent path exists but is a file, for example destination "/b/f.txt/x"
		// where "/b/f.txt" is a file.
		if (!dir.isDirectory()) {
			task.setError(Error.DESTINATION_NOT_DIRECTORY);
			throw new DebugException("Destination is not a directory. {}", task, job);
		}
		if (!dir.canWrite()) {
			task.setError(Error.DESTINATION_UNAVAILABLE);
			throw new DebugException("Destination is not writable. {}", task, job);
		}
	}

	/**
	 * Add the files of the path (the file, or all files of the directory tree) and their bytes to the counter.
	 */
	void calculateFile(File file, FileCopier.FileCounter counter, CopyJob job, boolean verify, FileCopier copier)
			throws FileCopier.StoppedException {
		// Called for every file and directory, so a long tree walk can be slowed or stopped
		// between entries.
		copier.throttle();
		copier.jobCancelled(job);
		// FileUtility.isDirectory is false for a symbolic link to a directory, so linked trees are
		// not walked.
		if (FileUtility.isDirectory(file)) {
			// listFiles returns null for a directory that cannot be read; such a directory adds
			// nothing.
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					calculateFile(child, counter, job, verify, copier);
				}
			}
		} else if (file.exists()) {
			counter.files++;
			counter.bytes += file.length();
		}
	}

	/**
	 * Count the files of the path (and, when recursive, of its directory tree) and their bytes as completed.
	 */
	void updateJobStats(CopyJob job, File file, boolean recursive, boolean skipped, FileCopier copier) throws FileCopier.StoppedException {
		FileCopier.FileCounter counter = new FileCopier.FileCounter();
		if (recursive) {
			// Recursive counts the whole tree; otherwise a single non-directory counts as one file
			// and a directory counts as nothing.
			calculateFile(file, counter, job, false, copier);
		} else if (!FileUtility.isDirectory(file)) {
			counter.files = 1;
			counter.bytes = file.length();
		}
		job.incrementCompletedNumBytes(counter.bytes);
		// The skipped flag is passed on to the job as it is.
		job.incrementCompletedNumFiles(counter.files, false, skipped);
	}

	/**
	 * A free name beside the file to move it aside to: "original1.<name>" up to "original999.<name>"; null when all
	 * are taken.
	 */
	File getNextName(File file) {
		File parent = file.getAbsoluteFile().getParentFile();
		// Tries the numbers in order, at most 999, so the lowest free one wins: if
		// "original1.a.txt" is taken, "original2.a.txt" is returned.
		for (int i = 1; i < 1000; i++) {
			File next = new File(parent, ORIGINAL + i + "." + file.getName());
			if (!next.exists()) {
				return next;
			}
		}
		return null;
	}
}
