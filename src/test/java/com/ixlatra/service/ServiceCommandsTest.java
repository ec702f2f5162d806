/*
 * Starts a CPService in a fresh temporary data folder before each test and stops it afterwards,
 * clearing the system properties the tests set, so every test drives a new service. Commands go in
 * as typed text through the service's command executor. run requires a line to give exactly one
 * result, while tests that type several commands in one line call runAll directly. Results are
 * checked by success flag, error code, usage text or result object, and by the state the command
 * changed: logger levels, the backup set config, the guid, alerts, and the pause and sleep state.
 */
package com.ixlatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.alert.BackupSevereAlert;
import com.ixlatra.common.command.CommandInfo;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.util.CPRule;
import com.renrilin.backup.config.BackupSetConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The typed commands, run through the executor the service builds at its start.
 */
public class ServiceCommandsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CPService service;

    @Before
    public void startService() throws Exception {
        ServiceTestFolder.use(tmp.getRoot());
        service = new CPService();
        service.start();
    }

    @After
    public void stopService() {
        // stop is static and ends the service that was started; clearing the build environment
        // keeps one test's dev setting from reaching later tests in the same JVM.
        CPService.stop();
        System.clearProperty("c42.app.commonDataFolder");
        System.clearProperty("c42.system.build.env");
    }

    private CommandResult run(String line) {
        // runAll gives one result per command in the line, so a second command hidden in the text
        // would fail the size check.
        final List<CommandResult> results = service.getCommandExecutor().runAll(line);
        assertEquals(1, results.size());
        return results.get(0);
    }

    private static List<String> names(CommandResult r) {
        final List<String> names = new ArrayList<String>();
        // Unchecked cast: the help commands give a collection of CommandInfo as their result, and
        // any other result type fails here with a ClassCastException.
        for (CommandInfo info : (Collection<CommandInfo>) r.getResult()) {
            names.add(info.getName());
        }
        return names;
    }

    @Test
    public void helpListsTheVisibleCommandsAndHelpAllTheHiddenOnesInDevEnv() {
        final CommandResult help = run("help");
        assertTrue(help.isSuccess());
        final List<String> visible = names(help);
        assertTrue(visible.contains("guid"));
        assertTrue(visible.contains("reconnect"));
        // gc is hidden, so plain help leaves it out.
        assertFalse(visible.contains("gc"));

        // Set before "help all" so the hidden commands are listed; stopService clears it again.
        System.setProperty("c42.system.build.env", "dev");
        final List<String> all = names(run("help all"));
        assertTrue(all.contains("gc"));
        assertTrue(all.contains("send.log"));
        // An empty line gives the same list as plain help, in the same order, since List equality
        // compares by position.
        assertEquals(names(run("")), visible);
    }

    @Test
    public void wrongArgumentGivesTheUsageErrorAndAnUnknownNameUnknown() {
        final CommandResult usage = run("log ?");
        assertEquals(CPErrors.Command.USAGE, usage.getError());
        assertEquals("log [category] [level]", usage.getCommandUsage());
        assertEquals(CPErrors.Command.USAGE, run("version 1 2").getError());
        assertEquals(CPErrors.Command.UNKNOWN, run("nosuch").getError());
        // Unlike the malformed forms above, a well-formed log command with an unknown level fails
        // with the general SYSTEM error rather than USAGE.
        assertEquals(CPErrors.Global.SYSTEM, run("log nosuch.logger NOLEVEL").getError());
    }

    @Test
    public void logSetsTheLevelOfTheNamedLoggerAndGcRuns() {
        // The logger is held in a local so it stays reachable: java.util.logging keeps loggers
        // only weakly, and a collected logger would lose the level the command sets.
        final Logger logger = Logger.getLogger("test.ServiceCommandsTest");
        // The comma separates two commands in one line, and runAll gives their results in the
        // order typed.
        final List<CommandResult> results = service.getCommandExecutor().runAll("log test.ServiceCommandsTest FINEST,gc");
        assertEquals(2, results.size());
        assertTrue(results.get(0).isSuccess());
        assertEquals(Level.FINEST, logger.getLevel());
        assertTrue(results.get(1).isSuccess());
    }

    @Test
    public void showStatsSetsTheStatsLoggers() {
        final Logger backupStats = Logger.getLogger(com.renrilin.backup.save.BackupStats.class.getName());
        final Logger scanStats = Logger.getLogger(com.renrilin.backup.path.ScanStats.class.getName());
        assertTrue(run("show.stats").isSuccess());
        // With no argument, show.stats sets both stats loggers to FINER; a level argument, such as
        // INFO below, replaces it.
        assertEquals(Level.FINER, backupStats.getLevel());
        assertEquals(Level.FINER, scanStats.getLevel());
        run("show.stats INFO");
        assertEquals(Level.INFO, scanStats.getLevel());
    }

    @Test
    public void backupSetCreatesUpdatesAndDeletesASetOfTheConfig() {
        final CommandResult created = run("set create My Docs");
        assertTrue(created.isSuccess());
        // set create gives the new set's id as a Long. "set" and "backup.set" reach the same
        // command, since update and show by either name work on that id.
        final Long id = (Long) created.getResult();
        assertTrue(run("backup.set update " + id + " priority=7").isSuccess());
        final BackupSetConfig set = (BackupSetConfig) run("backup.set show " + id).getResult();
        assertEquals("My Docs", set.getName());
        assertEquals(Integer.valueOf(7), set.priority.getValue());
        // These two forms are rejected with USAGE and leave the set in place, so the delete that
        // follows still succeeds.
        assertEquals(CPErrors.Command.USAGE, run("set update " + id + " destinations=1").getError());
        assertEquals(CPErrors.Command.USAGE, run("set delete 1").getError());
        assertTrue(run("set delete " + id).isSuccess());
        // A second delete of the same id fails with INVALID_COMPUTER, which shows the first one
        // removed the set.
        assertEquals(CPErrors.Command.INVALID_COMPUTER, run("set delete " + id).getError());
    }

    @Test
    public void dumpLogsTheStateAndGuidShowsAndChangesTheIdentity() {
        final List<String> dumped = new ArrayList<String>();
        final Logger dumpLog = Logger.getLogger(com.ixlatra.service.command.DumpCommand.class.getName());
        final Handler handler = new Handler() {
            public void publish(LogRecord record) {
                dumped.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // The level is set to CONFIG so records at that level and above reach the handler; the
        // handler is removed in finally so later tests log nothing into this list.
        dumpLog.setLevel(Level.CONFIG);
        dumpLog.addHandler(handler);
        try {
            assertTrue(run("dump app").isSuccess());
        } finally {
            dumpLog.removeHandler(handler);
        }
        assertTrue(dumped.toString(), dumped.contains("CPGUID = " + service.getGuid()));
        assertTrue(dumped.contains("-------------- END APP --------------"));
        // "dump app" logs the app section down to its end marker, but not the files section.
        assertFalse(dumped.contains("-------------- FILES --------------"));

        assertEquals(service.getGuid(), run("guid").getResult());
        // With an argument, guid sets the identity and returns the new value, which the service
        // then reports as its guid.
        assertEquals(4711L, run("guid 4711").getResult());
        assertEquals(4711L, service.getGuid());
    }

    @Test
    public void backupStatusPauseSystemAndSleepChangeTheBackupState() {
        // A severe alert with guid 0 is put in place so the status check below has something to
        // clear.
        service.getModel().getAlerts().addReplace(new BackupSevereAlert(0L));
        assertTrue(run("backup.status severe").isSuccess());
        // the status check ran at once: nothing is backed up, so SAFE again and the severe alert gone
        assertEquals(CPRule.BackupStatus.SAFE, service.getConfig().serviceBackup.backupStatus.get());
        assertEquals(null, service.getModel().getAlerts().get(BackupSevereAlert.GUID));

        final long before = System.currentTimeMillis();
        assertTrue(run("pause.system 90").isSuccess());
        assertTrue(service.getBackupController().getSchedule().isSystemPaused());
        final long resume = service.getModel().getAppState().getResumeSystemTime();
        // The resume time must lie 90 minutes after some moment between just before and just after
        // the command, so 90 is read as minutes. For example, before = t gives resume in [t +
        // 5,400,000, now + 5,400,000] ms.
        assertTrue(resume >= before + 90 * 60000L && resume <= System.currentTimeMillis() + 90 * 60000L);

        assertTrue(run("sleep 30").isSuccess());
        // "sleep N" sets the minutes on the backup controller's sleep check and "sleep reset" sets
        // them to 0; two numbers give USAGE.
        assertEquals(30, service.getBackupController().getSystemSleepCheck().getSleepMinutes());
        assertTrue(run("sleep reset").isSuccess());
        assertEquals(0, service.getBackupController().getSystemSleepCheck().getSleepMinutes());
        assertEquals(CPErrors.Command.USAGE, run("sleep 1 2").getError());
    }

    @Test
    public void stopStopsTheService() throws Exception {
        // waitForStop blocks on another thread until the typed stop releases it. join's 5 seconds
        // keep the test from hanging, and isAlive shows whether the wait returned.
        final Thread waiting = new Thread(service::waitForStop);
        waiting.start();
        assertTrue(run("stop").isSuccess());
        waiting.join(5000);
        assertFalse(waiting.isAlive());
    }
}
