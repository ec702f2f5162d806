package com.ixlatra.service.migration;

import com.ixlatra.common.CPErrors;
import com.renrilin.core.CommandException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * The Windows user logged in at this computer's console (the service itself runs as the system account), as
 * COMPUTER\\user or DOMAIN\\user: the user whose profile a migration import fills. Windows only.
 */
public class CurrentlyLoggedInWindowsUser {

    private static final Logger log = LoggerFactory.getLogger(CurrentlyLoggedInWindowsUser.class);

    private static final long TIMEOUT_SECONDS = 30;

    /**
     * @throws CommandException (USER_PROFILE_SELECTION_FAILED) when no user is logged in or Windows cannot tell
     */
    public String getUsername() {
        try {
            // Errors are merged into the output, so one reader drains everything wmic prints.
            final Process process = new ProcessBuilder("wmic", "computersystem", "get", "username").redirectErrorStream(true).start();
            String user = null;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    // the first line is the column's name
                    if (!line.isEmpty() && !line.equalsIgnoreCase("UserName") && user == null) {
                        // Only the first candidate is kept; later lines are still read so that the
                        // stream is drained.
                        user = line;
                    }
                }
            }
            // If wmic has not exited within TIMEOUT_SECONDS it is killed, yet a user already read
            // is still returned.
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
            if (user == null || !user.contains("\\")) {
                throw new CommandException(CPErrors.Migration.USER_PROFILE_SELECTION_FAILED, "No Windows user is logged in; found " + user);
            }
            log.debug("Logged in Windows user {}", user);
            return user;
        } catch (CommandException e) {
            throw e;
        } catch (Exception e) {
            // The interrupt flag is restored so callers still see the interruption after it is
            // wrapped.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new CommandException(CPErrors.Migration.USER_PROFILE_SELECTION_FAILED, "Unable to find the logged in Windows user, " + e);
        }
    }
}
