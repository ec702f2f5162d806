/*
 * Calls the C library's stat through JNA on a path, reads st_flags from the raw result buffer and
 * tests the dataless bit. Any failure, and any other system, answers false rather than throwing.
 */
package com.renrilin.os.mac.metadata;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.sun.jna.Memory;
import com.sun.jna.NativeLibrary;

/**
 * Tells whether a file on macOS is an offline stub: a "dataless" file (flag SF_DATALESS in stat's st_flags) whose
 * content lives in the cloud and would be downloaded by reading it. On other systems no file is offline.
 */
public class MacOfflineFileUtility {

    /** SF_DATALESS in sys/stat.h. */
    static final int SF_DATALESS = 0x40000000;
    /** Offset of st_flags in Darwin's struct stat (64-bit inodes), and the struct's size. */
    private static final int ST_FLAGS_OFFSET = 116;
    private static final int STAT_SIZE = 144;

    public boolean isOfflineFile(String path) {
        if (path == null || !SystemProperties.isOs(Os.Macintosh)) {
            return false;
        }
        try {
            // on Intel the 64-bit-inode stat is exported under its own name
            String name = "aarch64".equals(System.getProperty("os.arch")) ? "stat" : "stat$INODE64";
            // The buffer must hold the whole struct, since stat writes all of it.
            Memory buf = new Memory(STAT_SIZE);
            int rc = NativeLibrary.getInstance("c").getFunction(name).invokeInt(new Object[] { path, buf });
            // A non-zero return leaves the buffer unfilled, so the flags are read only when stat
            // returned 0.
            return rc == 0 && (buf.getInt(ST_FLAGS_OFFSET) & SF_DATALESS) != 0;
        } catch (UnsatisfiedLinkError | RuntimeException e) {
            return false;
        }
    }
}
