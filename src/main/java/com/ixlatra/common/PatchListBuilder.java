package com.ixlatra.common;

import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2.PatchFile;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtility;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each OS that we support has an upgrade folder that has patches that clients can download to update themselves.  This class will inventory each OS folder
 * and populate our maps based on its contents so that the proper patch file/url mapping can be returned for any given client.
 * 
 * The numeric portion of the patch filename (everything before the first dot) is used as its version number.  Files without a numeric
 * portion, or with a version newer than the current version, are left out.
 */
public class PatchListBuilder {
    private static final Logger log = Logger.getLogger(PatchListBuilder.class.getName());

    /**
     * These codes double as the per-OS subfolder names, as in baseDir/win/upgrade, and as URL path
     * segments.
     */
    public interface PatchOsCode {
        String WINDOWS = "win";
        String MAC = "mac";
        String LINUX = "linux";
        String UNSUPPORTED = "unsupported";
    }

    private static final String UPGRADE_FOLDER = "upgrade";

    // base dir is NOT os-specific, it does NOT include the "upgrade" dir
    private File baseDir;
    private String baseUrl;

    // mapping of [os-code]=PatchCache
    private final Map<String, PatchCache> osMap = new HashMap<String, PatchCache>();

    /**
     * A missing or non-directory baseDir is rejected here; a null baseDir throws
     * NullPointerException.
     */
    public PatchListBuilder(File baseDir, String baseUrl) {
        if (baseDir.exists() && baseDir.isDirectory()) {
            this.baseDir = baseDir;
            this.baseUrl = baseUrl;
        } else {
            throw new RuntimeException("Base dir does not exist or is not a directory! - baseDir=" + baseDir);
        }
    }

    /**
     * Empties every OS cache. This must run before init() is called again, because init() throws
     * once an OS entry already exists.
     */
    public void clear() {
        osMap.clear();
    }

    /**
     * Translate the platform's system property into a corresponding OS code.
     * 
     * @param osName
     * @return
     */
    public static String getOS(String osName) {
        // Prefix matching is case-sensitive. Values rejected by hasValue and any other name map to
        // UNSUPPORTED, which init() never builds a cache for.
        if (!LangUtils.hasValue(osName)) {
            return PatchOsCode.UNSUPPORTED;
        } else if (osName.startsWith("Mac OS")) {
            return PatchOsCode.MAC;
        } else if (osName.startsWith("Windows")) {
            return PatchOsCode.WINDOWS;
        } else if (osName.startsWith("Linux")) {
            return PatchOsCode.LINUX;
        } else {
            return PatchOsCode.UNSUPPORTED;
        }
    }

    /**
     * The OSes are set up in a fixed order. If one OS folder cannot be created or found, the
     * exception stops the loop and later OSes get no cache.
     */
    public synchronized void init() {
        initPatchDirectory(PatchOsCode.WINDOWS);
        initPatchDirectory(PatchOsCode.MAC);
        initPatchDirectory(PatchOsCode.LINUX);
    }

    /**
     * Inventory an OS directory and add those patches to our quick lookup map.
     * 
     * @param osCode
     */
    private void initPatchDirectory(String osCode) {
        // does the base directory for all patches exists?
        if ((baseDir != null) && (baseDir.exists()) && (baseDir.canRead()) && (baseDir.isDirectory())) {
            // is there already an entry for this OS?
            if (osMap.containsKey(osCode)) {
                throw new RuntimeException("OS patch entry already exists! osCode=" + osCode);
            }
            addPatches(osCode, UPGRADE_FOLDER);
            log.info("PatchListBuilder: DONE - osMap=" + osMap);
        } else {
            // An unusable baseDir is only logged. That OS gets no cache, so later lookups for it
            // warn and return an empty list.
            DebugException e = new DebugException("Unable to find a valid upgrade directory. dir=" + baseDir, new Object[] {
                "Is the config/property set?", "Does it exist?", "Is it a directory?",
                "Do we have read permissions?"
            });

            log.log(Level.WARNING, "" + e.getMessage(), e);
        }
    }

    private void addPatches(String osCode, String folderName) {
        String osFolderName = osCode + "/" + folderName;// os+upgrade-folder
        String patchFolderName = baseDir.getAbsolutePath() + "/" + osFolderName;
        File patchFolder = new File(patchFolderName);

        // A missing OS folder is created rather than treated as an error; only a failed mkdirs
        // throws.
        if (!patchFolder.exists()) {
            boolean result = FileUtility.mkdirs(patchFolder);
            if (!result) {
                throw new RuntimeException("Unable to create the upgrade folder! osCode=" + osCode + ", folder=" + patchFolder);
            }
        }
        // does the os-specific directory exist?
        if ((patchFolder != null) && (patchFolder.exists()) && (patchFolder.isDirectory())) {
            // is there already a cache for this OS?
            PatchCache patchCache = osMap.get(osCode);
            // The cache is registered before scanning. An empty folder, or one whose listing
            // fails, still gets an entry, so getPatchFiles returns an empty list instead of
            // warning.
            if (patchCache == null) {
                patchCache = new PatchCache();
                osMap.put(osCode, patchCache);
            }
            // add the files for this OS to the cache
            File[] files = patchFolder.listFiles();
            // A null listing (I/O error) and an empty listing both add nothing.
            if (files != null && files.length >= 1) {
                long latestVersion = CPVersion.getVersion();
                for (File file : files) {
                    // A failure on one file is logged and the remaining files still load.
                    try {
                        // skip files without a version or newer than the current version
                        long version = getVersionNumber(file.getName());
                        // Example: with a current version of 300, 100.jar and 300.jar are added,
                        // while 400.jar, readme.txt and -5.jar are skipped.
                        if (version > 0 && version <= latestVersion) {
                            MD5Value md5 = FileUtility.generateFileChecksum(file);
                            String url = baseUrl + "/" + osFolderName + "/" + file.getName();
                            PatchFile patchFile = new PatchFile(version, url, md5.array(), file.length());
                            // Files that share a version, such as 12.jar and 12.zip, share a key.
                            // Whichever listFiles returns last replaces the other.
                            patchCache.addPatchFile(patchFile);
                            log.info("UPGRADE ADDED from " + osFolderName + ";  version=" + CPVersion.asString(version) + ", md5=" + md5);
                        }
                    } catch (Exception e) {
                        // just log it
                        log.log(Level.WARNING, "Exception loading patch file - file=" + file + ", " + e, e);
                    }
                }
            }
        } else {
            throw new RuntimeException("Unable to find a valid upgrade folder! osCode=" + osCode + ", folder=" + patchFolder);
        }
    }

