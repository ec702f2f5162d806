/*
 * Builds and runs one USMT command line. getCommand picks scanstate or loadstate by job type and
 * adds the store folder, the /i: config files, the fixed switches, a log path and the extra
 * arguments. runJob starts the program in the USMT folder, logs and drains its merged output,
 * waits for it to exit, and wraps the exit code and last non-blank line in a USMTReturn. The
 * fields are set once, so one instance describes one job.
 */
package com.ixlatra.service.migration;

import com.ixlatra.service.ui.UIController;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.ICPNative;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One run of Microsoft's User State Migration Tool (Windows only): a backup runs ScanState, which writes the user
 * profiles into the store folder (its USMT\USMT.MIG is the migration file); an import runs LoadState, which reads the
 * store back into this computer's profiles. The programs stand in the USMT folder (MigrationService.Properties.UsmtBin).
 */
public class USMT {

    private static final Logger log = LoggerFactory.getLogger(USMT.class, "MIG_SERVICE::");

    public enum JobType {
        Backup,
        Import
    }

    /** Arguments: words, or words holding quoted parts ("..."), as a command line gives them. */
    private static final Pattern ARGUMENT = Pattern.compile("(?:[^\\s\"]|\"[^\"]*\")+");

    final String usmtDir;
    final String outputDir;
    final String logDir;
    final String configXml;
    final List<String> customXmls;
    final String customArgs;
    final JobType jobType;

    /**
     * @param cpNative the native calls of the service (the tool runs as a program of its own and needs none)
     * @param uiController the UI (MigrationService itself tells it of the job's start and end)
     * @param outputDir the store folder: ScanState writes it, LoadState reads it
     * @param logDir the folder of the tool's log
     * @param configXml the core /i: config file, null for the tool's own rules
     * @param customArgs further arguments of the command line, null for none
     */
    USMT(ICPNative cpNative, UIController uiController, String usmtDir, String outputDir, String logDir, String configXml,
            List<String> customXmls, String customArgs, JobType jobType) {
        this.usmtDir = usmtDir;
        this.outputDir = outputDir;
        this.logDir = logDir;
        this.configXml = configXml;
        // A null list becomes an empty one, so getCommand can loop over it without a check.
        this.customXmls = customXmls == null ? new ArrayList<>() : customXmls;
        this.customArgs = customArgs;
        this.jobType = jobType;
    }

    /**
     * The command line of the job.
     */
    List<String> getCommand() {
        // The program name also names the log, e.g. a backup logs to logDir\scanstate.log.
        final String program = jobType == JobType.Backup ? "scanstate" : "loadstate";
        final List<String> command = new ArrayList<>();
        // Example: usmtDir C:\USMT gives C:\USMT\scanstate.exe, and the store folder follows as
        // the first argument.
        command.add(new File(usmtDir, program + ".exe").getPath());
        command.add(outputDir);
        // The core config comes first and the custom XML files follow in list order, each as its
        // own /i: argument.
        if (configXml != null) {
            command.add("/i:" + configXml);
        }
        for (String xml : customXmls) {
            command.add("/i:" + xml);
        }
        if (jobType == JobType.Backup) {
            command.add("/o"); // a store left by a failed run is overwritten
        }
        command.add("/c"); // non-fatal errors are logged, the job goes on
        command.add("/l:" + new File(logDir, program + ".log").getPath());
        if (customArgs != null) {
            // Quotes group spaces: /ue:* "/ui:PC1\a b" splits into /ue:* and "/ui:PC1\a b", with
            // the quotes kept inside the argument.
            final Matcher m = ARGUMENT.matcher(customArgs);
            while (m.find()) {
                command.add(m.group());
            }
        }
        return command;
    }

    /**
     * Runs the tool and waits for it.
     *
     * @return its exit code with its last line of output, and for a backup the store folder
     */
    public USMTReturn runJob() throws Exception {
        final List<String> command = getCommand();
        log.info("Running {}", command);
        // The USMT folder is the working directory, and errors are merged so the single loop below
        // reads all output.
        final Process process = new ProcessBuilder(command).directory(new File(usmtDir)).redirectErrorStream(true).start();
        // The last non-blank line becomes the result's message; it stays null when the tool
        // printed nothing.
        String last = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // Reading to the end of the stream before waitFor keeps the tool from blocking on a
            // full output pipe.
            while ((line = in.readLine()) != null) {
                log.debug("USMT: {}", line);
                if (!line.trim().isEmpty()) {
                    last = line.trim();
                }
            }
        } finally {
            // The tool is asked to stop only when this thread was interrupted during the read.
            if (Thread.currentThread().isInterrupted()) {
                process.destroy();
            }
        }
        // The wait has no limit; an interrupt here throws InterruptedException out of runJob.
        final int code = process.waitFor();
        // Only a backup reports its store folder; an import reports null.
        return new USMTReturn(code, last, jobType == JobType.Backup ? outputDir : null);
    }

    @Override
    public String toString() {
        return "USMT[" + jobType + ", outputDir=" + outputDir + ", logDir=" + logDir + "]";
    }

    /**
     * The factory the service uses.
     */
    public static class UsmtFactory implements IUsmtFactory {

        @Override
        public USMT newUsmt(ICPNative cpNative, UIController uiController, String usmtDir, String outputDir, String logDir,
                String configXml, List<String> customXmls, String customArgs, JobType jobType) {
            return new USMT(cpNative, uiController, usmtDir, outputDir, logDir, configXml, customXmls, customArgs, jobType);
        }
    }
}
