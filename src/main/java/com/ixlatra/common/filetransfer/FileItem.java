/*
 * Immutable description of one file or folder: path, folder flag, modification time and length,
 * all set by the constructor. toString writes a folder as its path plus a slash and a file with
 * its length, for example FileItem[ docs/ ] and FileItem[ a.txt, length=10 ].
 */
package com.ixlatra.common.filetransfer;

import java.io.Serializable;

/**
 * A file or folder of a module, by its path in the module.
 */
public class FileItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String path;
    private final boolean directory;
    private final long lastModified;
    private final long length;

    public FileItem(String path, boolean directory, long lastModified, long length) {
        this.path = path;
        this.directory = directory;
        this.lastModified = lastModified;
        this.length = length;
    }

    public String getPath() {
        return path;
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getLength() {
        return length;
    }

    @Override
    public String toString() {
        return "FileItem[ " + path + (directory ? "/" : ", length=" + length) + " ]";
    }
}
