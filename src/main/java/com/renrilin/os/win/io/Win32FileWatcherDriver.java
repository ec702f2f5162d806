/*
 * Adapts a native overlapped directory watcher to the generic file-watcher driver interface. The
 * default constructor builds a WinNTOverlappedFileSystemWatcher with a configured queue size and
 * change filters, and registers this object as its listener. handle() then turns each native
 * action code into create, delete or modify callbacks on the FileWatcher given through
 * setFileWatcher, so setFileWatcher must run before events arrive or before stop is called. Path
 * add and remove calls pass directly to the native watcher.
 */
package com.renrilin.os.win.io;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.win.io.winpack.IAsyncFileSystemWatcher;
import com.renrilin.os.win.io.winpack.WatcherOptions;
import com.renrilin.os.win.io.winpack.WinNTOverlappedFileSystemWatcher;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.jniwrapper.win32.io.FileInfo;
import com.jniwrapper.win32.io.FileSystemEvent;
import com.jniwrapper.win32.io.FileSystemEventListener;
import com.jniwrapper.win32.io.FileSystemException;

import java.io.File;
import java.util.Collection;

public class Win32FileWatcherDriver implements IFileWatcherDriver, FileSystemEventListener {

	@PropertyContainer
    public static class Config {
		/**
		 * Read once at construction and passed as the native event queue capacity, which is why a
		 * change needs a restart.
		 */
		@Property(name = "c42.win.file.watcher.max.event.queue.size", defaultValue = "32768", requiresRestart = true)
		@PropertyDescription("The maximum number of back-queued file system events that can be held for processing" +
				"at any given time.")
		final static IntProperty MAX_EVENT_QUEUE_SIZE = IntProperty.create();
    }
	
	private static final Logger log = LoggerFactory.getLogger(Win32FileWatcherDriver.class);

	/**
	 * Action codes compared against event.getAction() in handle.
	 */
	private static final int FILE_ADDED = 1;
	private static final int FILE_REMOVED = 2;
	private static final int FILE_MODIFIED = 3;
	private static final int FILE_RENAMED_OLD = 4;
	private static final int FILE_RENAMED_NEW = 5;
	
	/**
	 * Set after construction through setFileWatcher; used by handle and stop.
	 */
	private FileWatcher fileWatcher;

	private final IAsyncFileSystemWatcher fileSystemWatcher;

	
	public Win32FileWatcherDriver() {
		// This check only runs when assertions are enabled.
		assert SystemProperties.isOs(Os.Windows);
		
		WatcherOptions options = new WatcherOptions();
		options.setNotifyChangeFileName(true);
		options.setNotifyChangeDirName(true);
		// Attribute and last-access changes are left off, so they produce no events.
		options.setNotifyChangeAttributes(false);
		options.setNotifyChangeSize(true);
		options.setNotifyLastModified(true);
		options.setNotifyLastAccess(false);
		
		try {
			this.fileSystemWatcher = new WinNTOverlappedFileSystemWatcher(Config.MAX_EVENT_QUEUE_SIZE.getValueAsPrimitive(), options);
			this.fileSystemWatcher.addFileSysteEventListener(this);
		} catch (Throwable t) {
			// Any failure, including native load errors, becomes unchecked with the original kept
			// as the cause.
			throw new RuntimeException("Problem constructing Win32 file watcher driver - t=" + t, t);
		}
		
	}
	
	/**
	 * Unlike the default constructor, this one does not add this object as a listener, so events
	 * reach handle only if the caller registers it.
	 */
	public Win32FileWatcherDriver(IAsyncFileSystemWatcher fileSystemWatcher) {
		this.fileSystemWatcher = fileSystemWatcher;
	}

	@Override
	public void setFileWatcher(FileWatcher fileWatcher) {
		this.fileWatcher = fileWatcher;
	}
	
	@Override
	public synchronized void startWatching(Collection<File> paths, boolean watchSubDirs) throws Exception {
		// deal with failures without losing multiple paths
		for(File path : paths){
			try {
				startWatching(path, watchSubDirs);
			} catch (Exception e) {
				log.warn("Issue while trying to watch path, skipping. path={}, reason={}", path.getAbsolutePath(), e.getMessage());
			}
		}
	}

	private synchronized void startWatching(File path, boolean watchSubDirs) throws Exception {
		// Paths that are missing or are plain files are logged and skipped without error; only
		// directories are added.
		if (path.exists()) {
			if(path.isDirectory()) {
				try {
					this.fileSystemWatcher.addPath(path, watchSubDirs);
				} catch (Throwable t) {
					throw new Exception("Problem starting watching path=" + path + ", " + t, t);
				}
			} else {
				 log.debug("Path is not a directory...not watching - path={}", path);
			}
		} else {
			log.debug("Path does not exist - path={}", path);
		}
	}

	@Override
	public void stopWatchingAll(Collection<File> paths) {
		for(File path : paths) {
			stopWatching(path);
		}		
	}

	/**
	 * Removal failures are logged and not rethrown, so stopWatchingAll carries on with the
	 * remaining paths.
	 */
	private synchronized void stopWatching(File path) {
		if (this.fileSystemWatcher != null){
			try {
				this.fileSystemWatcher.removePath(path);
			} catch (FileSystemException e1) {
				log.warn("",e1);
			}	
		}
	}
	
	@Override
	public synchronized void stop() {
		// All paths are removed before the FileWatcher is told the driver has finished.
		this.fileSystemWatcher.removeAllWatchedPaths();
		fileWatcher.finished();
	}

	@Override
	public synchronized void wakeup() {
	}

	@Override
	public void handle(FileSystemEvent event) {
		// Unknown action codes match no case and are ignored; the file name is passed on unchanged
		// with a null second argument.
		int action = event.getAction();
		FileInfo fileInfo  = event.getFileInfo();
		String filename = fileInfo.getFileName();
		switch (action) {
			case FILE_ADDED:
				this.fileWatcher.fileCreated(filename, null);
				break;
			case FILE_REMOVED:
				this.fileWatcher.fileDeleted(filename, null);				
				break;
			case FILE_MODIFIED:
				this.fileWatcher.fileModified(filename, null);
				break;
			// A rename arrives as two events: the old name is reported as deleted and the new name
			// as created.
			case FILE_RENAMED_OLD:
				this.fileWatcher.fileDeleted(filename, null);
				break;
			case FILE_RENAMED_NEW:
				this.fileWatcher.fileCreated(filename, null);
				break;
		}
	}

	@Override
	public void watchDirectory(File dir) {
	}
}
