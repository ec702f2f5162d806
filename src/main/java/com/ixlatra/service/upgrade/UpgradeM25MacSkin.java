/*
 * On a Mac channel-partner service upgrading from the older version, copies any skin image whose
 * content does not match an expected MD5 into skin/custom/. isAlreadyApplied skips the upgrade
 * when the version check fails, the channelPartner flag is off, the OS is not Macintosh, or
 * skin/custom/ already exists. That last test makes the copy a one-time step, because checkFile
 * creates the directory. run calls checkFile for each of nine fixed file names, and each file is
 * handled independently of the others.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Check that icon and skin files are correct, and install into skin/custom dir as necessary
 */
public class UpgradeM25MacSkin implements IUpgrade {

    private static final String NAME = UpgradeM25MacSkin.class.getSimpleName();
    private static final Logger log = Logger.getLogger(UpgradeM25MacSkin.class.getName());

    @Override
    public boolean isAlreadyApplied(CPService app) {
        Long lastKnownVersion = app.getConfig().servicePeer.lastKnownVersion.getValue();
        if (lastKnownVersion == null || lastKnownVersion > 1268066820719L) { // Not upgrading from M24
            log.info(NAME + ".isAlreadyApplied - applied=true - not upgrade from M24");
            return true;
        }
        if (!app.getConfig().channelPartner.getValue()) {
            log.info(NAME + ".isAlreadyApplied - applied=true - not proclient");
            return true;
        }
        if (!SystemProperties.isOs(Os.Macintosh)) {
            log.info(NAME + ".isAlreadyApplied - applied=true - not mac");
            return true;
        }

        // The path is relative, so it resolves against the process working directory, as do the
        // skin/ paths in checkFile.
        File skinCustomDir = new File("skin/custom/");
        if (skinCustomDir.exists()) {
            log.info(NAME + ".isAlreadyApplied - applied=true - skin/custom already exists");
            return true;
        }
        log.info(NAME + ".isAlreadyApplied - applied=false");
        return false;
    }

    @Override
    public void run(CPService app) {
        log.info("Applying " + NAME);

        checkFile("icon_app_128x128.png", "a515ff862f97507db6f661a7d50b9992");
        checkFile("icon_app_16x16.png", "7aba451df88d60494a6125d89d0e724a");
        checkFile("icon_app_32x32.png", "2bc6ece0e49a51508506bfd7aa7aa5db");
        checkFile("icon_app_64x64.png", "3f4b67fc0d8b32d22617b2958cfa8d53");
        checkFile("logo_main.png", "722862b3eb517fc68bf30ad8e92f4f55");
        checkFile("logo_splash.png", "b985748a3536e091fb5b6d37b4348ae4");
        checkFile("splash.png", "92e7b0a115485b698ad43a7d5e65b12b");
        checkFile("splash_default.png", "f84846a998c153290301156aac6c377b");
        checkFile("window_bg.jpg", "c1d49e989aebdebdab0499be9d4684dd");

        log.info("DONE Applying " + NAME);
    }

    /**
     * Compares skin/<filename> with the expected digest and copies it into skin/custom/ only on a
     * mismatch, creating the directory first if needed; if creation fails, this file is skipped.
     * Any error, such as a missing source file, is logged and swallowed so the remaining files are
     * still checked.
     */
    private void checkFile(String filename, String correctMD5) {
        try {
            File src = new File("skin/" + filename);
            boolean match = checkMD5(src, correctMD5);
            if (!match) {
                File dst = new File("skin/custom/");
                if (!dst.exists()) {
                    boolean success = FileUtility.mkdirs(dst);
                    if (!success) {
                        log.log(Level.WARNING, NAME + " Unable to create dir=" + dst);
                        return;
                    }
                }
                FileUtility.copyFile(src, dst);
                log.info(NAME + " COPY file " + src + " TO " + dst);
            }
        } catch (Throwable e) {
            log.log(Level.WARNING, NAME + " Unable to check file" + e.getMessage(), e);
        }
    }

    private static boolean checkMD5(File file, String correctMD5String) throws FileNotFoundException, IOException {
        MD5Value fileMD5 = FileUtility.generateFileChecksum(file);
        // The expected digest arrives as a hex string and is converted to bytes, so it can be
        // compared with the computed MD5Value through equals.
        MD5Value correctMD5 = new MD5Value(ByteArray.fromHex(correctMD5String));
        boolean match = fileMD5.equals(correctMD5);
        return match;
    }
}
