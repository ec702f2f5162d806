/*
 * Names of the files kept in an archive, each made by putting the shared "cp" prefix before a
 * short suffix, so changing PREFIX renames every one of them.
 */
package com.renrilin.backup.manifest;

/**
 * Various file names for archive.
 */
public interface IArchiveFileNames {

    public static final String PREFIX = "cp";

    public static final String TX_LOG_NAME = PREFIX + "tl";

    public static final String FILE_MANIFEST_NAME = PREFIX + "fmf";

    public static final String HISTORY_DATA_FILE_NAME = PREFIX + "hdf";

    public static final String BLOCK_MANIFEST_NAME = PREFIX + "bmf";

    public static final String BLOCK_DATA_FILE_NAME = PREFIX + "bdf";

    public static final String BACKUP_PATHS_NAME = PREFIX + "bp";

    public static final String RETENTION_POLICY_NAME = PREFIX + "rp";

    /**
     * A prefix for folder names, not a whole file name.
     */
    public static final String MULTI_FOLDER_PREFIX = PREFIX + "bf";

    /**
     * Gives "cp.properties", the one name here with a dot after the prefix.
     */
    public static final String PROPERTIES_NAME = PREFIX + ".properties";

    /**
     * Ends with a dot, so callers append a further part to form the full name.
     */
    public static final String RELATED_PATHS_PREFIX = PREFIX + "sbfp" + ".";

    public static final String FILE_TODOS_NAME = PREFIX + "ft";

    public static final String GLOBAL_FILE_TODOS_NAME = PREFIX + "gft";

    public static final String SCAN_STATS_NAME = PREFIX + "ss";
}
