/*
 * Runs a full dump, deletes stale log archives and zips the log folder into a new archive. When
 * the request came from the server or carried a ticket, it also sends the archive to the CPC. Each
 * argument must be the word "server" or a numeric ticket. Any other value stops with a usage error
 * before anything is dumped or written. The archive's absolute path becomes the result. Zip
 * failures end the command with an error on the same result object. The log folder is the parent
 * of the service log pattern and holds both the logs and the archives.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPCLogCopier;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.peer.PeerController;
import com.renrilin.io.FileUtility;
import com.renrilin.peer.RemotePeer;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This command is to upload/collect Logs from CPs to the CPC.
 * 1) Zip up the local logs
 * 2) Connect to CPC and send copy to CPC through CPCLogCopier.
 */
public class GetLogsCommand extends AServiceCommand {

    private static final Logger log = Logger.getLogger(GetLogsCommand.class.getName());

    private static final String ZIP_EXT = ".zip";

    /**
     * Example: ticket 42, guid 123456 and computer name office_pc give
     * 42_cl_123456_office_pc_<datetime>.zip. The #### pattern prints the guid without grouping
     * separators.
     */
    private static final String ZIP_FILENAME_FORMAT = "{0}cl_{1,number,####}_{2}_{3}.zip";

    /**
     * Minute resolution, so two runs in the same minute with the same ticket give the same file
     * name.
     */
    private static final String DATE_FORMAT = "yyyy_MMdd_HHmm";

    public interface Params {
        String SERVER_INITIATED = "server";
    }

    public GetLogsCommand() {
    }

    public void execute(CommandResult result, String... args) throws Exception {
        boolean fromServer = false;
        Long ticket = null;

        // A later numeric argument replaces an earlier ticket, and repeating "server" has no
        // further effect.
        for (String arg : args) {
            if (LangUtils.equals(arg, Params.SERVER_INITIATED)) {
                fromServer = true;
            } else {
                try {
                    ticket = Long.parseLong(arg);
                } catch (NumberFormatException e) {
                    result.setUsageError();
                    return;
                }
            }
        }

        // Log dump first
        DumpCommand.executeDirect(app, "all");

        log.info("GetLogs:: Retrieve logs; ticket=" + ticket + ", fromServer=" + fromServer);

        // Old archives are removed before the new one is created, so the fresh zip can never be
        // selected for deletion.
        cleanup();

        File zipFile;
        try {
            zipFile = zip(ticket, result);
            // A null zip means zip has already put an error and message on result.
            if (zipFile == null || !result.isSuccess()) {
                return; // already set error msg
            }
        } catch (IOException e) {
            log.log(Level.WARNING, "GetLogs:: Unable to zip logs. " + e.getMessage(), e);
            result.setSystemError("Failed to zip logs, " + e.getMessage());
            return;
        }

        // Only requests that are neither from the server nor ticketed skip the send and just
        // report the path.
        if (fromServer || ticket != null) {
            sendToCPC(zipFile, ticket, result);
        }

        result.setResult(zipFile.getAbsolutePath());

    }

    /**
     * Sends the logs to the CPC via a CPCLogCopier.
     * Blocking. Result of copy command set on result.
     */
    private void sendToCPC(File zipFile, Long ticket, final CommandResult result) throws Exception {
        final PeerController pc = app.getPeer();
        pc.connectCPC(true);
        RemotePeer cpc = pc.getCPC();

        if (cpc == null || !cpc.isConnected()) {
            log.warning("GetLogs:: Unable to send log files to CPC.");
            result.setError(CPErrors.Global.CPC_UNAVAILABLE);
            return;
        }

        log.info("GetLogs:: Sending logs to CPC. file=" + zipFile);
        CPCLogCopier copier = new CPCLogCopier();
        copier.sendCopy(cpc, zipFile, null, ticket, result);
        log.info("GetLogs:: Logs sent to CPC. file=" + zipFile);
    }

