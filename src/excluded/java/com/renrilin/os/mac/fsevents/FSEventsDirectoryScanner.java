/*
 * Walks a directory tree for the watcher driver and reports each entry it reaches to the
 * FileWatcher as modified, so a rescan surfaces every change under that directory. Directories are
 * reported on entry with isDirectory true, and files with the flag from their attributes. Failed
 * visits and directory exits are only logged. Every hook returns CONTINUE, so an unreadable entry
 * never ends the walk.
 */
package com.renrilin.os.mac.fsevents;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * File tree visitor that reports every visited directory and file to the file watcher as modified.
 */
public class FSEventsDirectoryScanner implements FileVisitor<Path> {
	private static final Logger log = LoggerFactory.getLogger(FSEventsDirectoryScanner.class, "FSEventsScanner::");
	private final FileWatcher fileWatcher;

	public FSEventsDirectoryScanner(FileWatcher fileWatcher) throws IllegalArgumentException {
		if (fileWatcher == null) {
			throw new IllegalArgumentException("fileWatcher is null");
		}
		this.fileWatcher = fileWatcher;
	}

	public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) throws IOException {
		log.trace("Entering directory: {}", dir);

		fileWatcher.fileModified(dir.toString(), true);
		return FileVisitResult.CONTINUE;
	}

	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
		log.trace("Found file: {}", file);

		// visitFile can also be called for a directory that the walk does not enter, so the flag
		// comes from attrs rather than being fixed to false.
		fileWatcher.fileModified(file.toString(), attrs.isDirectory());
		return FileVisitResult.CONTINUE;
	}

	public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
		log.warn("Failed to visit file: {}", file);
		return FileVisitResult.CONTINUE;
	}

	public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
		log.trace("Exiting directory: {}", dir);
		return FileVisitResult.CONTINUE;
	}

}