    /**
     * Take a filename, chop off the extension and return a numeric version. 0 will be returned if there is no numeric portion.
     * 
     * @param filename
     * @return
     */
    public static long getVersionNumber(String filename) {
        // chop off any extension
        String versionString = filename;
        // Example: "1250.jar" gives 1250 and "1250.1.jar" gives 1250. "patch.jar" and digits too
        // large for a long give 0.
        int dotIndex = filename.indexOf(".");
        if (dotIndex >= 0) {
            versionString = filename.substring(0, dotIndex);
        }
        try {
            return Long.parseLong(versionString);
        } catch (NumberFormatException e) {
            // this is ok
        }
        return 0;
    }

    /**
     * Return a bogus patch file that has the given version. If this version's bogus file does not exist yet, it will be created. This 'bogus' patch file
     * will have a size of zero and a md5 of zero.
     * 
     * @param osCode
     * @param version
     * @return
     */
    public PatchFile getBogusPatchFile(String osCode, long version) {
        String osFolderName = osCode + "/" + UPGRADE_FOLDER;
        // Example: osCode win with version 5 gives win/upgrade/5.bogus. That name parses as
        // version 5, so a later init() lists the empty file as a patch whenever 5 is not newer
        // than the current version.
        String patchFileName = osFolderName + "/" + version + ".bogus";
        String url = baseUrl + "/" + patchFileName;

        File file = new File(baseDir.getAbsolutePath() + "/" + patchFileName);
        // A failed create is only logged. The PatchFile is returned either way, always with size 0
        // and MD5Value.NULL whatever the file holds.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                DebugException d = new DebugException("Exception creating bogus patch file: " + file + ", " + e, e);
                log.log(Level.WARNING, d.getMessage(), d);
            }
        }
        PatchFile patchFile = new PatchFile(version, url, MD5Value.NULL, 0);
        return patchFile;
    }

    /**
     * An unknown or uninitialized OS code logs a warning and returns a new empty list.
     */
    public synchronized List getPatchFiles(String osCode, long olderVersion, long newerVersion) {
        PatchCache cache = osMap.get(osCode);
        if (cache != null) {
            return cache.getPatchFiles(olderVersion, newerVersion);
        } else {
            String msg = "NO patch cache for osCode=" + osCode + ", osMap=" + osMap;
            log.log(Level.WARNING, msg, new DebugException(msg));
            return new ArrayList(0);
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("baseDir = ").append(baseDir);
        buffer.append(", baseUrl = ").append(baseUrl);
        buffer.append(", osMap = ").append(osMap);
        buffer.append(" ]");
        return buffer.toString();
    }

    // Internal helper classes
    private class PatchCache {

        /**
         * Descending order lets subMap(newer, older) include newer and exclude older.
         */
        private final TreeMap<Long, PatchFile> patches = new TreeMap<Long, PatchFile>(new PatchComparator());

        public void addPatchFile(PatchFile patchFile) {
            Long key = new Long(patchFile.getVersion());
            patches.put(key, patchFile);
        }

        /**
         * TODO: handle the reverse range (newer -> older)?
         * 
         * 
         * @param olderVersion
         * @param newerVersion
         * @return
         */
        public List getPatchFiles(long olderVersion, long newerVersion) {
            // The map is sorted newest first, so the view runs from newerVersion (inclusive) down to olderVersion (exclusive).
            Map<Long, PatchFile> subMap = patches.subMap(new Long(newerVersion), new Long(olderVersion));
            // build a list of the files in that map's submap, oldest first
            List<PatchFile> patchFiles = new ArrayList(subMap.values());
            // Example: patches 10, 20, 30 with older 10 and newer 30 give the view [30, 20],
            // returned as [20, 30]. olderVersion must not exceed newerVersion, or subMap throws
            // IllegalArgumentException; equal versions give an empty list.
            Collections.reverse(patchFiles);
            if (log.isLoggable(Level.FINE)) {
                log.fine("getPatchFiles: old=" + olderVersion + ", new=" + newerVersion + ", patchFiles=" + patchFiles);
            }
            return patchFiles;
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder("\nPatchCache:\n");
            // Versions print newest first because of the descending comparator.
            for (PatchFile patchFile : patches.values()) {
                b.append(CPVersion.asString(patchFile.getVersion())).append(", ");
                b.append(patchFile.getUrl()).append(", ");
                b.append(patchFile.getSize()).append(", ");
                b.append(ByteArray.asHex(patchFile.getMd5Bytes())).append("\n");
            }
            return b.toString();
        }
    }

    private static class PatchComparator implements Comparator<Long> {
        public int compare(Long o1, Long o2) {
            return o2.compareTo(o1); // reverse the object to get a descending sort
        }
    }

}