    private File zip(Long ticket, CommandResult result) throws IOException {
        File logFolder = getLogFolder();
        // Keeps regular, non-hidden files, and skips earlier .zip archives and names ending in
        // lck.
        File[] logFiles = logFolder.listFiles(new FileFilter() {
            public boolean accept(File child) {
                String name = child.getName();
                boolean file = child.isFile();
                boolean zipFile = file && name.endsWith(ZIP_EXT);
                boolean lockFile = file && name.endsWith("lck");
                return file && !child.isHidden() && !zipFile && !lockFile;
            }
        });

        File zipFile = getZipFile(ticket);
        // The archive sits directly in the log folder, so this creates that folder only when it is
        // missing. On failure the message is both logged and set as the result.
        if (!zipFile.getParentFile().exists()) {
            boolean created = FileUtility.mkdirs(zipFile.getParentFile());
            if (!created) {
                String msg = "GetLogs:: Unable to create ZIP folder within logs; zipFolder=" + zipFile.getParent();
                log.warning(msg);
                result.setError(CPErrors.Global.SYSTEM);
                result.setResult(msg);
                return null;
            }
        }

        File zippedFile = FileUtility.zip(logFiles, zipFile);
        log.info("GetLogs:: Logs zipped to " + zippedFile);

        return zippedFile;
    }

    /**
     * Creates a new log zip file name. i.e. [ticket_]cl_<guid>_<computername>_<datetime>.zip
     */
    private File getZipFile(Long ticket) {
        // Example: "Office PC-01 Main" lowercases to 17 characters and is cut to "office pc-". The
        // hyphen is then stripped to give "office pc", which becomes "office_pc".
        String prefix = ticket != null ? "" + ticket + "_" : "";
        String computerName = app.getMyComputer().getName().toLowerCase();
        if (computerName.length() > 10) {
            computerName = computerName.substring(0, 10).trim();
        }
        computerName = computerName.replaceAll("[^a-zA-Z0-9 ]", ""); // Remove all non-alphanumeric chars
        computerName = computerName.replaceAll("[\\s]+", "_"); // Replace all spaces with underscores

        String datetime = Time.getCurrentTimeString(DATE_FORMAT);

        String filename = MessageFormat.format(ZIP_FILENAME_FORMAT, prefix, app.getGuid(), computerName, datetime);
        File logFolder = getLogFolder();
        File zipFile = new File(logFolder, filename);

        return zipFile;
    }

    /**
     * Removes > 4 week old log zip files.
     */
    private void cleanup() {
        File logFolder = getLogFolder();
        File[] oldFiles = logFolder.listFiles(new FileFilter() {
            public boolean accept(File child) {
                boolean zipFile = child.isFile() && child.getName().endsWith(ZIP_EXT);
                long lastModified = child.lastModified();
                long duration = Time.getNowInMillis() - lastModified;
                // 28 days × 86,400,000 ms per day = 2,419,200,000 ms, which exceeds the int range
                // and so needs the long literal.
                boolean old = duration > 2419200000L; // 4 weeks
                return zipFile && old;
            }
        });

        if (LangUtils.hasElements(oldFiles)) {
            for (File file : oldFiles) {
                String fileInfo = "file=" + file + ", lastModified=" + new Date(file.lastModified());
                // A failed delete is only logged, and the remaining files are still tried.
                boolean deleted = file.delete();
                if (deleted) {
                    log.info("GetLogs:: DELETED file; " + fileInfo);
                } else {
                    log.log(Level.WARNING,"GetLogs::  Failed to delete file; " + fileInfo);
                }
            }
        }
    }

    /**
     * The zip, the cleanup and the file name all rely on this one folder, taken as the parent path
     * of the service log pattern.
     */
    private File getLogFolder() {
        String serviceLog = app.getConfig().serviceLog.getPattern();
        File parent = new File(serviceLog).getParentFile();
        return parent;
    }

}
