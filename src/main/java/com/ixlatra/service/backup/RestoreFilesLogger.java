/*
 * Writes one line per restored or failed file to a dedicated java.util.logging file log. init must
 * run first and sets the static logger. All four logging methods check that logger and do nothing
 * before init or after a failed one. Each line starts with the destination guid, followed by the
 * path or message.
 */
package com.ixlatra.service.backup;

import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.FileHandlerParams;
import com.renrilin.logging.SimpleFormatter;
import com.renrilin.utils.LangUtils;

import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The restore files log (the service backup config's restoreFilesLog): one line per file restored to this computer
 * or that failed, "&lt;destination guid&gt; &lt;path&gt;", as BackupFilesLogger keeps the backed up files.
 */
public class RestoreFilesLogger {

    /**
     * The class's own diagnostic log, used only to report that init failed.
     */
    private static final Logger log = Logger.getLogger(RestoreFilesLogger.class.getName());

    /** Null until init succeeds; the logging methods then do nothing. */
    private static Logger restoreFilesLog;

    public static void init(FileHandlerParams logFileParams) {
        try {
            restoreFilesLog = Logger.getLogger("RestoreFilesLog");
            // Keeps restore lines out of the parent loggers' handlers, such as the console, so
            // they reach only the file.
            restoreFilesLog.setUseParentHandlers(false);
            // Removes and closes any handler from an earlier init, so calling init again neither
            // writes each line twice nor leaves the old file open.
            for (Handler handler : restoreFilesLog.getHandlers()) {
                restoreFilesLog.removeHandler(handler);
                handler.close();
            }
            FileHandler handler = new FileHandler(logFileParams.getPattern(), logFileParams.getLimit(),
                    logFileParams.getCount(), logFileParams.isAppend());
            // The file is written as UTF-8 so paths with non-ASCII characters are kept.
            handler.setEncoding("UTF8");
            handler.setLevel(logFileParams.getLevel());
            handler.setFormatter(new SimpleFormatter());
            restoreFilesLog.addHandler(handler);
        } catch (Throwable e) {
            DebugException de = new DebugException("Unable to initialize RestoreFilesLogger, " + e.toString(), e);
            log.log(Level.WARNING, de.toString(), de);
            restoreFilesLog = null;
        }
    }

    public static void info(long destinationGuid, String msg) {
        // A message that fails LangUtils.hasValue writes nothing; otherwise guid 42 and
        // "/home/a.txt" become the line "42 /home/a.txt".
        if (LangUtils.hasValue(msg) && restoreFilesLog != null) {
            restoreFilesLog.info("" + destinationGuid + " " + msg);
        }
    }

    public static void info(FileRestoreDoneEvent event) {
        // The guid is the restore entity's target id, and the path is the source path of the
        // file's backed-up version.
        if (event != null && restoreFilesLog != null) {
            restoreFilesLog.info("" + event.getBackupEntity().getTargetId() + " "
                    + event.getFileVersion().getBackupFile().getSourcePath());
        }
    }

    public static void warning(long destinationGuid, String msg) {
        if (LangUtils.hasValue(msg) && restoreFilesLog != null) {
            restoreFilesLog.warning("" + destinationGuid + " " + msg);
        }
    }

    public static void warning(FileRestoreFailedEvent event) {
        // Same line form as the success case, written at WARNING level so failures can be told
        // apart by level.
        if (event != null && restoreFilesLog != null) {
            restoreFilesLog.warning("" + event.getBackupEntity().getTargetId() + " "
                    + event.getFileVersion().getBackupFile().getSourcePath());
        }
    }
}
