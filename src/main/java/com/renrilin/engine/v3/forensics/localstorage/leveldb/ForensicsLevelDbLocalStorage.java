/*
 * Owns the metadata key-value store that holds forensics data, and hands it to the queue classes
 * in this package through getMetadataLevelDb. getLevelDbFilePath resolves the store's location
 * under the application metadata folder. open recovers from corruption by repairing the store
 * first and, if that fails, deleting and recreating it. dump writes only the forensics data table
 * to CSV.
 */
package com.renrilin.engine.v3.forensics.localstorage.leveldb;

import com.ixlatra.service.CPService;
import com.renrilin.archive.Archive42File;
import com.renrilin.archive.IKeyValueStore;
import com.renrilin.archive.VirtualDBTable;
import com.renrilin.engine.v3.localstorage.ILocalStorage;
import com.renrilin.engine.v3.localstorage.leveldb.ClientMetadataLevelDB;
import com.renrilin.io.FileLockException;
import com.renrilin.jna.leveldb.api.CorruptionException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.ClientCommonFolders;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class provides an interface for communication with the level db implementation for storing forensics related data.
 */
public class ForensicsLevelDbLocalStorage implements ILocalStorage {

    private static final Logger log = LoggerFactory.getLogger(ForensicsLevelDbLocalStorage.class);

    /**
     * Appended to the metadata folder by getLevelDbFilePath to form the store path.
     */
    private static final String levelDbFileName = "ldb_metadata";
    private final IKeyValueStore dbForensics;
    /**
     * Built in each constructor over the same store that getMetadataLevelDb returns.
     */
    private ForensicsDataVirtualTable forensicsDataFile;

    public ForensicsLevelDbLocalStorage(final String filePath) {
        this.dbForensics = new ClientMetadataLevelDB(new File(filePath), false);
        forensicsDataFile = new ForensicsDataVirtualTable(dbForensics);
    }

    /**
     * Package-private constructor that accepts any IKeyValueStore, so a caller can inject the
     * store directly.
     */
    ForensicsLevelDbLocalStorage(final IKeyValueStore dbForensics) {
        this.dbForensics = dbForensics;
        forensicsDataFile = new ForensicsDataVirtualTable(this.dbForensics);
    }

    public static String getLevelDbFilePath() {
        ClientCommonFolders clientCommonFolders = new ClientCommonFolders();
        String v3AppDirName = clientCommonFolders.getV3MetadataFolder(CPService.getAppBaseName());
        File v3AppDir = new File(v3AppDirName);
        // mkdir creates only the final directory level, not any missing parents.
        if (!v3AppDir.exists()) {
            v3AppDir.mkdir();
        }
        File ldb = new File(v3AppDir, levelDbFileName);
        log.info("Using {} for local storage", ldb.getAbsolutePath());
        // Logs and returns the absolute path; each call repeats the folder lookup and the
        // existence check.
        return ldb.getAbsolutePath();
    }

    public ForensicsDataVirtualTable getForensicsDataVirtualTable() {
        return forensicsDataFile;
    }

    /**
     * Open the {@link IKeyValueStore} if its not already opened.  Will deal with corruption
     */
    @Override
    public void open() throws FileNotFoundException, FileLockException, IOException {
        // An already-open store is left untouched, so a second open call does nothing.
        if (!dbForensics.isOpen()) {
            try {
                dbForensics.open();
            } catch (CorruptionException e) {
                log.warn("Unable to open file because of corruption. Attempting repair. path={}", dbForensics.getPath()
                        .getAbsolutePath());
                // Repair is tried first, then a reopen; if either still reports corruption, the
                // store is deleted and reopened empty, losing its data. Exceptions other than
                // CorruptionException propagate from any step.
                try {
                    dbForensics.repair();
                    dbForensics.open();
                } catch (CorruptionException e2) {
                    log.error("Unable to repair DB file, clearing the storage and starting over. State may have been lost. ",
                            e2);
                    dbForensics.delete();
                    dbForensics.open();
                }
            }
        }
    }

    /**
     * Close the {@link IKeyValueStore}.
     */
    @Override
    public void close() {
        dbForensics.close();
    }

    IKeyValueStore getMetadataLevelDb() {
        return dbForensics;
    }

    boolean isOpen() {
        return dbForensics.isOpen();
    }

    @Override
    public void dump(File dumpDir, final Archive42File.DumpLevel dumpLevel) throws IOException {
        // Only the forensics data table is written here; the queue tables are dumped by their own
        // classes.
        dumpToFile(forensicsDataFile, new File(dumpDir, "forensics_data.csv"));
    }

    private static void dumpToFile(VirtualDBTable dumpable, File outputFile) throws IOException {
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            dumpable.dump(out);
        }
    }
}
