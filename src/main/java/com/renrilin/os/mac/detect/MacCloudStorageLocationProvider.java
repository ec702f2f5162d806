/*
 * Finds local folders of several cloud storage services under a given home directory by checking
 * fixed paths for each service's config files, databases, app bundles or folders. Each lookup
 * method returns a new list of CloudStorageProvider entries, and when nothing is detected it
 * returns an empty list and logs at info level. Reading the found databases and JSON files is left
 * to inherited helpers (getGoogleBackupAndSyncFolderPaths, getDropboxInfo, getBoxInfo) and to
 * MacOneDriveLocater. This class decides which files to look at and when a result counts as a
 * detection.
 */
package com.renrilin.os.mac.detect;

import com.renrilin.detect.AbstractCloudStorageLocationProvider;
import com.renrilin.detect.CloudStorageProvider;
import com.renrilin.detect.PersonalCloudStorageType;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MacCloudStorageLocationProvider extends AbstractCloudStorageLocationProvider {
	private static final Logger log = LoggerFactory.getLogger(MacCloudStorageLocationProvider.class);

	/**
	 * Prefix for every per-user path below. Those constants begin with "/", so plain concatenation
	 * forms the full path: "/Users/a" + DROPBOX_INFO_LOCATION gives "/Users/a/.dropbox/info.json".
	 */
	private final String userHomeDirectory;

	private static final String GOOGLE_BACKUP_AND_SYNC_INFO_LOCATION = "/Library/Application Support/Google/Drive/user_default/sync_config.db";
	/**
	 * These two app paths are absolute and are not joined to the home directory, unlike the other
	 * locations.
	 */
	private static final String GOOGLE_BACKUP_AND_SYNC_APP_FILE_LOCATION = "/Applications/Backup and Sync.app";
	private static final String GOOGLE_DRIVE_APP_FILE_LOCATION = "/Applications/Google Drive.app";

	private static final String DROPBOX_INFO_LOCATION = "/.dropbox/info.json";

	private static final String BOX_INFO_LOCATION = "/Library/Application Support/Box/Box Sync/item_status.db";
	private static final String BOX_DEFAULT_LOCATION = "/Box Sync";

	private static final String I_CLOUD_LOCATION = "/Library/Mobile Documents";

	public MacCloudStorageLocationProvider(String homeDirectory) {
		// Checked here because every lookup concatenates it; a null would otherwise turn into the
		// text "null" at the start of each path.
		Preconditions.checkArgument(homeDirectory != null, "homeDirectory cannot be null");
		userHomeDirectory = homeDirectory;
	}

	@Override
	public List<CloudStorageProvider> getGoogleBackupAndSyncLocations() {
		// Google backup and sync
		File dbLocation = createFileFromPath(userHomeDirectory + GOOGLE_BACKUP_AND_SYNC_INFO_LOCATION);
		// Google Drive and Google Backup and Sync are both looked up in the '/Applications/' folder.
		File backupAndSyncAppFile = createFileFromPath(GOOGLE_BACKUP_AND_SYNC_APP_FILE_LOCATION);
		File driveAppFile = createFileFromPath(GOOGLE_DRIVE_APP_FILE_LOCATION);

		// All three checks are taken before the branch so that the log line below can report each
		// one when detection fails.
		boolean dbLocationFileIsFile = dbLocation.isFile();
		boolean backupAndSyncAppFileExists = backupAndSyncAppFile.exists();
		boolean driveAppFileExists = driveAppFile.exists();

		// Requires the sync config db and at least one of the two app bundles.
		if (dbLocationFileIsFile && (backupAndSyncAppFileExists || driveAppFileExists)) {
			Set<String> syncedFolderLocations = getGoogleBackupAndSyncFolderPaths(dbLocation);
			return getMacCloudStorageProvidersFromDirPaths(syncedFolderLocations);
		}

		log.info(
				"No Google Backup and Sync (or Drive) installations detected. dbLocationIsFile = {}, backupAndSyncAppFileExists = {}, driveAppFileExists = {}",
				dbLocationFileIsFile, backupAndSyncAppFileExists, driveAppFileExists);
		return new ArrayList<CloudStorageProvider>();
	}

	/**
	 * Package-private. Every surviving path is tagged GOOGLE_BACKUP_AND_SYNC, whichever of the two
	 * app bundles was found.
	 */
	List<CloudStorageProvider> getMacCloudStorageProvidersFromDirPaths(Set<String> syncedFolderLocations) {
		Preconditions.checkArgument(syncedFolderLocations != null);
		List<CloudStorageProvider> providers = new ArrayList<CloudStorageProvider>();

		for (String location : syncedFolderLocations) {
			// Paths from the database that are not existing directories are skipped with a
			// warning. For example, the set {a, b} with only a on disk gives one provider, for a.
			if (!isFilePathADirectory(location)) {
				log.warn("Directory missing at expected Google Backup and Sync location: {}", location);
				continue;
			}

			log.trace("Adding cloudStorageProvider to {} provider list. Provider location = {}",
					PersonalCloudStorageType.GOOGLE_BACKUP_AND_SYNC, location);
			providers.add(new CloudStorageProvider(PersonalCloudStorageType.GOOGLE_BACKUP_AND_SYNC, location));
		}
		return providers;
	}

	@Override
	public List<CloudStorageProvider> getDropBoxLocations() {
		File path = new File(userHomeDirectory + DROPBOX_INFO_LOCATION);
		// Only a regular file at this path is parsed; a directory with that name counts as not
		// installed.
		if (path.exists() && path.isFile()) {
			return getDropboxInfo(path);
		}
		log.info("No DropBox installations detected");
		return new ArrayList<CloudStorageProvider>();
	}

	@Override
	public List<CloudStorageProvider> getBoxLocations() {
		File dbLocation = new File(userHomeDirectory + BOX_INFO_LOCATION);
		if (dbLocation.isFile()) {
			List<CloudStorageProvider> providers = super.getBoxInfo(dbLocation);
			// When the database gives no entries, the home-directory folder BOX_DEFAULT_LOCATION
			// is used if it is a directory, and it is added straight into the list returned by
			// getBoxInfo.
			if (providers.size() == 0) {
				// No entries in item_status.db: fall back to the "Box Sync" folder in the user's home directory.
				File defaultBoxLocation = new File(userHomeDirectory + BOX_DEFAULT_LOCATION);
				if (defaultBoxLocation.isDirectory()) {
					providers.add(new CloudStorageProvider(PersonalCloudStorageType.BOX, userHomeDirectory
							+ BOX_DEFAULT_LOCATION));
					log.info("Box usage detected at default location.");
				}
			}
			// Once the database file exists, the method returns from here even if the list stays
			// empty, so the "not detected" log line below is skipped.
			return providers;
		}

		log.info("No Box installations detected");
		return new ArrayList<CloudStorageProvider>();
	}

	@Override
	public List<CloudStorageProvider> getOneDriveLocations() {
		// The search is left entirely to MacOneDriveLocater; this method only adds the log line
		// for an empty result.
		MacOneDriveLocater locater = new MacOneDriveLocater(userHomeDirectory);
		List<CloudStorageProvider> results = locater.findProviders();
		if (results.isEmpty()) {
			log.info("No OneDrive installations detected");
		}
		return results;
	}

	@Override
	public List<CloudStorageProvider> getiCloudLocations() {
		String filePath = userHomeDirectory + I_CLOUD_LOCATION;
		File file = new File(filePath);
		List<CloudStorageProvider> providers = new ArrayList<CloudStorageProvider>();

		// Only the directory's existence is checked and its contents are not read, so an empty
		// folder still yields one provider.
		if (file.isDirectory()) {
			providers.add(new CloudStorageProvider(PersonalCloudStorageType.ICLOUD, filePath));
		} else {
			log.info("No iCloud location detected");
		}

		return providers;
	}

	@Override
	public List<CloudStorageProvider> getPlatformSpecificLocations() {
		// No extra locations on this platform; each call returns a new empty list.
		return new ArrayList<CloudStorageProvider>();
	}

}
