/*
 * Adds desktop details to the common dump command. With no argument or 'all', it logs a version
 * banner with desktop properties, classpath URLs and system properties, then every thread's stack
 * trace, then memory use. 'app', 'threads' or 'memory' select a single section, and any other word
 * matches none and logs nothing.
 */
package com.ixlatra.desktop.command;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.desktop.model.AppModel;
import com.renrilin.lang.ClassPathHacker;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.utils.SystemProperties;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Dump command will log various information to the log.
 */
public class DumpCommand extends com.ixlatra.common.command.DumpCommand implements IDesktopCommand {

	private static final Logger log = Logger.getLogger(DumpCommand.class
			.getName());

	@SuppressWarnings("boxing")
	@Override
	public void execute(CommandResult result, String... args)
			throws Exception {

		AppModel app = AppModel.getInstance();
		// Only the first argument is read, and the comparisons below ignore case.
		String param = args.length > 0 ? args[0] : "all";
		boolean 
		all =  "all".equalsIgnoreCase(param);

		if (param.equalsIgnoreCase("app") || all) {
			log.info("*************************************************************");
			log.info("*************************************************************");
			log.info("CPVERSION = " + CPVersion.asString());
			app.getDesktopProperties().log();
			// Classpath URLs and system properties are logged at CONFIG, so unlike the INFO banner
			// lines they appear only when the logging setup lets CONFIG through.
			ClassPathHacker.logURLs(Level.CONFIG);			
			SystemProperties.dumpProperties(log, Level.CONFIG);
			log.info("*************************************************************");
		}

		if (param.equalsIgnoreCase("threads") || all) {
			ThreadUtils.logThreadsAndStackTraces();
		}

		if (param.equalsIgnoreCase("memory") || all) {
			SystemProperties.logMemory("ServiceCommand", Level.INFO);
		}
	}

}
