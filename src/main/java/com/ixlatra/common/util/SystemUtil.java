/*
 * Runs one command line through the platform shell (cmd /C on Windows, /bin/sh -c elsewhere) in a
 * given folder, with its output thrown away, and optionally waits for its exit code. Failures are
 * logged and turned into false rather than thrown.
 */
package com.ixlatra.common.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

/**
 * Runs OS commands (upgrade and patch scripts) in a folder.
 */
public final class SystemUtil {

    private static final Logger log = Logger.getLogger(SystemUtil.class.getName());

    private SystemUtil() {
    }

    /**
     * Starts the command line in the folder, through the OS shell; with wait, waits for it to end.
     *
     * @return true when the command started (with wait: and ended with exit code 0)
     */
    public static boolean executeCommand(String command, File directory, boolean wait) {
        final List<String> cmd = new ArrayList<String>();
        // The whole command goes to the shell as one argument, so pipes, redirects and quoting in
        // it are handled by that shell.
        if (SystemProperties.isOs(Os.Windows)) {
            cmd.add("cmd");
            cmd.add("/C");
        } else {
            cmd.add("/bin/sh");
            cmd.add("-c");
        }
        cmd.add(command);
        try {
            // Standard error is merged into standard output and both are discarded, so the child
            // never blocks on a full output pipe.
            final Process p = new ProcessBuilder(cmd).directory(directory).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Without wait, true only means the process started; its exit code is never checked.
            if (!wait) {
                return true;
            }
            final int exit = p.waitFor();
            if (exit != 0) {
                log.warning("Command ended with exit code " + exit + ", cmd=" + command + ", dir=" + directory);
            }
            return exit == 0;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that waitFor cleared, so callers up the stack still see
            // the interruption.
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            log.log(Level.WARNING, "Unable to run command, cmd=" + command + ", dir=" + directory + ", " + e, e);
            return false;
        }
    }
}
