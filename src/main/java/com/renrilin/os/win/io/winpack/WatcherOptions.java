/*
 * Builds a change filter in one long that starts at 0, where each setter sets or clears a single
 * bit; getFlags returns the combined filter.
 */
package com.renrilin.os.win.io.winpack;

/**
 * Which changes a Windows directory watch reports: the FILE_NOTIFY_CHANGE_* filter of ReadDirectoryChangesW.
 */
public class WatcherOptions {

    private static final long FILE_NAME = 0x1;
    private static final long DIR_NAME = 0x2;
    private static final long ATTRIBUTES = 0x4;
    private static final long SIZE = 0x8;
    private static final long LAST_WRITE = 0x10;
    private static final long LAST_ACCESS = 0x20;

    private long flags;

    private void set(long flag, boolean on) {
        // Only the given bit changes: file name on and size on give 0x9, then file name off leaves
        // 0x8. Setting the same bit twice changes nothing.
        flags = on ? flags | flag : flags & ~flag;
    }

    public void setNotifyChangeFileName(boolean on) {
        set(FILE_NAME, on);
    }

    public void setNotifyChangeDirName(boolean on) {
        set(DIR_NAME, on);
    }

    public void setNotifyChangeAttributes(boolean on) {
        set(ATTRIBUTES, on);
    }

    public void setNotifyChangeSize(boolean on) {
        set(SIZE, on);
    }

    public void setNotifyLastModified(boolean on) {
        set(LAST_WRITE, on);
    }

    public void setNotifyLastAccess(boolean on) {
        set(LAST_ACCESS, on);
    }

    public long getFlags() {
        return flags;
    }
}
