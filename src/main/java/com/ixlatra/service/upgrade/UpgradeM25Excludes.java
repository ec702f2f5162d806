/*
 * Rewrites the global system exclude list in config.serviceBackup.backup.backupPaths, not the
 * per-set lists. The check looks only for the new directory pattern. run swaps the old directory
 * pattern for the new one and drops the legacy lost+found entry. On non-Windows hosts it also
 * swaps the lost+found pattern for an escaped one, then saves.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;
import com.renrilin.utils.SystemProperties;

import java.util.logging.Logger;

/**
 * A service pack to change the format of system exclude patterns.
 */

public class UpgradeM25Excludes implements IUpgrade {
    private static final Logger log = Logger.getLogger(UpgradeM25Excludes.class.getName());
    private static final String NAME = UpgradeM25Excludes.class.getSimpleName();

    // removed pattern
    private static final String REMOVED_SYS_EX = ".*/(?:42|\\d{8,})/(?:cp|~).*";

    // added pattern
    private static final String ADDED_SYS_EX = ".*/(?:42|\\d{8,}).*/(?:cp|~).*";

    // removed pattern
    private static final String REMOVED_SYS_EX_LEGACY_LF = "/lost+found/";
    /**
     * In this removed pattern the + repeats the t, so it matches /lostfound/ or /losttfound/ but
     * not a literal /lost+found/. The added pattern escapes the + so that it matches the literal
     * name.
     */
    private static final String REMOVED_SYS_EX_LF = ".*/lost+found/.*";

    // added pattern
    private static final String ADDED_SYS_EX_LF = ".*/lost\\+found/.*";

    @Override
    public boolean isAlreadyApplied(CPService app) {
        ServiceConfig config = app.getConfig();
        OsPatternList list = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();

        boolean applied = true; // unless the added value is missing, presume true

        // check to see if the added value is present
        if (!list.contains(ADDED_SYS_EX)) {
            applied = false;
        }

        log.info(NAME + ".isAlreadyApplied - applied=" + applied);
        return applied;
    }

    @Override
    public void run(CPService app) {
        log.info("Applying " + NAME);
        ServiceConfig config = app.getConfig();
        // Unlike the removed pattern, the added one allows any text after the 42 or
        // eight-or-more-digit segment. So /a/42x/b/cp now matches, as well as /a/42/cp, which
        // matched before.
        OsPatternList sysEx = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();

        // remove the original pattern if present
        sysEx.removePattern(REMOVED_SYS_EX);

        // ensure the new one is present
        sysEx.addPattern(ADDED_SYS_EX);

        // remove the legacy LF pattern if present
        sysEx.removePattern(REMOVED_SYS_EX_LEGACY_LF);

        // get the Os value from the local client's operating system
        Os os = SystemProperties.getOs();

        // if not windows, remove the orig lost+found pattern if present
        if (!Os.Windows.equals(os)) {
            // These calls use the overload that takes the host's Os. On Windows both lost+found
            // patterns are left as they were.
            sysEx.removePattern(REMOVED_SYS_EX_LF, os);

            // and ensure the added one is present
            sysEx.addPattern(ADDED_SYS_EX_LF, os);
        }

        config.save();
        log.info("DONE Applying " + NAME);
    }
}
