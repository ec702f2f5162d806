/*
 * Sets or clears the assumed time kept by Time, then logs what Time now reports; every other
 * argument count or shape is a usage error.
 */
package com.ixlatra.common.command;

import com.renrilin.utils.Time;

import java.text.ParseException;
import java.util.logging.Logger;

public class TimeCommand extends ACommonCommand {

	private static final Logger log = Logger.getLogger(TimeCommand.class.getName());

	/** The form of "<date> <time>", e.g. "12/31/26 23:59"; a four-digit year is taken as it is. */
	private static final String FORMAT = "MM/dd/yy HH:mm";

	@Override
	public void execute(CommandResult result, String... args) throws Exception {
		// "now" goes back to the clock's time; a date and a time set the assumed time, which then
		// runs on from there.
		if (args.length == 1 && "now".equalsIgnoreCase(args[0])) {
			Time.setAssumedTime(null);
		} else if (args.length == 2) {
			try {
				// The two arguments are joined by one space to match FORMAT, so "12/31/26" and
				// "23:59" become "12/31/26 23:59".
				Time.setAssumedTime(Time.parseDateFromString(FORMAT, args[0] + " " + args[1]));
			} catch (ParseException | IllegalArgumentException e) {
				throw new CommandUsageException(e.getMessage());
			}
		} else {
			throw new CommandUsageException();
		}
		// Reached only after a successful set or reset, since every other path throws first.
		log.info("time: now=" + Time.getTimeString(Time.getNowInMillis()));
	}

}
