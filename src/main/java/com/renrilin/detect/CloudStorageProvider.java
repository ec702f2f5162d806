/*
 * Immutable pair of a PersonalCloudStorageType and the folder path where that service was found.
 */
package com.renrilin.detect;

/**
 * One cloud-sync folder found on this computer: the service and the folder's path.
 */
public class CloudStorageProvider
{
    private final PersonalCloudStorageType type;
    private final String path;

    public CloudStorageProvider(PersonalCloudStorageType type, String path)
    {
        this.type = type;
        this.path = path;
    }

    public PersonalCloudStorageType getType()
    {
        return type;
    }

    public String getPath()
    {
        return path;
    }

    @Override
    public String toString()
    {
        // Renders as TYPE:path, for example BOX:/data/Box.
        return type + ":" + path;
    }
}
