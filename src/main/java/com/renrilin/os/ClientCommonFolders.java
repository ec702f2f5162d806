/*
 * Builds the client's library, conf, metadata and cache paths from the shared data folder that
 * CommonFolders gives for the app's base name. Conf and metadata are always subfolders of that
 * folder, while the cache follows CommonFolders' per-OS rule.
 */
package com.renrilin.os;

/**
 * The folders of the client on this system, by the app's base name.
 */
public class ClientCommonFolders {

    /**
     * The folder of the client's own library files (the UI connection file lives there): the app's common data
     * folder.
     */
    public String getLibrary(String appBaseName) {
        return CommonFolders.getCommonData(appBaseName);
    }

    /**
     * The client's cache folder.
     */
    public String getCacheFolder(String appBaseName) {
        // The library's cache subfolder is only the fallback: on a Mac without
        // c42.app.commonDataFolder the cache goes to /Library/Caches/<name> instead, and elsewhere
        // the chosen path equals this one.
        return CommonFolders.getCacheFolder(appBaseName, getLibrary(appBaseName) + java.io.File.separator + "cache");
    }

    /**
     * The client's conf folder.
     */
    public String getConfFolder(String appBaseName) {
        return getLibrary(appBaseName) + java.io.File.separator + "conf";
    }

    /**
     * The folder of the v3 engine's metadata stores (its local storage and the forensics store): a folder of the
     * library folder (it replaces the engine's older folder in the cache).
     */
    public String getV3MetadataFolder(String appBaseName) {
        return getLibrary(appBaseName) + java.io.File.separator + "metadata";
    }
}
