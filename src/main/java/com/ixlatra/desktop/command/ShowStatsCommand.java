/*
 * With no argument, or more than one, the level is FINER. A single argument is trimmed,
 * upper-cased and parsed by Level.parse, so names like 'fine' or numeric values like '500' are
 * accepted, and anything else makes Level.parse throw.
 */
package com.ixlatra.desktop.command;

import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.command.CommandResult;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.BackupStats;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility command to set the log level of the stats output.
 */
public class ShowStatsCommand implements IDesktopCommand {

    @SuppressWarnings("boxing")
    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        {
            Level level = Level.FINER;
            if (args.length == 1) {
                level = Level.parse(args[0].trim().toUpperCase());
            }
            Logger logger = Logger.getLogger(BackupStats.class.getName());
            logger.setLevel(level);
            // The new setting is recorded at INFO on the root logger in the form 'log.<logger
            // name>.level=<LEVEL>', e.g. ending in '.level=FINER' by default.
            Logger.getLogger("").info("log." + logger.getName() + ".level=" + level.toString());
            logger = Logger.getLogger(ScanStats.class.getName());
            logger.setLevel(level);
            Logger.getLogger("").info("log." + logger.getName() + ".level=" + level.toString());
        }
    }

    @Override
    public void init(IBackupApp app) {
    }

}
