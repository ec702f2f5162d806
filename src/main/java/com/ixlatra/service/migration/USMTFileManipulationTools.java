/*
 * Prepares a restored migration file for LoadState and lists the profiles in it.
 * flattenRestorePathDirectory has to run first: it finds the newest USMT.MIG anywhere below the
 * restore folder, moves it to the top and deletes everything else. getUserProfileNames then runs
 * usmtutils /verify:catalog on that file. It keeps each output word that matches the Windows
 * profile pattern, in order of first appearance and without repeats.
 */
package com.ixlatra.service.migration;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * The restored migration file in the restore folder (MigrationUtils.getRestorePath): a restore recreates the backed-up
 * file's whole path below that folder, while USMT's LoadState reads the store at restore folder/USMT.MIG; and the user
 * profiles the file holds, as USMT's usmtutils lists them. Windows only (usmtutils).
 */
public class USMTFileManipulationTools {

    private static final Logger log = LoggerFactory.getLogger(USMTFileManipulationTools.class);

    /**
     * The search ignores case, but the moved file always takes this exact spelling.
     */
    static final String MIG_FILE_NAME = "USMT.MIG";

    /** MigrationService.Properties.UsmtBin: the folder of the USMT programs. */
    private static final String USMT_BIN_PROPERTY = "c42.user.migration.usmtBinPath";

    /**
     * Upper bound on the wait for usmtutils once its output has been read.
     */
    private static final long TIMEOUT_MINUTES = 10;

    /**
     * Moves the newest migration file found below the restore folder to restore folder/USMT.MIG and deletes the rest.
     *
     * @throws IOException when the restore holds no migration file or it cannot be moved
     */
    public void flattenRestorePathDirectory() throws IOException {
        final Path restorePath = Paths.get(MigrationUtils.getRestorePath());
        final Optional<Path> mig;
        // The walk covers the whole tree because the restore recreates the file's original path;
        // try-with-resources closes the stream's directory handles.
        try (Stream<Path> files = Files.walk(restorePath)) {
            // When several copies exist the one modified last wins; e.g. of files from two
            // backups, the later one is kept.
            mig = files.filter(f -> Files.isRegularFile(f) && f.getFileName().toString().equalsIgnoreCase(MIG_FILE_NAME))
                    .max(Comparator.comparingLong(f -> f.toFile().lastModified()));
        }
        if (!mig.isPresent()) {
            throw new IOException("No " + MIG_FILE_NAME + " below " + restorePath);
        }
        final Path target = restorePath.resolve(MIG_FILE_NAME);
        // A file already at the target is not moved onto itself.
        if (!mig.get().equals(target)) {
            // REPLACE_EXISTING lets the newest file overwrite an older USMT.MIG already at the
            // top.
            Files.move(mig.get(), target, StandardCopyOption.REPLACE_EXISTING);
        }
        // Every other top-level entry, including the recreated path folders, goes to
        // FileUtility.deleteAll; listFiles gives null when the folder cannot be read, and the
        // cleanup is then skipped.
        final File[] rest = restorePath.toFile().listFiles();
        if (rest != null) {
            for (File f : rest) {
                if (!f.getName().equals(MIG_FILE_NAME)) {
                    FileUtility.deleteAll(f, true, true);
                }
            }
        }
        log.debug("Flattened the restored migration file to {}", target);
    }

    /**
     * The user profiles (COMPUTER\\user) in the restored migration file, from usmtutils' catalog of it.
     */
    public List<String> getUserProfileNames() throws IOException, InterruptedException {
        // Reads the file where flattenRestorePathDirectory puts it, so that method must have run
        // first.
        final File mig = new File(MigrationUtils.getRestorePath(), MIG_FILE_NAME);
        // The USMT folder comes from the system property, or ./USMT relative to the working
        // directory when the property is unset.
        final File usmtutils = new File(SystemProperties.getOptional(USMT_BIN_PROPERTY, "./USMT"), "usmtutils.exe");
        final Process process = new ProcessBuilder(usmtutils.getPath(), "/verify:catalog", mig.getPath()).redirectErrorStream(true).start();
        // Every whitespace-separated word of every line is tested against the profile pattern,
        // rather than parsing the catalog's layout.
        final String profileRegex = MigrationUtils.getWindowsProfileValidatorRegex();
        final List<String> profiles = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                for (String token : line.trim().split("\\s+")) {
                    // A profile named in several catalog entries is listed once, at its first
                    // position.
                    if (token.matches(profileRegex) && !profiles.contains(token)) {
                        profiles.add(token);
                    }
                }
            }
        }
        // A run still going after TIMEOUT_MINUTES is killed and reported as an IOException, and
        // the names found so far are dropped.
        if (!process.waitFor(TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            throw new IOException("usmtutils did not end in time");
        }
        // A non-zero exit fails the call even when names were parsed, so no partial list is
        // returned.
        if (process.exitValue() != 0) {
            throw new IOException("usmtutils failed with exit code " + process.exitValue());
        }
        log.debug("User profiles in {}: {}", mig, profiles);
        return profiles;
    }
}
