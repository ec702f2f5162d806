/*
 * Applies an upgrade package. The archive is unzipped into a new folder named by timestamp under
 * the upgrade path, and its upgrade.properties gives a command and the from and to versions. The
 * from version must match the running version; the attempt is then recorded in the upgrade path's
 * own upgrade.properties and the command is started, after which ExitThread ends the JVM. A static
 * flag refuses a second upgrade while one runs and stays set after a successful one.
 * getDesiredVersion reads back the recorded target, and cleanOldUpgrades deletes older numeric
 * extraction folders.
 */
package com.ixlatra.common;

import com.ixlatra.common.util.SystemUtil;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.utils.Os;
import com.renrilin.utils.PropertiesUtil;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class SystemUpgrade {

    private static final Logger log = LoggerFactory.getLogger(SystemUpgrade.class.getName());

    private static final String UPGRADE_FILE = "upgrade.properties";

    /**
     * Not reset after success: upgrade leaves it true, so no further upgrade starts before the
     * process exits.
     */
    private static boolean inProgress = false;

    public static boolean isUpgrading() {
        return inProgress;
    }

    public static void upgrade(File file) throws AlreadyInProgressException, InvalidVersionException,
            InvalidUpgradeFileException {
        if (inProgress) {
            throw new AlreadyInProgressException();

        }

        // Decides the flag's final value; only failing paths leave it false, which allows a retry.
        boolean complete = false;

        try {
            inProgress = true;
            log.info("Upgrade:: UPGRADING SYSTEM - " + file.getName());
            // The timestamp names the extraction folder, and cleanOldUpgrades later parses that
            // name as a number to find older folders.
            long timestamp = Time.getNowInMillis();
            String baseUpgradePath = SystemProperties.getRequired("c42.upgrade.path");
            File dir = extractFile(baseUpgradePath, file, timestamp);
            try {
                PropertiesUtil props = readProperties(dir);
                String command = props.getRequired("command");
                long fromVersion = props.getRequiredLong("fromVersion");
                long toVersion = props.getRequiredLong("toVersion");
                // Example: a package with fromVersion V340 is refused by a program running V353,
                // because the package must name exactly the running version.
                if (fromVersion != CPVersion.getVersion()) {
                    log.info("fromVersion: " + fromVersion + "; CPVersion: " + CPVersion.getVersion());
                    // dev-mode: a version mismatch does not stop the process, but no upgrade is performed
                    if (!SystemProperties.isDevEnv()) {
                        throw new InvalidVersionException();
                    } else {
                        complete = true;
                        return;
                    }
                }

                // Recorded before the command runs, so the target version is saved even if
                // starting the command fails.
                recordUpgrade(baseUpgradePath, toVersion);
                executeCommand(command, dir);
                complete = true;
            } catch (InvalidUpgradeFileException e) {
                // dev-mode: an invalid upgrade file is not treated as an error
                if (!SystemProperties.isDevEnv()) {
                    throw e;
                } else {
                    complete = true;
                    return;
                }
            }
        } finally {
            // On success the flag stays true; on any exception it drops back to false.
            inProgress = complete;

            // dev-mode: if we are in the dev environment no upgrades should have happened - we should clearly state
            // this and ignore any exceptions
            if (SystemProperties.isDevEnv()) {
                log.warn("Upgrade:: Development environment... upgrade process pretending to be successfull but didn't actually happen.");
                // Returning from finally discards any exception thrown above, so in development
                // this method never throws.
                return;
            }
        }
    }

    private static void recordUpgrade(String baseUpgradePath, long toVersion) {
        Properties finishProps = new Properties();
        // When called from upgrade this equals the package's fromVersion, since a mismatch returns
        // earlier.
        finishProps.setProperty("fromVersion", new Long(CPVersion.getVersion()).toString());
        finishProps.setProperty("toVersion", new Long(toVersion).toString());
        try {
            // This file sits in the base upgrade path beside the extraction folders, and it is
            // what getDesiredVersion reads.
            String filename = baseUpgradePath + "/" + UPGRADE_FILE;
            File file = new File(filename);
            OutputStream out = new FileOutputStream(file);
            finishProps.store(out, "Record of the last upgrade attempt.");
            out.close();
        } catch (IOException e) {
            // A failed write is only logged, so the upgrade still goes on to run the command.
            log.warn("Upgrade:: Unable to save properties " + e.getMessage(), e);
        }
    }

    public static void executeCommand(String command, File directory) {
        log.info("  Upgrade:: running command, cmd=" + command);

        if (!SystemProperties.isOs(Os.Windows)) {
            // Set file executable
            File cmFile = new File(directory + "/" + command);
            log.debug("  Upgrade:: making script executable, " + cmFile);
            PosixFileCommands.chmod(cmFile, 0755);
        }

        long milliseconds = 0L;
        long start = System.currentTimeMillis();
        boolean result = false;
        if (!SystemProperties.isDevEnv()) {
            result = SystemUtil.executeCommand(command, directory, true);
        } else {
            // In development the command is skipped but counted as started, so the exit thread
            // below still runs.
            result = true;
        }
        milliseconds = System.currentTimeMillis() - start;

        if (result) {
            log.info("  Upgrade:: process has been started successfully, cmd='" + command + "' milliseconds: "
                    + milliseconds);
            // Once the command has started, the process exits with status 0 after one second.
            new ExitThread(1000L).start();
        } else {
            DebugRuntimeException e = new DebugRuntimeException("Unable to run upgrade command, cmd=" + command,
                    "command=" + command, directory);
            log.warn("Upgrade:: " + e.toString(), e);
            // The failure is rethrown as an unchecked exception that upgrade does not catch, so
            // upgrade's finally block resets the flag to false.
            throw e;
        }
    }

    public static void cleanOldUpgrades() {
        String upgradePath = SystemProperties.getRequired("c42.upgrade.path");
        // The number of newest extraction folders to keep, 1 by default.
        int keep = SystemProperties.getOptionalInt("c42.upgrade.numOldUpgradesToKeep", 1);
        if (log.isDebugEnabled()) {
            log.debug("  Upgrade:: cleanup, upgradePath=" + upgradePath + ", keep=" + keep);
        }
        File upgradePathFile = new File(upgradePath);
        // A missing, non-directory or unreadable upgrade path means there is nothing to clean.
        if (!upgradePathFile.exists() || !upgradePathFile.isDirectory() || !upgradePathFile.canRead()) {
            return;
        }
        File[] upgradeFiles = upgradePathFile.listFiles();
        // The TreeSet orders the numbers ascending, so iteration reaches the oldest folders first.
        Set<Long> versions = new TreeSet<Long>();
        if (upgradeFiles != null) {
            for (File current : upgradeFiles) {
                String name = current.getName();
                try {
                    // Only names that parse as a long, such as the timestamp folders from
                    // extractFile, are candidates; upgrade.properties and other names are ignored.
                    long v = Long.parseLong(name);
                    versions.add(v);
                } catch (NumberFormatException e) {
                }
            }
        }
        // Example: folders 100, 200 and 300 with keep 1 give deleteCount 2, so 100 and 200 are
        // removed and 300 remains.
        int deleteCount = versions.size() - keep;
        if (deleteCount < 1) {
            return;
        }
        Iterator<Long> iter = versions.iterator();
        while (iter.hasNext() && deleteCount >= 1) {
            Long v = iter.next();
            iter.remove();
            for (File current : upgradeFiles) {
                if (current.getName().equals(v.toString())) {
                    boolean success = FileUtility.deleteAll(current);
                    if (success) {
                        if (log.isTraceEnabled()) {
                            log.trace("  Upgrade:: deleted " + current.getName());
                        }
                        deleteCount--;
                    } else {
                        // A failed delete is not counted, so the loop moves on to the next newer
                        // folder while the count is still open.
                        log.warn("Upgrade:: Unable to cleanup file '" + current.getName() + "'. ");
                    }
                    break;
                }
            }
        }
    }

    private static PropertiesUtil readProperties(File dir) throws InvalidUpgradeFileException {
        Properties upgradeProps = new Properties();
        File upgradePropsFile = new File(dir, UPGRADE_FILE);
        log.info("  Upgrade:: reading " + upgradePropsFile);
        InputStream in = null;
        try {
            in = new FileInputStream(upgradePropsFile);
            upgradeProps.load(in);
            return new PropertiesUtil(upgradeProps);
        } catch (Throwable e) {
            InvalidUpgradeFileException fe = new InvalidUpgradeFileException("Unable to read properties, file="
                    + upgradePropsFile.getAbsolutePath(), e);
            log.warn("Upgrade:: " + fe.toString(), fe);
            throw fe;
        } finally {
            // The stream is closed whether loading succeeded or not.
            IOUtil.close(in);
        }
    }

    private static File extractFile(String baseUpgradePath, File file, long timestamp)
            throws InvalidUpgradeFileException {
        try {
            File upgradeDirFile = new File(baseUpgradePath + "/" + timestamp);
            FileUtility.mkdirs(upgradeDirFile);
            log.info("  Upgrade:: extracting into " + upgradeDirFile.getAbsolutePath());
            // The folder is created before unzipping; any IO failure here becomes an invalid
            // upgrade file, which upgrade tolerates in development.
            FileUtility.unzip(file, upgradeDirFile);
            return upgradeDirFile;
        } catch (IOException e) {
            InvalidUpgradeFileException fe = new InvalidUpgradeFileException("Unable to extract upgrade file, file="
                    + file.getAbsolutePath(), e);
            log.warn("Upgrade:: " + fe.toString(), fe);
            throw fe;
        }
    }

    /**
     * Reads the version recorded as the target of the last upgrade attempt.
     *
     * @return the desired version of the running application, or 0 if none is recorded.
     */
    public static long getDesiredVersion() {
        String baseUpgradePath = SystemProperties.getRequired("c42.upgrade.path");
        String filename = baseUpgradePath + "/" + UPGRADE_FILE;
        PropertiesUtil props = new PropertiesUtil(new Properties());
        props.load(filename, false);
        // Without a recorded toVersion the result is 0.
        long toVersion = props.getOptionalLong("toVersion", 0L);
        return toVersion;
    }

    public static class InvalidUpgradeFileException extends Exception {
        private static final long serialVersionUID = 5868898866473051503L;

        public InvalidUpgradeFileException() {}

        public InvalidUpgradeFileException(String message, Throwable cause) {
            super(message, cause);
        }

        public InvalidUpgradeFileException(String message) {
            super(message);

        }

        public InvalidUpgradeFileException(Throwable cause) {
            super(cause);
        }
    }

    public static class InvalidVersionException extends Exception {
        private static final long serialVersionUID = 611212931734970661L;
    }

    public static class AlreadyInProgressException extends Exception {
        private static final long serialVersionUID = -3894231360666101998L;
    }

    /**
     * Sleeps for delay milliseconds and then ends the JVM with status 0; an interrupt during the
     * sleep skips the exit entirely.
     */
    public static class ExitThread extends Thread {
        private final long delay;

        public ExitThread(long delay) {
            super("ExitThread");
            this.delay = delay;
        }

        @Override
        public void run() {
            try {
                log.info("Upgrade:: SHUTDOWN in " + delay + "ms.");
                Thread.sleep(delay);
                System.exit(0);
            } catch (InterruptedException e) {
            }
        }
    }
}
