/*
 * Reads a file's attribute bits as an unsigned value and writes a jniwrapper attribute set back.
 * Any kernel32 failure becomes an IOException that carries the system error code.
 */
package com.renrilin.os.win.io;

import com.jniwrapper.win32.io.FileSystem;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;

import java.io.File;
import java.io.IOException;

/**
 * A Windows file's attribute flags (FILE_ATTRIBUTE_*), read and written through kernel32 (Windows only).
 */
public final class FileAttributes {

    private FileAttributes() {
    }

    public static long getFileAttributeFlags(File file) throws IOException {
        final int flags = Kernel32.INSTANCE.GetFileAttributes(file.getAbsolutePath());
        if (flags == WinBase.INVALID_FILE_ATTRIBUTES) {
            throw new IOException("Unable to read attributes of " + file + ", error=" + Kernel32.INSTANCE.GetLastError());
        }
        // The int is widened without sign, so a value with bit 31 set stays positive (0x80000000
        // becomes 2147483648).
        return flags & 0xFFFFFFFFL;
    }

    public static void setFileAttributes(File file, FileSystem.FileAttributes attrs) throws IOException {
        // The given set replaces the file's current attributes, with its flags passed as a DWORD.
        if (!Kernel32.INSTANCE.SetFileAttributes(file.getAbsolutePath(), new com.sun.jna.platform.win32.WinDef.DWORD(attrs.getFlags()))) {
            throw new IOException("Unable to set attributes of " + file + ", error=" + Kernel32.INSTANCE.GetLastError());
        }
    }
}
