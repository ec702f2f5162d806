/*
 * Decides, for one path at a time, whether it is a network mount point that a scan must skip. The
 * chosen platform reader fills a list of normalized mount points, which is memoized for 10
 * seconds, so isExcluded reads the live table at most once per interval whatever the number of
 * paths checked. A path is excluded only by an exact match: with a UNC share pattern, or with one
 * of the listed mount points. Every reader logs its failure and returns what it has, often an
 * empty list, so a failed read excludes only UNC shares until the next refresh.
 */
package com.renrilin.backup.exclusions;

import com.renrilin.io.path.Path;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The network mount exclusion a backup set's scan and watcher use: the mount point of a network file system (NFS,
 * SMB/CIFS, AFP, WebDAV, sshfs...) is excluded, as is a UNC share (//server/share), so a scan does not walk into it;
 * what lies below is left to the selection (a path chosen inside a share is not excluded here). The mount points
 * come from the mount table (Linux), the list `mount` prints (macOS) or the drives of type remote (Windows), read
 * again at most every 10 seconds.
 */
public class NetworkMountPointExclusionServiceImpl implements NetworkMountPointExclusionService {

    private static final Logger log = LoggerFactory.getLogger(NetworkMountPointExclusionServiceImpl.class);

    /**
     * Compared with the third field of a mount table line or the first word in the parentheses of
     * macOS output; a type missing here is treated as a local disk.
     */
    private static final Set<String> NETWORK_TYPES = Set.of("nfs", "nfs4", "cifs", "smb3", "smbfs", "afpfs", "webdav",
            "davfs", "fuse.davfs", "sshfs", "fuse.sshfs", "ncpfs", "9p", "ceph", "glusterfs", "fuse.glusterfs", "afs");

    /** macOS `mount`: "//joe@nas/share on /Volumes/share (smbfs, nodev, nosuid, mounted by joe)" */
    private static final Pattern MAC_MOUNT = Pattern.compile("^.+ on (.+) \\(([^,)]+)");

    /**
     * Memoized for 10 seconds, so whatever a read returns, an empty list after a failure included,
     * is served until the interval ends.
     */
    private final Supplier<List<String>> mountPoints;

    public NetworkMountPointExclusionServiceImpl() {
        // The platform is picked once here; isExcluded still checks for Windows on every
        // comparison to choose case-insensitive matching.
        if (SystemProperties.isOs(Os.Windows)) {
            mountPoints = Suppliers.memoizeWithExpiration(NetworkMountPointExclusionServiceImpl::readRemoteDrives, 10,
                    TimeUnit.SECONDS);
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            mountPoints = Suppliers.memoizeWithExpiration(NetworkMountPointExclusionServiceImpl::readMacMounts, 10,
                    TimeUnit.SECONDS);
        } else {
            // On any other system the running process's own view of the mounts is read, in the
            // Linux table format.
            mountPoints = mountTable(new File("/proc/self/mounts"));
        }
    }

    /**
     * Reads the network mount points from a mount table in the Linux form ("device mountpoint type options 0 0").
     */
    public NetworkMountPointExclusionServiceImpl(File mountTable) {
        // Reads any table in the Linux format, whatever the running system; isExcluded still picks
        // case sensitivity by the running system.
        mountPoints = mountTable(mountTable);
    }

    private static Supplier<List<String>> mountTable(File mountTable) {
        return Suppliers.memoizeWithExpiration(() -> readMountTable(mountTable), 10, TimeUnit.SECONDS);
    }

    @Override
    public boolean isExcluded(Path path) {
        String safePath = path.getSafePath();
        // matches needs the whole path to fit, so "//server/share" is excluded but
        // "//server/share/docs" is not.
        if (safePath.matches("//[^/]+/[^/]+")) {
            return true;
        }
        // Each get may trigger a fresh read when the 10 seconds have passed; otherwise the cached
        // list is used.
        for (String mountPoint : mountPoints.get()) {
            // Exact equality only: "/mnt/data" is excluded but "/mnt/data/sub" is not, so
            // descendants are left to the selection.
            if (SystemProperties.isOs(Os.Windows) ? safePath.equalsIgnoreCase(mountPoint) : safePath.equals(mountPoint)) {
                return true;
            }
        }
        return false;
    }

    static List<String> readMountTable(File mountTable) {
        List<String> mountPoints = new ArrayList<>();
        try {
            // Reads the whole file before parsing; a read failure, invalid UTF-8 included, adds no
            // entries.
            for (String line : Files.readAllLines(mountTable.toPath(), StandardCharsets.UTF_8)) {
                // Split on runs of whitespace: field 1 is the mount point and field 2 the type; a
                // blank line gives one field and is skipped by the length check.
                String[] fields = line.trim().split("\\s+");
                if (fields.length > 2 && NETWORK_TYPES.contains(fields[2])) {
                    // the table writes a space, tab, newline and backslash in a path as octal escapes
                    addMountPoint(mountPoints, fields[1].replace("\\040", " ").replace("\\011", "\t")
                            .replace("\\012", "\n").replace("\\134", "\\"));
                }
            }
        } catch (IOException e) {
            // The list, empty in this case, is still returned, so a scan goes on with only UNC
            // shares excluded.
            log.warn("Unable to read the mount table {}: {}", mountTable, e.toString());
        }
        return mountPoints;
    }

    private static List<String> readMacMounts() {
        List<String> mountPoints = new ArrayList<>();
        try {
            // Error output is merged into the same stream, so one reader drains both and the
            // process cannot stall on a full error pipe; merged lines that do not fit the pattern
            // are skipped.
            Process process = new ProcessBuilder("/sbin/mount").redirectErrorStream(true).start();
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    Matcher m = MAC_MOUNT.matcher(line);
                    // find, not matches, so text after the type, such as further options, does not
                    // stop a match; the type is trimmed before the lookup.
                    if (m.find() && NETWORK_TYPES.contains(m.group(2).trim())) {
                        addMountPoint(mountPoints, m.group(1));
                    }
                }
            }
            // Waited on only after the whole output was read, so the process has finished writing;
            // its exit status is not checked.
            process.waitFor();
        } catch (IOException e) {
            log.warn("Unable to list the mounts: {}", e.toString());
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the mount points read so far are returned.
            Thread.currentThread().interrupt();
        }
        return mountPoints;
    }

    private static List<String> readRemoteDrives() {
        List<String> mountPoints = new ArrayList<>();
        File[] roots = File.listRoots();
        // Guards against listRoots returning null, so no roots means an empty list.
        for (File root : roots != null ? roots : new File[0]) {
            // Asks the Windows API through JNA for each drive root's type; only network drives are
            // kept.
            if (Kernel32.INSTANCE.GetDriveType(root.getPath()) == WinBase.DRIVE_REMOTE) {
                addMountPoint(mountPoints, root.getPath());
            }
        }
        // The Windows list is returned unmodifiable; the other readers return their plain
        // ArrayList.
        return Collections.unmodifiableList(mountPoints);
    }

    private static void addMountPoint(List<String> mountPoints, String mountPoint) {
        // Normalized the same way isExcluded normalizes its path, so the equality test compares
        // like with like.
        String safePath = Path.getSafePath(mountPoint);
        // a network root file system is the computer's own disk as far as a backup set goes
        if (!safePath.equals("/")) {
            mountPoints.add(safePath);
        }
    }
}
