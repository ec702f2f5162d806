/*
 * Declares the desktop's typed commands as string constants. Each constant's value is the name the
 * user types, and its annotations tie it to the class that runs it, its usage line and its
 * description. The desktop's command router looks names up from this interface to decide which
 * commands run locally.
 */
package com.ixlatra.desktop.command;

import com.ixlatra.common.command.CommonCommand;
import com.ixlatra.common.command.annotation.Command;
import com.ixlatra.common.command.annotation.CommandDescription;
import com.ixlatra.common.command.annotation.CommandUsage;
import com.ixlatra.common.command.annotation.RemoteCommand;

/**
 * The desktop's typed commands (run from the command dialog, or with a leading "&gt;" from a command action): the
 * common ones plus these, which replace the common ones of the same name.
 */
public interface DesktopCommand extends CommonCommand {

	@Command(cls = HelpCommand.class)
	@CommandUsage("help [all]")
	@CommandDescription("List the commands.")
	String HELP = "help";

	/** The desktop DumpCommand; it builds with the common DumpCommand it extends. */
	@RemoteCommand(impl = "com.ixlatra.desktop.command.DumpCommand", visible = true)
	@CommandUsage("dump [all | app | threads | memory]")
	@CommandDescription("Dump the desktop's settings, threads and memory to the log.")
	String DUMP = "dump";

	/**
	 * Following the usage line, window.size 800 600 asks for a width of 800 and a height of 600;
	 * the bracketed arguments may be left out.
	 */
	@Command(cls = WindowSizeCommand.class)
	@CommandUsage("window.size [width height]")
	@CommandDescription("Resize the main window.")
	String WINDOW_SIZE = "window.size";

	@Command(cls = ShowStatsCommand.class, visible = false)
	@CommandUsage("show.stats [level]")
	@CommandDescription("Set the log level of the backup and scan stats.")
	String SHOW_STATS = "show.stats";

	/**
	 * Per the usage line, computer and user take an id, as in refresh user 42; the other model
	 * names stand alone.
	 */
	@Command(cls = RefreshCommand.class, visible = false)
	@CommandUsage("refresh computer|user <id> | computers|users|social|config|license|system|stats|set")
	@CommandDescription("Make a model announce an update.")
	String REFRESH = "refresh";

	@Command(cls = SelectTestDataCommand.class, visible = false)
	@CommandUsage("select.testdata")
	@CommandDescription("Associate the test data folders with the live app.")
	String SELECT_TESTDATA = "select.testdata";
}
