/*
 * Runs as an AWorker whose doWork fetches the listed upgrade patches, in order, into the patch
 * directory, keeping each only once its MD5 matches. start hands in a list and starts or wakes the
 * worker; a pass with at least one verified patch stops the worker and calls filesDownloaded,
 * while a pass with none calls downloadFailed and waits an hour, after which, unless woken, it
 * asks the handler to restart and stops. removeUpgrades deletes unapplied patches and makes the
 * next pass skip downloading.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.CPConstant;
import com.ixlatra.common.PatchListBuilder;
import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2;
import com.ixlatra.common.filetransfer.FileTransferService;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.service.history.HistoryLogger;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.SystemOut;
import com.renrilin.net.WGet;
import com.renrilin.peer.RemotePeer;
import com.renrilin.utils.AWorker;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manage downloading of necessary upgrade patches.
 */

public class DownloadManager extends AWorker {

    static private final Logger log = Logger.getLogger(DownloadManager.class.getName());

    /**
     * Prefix of the HistoryLogger keys, as in DownloadManager.complete.
     */
    private final static String NAME = DownloadManager.class.getSimpleName();
    /**
     * Suffix of a download in progress; a patch gets its final name only once its MD5 matches.
     */
    private final static String TMP = ".tmp";
    private final static String HOST_PARAM = "[host]";
    /**
     * The placeholder as a regex for replaceAll; unescaped, the brackets would form a character
     * class.
     */
    private final static String HOST_PARAM_REGEX = "\\[host\\]";

    private final IDownloadHandler handler;
    private final File patchDir;

    /** Collection of PatchFiles to download. */
    private Collection<CPCVersionResponseMessage2.PatchFile> patchFiles;

    /** Flag indicating that unapplied upgrades were removed and must be downloaded again. */
    private boolean patchProblem;

    /** Flag indicating that the handler has awoken the DownloadManager. */
    private boolean awoken = false;

    /**
     * Necessary info/methods from the Handler.
     */
    public interface IDownloadHandler {

        public long getGuid();

        public RemotePeer getTransferPeer();

        public String getDownloadHost();

        /**
         * Called after stop when a pass ends with at least one verified patch.
         */
        public void filesDownloaded();

        public void downloadFailed();

        /**
         * Called only when the failure wait times out without a wakeup, before the worker stops
         * itself.
         */
        public void restartDownload();
    }

    public DownloadManager(IDownloadHandler handler, File patchDir) {
        super("DwldMgr");
        this.handler = handler;
        this.patchDir = patchDir;
        // Deletes leftovers of interrupted downloads; the pattern built here is .*\.tmp, its dot
        // escaped to match only a literal dot.
        FileUtility.deleteFiles(this.patchDir, ".*\\" + TMP);
    }

    /**
     * Replaces the list; if the worker already runs, awoken marks the wakeup as deliberate so a
     * waiting doWork skips restartDownload.
     */
    public synchronized void start(Collection<CPCVersionResponseMessage2.PatchFile> patchFiles) {
        this.patchFiles = patchFiles;
        if (!super.isRunning()) {
            super.start();
        } else {
            log.info(msg("DownloadManager already running, wakeup..."));
            awoken = true;
            super.wakeup();
        }
    }

    /**
     * Sets awoken first, so a failure wait that ends after this skips restartDownload.
     */
    @Override
    public synchronized void stop() {
        awoken = true;
        super.stop();
        SystemOut.info(DownloadManager.class, "stop", "DownloadManager stopped.");
    }

