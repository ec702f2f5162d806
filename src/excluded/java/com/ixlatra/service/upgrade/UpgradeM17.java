/*
 * Brings the stored service configuration up to one upgrade step. It sets the outbound peer
 * message buffer size and adds system exclusion patterns for backups, with extra patterns on macOS
 * and Windows. isAlreadyApplied reads the same settings back so a caller can tell whether the step
 * is already present, and run writes every change and then saves the configuration once.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.utils.Os;
import com.renrilin.utils.PatternList;
import com.renrilin.utils.SystemProperties;

public class UpgradeM17 implements IUpgrade {

    /**
     * 20 * 64 * 1024 = 1,310,720, and isAlreadyApplied requires exactly this value.
     */
    private static final int OUTBOUND_BUFFER_SIZE = 20 * 64 * 1024;
    /**
     * The first macOS pattern is also the marker that isAlreadyApplied looks for, so it must stay
     * in NEW_SYS_EX_MAC.
     */
    private static final String NEW_SYS_EX_MAC_TEST = ".*/Library/Caches/";
    private static final String[] NEW_SYS_EX_MAC = {
        NEW_SYS_EX_MAC_TEST,
        ".*\\.Spotlight-.*/",
        "/Network/",
        "/tmp/",
        "/cores/",
        "/afs/",
        "/automount/",
        "/private/tmp/",
        "/private/var/run/",
        "/private/var/spool/postfix/",
        "/private/var/vm/",
        "/Previous Systems.localized.*",
        "/lost+found/"
    };
    /**
     * The Windows marker works the same way: it is the first entry of NEW_SYS_EX_WIN and the one
     * isAlreadyApplied tests.
     */
    private static final String NEW_SYS_EX_WIN_TEST = ".*/Temporary Internet Files/";
    private static final String[] NEW_SYS_EX_WIN = {
        NEW_SYS_EX_WIN_TEST,
        ".*\\$RECYCLE\\.BIN/"
    };

    public boolean isAlreadyApplied(CPService app) {
        ServiceConfig config = app.getConfig();
        if (config.servicePeer.outboundMessageBufferSize.getValue() != OUTBOUND_BUFFER_SIZE)
            return false;
        PatternList systemExcludes = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();
        // On macOS and Windows the step counts as applied only if that OS's marker pattern is
        // present; on any other OS the buffer size alone decides.
        if (SystemProperties.isOs(Os.Macintosh))
            return systemExcludes.contains(NEW_SYS_EX_MAC_TEST);
        if (SystemProperties.isOs(Os.Windows))
            return systemExcludes.contains(NEW_SYS_EX_WIN_TEST);
        return true;
    }

    public void run(CPService app) {
        ServiceConfig config = app.getConfig();
        config.servicePeer.outboundMessageBufferSize.setValue(OUTBOUND_BUFFER_SIZE);
        PatternList systemExcludes = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();
        if (SystemProperties.isOs(Os.Macintosh)) {
            for (int i = 0; i < NEW_SYS_EX_MAC.length; i++) {
                String sysEx = NEW_SYS_EX_MAC[i];
                systemExcludes.addPattern(sysEx);
            }
        } else if (SystemProperties.isOs(Os.Windows)) {
            for (int i = 0; i < NEW_SYS_EX_WIN.length; i++) {
                String sysEx = NEW_SYS_EX_WIN[i];
                systemExcludes.addPattern(sysEx);
            }
        }
        // These two patterns are added on every OS, unlike the per-OS lists above.
        systemExcludes.addPattern(".*/CrashPlan.*/cache/.*");
        systemExcludes.addPattern(".*/CrashPlan.*/log/.*");
        if (SystemProperties.isOs(Os.Macintosh)) {
            systemExcludes.addPattern(".*\\.Spotlight-V100/");
            systemExcludes.addPattern(".*\\.fseventsd.*");
        }
        config.save();
    }

}
