/*
 * Runs desktop commands through one CommandExecutor built with a null app and DesktopCommand. The
 * tests check that help lists both common and desktop command names, that window.size resizes a
 * MainWindow's shell, and that show.stats sets the level of the BackupStats logger. Each runAll
 * returns one CommandResult per command, and the tests read its success flag and result.
 */
package com.ixlatra.desktop.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.command.CommandExecutor;
import com.ixlatra.common.command.CommandInfo;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.desktop.view.MainWindow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.junit.Assume;
import org.junit.Test;

/**
 * The desktop's commands run locally, as a command action with a leading "&gt;" runs them: through a
 * CommandExecutor over DesktopCommand with no app.
 */
public class DesktopCommandTest {

	private final CommandExecutor exec = new CommandExecutor(null, DesktopCommand.class);

	@Test
	public void helpListsTheCommonAndTheDesktopCommands() {
		List<CommandResult> results = exec.runAll("help");
		assertEquals(1, results.size());
		assertTrue(results.get(0).isSuccess());
		List<String> names = new ArrayList<String>();
		// The help result is a collection of CommandInfo; the names are gathered into a list so
		// that a failing assertion prints all of them.
		for (Object info : (Collection<?>) results.get(0).getResult())
			names.add(((CommandInfo) info).getName());
		assertTrue(names.toString(), names.contains("help"));
		assertTrue(names.toString(), names.contains("window.size"));
	}

	@Test
	public void windowSizeResizesTheMainWindow() {
		// Skipped when DISPLAY is unset, since the window needs an X display.
		Assume.assumeTrue("no display", System.getenv("DISPLAY") != null);
		Display display = Display.getDefault();
		try {
			MainWindow window = new MainWindow(display);
			List<CommandResult> results = exec.runAll("window.size 700 500");
			assertTrue(results.get(0).isSuccess());
			// The command acts on the MainWindow created just before it, and the shell's size must
			// be exactly 700 by 500.
			assertEquals(new Point(700, 500), window.getShell().getSize());
		} finally {
			// Disposing the default display in finally lets a later test create a fresh one even
			// when an assertion fails.
			display.dispose();
		}
	}

	@Test
	public void showStatsSetsTheStatsLogLevel() {
		// Held here, so the logger the command sets is this one.
		java.util.logging.Logger stats = java.util.logging.Logger.getLogger(com.renrilin.backup.save.BackupStats.class.getName());
		assertTrue(exec.runAll("show.stats fine").get(0).isSuccess());
		// The argument "fine" becomes Level.FINE on that logger.
		assertEquals(java.util.logging.Level.FINE, stats.getLevel());
	}
}
