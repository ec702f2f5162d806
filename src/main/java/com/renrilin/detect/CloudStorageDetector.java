/*
 * Builds the list of cloud storage folders found on this machine, once, at construction. It asks a
 * location provider for each service in turn and appends the results. The public constructor picks
 * a Windows or Mac provider and throws on any other OS. The package-private constructor takes a
 * provider directly. After construction the list is only read, or emptied by stop.
 */
package com.renrilin.detect;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.mac.detect.MacCloudStorageLocationProvider;
import com.renrilin.os.win.detect.WinCloudStorageLocationProvider;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CloudStorageDetector
{
    private static final Logger log = LoggerFactory.getLogger(CloudStorageDetector.class);
    
    protected final String userHome;
    
    /**
     * Filled only by loadCloudStorageProviders during construction. getStorageProviders returns
     * this same list, not a copy, so when stop clears it, callers holding the list see it empty.
     */
    private final List<CloudStorageProvider> storageProviders;


    /** Creates an object for discovering cloud storage providers on the user's system*/
    public CloudStorageDetector(String userHome) throws InvalidOSDetectionException
    {
        this(userHome, createProperLocationProvider(userHome));
    }

    /**
     * Creates an object for discovering cloud storage providers on the user's system
     * 
     * @param userHome The user's home
     * @param storageLocationProvider A cloud storage location provider
     */
    CloudStorageDetector(String userHome, ICloudStorageLocationProvider storageLocationProvider)
    {
        // Both checks run before any field is set, so a blank home or a null provider throws
        // IllegalArgumentException before any provider is queried.
        Preconditions.checkArgument(StringUtils.isNotBlank(userHome), "userHome must have a value");
        Preconditions.checkArgument(storageLocationProvider != null, "locationProvider cannot be null");
        
        this.userHome = userHome;
        this.storageProviders = new ArrayList<>();

        loadCloudStorageProviders(storageLocationProvider);
    }
    
    /**
     * Windows is tested before Mac, and any other OS throws InvalidOSDetectionException with the
     * OS title in the message.
     */
    static ICloudStorageLocationProvider createProperLocationProvider(String userHome) throws InvalidOSDetectionException
    {
        Preconditions.checkArgument(StringUtils.isNotBlank(userHome), "userHome must have a value");
        
        if (SystemProperties.isOs(Os.Windows))
        {
            return new WinCloudStorageLocationProvider(userHome);
        }
        else if (SystemProperties.isOs(Os.Macintosh))
        {
            return new MacCloudStorageLocationProvider(userHome);
        }
        throw new InvalidOSDetectionException("Cloud Storage Detector not available for this OS. OS = " + SystemProperties.getOs().titleName());
    }

    public String getUserHome()
    {
        return userHome;
    }

    /**
     * The lock covers only handing out the reference; a caller's later reads of the live list are
     * not guarded by it.
     */
    public synchronized List<CloudStorageProvider> getStorageProviders()
    {
        return storageProviders;
    }

    public synchronized void stop()
    {
        storageProviders.clear();
    }

    /**
     * Load location configurations for provided storage providers
     *
     * @param storageLocationProvider The provider that supplies the cloud storage locations
     */
    private void loadCloudStorageProviders(ICloudStorageLocationProvider storageLocationProvider)
    {
        if (storageLocationProvider == null)
        {
            log.warn("No Cloud Storage Location Provider, skipping adding storage providers.");
            return;
        }
        // Results are appended in this fixed order and kept in that order. Nothing removes a
        // folder that two calls both report.
        storageProviders.addAll(storageLocationProvider.getDropBoxLocations());
        storageProviders.addAll(storageLocationProvider.getBoxLocations());
        storageProviders.addAll(storageLocationProvider.getGoogleBackupAndSyncLocations());
        storageProviders.addAll(storageLocationProvider.getiCloudLocations());
        storageProviders.addAll(storageLocationProvider.getOneDriveLocations());
        storageProviders.addAll(storageLocationProvider.getPlatformSpecificLocations());
    }
}
