package com.ixlatra.service.ui.client;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;

/*
 * Accepts only directories that are both readable and writable.
 */
public class BackupDirectoryFilter implements FileFilter, Serializable {
    private static final long serialVersionUID = -6459014212673729472L;

    @Override
    public boolean accept(File f) {
        // A path that does not exist fails isDirectory, so it is rejected as well.
        return f.isDirectory() && f.canRead() && f.canWrite();
    }
}
