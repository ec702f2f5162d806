/*
 * Pairs a file's user-visible path with its counterpart inside a shadow copy, so the object can be
 * passed anywhere a File for the nominal path is expected.
 */
package com.renrilin.os.win.vss;

import java.io.File;

/**
 * A file as it stands in a Volume Shadow Copy (Windows): the file itself is the path the user knows, getVssFile() the
 * same file inside the shadow copy, which can be read while another program holds the live file open.
 */
public class VolumeShadowFile extends File {

    private static final long serialVersionUID = 1L;

    private final File vssFile;

    public VolumeShadowFile(File nominalFile, File vssFile) {
        // Only nominalFile's path string is taken, so the object stands for that path.
        super(nominalFile.getPath());
        this.vssFile = vssFile;
    }

    public File getVssFile() {
        return vssFile;
    }
}
