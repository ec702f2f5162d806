/*
 * Keeps one LevelDB-backed key-value store and builds a set of virtual tables over it that all
 * share that single store. Callers get the tables through getters. The constructors only build
 * objects; the store is opened separately by open(), which falls back to repair and then to wiping
 * the store when it finds corruption. The static getLevelDbFilePath picks the store's directory,
 * moving a legacy directory into place when the new one is missing. dump() writes every table,
 * plus one file-chain CSV per backup session, to CSV files in a given directory.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.ixlatra.service.CPService;
import com.renrilin.archive.Archive42File;
import com.renrilin.archive.FileChainFile;
import com.renrilin.archive.IKeyValueStore;
import com.renrilin.archive.MetadataLevelDB;
import com.renrilin.archive.VirtualDBTable;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.localstorage.ILocalStorage;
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
import java.nio.file.Files;

public class LevelDbLocalStorage implements ILocalStorage
{
    private static final Logger log = LoggerFactory.getLogger(LevelDbLocalStorage.class);

    /**
     * Name of the store inside the V3 metadata directory; getLevelDbFilePath appends it to the
     * directory path.
     */
    private static final String levelDbFileName = "ldb";
    /**
     * Subdirectory under the cache folder where older installs kept this state; it is only looked
     * for when the new directory does not exist.
     */
    private static final String v3EnginePreMigrationAppDirName = "v3e";

    /**
     * The single store behind every table field below; it is final, so every table keeps pointing
     * at the same instance that open() and close() act on.
     */
    private final MetadataLevelDB db;
    private LocalFileViewVirtualTable localFileViewFile;
    private InFlightWorkVirtualTable inFlightWorkFile;
    private BackupSessionDataVirtualTable backupSessionDataFile;
    private PlanDataVirtualTable planDataFile;
    private DestinationDataVirtualTable destinationDataFile;
    private V3EngineStateVirtualTable engineStateFile;
    private DestinationBlockViewVirtualTable destinationBlockViewFile;
    private FileChainFile<FileChainBackupSessionId> fileChainFile;
    private SecurePathSetVirtualTable securePathSetDataFile;

    public LevelDbLocalStorage(String filePath)
    {
        // Only the store object is built here; nothing is opened until open() is called.
        db = new ClientMetadataLevelDB(new File(filePath), false);
        localFileViewFile = new LocalFileViewVirtualTable(db);
        inFlightWorkFile = new InFlightWorkVirtualTable(db);
        backupSessionDataFile = new BackupSessionDataVirtualTable(db);
        planDataFile = new PlanDataVirtualTable(db);
        destinationDataFile = new DestinationDataVirtualTable(db);
        engineStateFile = new V3EngineStateVirtualTable(db);
        // These two tables are given their key prefix bytes (16 and 17) explicitly here, while the
        // other tables are built from the store alone.
        destinationBlockViewFile = new DestinationBlockViewVirtualTable(db, (byte) 16);
        fileChainFile =
            new FileChainFile<FileChainBackupSessionId>(db, (byte) 17, new FileChainBackupSessionId.FileChainBackupSessionIdFactory());
        securePathSetDataFile = new SecurePathSetVirtualTable(db);

    }

    /**
     * Builds the same set of tables over a store supplied by the caller instead of one created
     * from a file path.
     */
    LevelDbLocalStorage(MetadataLevelDB db)
    {
        this.db = db;
        this.localFileViewFile = new LocalFileViewVirtualTable(this.db);
        inFlightWorkFile = new InFlightWorkVirtualTable(this.db);
        backupSessionDataFile = new BackupSessionDataVirtualTable(this.db);
        planDataFile = new PlanDataVirtualTable(this.db);
        destinationDataFile = new DestinationDataVirtualTable(this.db);
        engineStateFile = new V3EngineStateVirtualTable(this.db);
        destinationBlockViewFile = new DestinationBlockViewVirtualTable(this.db, (byte) 16);
        fileChainFile =
            new FileChainFile<FileChainBackupSessionId>(this.db, (byte) 17, new FileChainBackupSessionId.FileChainBackupSessionIdFactory());
        securePathSetDataFile = new SecurePathSetVirtualTable(this.db);
    }

    /**
     * Return the path on disk where persistent state shall reside.
     * 
     * If the preferred path does not exist, then an attempt is made to find this state in a legacy destination and if
     * found it is then moved over.
     * 
     */
    public static String getLevelDbFilePath()
    {
        final ClientCommonFolders clientCommonFolders = new ClientCommonFolders();
        final String v3AppDirName = clientCommonFolders.getV3MetadataFolder(CPService.getAppBaseName());
        final File v3AppDir = new File(v3AppDirName);

        // An existing new-location directory is used as is, and the legacy directory is not
        // examined at all.
        if (!v3AppDir.exists())
        {
            final String oldBasePath = clientCommonFolders.getCacheFolder(CPService.getAppBaseName());
            final File oldV3AppDir = new File(oldBasePath, v3EnginePreMigrationAppDirName);

            if (oldV3AppDir.exists())
            {
                try
                {
                    // Moves the whole legacy directory to the new location, so its contents end up
                    // in the new place rather than being duplicated.
                    Files.move(oldV3AppDir.toPath(), v3AppDir.toPath());
                }
                catch (IOException e)
                {
                    log.warnWithDebugStack("Failed to copy V3 engine data from legacy location, oldPath={}, newPath={}", e, oldV3AppDir.getAbsolutePath(), v3AppDir.getAbsolutePath());

                    // If we fail to move oldV3AppDir, just create a new dir.

                    if (!v3AppDir.exists())
                    {
                        v3AppDir.mkdir();
                    }
                }
            }
            else
            {
                v3AppDir.mkdir();
            }
        }

        // Only the path is computed; the store file itself is created later, when the store is
        // opened.
        final File ldb = new File(v3AppDir, levelDbFileName);
        log.info("Using {} for local storage", ldb.getAbsolutePath());
        return ldb.getAbsolutePath();
    }

    @Override
    public void open() throws FileNotFoundException, FileLockException, IOException
    {
        // Calling open on a store that is already open does nothing, so repeated calls are
        // harmless.
        if (!db.isOpen())
        {
            try
            {
                db.open();
            }
            catch (CorruptionException e)
            {
                // A corrupt store gets one repair attempt, followed by a second open.
                log.warn("Unable to open file because of corruption. Attempting repair. path={}", db.getPath().getAbsolutePath());
                try
                {
                    db.repair();
                    db.open();
                }
                catch (CorruptionException e2)
                {
                    // If the store is still corrupt after the repair, it is deleted and reopened
                    // empty, which discards every table's data. A CorruptionException thrown by
                    // this last open, and any other IOException or FileLockException, reaches the
                    // caller.
                    log.error("Unable to repair DB file, clearing the storage and starting over. State may have been lost. ", e2);
                    db.delete();
                    db.open();
                }
            }
        }
    }

    @Override
    public void close()
    {
        db.close();
    }

    /**
     * @return the localFileViewFile
     */
    public LocalFileViewVirtualTable getLocalFileViewFile()
    {
        return localFileViewFile;
    }

    /**
     * @return the inFlightWorkFile
     */
    public InFlightWorkVirtualTable getInFlightWorkFile()
    {
        return inFlightWorkFile;
    }

    /**
     * @return the backupSessionDataFile
     */
    public BackupSessionDataVirtualTable getBackupSessionDataFile()
    {
        return backupSessionDataFile;
    }

    /**
     * @return the planDataFile
     */
    public PlanDataVirtualTable getPlanDataFile()
    {
        return planDataFile;
    }

    /**
     * @return the destinationDataFile
     */
    public DestinationDataVirtualTable getDestinationDataFile()
    {
        return destinationDataFile;
    }

    /**
     * @return the engineStateFile
     */
    public V3EngineStateVirtualTable getEngineStateFile()
    {
        return engineStateFile;
    }

    public DestinationBlockViewVirtualTable getDestinationBlockView()
    {
        return destinationBlockViewFile;
    }

    public FileChainFile<FileChainBackupSessionId> getFileChainFile()
    {
        return fileChainFile;
    }

    public SecurePathSetVirtualTable getSecurePathSet()
    {
        return securePathSetDataFile;
    }

    /**
     * Package-private access to the raw store that all the tables share.
     */
    IKeyValueStore getMetadataDB()
    {
        return db;
    }

    boolean isOpen()
    {
        return db.isOpen();
    }

    @Override
    public void dump(File dumpDir, Archive42File.DumpLevel dumpLevel) throws IOException
    {
        dumpToFile(localFileViewFile, new File(dumpDir, "lfv.csv"));
        dumpToFile(inFlightWorkFile, new File(dumpDir, "ifw.csv"));
        dumpToFile(backupSessionDataFile, new File(dumpDir, "bsd.csv"));
        dumpToFile(planDataFile, new File(dumpDir, "pd.csv"));
        dumpToFile(destinationDataFile, new File(dumpDir, "dd.csv"));
        dumpToFile(engineStateFile, new File(dumpDir, "es.csv"));
        dumpToFile(destinationBlockViewFile, new File(dumpDir, "dbv.csv"));
        // Walks every backup session key so that the file chain can be dumped per session. The
        // iterator is closed by try-with-resources even when a dump fails.
        try (BackupSessionDataVirtualTable.BSDIterator iter = backupSessionDataFile.iterator())
        {
            iter.seekToFirst();
            while (iter.valid())
            {
                BackupSessionId backupSessionId = iter.key();
                // The file name is built from the session's destination GUID and plan UID.
                File outputFile =
                    new File(dumpDir, "fcf-" + backupSessionId.getDestinationGuid() + "-" + backupSessionId.getPlanUid() + ".csv");
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile)))
                {
                    // The backup session id is converted into the key type that the file chain
                    // uses.
                    fileChainFile.dump(FileChainBackupSessionId.of(backupSessionId), out);
                }
                iter.next();
            }
        }
        dumpToFile(securePathSetDataFile, new File(dumpDir, "sps.csv"));
    }

    /**
     * Closing the buffered stream through try-with-resources flushes it, so the whole table
     * reaches the file before this method returns.
     */
    private static void dumpToFile(VirtualDBTable dumpable, File outputFile) throws IOException
    {
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile)))
        {
            dumpable.dump(out);
        }
    }

}
