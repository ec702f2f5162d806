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
}
