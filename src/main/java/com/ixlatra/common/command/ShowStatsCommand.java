/*
 * Sets the level of the loggers named after BackupStats and ScanStats, FINER by default or the
 * level named by a single argument, and reports each change through the root logger at INFO. Any
 * other argument count keeps FINER.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.BackupStats;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ShowStatsCommand extends ACommonCommand {

	@Override
	public void execute(CommandResult result, String... args) throws Exception {

		Level l = Level.FINER;
		if (args.length == 1) {
			// Upper-casing lets "fine" parse as FINE; a name Level.parse does not know throws
			// IllegalArgumentException before any logger changes.
			l = Level.parse(args[0].trim().toUpperCase());
		}

		Logger logger = Logger.getLogger(BackupStats.class.getName());
		logger.setLevel(l);
		Logger.getLogger("").info("log." + logger.getName() + ".level=" + l.toString());

		logger = Logger.getLogger(ScanStats.class.getName());
		logger.setLevel(l);
		Logger.getLogger("").info("log." + logger.getName() + ".level=" + l.toString());
	}

}
