/*
 * Points the desktop settings at a temporary ui.properties with a service port of 4299, creates
 * the AppModel instance and runs "dump app" through a CommandExecutor with no app. A handler on
 * the root logger collects every logged message while the command runs. The collected text must
 * then include servicePort=4299.
 */
package com.ixlatra.desktop.command;

import static org.junit.Assert.assertTrue;

import com.ixlatra.common.command.CommandExecutor;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.utils.DesktopProperties;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ">dump app" runs the desktop's own dump command locally (DesktopCommand binds it): it logs the desktop's ui
 * settings.
 */
public class DesktopDumpCommandTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void dumpAppLogsTheDesktopSettings() {
		Properties args = new Properties();
		args.setProperty("ui.file", new File(tmp.getRoot(), "ui.properties").getPath());
		args.setProperty("ui.servicePort", "4299");
		// The instance is not kept; the test relies on constructing it alone to make these the
		// settings that the dump reports.
		new DesktopProperties(args);
		// Called to create the model before the dump runs.
		AppModel.getInstance();
		final StringBuilder logged = new StringBuilder();
		Handler h = new Handler() {
			public void publish(LogRecord r) {
				logged.append(r.getMessage()).append('\n');
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger root = Logger.getLogger("");
		// Attached to the root logger, so records from any logger that passes them on to its
		// parents are caught; it is removed in finally so it does not outlive the test.
		root.addHandler(h);
		try {
			List<CommandResult> results = new CommandExecutor(null, DesktopCommand.class).runAll("dump app");
			assertTrue(results.get(0).toString(), results.get(0).isSuccess());
		} finally {
			root.removeHandler(h);
		}
		assertTrue(logged.toString(), logged.toString().contains("servicePort=4299"));
	}
}
