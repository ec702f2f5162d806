/*
 * Wraps a volume root as a directory RemotePath and overrides only getName. The listing shows the
 * volume name while the path stays the absolute mount directory. Its exists, hidden and alias
 * flags stay false unless setExists is called.
 */
package com.renrilin.os.file;

import java.io.File;

/**
 * A volume of a Macintosh as the desktop shows it at the top of the service's folders: the volume's root folder,
 * named by the volume's name (e.g. "Macintosh HD" for "/") rather than by its path.
 */
public class MacRootRemotePath extends RemotePath {

    private static final long serialVersionUID = 1L;

    private final String volumeName;

    public MacRootRemotePath(String volumeName, File rootDir) {
        super(rootDir.getAbsolutePath(), true);
        this.volumeName = volumeName;
    }

    @Override
    public String getName() {
        return volumeName;
    }
}
