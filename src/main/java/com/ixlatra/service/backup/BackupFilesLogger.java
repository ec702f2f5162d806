/*
 * Keeps a dedicated static logger named "BackupFilesLog" that writes per-file backup lines to its
 * own FileHandler, separate from the application log. init must succeed before any output appears;
 * while backupFilesLog is null, because init has not run yet or it failed, every info and warning
 * call does nothing. Each line starts with a destination or target id followed by the message or
 * source path.
 */
package com.ixlatra.service.backup;

import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileBackupRetryEvent;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.FileHandlerParams;
import com.renrilin.logging.SimpleFormatter;
import com.renrilin.utils.LangUtils;

import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupFilesLogger {

	private static final Logger	log = Logger.getLogger(BackupFilesLogger.class.getName());

	/**
	 * Shared by all callers; null means file logging is off.
	 */
	private static Logger backupFilesLog;

	/**
	 * Can be called more than once: previous handlers are removed and closed first, so lines are
	 * not written twice and the old files are released. Turning off parent handlers keeps these
	 * lines out of the root log.
	 */
	public static void init(FileHandlerParams logFileParams) {
		try {
			backupFilesLog = Logger.getLogger("BackupFilesLog"); //$NON-NLS-1$
			backupFilesLog.setUseParentHandlers(false);

			// remove any previous handlers
			Handler[] handlers = backupFilesLog.getHandlers();
			for (Handler element : handlers) {
				backupFilesLog.removeHandler(element);
				element.close();
			}

			FileHandler handler = new FileHandler(logFileParams.getPattern(), logFileParams.getLimit(),
				logFileParams.getCount(), logFileParams.isAppend() );
			handler.setEncoding("UTF8"); //$NON-NLS-1$
			handler.setLevel( logFileParams.getLevel() );
			handler.setFormatter(new SimpleFormatter());
			backupFilesLog.addHandler( handler );
		} catch (Throwable e) {
			DebugException de = new DebugException("Unable to initialize BackupFilesLogger, " + e.toString(), e);
			log.log(Level.WARNING, de.toString(), de);
			backupFilesLog = null;
		}
	}

	public static void info(long destinationGuid, String msg) {
		// Messages without a value according to LangUtils.hasValue are dropped.
		if (LangUtils.hasValue(msg) && backupFilesLog != null) {
			backupFilesLog.info("" + destinationGuid + " " + msg); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public static void info(FileBackupDoneEvent event) {
		if (event != null && backupFilesLog != null) {
			// The event form writes the entity's target id and the file version's source path,
			// with no other text.
			String msg = "" + event.getBackupEntity().getTargetId() + " " + event.getFileVersion().getBackupFile().getSourcePath(); //$NON-NLS-1$ //$NON-NLS-2$
			backupFilesLog.info(msg);
		}
	}

	public static void warning(long destinationGuid, String msg) {
		if (LangUtils.hasValue(msg) && backupFilesLog != null) {
			backupFilesLog.warning("" + destinationGuid + " " + msg); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public static void warning(FileBackupRetryEvent event) {
		if (event != null && backupFilesLog != null) {
			String msg = "" + event.getBackupEntity().getTargetId() + " " + event.getBackupFile().getSourcePath(); //$NON-NLS-1$ //$NON-NLS-2$
			backupFilesLog.warning(msg);
		}
	}

}
