/*
 * Groups the five index data files of one file manifest (fmf, hdf, fmx, fmp and stats) so they are
 * created, deleted and renamed together.
 */
package com.renrilin.backup.manifest.file;

import com.renrilin.io.FileUtilityService;

import java.io.File;

/**
 * This class encapsulates the file manifest index data files.
 */
public class FileManifestFileSet {

    final File fmfFile;

    final File hdfFile;

    final File fmxFile;

    final File fmpFile;

    final File statsFile;

    /**
     * Field initializers run before the constructor body, so this service is already set when the
     * constructor builds the files.
     */
    protected FileUtilityService fileUtilityService = new FileUtilityService();

    FileManifestFileSet(String fmfPath,
                        String hdfPath,
                        String fmxPath,
                        String fmpPath,
                        String statsPath) {
        fmfFile = fileUtilityService.newFile(fmfPath);
        hdfFile = fileUtilityService.newFile(hdfPath);
        fmxFile = fileUtilityService.newFile(fmxPath);
        fmpFile = fileUtilityService.newFile(fmpPath);
        statsFile = fileUtilityService.newFile(statsPath);
    }

    /**
     * The result of each delete is ignored, so a file that cannot be deleted stays without any
     * signal.
     */
    void delete() {
        fmfFile.delete();
        hdfFile.delete();
        fmxFile.delete();
        fmpFile.delete();
        statsFile.delete();
    }

    /**
     * Every rename is attempted even after one fails and none is undone, so a false result can
     * leave some files under the old names and some under the new.
     */
    boolean renameTo(FileManifestFileSet other) {
        boolean fmfResult = fmfFile.renameTo(other.fmfFile);
        boolean hdfResult = hdfFile.renameTo(other.hdfFile);
        boolean fmxResult = fmxFile.renameTo(other.fmxFile);
        boolean fmpResult = fmpFile.renameTo(other.fmpFile);
        boolean statsResult = statsFile.renameTo(other.statsFile);
        return fmfResult && hdfResult && fmxResult && fmpResult && statsResult;
    }

    @Override
    public String toString() {
        return "[ fmf=" + fmfFile + ", hdf=" + hdfFile + ", fmx=" + fmxFile + ", fmp=" + fmpFile + ", stats=" +
                statsFile + "]";
    }
}
