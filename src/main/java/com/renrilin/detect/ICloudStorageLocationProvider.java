package com.renrilin.detect;

import java.util.List;

/**
 * Supplies folders per cloud service to CloudStorageDetector. The detector adds every returned
 * list as is, so implementations must return an empty list, never null.
 */
public interface ICloudStorageLocationProvider
{
    /**
     * Return a list of found Google Backup and Sync folder paths if exist. This includes where the account's Google Drive already resides or any other folders
     * Google Backup user is backing up. If a path does not exist or a path is not configured, an empty list is be returned
     * and an error will show up in the logs.
     * 
     * @return The Google Cloud Storage information
     */
    List<CloudStorageProvider> getGoogleBackupAndSyncLocations();

    /**
     * Return the Dropbox folder path if exists. If the path does not exist or is not configured, and empty list will be returned and a warning logged.
     * 
     * @return The Dropbox Cloud Storage information
     */
    List<CloudStorageProvider> getDropBoxLocations();

    /**
     * Return the box folder path if exists. If the path does not exist or is not configured, and empty list will be returned and a warning logged.
     * 
     * @return The Box Cloud Storage information
     */
    List<CloudStorageProvider> getBoxLocations();

    /**
     * Return the OneDrive locations. If the path does not exist or is not configured, and empty list will be returned and a warning logged.
     * 
     * @return List of CloudStorageProviders representing oneDrive locations
     */
    List<CloudStorageProvider> getOneDriveLocations();

    /**
     * This will be called to see if there is any system specific locations we should/could be detecting.
     */
    List<CloudStorageProvider> getPlatformSpecificLocations();

    /**
     * CloudStorageDetector adds these after the Google list and before the OneDrive list.
     */
    List<CloudStorageProvider> getiCloudLocations();

}
