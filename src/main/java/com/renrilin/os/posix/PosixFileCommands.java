/*
 * Sets permission bits and ownership through java.nio's POSIX and unix attribute views, and tests
 * a mode for owner write. Both setters report failure as false plus a FINE log entry instead of
 * throwing, so callers must check the result.
 */
package com.renrilin.os.posix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File commands of POSIX systems.
 */
public final class PosixFileCommands {

    private static final Logger log = Logger.getLogger(PosixFileCommands.class.getName());

    /**
     * Index i holds the permission for mode bit i, from others-execute at bit 0 to owner-read at
     * bit 8; chmod relies on this order.
     */
    private static final PosixFilePermission[] BITS = { PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE,
            PosixFilePermission.OTHERS_READ, PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE,
            PosixFilePermission.GROUP_READ, PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE,
            PosixFilePermission.OWNER_READ };

    private PosixFileCommands() {
    }

    /**
     * Sets the permission bits of the file (as chmod takes them, e.g. 0755).
     *
     * @return false when they could not be set
     */
    public static boolean chmod(File file, int mode) {
        final Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
        // For 0755 (binary 111 101 101) bits 0, 2, 3, 5, 6, 7 and 8 are set. That gives owner
        // read, write and execute, plus group and others read and execute. Bits above 8, such as
        // setuid 04000, are dropped.
        for (int i = 0; i < BITS.length; i++) {
            if ((mode & (1 << i)) != 0) {
                perms.add(BITS[i]);
            }
        }
        try {
            Files.setPosixFilePermissions(file.toPath(), perms);
            return true;
        } catch (IOException | UnsupportedOperationException e) {
            log.log(Level.FINE, "Unable to chmod " + Integer.toOctalString(mode) + " " + file + ", " + e, e);
            return false;
        }
    }

    /**
     * Sets the owner and group of the file, of a link itself rather than its target.
     *
     * @return false when they could not be set
     */
    public static boolean lchown(File file, int uid, int gid) {
        try {
            // The owner is set before the group, so if setting the group fails, the owner may
            // already have changed even though false is returned.
            Files.setAttribute(file.toPath(), "unix:uid", uid, java.nio.file.LinkOption.NOFOLLOW_LINKS);
            Files.setAttribute(file.toPath(), "unix:gid", gid, java.nio.file.LinkOption.NOFOLLOW_LINKS);
            return true;
        } catch (IOException | UnsupportedOperationException | IllegalArgumentException e) {
            log.log(Level.FINE, "Unable to chown " + uid + ":" + gid + " " + file + ", " + e, e);
            return false;
        }
    }

    /**
     * True when the mode lets the owner write.
     */
    public static boolean isUserWritable(int mode) {
        // 0200 is the owner write bit, so 0644 gives true and 0444 gives false.
        return (mode & 0200) != 0;
    }
}
