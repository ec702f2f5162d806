/*
 * Finds the folders of personal cloud storage clients on Windows beneath a given home directory by
 * probing fixed paths under it and under its AppData\Local and AppData\Roaming folders. Each
 * get*Locations method returns a new list of CloudStorageProvider entries, empty when nothing is
 * found, and logs at info level in that case. For Google, Dropbox and Box, the config file that is
 * found goes to an inherited parser. The Google folder paths that come back are then checked for
 * existence and, on a root install, opened to the SYSTEM user through WinFileAccessUtility. The
 * two create* methods are package-private factories that a subclass in the same package can
 * override to supply other instances.
 */
package com.renrilin.os.win.detect;

import com.renrilin.detect.AbstractCloudStorageLocationProvider;
import com.renrilin.detect.CloudStorageProvider;
import com.renrilin.detect.PersonalCloudStorageType;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;
import com.google.common.base.Preconditions;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class WinCloudStorageLocationProvider extends AbstractCloudStorageLocationProvider {

    private static final Logger log = LoggerFactory.getLogger(WinCloudStorageLocationProvider.class);

    private final String  userHomeDirectory;
    private final String  localAppDir;
    private final String  appDir;
    /**
     * These file names are relative and only become full paths once they are joined to localAppDir
     * or appDir in the lookup methods.
     */
    private final String  dropBoxJSONFile    = "Dropbox" + File.separator + "info.json";
    private final String  googleDbFile       = "Google" + File.separator + "Drive" + File.separator + "sync_config.db";
    private final String  googleDbFileAlt    =
                                                     "Google" + File.separator + "Drive" + File.separator + "user_default" + File.separator + "sync_config.db";
    private final String  boxDbFile;
    private final String  iCloudDir = "iCloudDrive";

    public WinCloudStorageLocationProvider(String homeDirectory) {
        // A null home directory throws IllegalArgumentException here, so every path built below
        // always has a non-null base.
        Preconditions.checkArgument(homeDirectory != null, "homeDirectory cannot be null");
        userHomeDirectory = homeDirectory;
        // For example, the home "C:\Users\a" gives "C:\Users\a\AppData\Local" here and
        // "C:\Users\a\AppData\Roaming" on the next line.
        localAppDir = userHomeDirectory + File.separator + "AppData" + File.separator + "Local";
        appDir = userHomeDirectory + File.separator + "AppData" + File.separator + "Roaming";
        boxDbFile = "box sync" + File.separator + "item_status.db";
    }
    
    @Override
    public List<CloudStorageProvider> getGoogleBackupAndSyncLocations() {
        // first, try Google Drive.
    	File gDriveDbFile = createFileFromPath(localAppDir + File.separator + googleDbFile);

        // Only the first config file found is parsed, so when both copies exist the primary one
        // wins and the one under user_default is never read.
        if (gDriveDbFile.isFile()) {
            Set<String> syncedFolderLocations = getGoogleBackupAndSyncFolderPaths(gDriveDbFile);

            return getWinCloudStorageProvidersFromDirPaths(syncedFolderLocations);
        }
        
        // next, try the alternate sync_config.db location under user_default.
        File gDriveAltDbFile = createFileFromPath(localAppDir + File.separator + googleDbFileAlt);
        
        if(gDriveAltDbFile.isFile())
        {
            Set<String> syncedFolderLocations = getGoogleBackupAndSyncFolderPaths(gDriveAltDbFile);

            return getWinCloudStorageProvidersFromDirPaths(syncedFolderLocations);
        }

        log.info("No Google Backup and Sync (or Drive) installations detected.");
        return new ArrayList<>();
    }

    /**
     * Each path is checked for existence, and missing ones are logged and skipped, so the list can
     * be shorter than the input set. An empty set gives an empty list, and a null set throws
     * IllegalArgumentException.
     */
    List<CloudStorageProvider> getWinCloudStorageProvidersFromDirPaths(Set<String> syncedFolderLocations) {
        Preconditions.checkArgument(syncedFolderLocations != null);
        List<CloudStorageProvider> providers = new ArrayList<>();

        FileUtilityService fileUtilityService = createFileUtilityService();
        for (String location : syncedFolderLocations) {
            if (!fileUtilityService.fileExists(createFileFromPath(location))) {
                log.warn("File or directory missing at expected Google Backup and Sync location: {}. Unable to detect events at path.", location);
            } else {
                // strip the four-character long path prefix ("\\?\") before building a Path from the location
                String locationWithOutLongFilePrefix = location.substring(4);
                // The stripped path is used only for granting access, while the provider below
                // still records the original location with its prefix.
                if (SystemProperties.isRootInstall()) {
                    Path path = Paths.get(locationWithOutLongFilePrefix);
                    WinFileAccessUtility winFileAccessUtility = createWinFileAccessUtility();
                    log.debug("Giving system user read permission over Google Backup and Sync directory and its children: {}", path);
                    // The boolean result is not checked, so the provider is added whether or not
                    // the grant succeeded.
                    winFileAccessUtility.giveAccessToSystemUserForEntirePath(path);
                }

                providers.add(new CloudStorageProvider(PersonalCloudStorageType.GOOGLE_BACKUP_AND_SYNC, location));
            }
        }
        return providers;
    }

    @Override
    public List<CloudStorageProvider> getDropBoxLocations() {
        // The Local copy of info.json takes priority, and the Roaming copy is read only when the
        // Local one is not a regular file.
        File dropBoxFile = new File(localAppDir + File.separator + dropBoxJSONFile);

        if (dropBoxFile.isFile()) {
            return super.getDropboxInfo(dropBoxFile);
        }

        // fall back to the JSON file in the roaming AppData directory.
        File dropBoxAppDataFile = new File(appDir + File.separator + dropBoxJSONFile);

        if (dropBoxAppDataFile.isFile()) {
            return super.getDropboxInfo(dropBoxAppDataFile);
        }

        log.info("No DropBox installation detected");
        return new ArrayList<>();
    }

    /*
     * The Box sync db is located in:
     * %userhome%/AppData/Local/box sync/item_status.db and is parsed for the Box Sync location.
     */
    @Override
    public List<CloudStorageProvider> getBoxLocations() {
        // This local variable shadows the boxDbFile field, which is reached through this.boxDbFile
        // to build the full path.
        File boxDbFile = new File(localAppDir + File.separator + this.boxDbFile);

        if (boxDbFile.isFile()) {
            return getBoxInfo(boxDbFile);
        }

        log.info("No Box installation detected");
        return new ArrayList<>();
    }

    /*
     * OneDrive or SkyDrive uses the default user folder.
     */
    @Override
    public List<CloudStorageProvider> getOneDriveLocations() {
        List<CloudStorageProvider> providers = new ArrayList<>();

        File oneDriveLocation = new File(userHomeDirectory + File.separator + "OneDrive");
        // Both folders are checked on their own, so a home that holds both OneDrive and SkyDrive
        // yields two ONEDRIVE entries.
        if (oneDriveLocation.isDirectory()) {
            providers.add(new CloudStorageProvider(PersonalCloudStorageType.ONEDRIVE, oneDriveLocation.getPath()));
        }

        File skyDriveLocation = new File(userHomeDirectory + File.separator + "SkyDrive");
        if (skyDriveLocation.isDirectory()) {
            providers.add(new CloudStorageProvider(PersonalCloudStorageType.ONEDRIVE, skyDriveLocation.getPath()));
        }

        if (providers.isEmpty()) {
            log.info("No OneDrive installation detected");
        }

        return providers;
    }

    @Override
    public List<CloudStorageProvider> getiCloudLocations() {
        List<CloudStorageProvider> providers = new ArrayList<>();

        String filePath = userHomeDirectory + File.separator + iCloudDir;
        File file = new File(filePath);
        // The provider stores the joined string itself, and a path that exists but is a regular
        // file counts as not detected.
        if (file.isDirectory()) {
            providers.add(new CloudStorageProvider(PersonalCloudStorageType.ICLOUD, filePath));
        } else {
        	log.info("No iCloud location detected");
        }

        return providers;
    }

    @Override
    public List<CloudStorageProvider> getPlatformSpecificLocations() {
        // none for windows
        return new ArrayList<>();
    }

    /**
     * A new instance is made for each call of getWinCloudStorageProvidersFromDirPaths, and nothing
     * is cached between calls.
     */
    FileUtilityService createFileUtilityService() {
        return new FileUtilityService();
    }

    /**
     * A new utility is created for each existing Google location on a root install, and each one
     * uses the default native helper.
     */
    WinFileAccessUtility createWinFileAccessUtility() {
        return new WinFileAccessUtility();
    }

}
