/*
 * Reads a file's attributes through kernel32 and reports the file offline when any of the offline
 * or recall bits is set. A null file, unreadable attributes, a native failure or another system
 * all answer false, and the failure is logged at info only when the caller asks.
 */
package com.renrilin.os.win.metadata;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;

import java.io.File;

/**
 * Tells whether a file on Windows is an offline stub (cloud files, hierarchical storage): its attributes say its data
 * is offline or is recalled from remote storage when it is opened or read. On other systems no file is offline.
 */
public class WindowsOfflineFileUtility {

    private static final Logger log = LoggerFactory.getLogger(WindowsOfflineFileUtility.class);

    static final int FILE_ATTRIBUTE_RECALL_ON_OPEN = 0x40000;
    static final int FILE_ATTRIBUTE_RECALL_ON_DATA_ACCESS = 0x400000;
    /**
     * Any one of the three bits is enough: 0x400020 is offline through the recall-on-data-access
     * bit, while 0x20 alone is not.
     */
    static final int OFFLINE_ATTRIBUTES = WinNT.FILE_ATTRIBUTE_OFFLINE | FILE_ATTRIBUTE_RECALL_ON_OPEN
            | FILE_ATTRIBUTE_RECALL_ON_DATA_ACCESS;

    /**
     * @param logFailure log when the attributes cannot be read
     */
    public boolean isOfflineFile(File file, boolean logFailure) {
        if (file == null || !SystemProperties.isOs(Os.Windows)) {
            return false;
        }
        try {
            int attributes = Kernel32.INSTANCE.GetFileAttributes(file.getAbsolutePath());
            // INVALID_FILE_ATTRIBUTES has every bit set and would pass the mask test, so it must
            // be caught first and answered as not offline.
            if (attributes == WinBase.INVALID_FILE_ATTRIBUTES) {
                if (logFailure) {
                    log.info("Unable to read the attributes of file={}", file);
                }
                return false;
            }
            return (attributes & OFFLINE_ATTRIBUTES) != 0;
        } catch (UnsatisfiedLinkError | RuntimeException e) {
            if (logFailure) {
                log.info("Unable to read the attributes of file={}, {}", file, e.toString());
            }
            return false;
        }
    }
}
