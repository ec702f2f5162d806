/*
 * Gives Linux file status through the JDK's unix attribute view, with no native call.
 */
package com.renrilin.jna;

import com.renrilin.jna.types.Stat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Date;
import java.util.Map;

/**
 * The Linux system calls the client needs, through the JDK's unix file attributes.
 */
public class LinuxPlatform {

    /**
     * The status of the file, of a link itself rather than its target; null when the file does not exist.
     */
    public Stat lstat(String path) throws IOException {
        try {
            // NOFOLLOW_LINKS reads the link itself; ctime is the status change time, and uid, gid
            // and mode come back as Integer.
            Map<String, Object> attrs = Files.readAttributes(Paths.get(path), "unix:ctime,uid,gid,mode", LinkOption.NOFOLLOW_LINKS);
            return new Stat(new Date(((FileTime) attrs.get("ctime")).toMillis()), (Integer) attrs.get("uid"),
                    (Integer) attrs.get("gid"), (Integer) attrs.get("mode"));
        } catch (NoSuchFileException e) {
            // Only a missing file gives null; other I/O errors are thrown.
            return null;
        }
    }
}
