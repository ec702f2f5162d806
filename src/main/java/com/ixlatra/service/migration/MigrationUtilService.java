/*
 * An instance wrapper around the static helpers in MigrationUtils, so callers and tests can
 * substitute it. Most methods delegate directly. It also builds the MIG file path for a job folder
 * and prunes old local migration backups. The file system steps of pruning go through
 * package-private methods that tests can override.
 */
package com.ixlatra.service.migration;

import com.ixlatra.service.CpsProperty;
import com.renrilin.io.FileUtility;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class MigrationUtilService {
    private static final Logger log = LoggerFactory.getLogger(MigrationUtilService.class);

    public static final String MIGRATION_BACKUP_DIR_NAME = "user_settings";
    public static final String MIGRATION_RESTORE_TEMP_DIR_NAME = "user_settings";
    public static final String MIGRATION_CONF_FILES_DIR_NAME = "migration";
    private final FileUtilityService fileUtilityService;

    public MigrationUtilService() {
        this.fileUtilityService = new FileUtilityService();
    }

    public String getBackupPath() {
        return MigrationUtils.getBackupPath();
    }

    /**
     * Appends "/USMT/USMT.MIG" to the folder and normalizes the separators. For example,
     * "C:/data/user_settings/usmt_42" becomes that folder plus USMT\USMT.MIG in the platform's
     * separator form.
     */
    public String getMigFilePathWithFixedSeparators(String usmtTimestampDirPath){
        String rawPath = usmtTimestampDirPath + "/" + "USMT" + "/USMT.MIG";
        return fileUtilityService.fixSeparators(rawPath);
    }

    public String getRestorePath() {
        return MigrationUtils.getRestorePath();
    }

    public String getConfFilesPath() {
        return MigrationUtils.getConfFilesPath();
    }

    public String getWindowsProfileValidatorRegex(){
        return MigrationUtils.getWindowsProfileValidatorRegex();
    }

    public void deleteUsmtConfFiles() {
        MigrationUtils.deleteUsmtConfFiles();
    }

    public void initMigrationRestoreDirectory() {
        MigrationUtils.initMigrationRestoreDirectory();
    }

    /**
     *  Generates the directory (including its path) in which to store a new set of migration files.
     * @return The filesystem directory for the file
     */
    public String generateBackupOutputPath() {
        return MigrationUtils.generateBackupOutputPath();
    }

    public String getMigrationFileSearchRegex() {
        return MigrationUtils.getMigrationFileSearchRegex();
    }

    public String getMigrationFileSearchRegexFor5UI(){
        return MigrationUtils.getMigrationFileSearchRegexFor5UI();
    }

    public String createUserNameLoadStateArgsString(String backedUpUserProfile, String newUserProfile) {
        return MigrationUtils.createUserNameLoadStateArgsString(backedUpUserProfile, newUserProfile);
    }

    /**
     * Sorts the entries of the backup folder oldest first by last-modified time. It deletes from
     * the front while the count is at least NUM_LOCAL_BACKUPS_TO_KEEP, which leaves one fewer than
     * that number to make room for the new job. With a limit of 3 and 4 entries, two are deleted
     * and two remain.
     */
    public void pruneLocalMigFileVersions() {
        File migrationBackupDir = createFileFromMigrationBackupPath();
        if (!migrationBackupDir.exists() || !migrationBackupDir.isDirectory()) {
            log.info("Couldn't delete old Windows settings migration files, invalid parent directory; parent={}", migrationBackupDir);
            return;
        }

        // listFiles returns null on an I/O error. In that case, as with an empty folder, nothing
        // is pruned.
        File[] files = migrationBackupDir.listFiles();
        if (files == null || files.length == 0) {
            log.debug("Couldn't delete old Windows settings migration files, no old migration backup directories where found at path: {}", migrationBackupDir.getAbsolutePath());
            return;
        }

        List<File> sortedFilesToPrune = Arrays.stream(files).sorted(Comparator.comparingLong(File::lastModified)).collect(Collectors.toList());
        // The size > 0 check stops the loop when the limit is 0 or negative. Each entry is removed
        // from the list even if its deletion fails, so the loop always ends.
        while (sortedFilesToPrune.size() > 0 && sortedFilesToPrune.size() >= CpsProperty.Migration.NUM_LOCAL_BACKUPS_TO_KEEP.getValue()) {
            File oldestFile = sortedFilesToPrune.get(0);
            if (deleteAll(oldestFile)) {
                log.info("Deleted old Windows settings migration backup directory={}", oldestFile);
            } else {
                log.warn("Failed to delete old Windows settings migration backup directory={}", oldestFile);
            }
            sortedFilesToPrune.remove(oldestFile);
        }
    }

    File createFileFromMigrationBackupPath() {
        return new File(MigrationUtils.getBackupPath());
    }

    boolean deleteAll(File fileToDelete) {
        return FileUtility.deleteAll(fileToDelete, true, true);
    }
}
