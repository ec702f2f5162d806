/*
 * Holds a sorted set of FileVersion entries that may arrive as flattened byte arrays and are
 * decoded only on first use. Every public accessor except getLastFetchedFileId calls rebuild
 * first, so decoding happens at most once per instance. lastFetchedFileId is only stored and
 * returned, never read by the set logic here.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

public class FileVersionSet {
    private Object[] flattened;
    private TreeSet<FileVersion> fileVersions;
    private FileId lastFetchedFileId;

    public FileVersionSet() {
    }

    public FileVersionSet(Object[] flattened) {
        this.flattened = flattened;
    }

    public FileVersionSet(FileId lastFetchedFileId) {
        this.lastFetchedFileId = lastFetchedFileId;
    }

    public FileId getLastFetchedFileId() {
        return lastFetchedFileId;
    }

    public synchronized void add(FileVersion fileVersion) {
        rebuild();
        fileVersions.add(fileVersion);
    }

    /**
     * The other set is decoded under its own lock, and a copy of its entries is added, so later
     * changes to either set do not affect the other.
     */
    public synchronized void add(FileVersionSet fileVersionSet) {
        addAll(fileVersionSet.getFileVersions());
    }

    public synchronized void addAll(Collection<FileVersion> fileVersions) {
        rebuild();
        this.fileVersions.addAll(fileVersions);
    }

    public synchronized List<FileVersion> getFileVersions() {
        rebuild();
        return new ArrayList<FileVersion>(fileVersions);
    }

    public synchronized int size() {
        rebuild();
        return fileVersions.size();
    }

    /**
     * Once fileVersions exists this does nothing; without flattened data, as with the no-argument
     * and FileId constructors, it starts an empty set.
     */
    private synchronized void rebuild() {
        if (fileVersions == null) {
            if (flattened != null) {
                fileVersions = FileVersion.fromBytes(flattened);
            } else {
                fileVersions = new TreeSet<FileVersion>();
            }
        }
    }
}
