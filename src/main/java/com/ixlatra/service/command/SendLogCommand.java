/*
 * Gzips one log file from the service log directory and sends it to the CPC peer. Exactly one
 * argument names the file; otherwise service.log.0 is sent after a full state dump. The CPC
 * connection is made before the file is located, and the temporary archive is removed whatever the
 * outcome.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPCLogCopier;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.peer.PeerController;
import com.renrilin.io.FileUtility;
import com.renrilin.peer.RemotePeer;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Send a gzipped log file to the CPC
 */
public class SendLogCommand extends AServiceCommand {

    private static final Logger log = Logger.getLogger(SendLogCommand.class.getName());
    private static final String FORMAT = "yyyy_MM_dd_HHmmss";
    private static final String GZIP = ".gz";

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // Log file to send
        String logName = "service.log.0";
        if (args.length == 1) {
            logName = args[0];
        } else {
            // Dump full state before sending
            DumpCommand.executeDirect(app, "all");
        }

        PeerController pc = app.getPeer();
        // If no CPC peer exists after connecting, the command stops with CPC_UNAVAILABLE before
        // touching any file.
        pc.connectCPC(true);
        RemotePeer cpc = pc.getCPC();
        if (cpc == null) {
            log.warning("SendLog:: Unable to send log file, CPC peer doesn't exist yet. Likely because we are deauthorized.");
            result.setError(CPErrors.Global.CPC_UNAVAILABLE);
            return;
        }

        String serviceLog = app.getConfig().serviceLog.getPattern();
        String parent = new File(serviceLog).getParent();
        File logFile = new File(parent + "/" + logName);
        if (!logFile.exists()) {
            // A name with no matching file is retried with .0 appended; for example, service.log
            // becomes service.log.0.
            logFile = new File(parent + "/" + logName + ".0");
        }

        // Canonical paths resolve .. and links, so a name such as ../other is refused with a usage
        // error.
        if (!isInDirectory(new File(String.valueOf(parent)), logFile)) {
            log.warning("SendLog:: Log file is outside of the log directory " + logName);
            result.setError(CPErrors.Command.USAGE);
            return;
        }

        if (logFile.exists()) {
            File gzip = null;
            try {
                // zip the log file
                long logTimestamp = System.currentTimeMillis();
                String filename = Time.getTimeString(new Date(logTimestamp), FORMAT) + GZIP;
                gzip = new File(logFile.getParentFile(), filename);
                // The archive is named from the current time to the second, and an old file with
                // that name is removed before gzipping.
                gzip.delete();
                FileUtility.gzip(logFile, gzip);

                CPCLogCopier copier = new CPCLogCopier();
                copier.sendCopy(cpc, gzip, logFile.getName(), null, result);
            } finally {
                if (gzip != null) {
                    gzip.delete();
                }
            }
        } else {
            // A missing file is only logged, and the result carries no error.
            log.info("SendLog:: Log file doesn't exist " + logName);
        }
    }

    private static boolean isInDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        // The trailing separator keeps a sibling directory such as logs2 from matching a base of
        // logs.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
}
