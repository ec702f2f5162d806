/*
 * The services a CloudStorageProvider can name; toString gives the constant's name.
 */
package com.renrilin.detect;

/**
 * The cloud-sync services that the location providers report.
 */
public enum PersonalCloudStorageType
{
    DROPBOX, BOX, GOOGLE_BACKUP_AND_SYNC, ICLOUD, ONEDRIVE
}
