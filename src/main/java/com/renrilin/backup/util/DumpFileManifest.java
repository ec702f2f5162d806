/*
 * Command-line tool that opens a computer's backup file manifest together with its history data
 * file and either prints it or repairs it. Both dump and repair first check that the given path is
 * a directory holding the manifest and history data files. They then build a FileManifestState
 * from the directory's properties file, open the manifest, do their work and close it in a finally
 * block. Any Throwable is wrapped in a DebugException and logged as a warning, so neither method
 * throws. main sets the root log level and, when a third argument is given, stores it as a hex
 * file id so dump prints just that entry and its history.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.IArchiveFileNames;
import com.renrilin.backup.manifest.file.FileManifest;
import com.renrilin.backup.manifest.file.FileManifestEntry;
import com.renrilin.backup.manifest.file.FileManifestState;
import com.renrilin.backup.manifest.source.SourceArchiveProperties;
import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.C42LoggerConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;

import java.io.File;

import org.apache.logging.log4j.Level;

public class DumpFileManifest {

    private static final Logger log = LoggerFactory.getLogger(DumpFileManifest.class);

    /**
     * Optional id of a single file to dump; when null, dump prints the whole manifest. Only main
     * sets it, decoding it from a hex argument.
     */
    private FileId fileId;
    protected FileUtilityService fileUtilityService = new FileUtilityService();

    public void dump(File computerDir, boolean details) {
        if (!computerDir.isDirectory()) {
            log.warn("Not a directory! " + computerDir, new Object[] {});
            return;
        }

        // Paths are built by string concatenation with a forward slash, so all three files must
        // sit directly inside computerDir.
        String fmfPath = computerDir + "/" + IArchiveFileNames.FILE_MANIFEST_NAME;
        String hdfPath = computerDir + "/" + IArchiveFileNames.HISTORY_DATA_FILE_NAME;
        String propsPath = computerDir + "/" + IArchiveFileNames.PROPERTIES_NAME;

        // Only the manifest and history data files are required here; the properties file is not
        // checked for existence.
        if (!fileUtilityService.newFile(fmfPath).exists() || !fileUtilityService.newFile(hdfPath).exists()) {
            log.warn("fmf or hdf missing!", new Object[] {});
            return;
        }

        SourceArchiveProperties props = new SourceArchiveProperties(fileUtilityService.newFile(propsPath));
        FileManifestState fileManifestState = new FileManifestState(props);
        try {
            FileManifest fmf = new FileManifest(fmfPath, hdfPath, 0, fileManifestState);
            log.info("DUMPING fmf=" + fmf, new Object[] {});
            try {
                fmf.open();

                if (fileId != null) {
                    // Looks up the one entry and prints its record line, then follows its history
                    // pointer into the history data file and dumps that history to standard
                    // output.
                    FileManifestEntry entry = fmf.getEntry(fileId);
                    System.out.println(entry.toFMFRecordString(null));
                    FileHistory fh = fmf.getFileHistory(entry.getFileHistoryPointer());
                    fh.dump(System.out);
                } else {
                    // The current time is passed as the dump's reference time; details is always
                    // false when run from main.
                    fmf.dumpFMF(System.currentTimeMillis(), details, null);
                }

            } finally {
                // Closing in finally releases the manifest even when open or the dump throws; the
                // outer catch then logs the failure.
                fmf.close();
            }
            log.info("DONE", new Object[] {});
        } catch (Throwable e) {
            DebugException d = new DebugException("Problem dumping file manifest for " + computerDir + ", " + e, e);
            log.warn(d.getMessage(), new Object[] { d });
        }
    }

    /**
     * Runs the same checks and open/close sequence as dump, but calls repair on the opened
     * manifest instead of printing it.
     */
    public void repair(File computerDir) {
        if (!computerDir.isDirectory()) {
            log.warn("Not a directory! " + computerDir, new Object[] {});
            return;
        }

        String fmfPath = computerDir + "/" + IArchiveFileNames.FILE_MANIFEST_NAME;
        String hdfPath = computerDir + "/" + IArchiveFileNames.HISTORY_DATA_FILE_NAME;
        String propsPath = computerDir + "/" + IArchiveFileNames.PROPERTIES_NAME;

        if (!fileUtilityService.newFile(fmfPath).exists() || !fileUtilityService.newFile(hdfPath).exists()) {
            log.warn("fmf or hdf missing!", new Object[] {});
            return;
        }

        SourceArchiveProperties props = new SourceArchiveProperties(fileUtilityService.newFile(propsPath));
        FileManifestState fileManifestState = new FileManifestState(props);
        try {
            FileManifest fmf = new FileManifest(fmfPath, hdfPath, 0, fileManifestState);
            try {
                fmf.open();
                fmf.repair(null);
            } finally {
                fmf.close();
            }
        } catch (Throwable e) {
            DebugException d = new DebugException("Problem dumping file manifest for " + computerDir + ", " + e, e);
            log.warn(d.getMessage(), new Object[] { d });
        }
    }

    public static void main(String[] args) {
        // With fewer than two arguments, prints usage and exits with status 0.
        if (args.length < 2) {
            System.out.println("Usage: java " + DumpFileManifest.class.getName() + " <computerDir> <logLevel>");
            System.exit(0);
        }

        // Log4j's Level.toLevel falls back to DEBUG when the name is not recognized.
        Level lvl = Level.toLevel(args[1]);
        C42LoggerConfig.setRootLevel(lvl);

        File computerDir = new FileUtilityService().newFile(args[0]);
        DumpFileManifest d = new DumpFileManifest();
        if (args.length > 2) {
            FileId fileId = new FileId(ByteArray.fromHex(args[2]));
            d.fileId = fileId;
        }
        d.dump(computerDir, false);
    }

}
