/*
 * Downloads upgrade patches into a patch directory on a background worker and tells a handler once
 * they are ready. start() stores the patch list and location, then starts or wakes the worker.
 * Each doWork pass copies the list and fetches each patch in order through downloadPatch: into a
 * .tmp file, checked against its MD5, then renamed. A pass stops at the first failure. If at least
 * one patch verified, the worker stops itself and calls filesDownloaded(); otherwise it waits up
 * to an hour and tries again. removeUpgrades() deletes newer patch files and makes the next pass
 * skip downloading once.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.PatchListBuilder;
import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2.PatchFile;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.service.history.HistoryLogger;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.SystemOut;
import com.renrilin.messaging.ILocation;
import com.renrilin.net.WGet;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DownloadManager extends AWorker {

    /**
     * Callback of the owner: getGuid() is appended to every download URL as the guid parameter,
     * and filesDownloaded() is called once after a pass leaves verified patches.
     */
    public interface IDownloadHandler {
        public long getGuid();

        public void filesDownloaded();
    }

    private static final Logger log = Logger.getLogger(DownloadManager.class.getName());

    private static final String NAME = DownloadManager.class.getSimpleName();
    private static final String TMP = ".tmp";
    private static final String HOST_PARAM_REGEX = "\\[host\\]";

    private final IDownloadHandler handler;
    private final File patchDir;
    /**
     * The list last given to start(); the worker reads only a copy of it, from getPatchFiles().
     */
    private Collection<PatchFile> patchFiles;
    /**
     * Its address replaces each "[host]" in a patch URL; when it is null or its address has no
     * value, the URL is used as given.
     */
    private ILocation location;
    /**
     * Set by removeUpgrades() so the next doWork pass skips downloading and just waits; that pass
     * then clears it.
     */
    private boolean patchProblem;

    public DownloadManager(IDownloadHandler handler, File patchDir) {
        super("DwldMgr");
        this.handler = handler;
        this.patchDir = patchDir;

        // Removes leftover temporary files (names matching .*\.tmp) from earlier downloads before
        // any new one starts.
        FileUtility.deleteFiles(this.patchDir, ".*\\.tmp");
    }

    synchronized public void start(Collection<PatchFile> patchFiles, ILocation location) {
        // Check whether we are already running
        this.patchFiles = patchFiles;
        this.location = location;
        // The fields are set before starting or waking, so the worker's next pass sees the new
        // list and location; a running worker is only asked to wake up, not started a second time.
        if (!super.isRunning()) {
            super.start();
        } else {
            log.info("DownloadManager already running, wakeup..." + this);
            super.wakeup();
        }
    }

    @Override
    synchronized public void stop() {
        super.stop();
        SystemOut.info(DownloadManager.class, "stop", "DownloadManager stopped.");
    }

    /**
     * Deletes every plain file whose version, as PatchListBuilder reads it from the name, is above
     * currentVersion. For example, with currentVersion 5 a file of version 6 goes and one of
     * version 5 stays. A path that is no directory gives null from listFiles and deletes nothing.
     */
    synchronized public void removeUpgrades(long currentVersion) {
        patchProblem = true;
        File[] files = patchDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    long version = PatchListBuilder.getVersionNumber(file.getName());
                    if (version > currentVersion) {
                        file.delete();
                    }
                }
            }
        }
    }

    synchronized private Collection<PatchFile> getPatchFiles() {
        // The copy is taken under the lock, so the pass iterates a fixed list even if start()
        // replaces it meanwhile; no list yet gives an empty one, which downloads nothing.
        return (patchFiles != null) ? new ArrayList<PatchFile>(patchFiles)
                : new ArrayList<PatchFile>();
    }

    @Override
    protected void doWork() throws Exception {
        boolean havePatchesToApply = false;

        // This is used to break an endless loop
        if (!patchProblem) {
            Collection<PatchFile> patchFiles = getPatchFiles();
            if (downloadPatches(patchFiles)) {
                havePatchesToApply = true;
            }
        } else {
            // The skipped pass clears the flag, so each removeUpgrades() call skips only one pass.
            patchProblem = false;
        }

        if (!havePatchesToApply) {
            HistoryLogger.warning(NAME + ".retry");
            try {
                // One hour is 60 × 60 × 1000 = 3,600,000 ms; wait() on this object ends sooner
                // when it is notified, and it needs this object's monitor, hence the synchronized
                // block.
                long waitTime = 60L * 60L * 1000L;
                synchronized (this) {
                    wait(waitTime);
                }
            } catch (InterruptedException e) {
                log.log(Level.WARNING, "Exception waiting in download manager " + e, e);
            }
        } else {
            // The worker is stopped before the handler is called; downloading again needs another
            // start().
            stop();
            handler.filesDownloaded();
        }
    }

    /**
     * Downloads any patches not already locally available. Additionally validates the checksum
     * of all files according to the patch list. It will stop any further downloading or
     * verification once a file does not verify correctly as subsequent files are likely to
     * also not verify.
     *
     * @param patchFiles
     *            A collection of PatchFile objects containing information about all available
     *            patches.
     * @return True if at least one patch file is available and verified correctly.
     */
    public boolean downloadPatches(Collection patchFiles) {
        boolean downloadedFiles = false;

        // Example: with three patches where the second fails, the first stays verified, the third
        // is never tried and the result is true; an empty collection gives false.
        for (Iterator iter = patchFiles.iterator(); iter.hasNext();) {
            PatchFile patchFile = (PatchFile) iter.next();
            if (downloadPatch(patchFile)) {
                downloadedFiles = true;
            } else {
                break;
            }
        }
        return downloadedFiles;
    }

    /**
     * On any unexpected exception just keep the download manager running...
     */
    @Override
    protected boolean handleException(Throwable e) {
        log.log(Level.WARNING, "Unexpected Exception running download manager! " + e, e);
        return true;
    }

    // Downloads the file to a .tmp, verifies the checksum and then renames it
    // to the actual patch. An already downloaded patch with a valid md5 is kept.
    private boolean downloadPatch(PatchFile patchFile) {

        String urlString = patchFile.getUrl();
        try {
            MD5Value md5 = new MD5Value(patchFile.getMd5Bytes());
            if (location != null && LangUtils.hasValue(location.getAddress())) {
                // replaceAll takes HOST_PARAM_REGEX as a pattern, so every occurrence of the
                // literal text "[host]" is replaced.
                urlString = urlString.replaceAll(HOST_PARAM_REGEX, location.getAddress());
            }
            // The local name comes from the URL path before the guid is added, so it never carries
            // the query.
            File file = new File(patchDir + "/" + getFilename(new URL(urlString)));
            if (file.exists()) {
                // If we have a patch file all ready downloaded and it has
                // the correct md5 checksum, then skip it
                if (confirmMD5(file, md5)) {
                    log.fine("Valid patch file already exists...skipping download - file="
                            + file);
                    // A valid existing file counts as done and uses no network.
                    return true;
                }

                // MD5 failed, delete the file and try to download it again
                log.info("MD5 checksum failed for existing downloaded patch...deleting - file="
                        + file);
                file.delete();
            }

            File tmpFile = new File(file + TMP);
            // use guid here if there is already ? in the url then we need to
            // add with & instead of ?
            if (urlString.contains("?")) {
                urlString = urlString + "&guid=" + handler.getGuid();
            } else {
                urlString = urlString + "?guid=" + handler.getGuid();
            }

            log.info("Downloading patch from " + urlString);
            // The file WGet returns is the one that is checked and renamed.
            tmpFile = WGet.download(new URL(urlString), tmpFile);

            // Only a temporary file matching the expected MD5 is renamed to the patch name. A
            // mismatch deletes it, logs a verification warning and returns false, which ends the
            // pass in downloadPatches.
            if (confirmMD5(tmpFile, md5)) {
                tmpFile.renameTo(file);
                HistoryLogger.info(NAME + ".complete", ver(patchFile));
                return true;
            } else {
                tmpFile.delete();
            }
            HistoryLogger.warning(NAME + ".error.verification", ver(patchFile));
            return false;

        } catch (MalformedURLException e) {
            log.log(Level.WARNING, "Malformed patch url=" + urlString + ", " + e, e);
            HistoryLogger.warning(NAME + ".error.invalidUrl", ver(patchFile), urlString);
            return false;
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to download patch. url=" + urlString + ", " + e, e);
            HistoryLogger.warning(NAME + ".error.connectionLost", ver(patchFile));
            return false;
        } catch (Throwable e) {
            log.log(Level.WARNING, "Unknown exception downloading patches! url=" + urlString
                    + ", " + e, e);
            return false;
        }
    }

    /**
     * Return a nicely formatted version from the patch file
     */
    private String ver(PatchFile patchFile) {
        return CPFormatter.formatVersionNumber(patchFile.getVersion());
    }

    private String getFilename(URL url) {
        String file = url.getPath();
        // Keeps the leading slash, e.g. path "/patches/v2.jar" gives "/v2.jar". An empty path has
        // no slash, so substring(-1) throws, and the catch-all in downloadPatch turns that into
        // false.
        return file.substring(file.lastIndexOf('/'));
    }

    private boolean confirmMD5(File file, MD5Value expectedMd5) {
        try {
            // An IOException while computing the checksum counts as a mismatch.
            MD5Value calculatedMd5 = FileUtility.generateFileChecksum(file);
            return calculatedMd5.equals(expectedMd5);
        } catch (IOException e) {
            log.log(Level.WARNING, "Exception generating patch file checksum! - file=" + file
                    + ", " + e, e);
        }

        return false;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();

        buffer.append("DownloadManager[");
        buffer.append("patchDir = ").append(this.patchDir);
        buffer.append(", patchFiles = ").append(this.patchFiles);
        buffer.append(", patchProblem = ").append(this.patchProblem);
        buffer.append("]");

        return buffer.toString();
    }

}
