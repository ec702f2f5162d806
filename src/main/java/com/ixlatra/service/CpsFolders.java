/*
 * Holds the folder roots in static fields that init sets, and builds every service path from them
 * on each call, so paths follow the latest init. Before init, getCommonData returns null and the
 * File getters resolve against no parent folder, while getPACFilePath throws NullPointerException
 * on the null conf path. isInitialized tells these states apart.
 */
package com.ixlatra.service;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The service's folders: the shared data folder (identity, login key, model, upgrades), the log folder and the conf
 * folder. The service sets them once at its start (init).
 */
public final class CpsFolders {

    /**
     * Folders under the shared data folder.
     */
    public enum CpsFoldersConfig {
        UPGRADE("upgrade");

        private final String name;

        CpsFoldersConfig(String name) {
            this.name = name;
        }

        /**
         * Resolved at each call against the current shared folder, so a call before init throws
         * NullPointerException from Paths.get.
         */
        public Path getValue() {
            return Paths.get(getCommonData(), name);
        }
    }

    private static String commonData;
    private static String logFolder;
    private static Path configPath;

    private CpsFolders() {
    }

    /**
     * Synchronized with the getters, so each getter sees the values of a finished init; a later
     * call replaces all three.
     */
    public static synchronized void init(String commonData, String logFolder, Path configPath) {
        CpsFolders.commonData = commonData;
        CpsFolders.logFolder = logFolder;
        CpsFolders.configPath = configPath;
    }

    public static synchronized boolean isInitialized() {
        return commonData != null;
    }

    public static synchronized String getCommonData() {
        return commonData;
    }

    public static synchronized String getLogFolder() {
        return logFolder;
    }

    public static synchronized Path getConfigPath() {
        return configPath;
    }

    public static File getIdentityFile() {
        return new File(getCommonData(), ".identity");
    }

    public static File getLoginKeyFile() {
        return new File(getCommonData(), ".loginKey");
    }

    /** The backup keys of this computer (ServiceKeys), apart from the model. */
    public static File getSecurityKeysFile() {
        return new File(getCommonData(), com.ixlatra.service.model.ServiceModel.KEYS_FILE_NAME);
    }

    public static File getModelFile() {
        return new File(getCommonData(), "service.model");
    }

    public static File getFileCopierFile() {
        return new File(getCommonData(), com.ixlatra.service.model.ServiceModel.COPY_JOBS_FILE_NAME);
    }

    /** The proxy auto-config file that the service keeps in its conf folder. */
    public static Path getPACFilePath() {
        return getConfigPath().resolve("proxy.pac");
    }
}
