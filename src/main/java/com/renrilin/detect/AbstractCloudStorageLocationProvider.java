package com.renrilin.detect;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers for the platform location providers: reading the Dropbox JSON file and the Box
 * and Google SQLite databases. Failures are logged and turned into empty results rather than
 * thrown.
 */
public abstract class AbstractCloudStorageLocationProvider implements ICloudStorageLocationProvider
{
    private static final Logger log = LoggerFactory.getLogger(ICloudStorageLocationProvider.class);

    /**
     * Returns up to two providers, business first, then personal. An unreadable file or malformed
     * JSON yields an empty list, with a warning logged.
     */
    protected List<CloudStorageProvider> getDropboxInfo(File jsonFile)
    {
        List<CloudStorageProvider> providers = new ArrayList<>();
        byte[] bytes = null;
        try
        {
            bytes = Files.readAllBytes(jsonFile.toPath());
        }
        catch (IOException e)
        {
            log.warn(e.getMessage());
            return providers;
        }

        String fileContents = Utf8.newString(bytes);
        JSONObject rawJson = null;

        try
        {
            rawJson = new JSONObject(fileContents);
        }
        catch (JSONException e)
        {
            log.warn(e.getMessage());
            return providers;
        }

        // Either section may be absent. optJSONObject then returns null, which the helper below
        // skips.
        JSONObject businessDict = rawJson.optJSONObject("business");
        JSONObject userDict = rawJson.optJSONObject("personal");

        CloudStorageProvider prov = createCloudStorageProviderFromDropboxJson(businessDict);
        if (prov != null)
        {
            providers.add(prov);
        }
        prov = createCloudStorageProviderFromDropboxJson(userDict);
        if (prov != null)
        {
            providers.add(prov);
        }
        return providers;
    }

    /**
     * Returns null when the section is absent or its path is not an existing directory.
     */
    private CloudStorageProvider createCloudStorageProviderFromDropboxJson(JSONObject jsonInstallInfo)
    {
        if (jsonInstallInfo == null)
        {
            return null;
        }
        String path = jsonInstallInfo.optString("path");
        if (path == null)
        {
            return null;
        }
        File file = new File(path);
        if (!file.isDirectory())
        {
            log.warn("Dropbox installation location is missing. Expected to find directory at {}", path);
            return null;
        }
        return new CloudStorageProvider(PersonalCloudStorageType.DROPBOX, path);
    }
    
    /**
     * Reads the Google Backup and Sync folder paths from Google's SQLite database.
     * 
     * @param databaseFile the file to get the paths from
     * @return the paths to the Google Backup and Sync folders
     */
    public Set<String> getGoogleBackupAndSyncFolderPaths(File databaseFile)
    {
        // root_config__0 is a collection of all the backed up folders so take all the paths that appear there
        Set<String> syncedFolderLocations = getAllLocationFromSQLiteDatabase(databaseFile, "SELECT data_value FROM data WHERE entry_key = ?", "root_config__0")
                .orElseGet(HashSet::new);
        
        // local_sync_root_path holds the local Google Drive sync folder, add it to the locations
        Optional<String> local_sync_root_path = getLocationFromSQLiteDatabase(databaseFile, "SELECT data_value FROM data WHERE entry_key = ?", "local_sync_root_path");
        // A missing sync root is only logged. The backed-up folders found above are still
        // returned.
        if (local_sync_root_path.isPresent())
        {
            syncedFolderLocations.add(local_sync_root_path.get());
        }
        else
        {
            log.warn("Problem acquiring Google Drive local sync folder path from database");
        }

        // An empty set is still returned to the caller, never null.
        if (syncedFolderLocations.isEmpty())
        {
            log.warn("Problem acquiring Google Backup and Sync path from database. No paths to backed up folders where found.");
        }

        return syncedFolderLocations;
    }

    public File createFileFromPath(String filePath)
    {
        return new File(filePath);
    }

    public boolean isFilePathADirectory(String filePath)
    {
        return new File(filePath).isDirectory();
    }
    