    /**
     * Removes unapplied upgrades (files newer than the given version) from the upgrade directory.
     *
     * @param latestAppliedVersion
     */
    public synchronized void removeUpgrades(long latestAppliedVersion) {
        // The next pass downloads nothing, clears this flag and takes the failure path.
        patchProblem = true;
        File[] files = patchDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    // The version comes from the file name: with latestAppliedVersion 5, a file of
                    // version 7 is deleted and one of version 5 kept; directories are skipped.
                    long version = PatchListBuilder.getVersionNumber(file.getName());
                    if (version > latestAppliedVersion) {
                        file.delete();
                    }
                }
            }
        }
    }

    private synchronized Collection<CPCVersionResponseMessage2.PatchFile> getPatchFiles() {
        // A copy made under the lock, so start can swap the list while a pass iterates; with no
        // list the copy is empty and the pass fails.
        return (patchFiles != null) ? new ArrayList<CPCVersionResponseMessage2.PatchFile>(patchFiles) : new ArrayList<CPCVersionResponseMessage2.PatchFile>();
    }

    @Override
    protected void doWork() throws Exception {
        // Clears wakeups from before this pass, so only a start or stop during the wait counts.
        awoken = false;
        boolean havePatchesToApply = false;
        if (!patchProblem) {
            Collection<CPCVersionResponseMessage2.PatchFile> patchFiles = getPatchFiles();
            if (downloadPatches(patchFiles)) {
                havePatchesToApply = true;
            }
        } else { // we've bashed the patch files and need to re-download reguardless of what we already have
            patchProblem = false;
        }
        // if we haven't downloaded any patch files, notify our handler and sleep so we don't keep retrying immediately
        if (!havePatchesToApply) {
            handler.downloadFailed();
            HistoryLogger.warning(NAME + ".error.retry");
            synchronized (this) {
                try {
                    long waitTime = 3600000L;
                    wait(waitTime);
                    // A timeout leaves awoken false, so the handler is asked to restart and the
                    // worker stops; after a start or stop during the wait, neither call is made.
                    if (!this.awoken) {
                        handler.restartDownload();
                        this.stop();
                    }
                } catch (InterruptedException e) {
                    log.log(Level.WARNING, msg("Exception waiting in download manager " + e), e);
                } finally {
                    // Cleared however the wait ended.
                    awoken = false;
                }
            }
        } else { // if we have patches to apply, notify our handler and stop...
            stop();
            handler.filesDownloaded();
        }
    }

    /**
     * Download any newer patches, in order. If one cannot be downloaded/verified, we won't try to download any
     * further ones.
     *
     * @param patchFiles
     * @return downloadedFiles - flag indicating we have one or more patch files to apply
     */
    public boolean downloadPatches(Collection patchFiles) {
        // Example: for patches 1, 2 and 3 where 2 fails, 1 is kept, 3 is never tried and the
        // result is true; an empty collection gives false.
        boolean downloadedFiles = false;
        Iterator iter = patchFiles.iterator();
        while (iter.hasNext()) {
            CPCVersionResponseMessage2.PatchFile patchFile = (CPCVersionResponseMessage2.PatchFile) iter.next();
            if (downloadPatch(patchFile)) {
                downloadedFiles = true;
            } else {
                break; // this will break out of our while loop
            }
        }
        return downloadedFiles;
    }

    @Override
    protected boolean handleException(Throwable e) {
        log.log(Level.WARNING, msg("Unexpected Exception running download manager! " + e), e);
        return true;
    }

    /**
     * True only when a file under the final name has a matching MD5, found in place or just
     * downloaded; any failure is logged and returns false, which ends the loop in downloadPatches.
     */
    private boolean downloadPatch(CPCVersionResponseMessage2.PatchFile patchFile) {
        String urlString = patchFile.getUrl();
        try {
            MD5Value md5 = new MD5Value(patchFile.getMd5Bytes());
            if (urlString.contains(HOST_PARAM)) {
                String downloadHost = handler.getDownloadHost();
                log.info(msg("Substituting HOST_PARAM=" + HOST_PARAM + " with downloadHost=" + downloadHost + ", urlString=" + urlString));
                // Replaces every occurrence of the placeholder, not just the first.
                urlString = urlString.replaceAll(HOST_PARAM_REGEX, downloadHost);
            }
            // Only the URL path counts, so a query string never reaches the file name.
            File file = new File(patchDir + "/" + getFilename(new URL(urlString)));
            // An existing file counts only if its MD5 still matches; otherwise it is deleted and
            // downloaded again.
            if (file.exists()) {
                // found existing downloaded patch file - if the md5 verifies, return (no need to re-download)
                if (confirmMD5(file, md5)) {
                    log.fine(msg("Valid patch file already exists...skipping download - file=" + file));
                    return true;
                } else {
                    // md5 fail. delete existing "valid" file, then redownload
                    log.info(msg("MD5 checksum failed for existing downloaded patch...deleting - file=" + file));
                    file.delete();
                }
            }
            File tmpFile = new File(file + TMP);
            if (patchFile.isUseMessaging()) {
                RemotePeer transferPeer = handler.getTransferPeer();
                // srcPath is what follows the first installs in the URL; a URL ending in
                // /installs/a/p.jar gives /a/p.jar.
                int ind = urlString.indexOf("installs");
                String srcPath = urlString.substring(ind + "installs".length());
                log.info(msg("Transferring patch at " + srcPath));
                FileTransferService.getInstance().transfer(transferPeer, CPConstant.INSTALLS_FILE_TRANSFER_MODULE, srcPath, tmpFile.getPath(), 900000L, Level.FINE);
            } else {
                // append guid to url
                if (urlString.contains("?")) {
                    urlString = urlString + "&guid=" + handler.getGuid();
                } else {
                    urlString = urlString + "?guid=" + handler.getGuid();
                }

                log.info(msg("Downloading patch from " + urlString));

                // download file a tmp file...if all goes well, we'll rename this tmp to the correct patch name so future users of the file know it has been downloaded already
                tmpFile = WGet.download(new URL(urlString), tmpFile);
            }
            // Both download paths end here: a match renames the .tmp file to the final name and
            // logs the version to history; a mismatch leaves nothing under the final name and
            // returns false.
            if (confirmMD5(tmpFile, md5)) {
                tmpFile.renameTo(file);
                HistoryLogger.info(NAME + ".complete", ver(patchFile));
                return true;
            } else {
                file.delete();
                HistoryLogger.warning(NAME + ".error.verification", ver(patchFile));
            }
        } catch (MalformedURLException e) {
            log.log(Level.WARNING, msg("Malformed patch url=" + urlString + ", " + e), e);
            HistoryLogger.warning(NAME + ".error.invalidUrl", ver(patchFile), urlString);
        } catch (IOException e) {
            log.log(Level.WARNING, msg("Unable to download patch. url=" + urlString + ", " + e), e);
            HistoryLogger.warning(NAME + ".error.connectionLost", ver(patchFile));
        } catch (Throwable e) {
            log.log(Level.WARNING, msg("Unknown exception downloading patches! url=" + urlString + ", " + e), e);
        }
        return false;
    }

    private String ver(CPCVersionResponseMessage2.PatchFile patchFile) {
        return CPFormatter.formatVersionNumber(patchFile.getVersion());
    }

    /**
     * Keeps the slash: the path /installs/a/p.jar gives /p.jar.
     */
    private String getFilename(URL url) {
        String file = url.getPath();
        return file.substring(file.lastIndexOf('/'));
    }

    /**
     * False on a mismatch and also when computing the checksum throws IOException.
     */
    private boolean confirmMD5(File file, MD5Value expectedMd5) {
        boolean equals = false;
        try {
            MD5Value calculatedMd5 = FileUtility.generateFileChecksum(file);
            equals = calculatedMd5.equals(expectedMd5);
            if (!equals) {
                log.warning(msg("MD5 confirmation FAILED! expectedMd5=" + expectedMd5 + ", calculatedMd5=" + calculatedMd5 + ", file.length=" + file.length() + ", file=" + file));
            }
        } catch (IOException e) {
            log.log(Level.WARNING, msg("Exception generating patch file checksum! - file=" + file + ", " + e), e);
        }
        return equals;
    }

    /**
     * Appends the manager's state from toString to every log line.
     */
    public String msg(String s) {
        return "DOWNLOAD:: " + s + "; " + this;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("DownloadManager[");
        buffer.append("patchDir = " + patchDir);
        buffer.append(", patchFiles = " + patchFiles);
        buffer.append(", patchProblem = " + patchProblem);
        buffer.append("]");
        return buffer.toString();
    }
}
