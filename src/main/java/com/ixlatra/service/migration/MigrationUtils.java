/*
 * Static helpers that build the migration folder paths, regexes and USMT argument strings from the
 * application's common, cache and conf folders. Every path is joined with "/". The backup folder
 * also provides the name used in both search regexes.
 */
package com.ixlatra.service.migration;

import com.ixlatra.service.CPService;
import com.ixlatra.service.CpsFolders;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.ClientCommonFolders;
import com.renrilin.utils.Time;

import java.io.File;

public class MigrationUtils {
    private static final Logger log = LoggerFactory.getLogger(MigrationUtils.class);

    public static final String MIGRATION_BACKUP_DIR_NAME = "user_settings";
    public static final String MIGRATION_RESTORE_TEMP_DIR_NAME = "user_settings";
    public static final String MIGRATION_CONF_FILES_DIR_NAME = "migration";

    public MigrationUtils() {

    }

    public static String getBackupPath() {
        // Gives <common data>/user_settings. Timestamped job folders are created beneath it, and
        // pruning works on its entries.
        return CpsFolders.getCommonData() + "/" + MigrationUtils.MIGRATION_BACKUP_DIR_NAME;
    }

    public static String getRestorePath() {
        // Gives <cache folder>/user_settings/USMT. An import uses its parent folder as the USMT
        // output folder.
        return new ClientCommonFolders().getCacheFolder(CPService.getAppBaseName())
                    + "/" + MIGRATION_RESTORE_TEMP_DIR_NAME + "/" + "USMT";
    }

    public static String getConfFilesPath() {
        return new ClientCommonFolders().getConfFolder(CPService.getAppBaseName())
                + "/" + MIGRATION_CONF_FILES_DIR_NAME;
    }

    /**
     * Builds a regex anchored at both ends. It allows a computer name without the excluded
     * characters, then one literal backslash, then a user name without its own excluded set, which
     * also excludes brackets, commas and plus signs. For example, "PC1\alice" matches.
     */
    public static String getWindowsProfileValidatorRegex(){
        String computerNameRegex = "^[^\\\\\\\"/:;\\|\\=\\*\\?<>]+";
        String usernameRegex = "[^\\\\\\\"\\[\\]/:;\\|\\=,\\+\\*\\?<>]+$";

        return computerNameRegex + "\\\\" + usernameRegex;
    }

    public static void deleteUsmtConfFiles() {
        File parent = new File(getConfFilesPath());
        FileUtility.deleteAll(parent, true, false);
    }

    /**
     * Handles three cases. A regular file at the path is deleted and replaced by a folder. A
     * missing path is created. An existing folder is cleaned through deleteAll. The results of
     * delete and mkdirs are not checked.
     */
    public static void initMigrationRestoreDirectory() {
        File restorePathFile = new File(getRestorePath());
        if (restorePathFile.isFile()) {
            restorePathFile.delete();
            restorePathFile.mkdirs();
        } else if (!restorePathFile.exists()) {
            restorePathFile.mkdirs();
        } else {
            log.debug("Cleaning migration restore dir={}", restorePathFile.getAbsolutePath());
            FileUtility.deleteAll(restorePathFile, true, false);
        }
    }

    /**
     *  Generates the folder in which to store a new set of migration files.
     * @return The filesystem directory for the file
     */
    public static String generateBackupOutputPath() {
        // Builds the path only and creates nothing. For example, <common
        // data>/user_settings/usmt_12345, with the time in milliseconds as the suffix.
        String backupOutputPath = getBackupPath() + "/" + "usmt" + "_" + Time.getNowInMillis();
        return backupOutputPath;
    }

    /**
     * Uses only the last name of the backup path. The result is
     * "(?i).*user_settings/usmt_\d+/USMT", which is case-insensitive and allows any prefix before
     * it.
     */
    public static String getMigrationFileSearchRegex() {
        String migrationPath = new File(getBackupPath()).getName();
        StringBuilder builder = new StringBuilder();
        builder.append("(?i).*")
                .append(migrationPath).append("/")
                .append("usmt").append("_")
                .append("\\d+").append("/")
                .append("USMT");

        return builder.toString();
    }

    /**
     * The same pattern without the trailing "/USMT", so it ends at the timestamped job folder.
     */
    public static String getMigrationFileSearchRegexFor5UI(){
        String migrationPath = new File(getBackupPath()).getName();
        StringBuilder builder = new StringBuilder();
        builder.append("(?i).*")
                .append(migrationPath).append("/")
                .append("usmt").append("_").append("\\d+");
        return builder.toString();
    }

    /**
     * Excludes all users, includes the backed-up profile and renames it to the new one. Profiles
     * "PC1\a" and "PC2\b" give /ue:* /ui:"PC1\a" /mu:"PC1\a":"PC2\b", with the names quoted as
     * given.
     */
    public static String createUserNameLoadStateArgsString(String backedUpUserProfile, String newUserProfile) {
        String blackListAllUsers = "/ue:*";
        String userProfileToRestore = "/ui:\"" + backedUpUserProfile + "\"";
        String userProfileRename = "/mu:\"" + backedUpUserProfile + "\":\"" + newUserProfile + "\"";
        String loadStateArgs = blackListAllUsers + " " + userProfileToRestore + " " + userProfileRename;
        return loadStateArgs;
    }
}
