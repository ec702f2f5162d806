package com.jniwrapper.win32.io;

/**
 * Stand-in for JNIWrapper's win32 io FileSystem (not on Maven Central): only its FileAttributes, a set of Windows
 * file attribute flags (FILE_ATTRIBUTE_*).
 */
public class FileSystem {

    public static class FileAttributes {

        private static final long READONLY = 0x1L;
        private static final long HIDDEN = 0x2L;
        private static final long SYSTEM = 0x4L;

        private long flags;

        public FileAttributes(long flags) {
            this.flags = flags;
        }

        public long getFlags() {
            return flags;
        }

        public boolean isReadOnly() {
            return (flags & READONLY) != 0;
        }

        public boolean isHidden() {
            return (flags & HIDDEN) != 0;
        }

        public boolean isSystem() {
            return (flags & SYSTEM) != 0;
        }

        public void remove(long flag) {
            flags &= ~flag;
        }
    }
}