    /**
     * Reads the Box folder location from Box's SQLite database.
     * 
     * @param databaseFile the file to get the path from
     * @return the path to Box folder
     */
    protected List<CloudStorageProvider> getBoxInfo(File databaseFile)
    {
        List<CloudStorageProvider> providers = new ArrayList<>();
        // Only the first matching row is used.
        Optional<String> location = getLocationFromSQLiteDatabase(databaseFile, "SELECT value FROM item_status_configuration WHERE name = ?", "sync_root_sys_path");
        if (!location.isPresent())
        {
            log.warn("Problem acquiring Box path from database");
            return providers;
        }

        // The stored path may no longer exist, so it must still resolve to a directory before it
        // is reported.
        if (!new File(location.get()).isDirectory())
        {
            log.warn("Directory missing at expected Box location: {}", location);
            return providers;
        }
        providers.add(new CloudStorageProvider(PersonalCloudStorageType.BOX, location.get()));
        return providers;
    }

    /**
     * Attempts to extract a folder location stored within an SQLite Database file. The result is empty if the query did not find the
     * provided <b>lookupValue</b>
     * 
     * @param databaseFile The database file to retrieve the folder location from
     * @param queryString The specific query to retrieve the folder location from the database file
     * @param lookupValue The lookup value to extract the folder location for
     * @return An {@link Optional} containing the folder location, or empty
     */
    public Optional<String> getLocationFromSQLiteDatabase(File databaseFile, String queryString, String lookupValue)
    {
        // Stays null on any failure: missing driver, SQL error, or no matching row.
        String location = null;

        try
        {
            // Load SQLite's JDBC driver.
            Class.forName("org.sqlite.JDBC");

            // Connect to SQLite database and execute query.
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile);
                    PreparedStatement statement = connection.prepareStatement(queryString);)
            {
                // The lookup value is bound as a parameter, so queryString must contain exactly
                // one placeholder.
                statement.setString(1, lookupValue);

                try (ResultSet resultSet = statement.executeQuery())
                {
                    // Only the first row is read; any further rows are ignored.
                    if (resultSet.next())
                    {
                        location = resultSet.getString(1);
                    }
                    else
                    {
                        log.warn("Expected record not found in table");
                    }
                }
            }
            catch (SQLException e)
            {
                log.warn("Couldn't get record from database {}", databaseFile, e);
            }
        }
        catch (ClassNotFoundException e)
        {
            log.warn("Couldn't load JDBC driver", e);
        }

        // Wrapping in Optional spares callers from handling null
        return Optional.ofNullable(location);
    }
    
    /**
     * This method has the same functionality as {@link AbstractCloudStorageLocationProvider#getLocationFromSQLiteDatabase(File, String, String)} except it
     * returns a set of paths instead of just one path. Determining where it is appropriate to return a set of paths versus one path should be dependent on the
     * application we're trying to detect and not this method.
     * 
     * @param databaseFile The database file to retrieve the folder locations from
     * @param queryString The specific query to retrieve folder locations from the database file
     * @param lookupValue The lookup value to extract the folder locations for
     * @return An {@link Optional} containing the set of locations, which may be empty
     */
    public Optional<Set<String>> getAllLocationFromSQLiteDatabase(File databaseFile, String queryString, String lookupValue)
    {
        // Starts empty and is returned as is on any failure, so callers get an empty set.
        Set<String> locations = new HashSet<>();
        
        try
        {
            // Load SQLite's JDBC driver.
            Class.forName("org.sqlite.JDBC");
            
            // Connect to SQLite database and execute query.
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile);
                    PreparedStatement statement = connection.prepareStatement(queryString);)
            {
                statement.setString(1, lookupValue);
                
                try (ResultSet resultSet = statement.executeQuery())
                {
                    // Every matching row is collected. Duplicates collapse in the set, and a null
                    // column value is added as null.
                    while (resultSet.next())
                    {
                        String location = resultSet.getString(1);
                        locations.add(location);
                    }
                    
                    if (locations.isEmpty())
                    {
                        log.warn("Expected record not found in table");
                    }
                }
            }
            catch (SQLException e)
            {
                log.warn("Couldn't get record from database {}", databaseFile, e);
            }
        }
        catch (ClassNotFoundException e)
        {
            log.warn("Couldn't load JDBC driver", e);
        }
        
        // locations is never null here, so the returned Optional is always present.
        return Optional.ofNullable(locations);
    }
}
