/*
 * Reads or changes java.util.logging levels. With no arguments it logs the root level and each
 * root handler's level; one argument sets the root level, and two set the named logger's level.
 * Root handlers stricter than a new level are lowered to it, so its records can get through.
 */
package com.ixlatra.common.command;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogCommand extends ACommonCommand {

	@Override
	public void execute(CommandResult result, String... args) throws Exception {
		final Logger rootLogger = Logger.getLogger("");
		if (args.length == 0) {
			// list all logging levels
			rootLogger.info("log.level=" + rootLogger.getLevel().toString());
			final Handler[] handlers = rootLogger.getHandlers();
			for (Handler h : handlers) {
				rootLogger.info("log." + h.getClass().getSimpleName() + ".level=" + h.getLevel().toString());
			}
		} else if (args.length > 0) {
			Level l = Level.OFF;
			Logger logger = rootLogger;
			if (args.length == 1) {
				l = Level.parse(args[0].trim().toUpperCase());
			} else if (args.length >= 2) {
				logger = Logger.getLogger(args[0].trim());
				l = Level.parse(args[1].trim().toUpperCase());
			}
			if (logger != null && (logger.getLevel() == null || !logger.getLevel().equals(l) || !logger.isLoggable(l))) {
				logger.setLevel(l);
				// make sure the handlers can pass to the appropriate logger
				final Handler[] handlers = rootLogger.getHandlers();
				for (Handler h : handlers) {
					final int hlevel = h.getLevel().intValue();
					// For example, a handler at INFO (800) with a new level FINE (500) drops to
					// FINE, while a handler set to OFF stays off.
					if (hlevel > l.intValue() && hlevel != Level.OFF.intValue()) {
						h.setLevel(l);
					}
				}
				logger.log(l, "log." + logger.getName() + ".level=" + l.toString());
			}
		}
	}

}
