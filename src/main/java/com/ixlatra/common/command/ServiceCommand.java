/*
 * Names the commands the backup service answers to. Each constant's value is the typed command
 * name, and its annotations carry the implementing class as a string, any alternative names, a
 * visible flag, and optional usage and description text. Holding implementations as class-name
 * strings keeps this interface free of compile-time links to those classes. By extending
 * CommonCommand, these constants sit alongside the ones inherited from the parent interface.
 */
package com.ixlatra.common.command;

import com.ixlatra.common.command.annotation.CommandDescription;
import com.ixlatra.common.command.annotation.CommandUsage;
import com.ixlatra.common.command.annotation.RemoteCommand;

/**
 * As interface fields, every constant here is implicitly public, static and final, so the
 * annotations sit on fields that reflection over the interface can reach.
 */
public interface ServiceCommand extends CommonCommand {

	@RemoteCommand(impl = "com.ixlatra.service.command.AlertAddCommand", visible = false)
	@CommandUsage("alert.add [guid] [title] [message]")
	String ALERT_ADD = "alert.add";
	@RemoteCommand(impl = "com.ixlatra.service.command.AlertRemoveCommand", visible = false)
	@CommandUsage("alert.remove [guid]")
	String ALERT_REMOVE = "alert.remove";
	@RemoteCommand(impl = "com.ixlatra.service.command.AutoIdleCommand", visible = false)
	@CommandDescription("Revert back to auto idle. Auto detect when user is idle or active.")
	String AUTO_IDLE = "auto.idle";
	@RemoteCommand(impl = "com.ixlatra.service.command.BackupFlushPendingCommand", visible = false)
	@CommandDescription("Flush the schedules files now.")
	String BACKUP_FLUSH_PENDING = "backup.flushPending";
	@RemoteCommand(impl = "com.ixlatra.service.command.BackupReplaceCommand", visible = false)
	@CommandUsage("backup.replace [targetGuid]")
	String BACKUP_REPLACE = "backup.replace";
	/**
	 * With the alias "scan", either name refers to this command; the usage puts the
	 * deletes-and-metadata flag before the backup set id.
	 */
	@RemoteCommand(impl = "com.ixlatra.service.command.BackupScanCommand", aliases = { "scan" }, visible = true)
	@CommandUsage("backup.scan [checkForDeletesAndMetadata] [backupSetId]")
	@CommandDescription("Scan the selected back up paths for changed files.")
	String BACKUP_SCAN = "backup.scan";
	@RemoteCommand(impl = "com.ixlatra.service.command.BackupSelectCommand", aliases = { "select" }, visible = false)
	String BACKUP_SELECT = "backup.select";
	/**
	 * The aliases array spans two lines but holds the single alias "set"; the usage packs four
	 * subcommand forms into one string, separated by semicolons.
	 */
	@RemoteCommand(impl = "com.ixlatra.service.command.BackupSetCommand", aliases = {
			"set" }, visible = true)
	@CommandUsage("backupSet create name;  backupSet show [id];  backupSet update id name=value;  backupSet delete id")
	@CommandDescription("Manage backup sets.")
	String BACKUP_SET = "backup.set";
	@RemoteCommand(impl = "com.ixlatra.service.command.BackupStatusCommand", visible = false)
	@CommandUsage("backup.status [SEVERE | WARNING | SAFE]")
	String BACKUP_STATUS = "backup.status";
	@RemoteCommand(impl = "com.ixlatra.service.command.BackupValidateCommand", visible = true)
	@CommandUsage("backup.validate [destinationGuid]")
	@CommandDescription("Validate all or a given destination.")
	String BACKUP_VALIDATE = "backup.validate";
	@RemoteCommand(impl = "com.ixlatra.service.command.CleanCommand", visible = false)
	@CommandUsage("clean [all | app | backup | logs]")
	String CLEAN = "clean";
	@RemoteCommand(impl = "com.ixlatra.service.command.DeauthorizeCommand", visible = true)
	@CommandDescription("Deauthorize the computer. This completely disables the backup service and requires login to resume.")
	String DEAUTHORIZE = "deauthorize";
	/**
	 * The alias "dump.all" gives one more name for this command, beside the "all" keyword listed
	 * in the usage.
	 */
	@RemoteCommand(impl = "com.ixlatra.service.command.DumpCommand", aliases = { "dump.all" }, visible = true)
	@CommandUsage("dump [all | app | env | backup | manifest | memory | netstat | ifconfig | peer | threads | vss | disk | files]")
	@CommandDescription("Dump important system information to the logs to help support.")
	String DUMP = "dump";
	/**
	 * The backup entity commands under their older names and forms: one guid, this computer at the other end.
	 */
	@RemoteCommand(impl = "com.ixlatra.service.command.DiagnoseBlockManifestCommand", visible = false)
	@CommandUsage("diagnose.blockManifest <target=true|false> <guid> [verifyChecksums=false] [dumpToCSV=false]")
	String DIAGNOSE_BLOCK_MANIFEST = "diagnose.blockManifest";
	@RemoteCommand(impl = "com.ixlatra.service.command.VerifyBlockManifestCommand", visible = false)
	@CommandUsage("verify.blockManifest <target=true|false> <guid>")
	String VERIFY_BLOCK_MANIFEST = "verify.blockManifest";
	@RemoteCommand(impl = "com.ixlatra.service.command.PruneFileHistoriesCommand", visible = false)
	@CommandUsage("pruneFileHistories <sourceGuid>")
	String PRUNE_FILE_HISTORIES = "pruneFileHistories";
	/**
	 * These two entries carry only an implementation and a visible flag, so they have no usage or
	 * description text.
	 */
	@RemoteCommand(impl = "com.ixlatra.service.command.FakeDownloadCommand", visible = false)
	String FAKE_DOWNLOAD = "fake.download";
	@RemoteCommand(impl = "com.ixlatra.service.command.FakeUpgradeCommand", visible = false)
	String FAKE_UPGRADE = "fake.upgrade";
	/**
	 * The implementing class is UpgradeCommand, not a class named after the constant, so trace it
	 * by the impl string.
	 */
	@RemoteCommand(impl = "com.ixlatra.service.command.UpgradeCommand", visible = false)
	@CommandDescription("Test upgrade: leaves its marker files and applies the newest patch in the upgrade folder.")
	String TEST_UPGRADE = "test.upgrade";
	@RemoteCommand(impl = "com.ixlatra.service.command.ForceIdleCommand", visible = false)
	@CommandDescription("Force the backup service to consider the user idle.")
	String FORCE_IDLE = "force.idle";
	/**
	 * The usage gives two forms, mx with a size and ip4 with true or false, each optionally
	 * followed by the word restart.
	 */
	@RemoteCommand(impl = "com.ixlatra.service.command.JavaCommand", visible = false)
	@CommandUsage("java mx [size] | java ip4 [true | false]  (add restart to restart the service)")
	String JAVA = "java";
	@RemoteCommand(impl = "com.ixlatra.service.command.GetLogsCommand", visible = true)
	@CommandDescription("Get client log files for support.")
	String GET_LOGS = "getlogs";
	@RemoteCommand(impl = "com.ixlatra.service.command.GuidCommand", visible = true)
	@CommandUsage("guid [guid] [new] [deactivate]")
	@CommandDescription("Change the global unique identifier for this computer. If 'deactivate' is specified then this computer will be deactivated before the identity reassignment. If 'new' is specified than a random generated guid will be used. You can also provide an existing guid. No arguments will show your current guid.")
	String GUID = "guid";
	/**
	 * This names a service-side HelpCommand by string; com.ixlatra.common.command.HelpCommand, by
	 * contrast, collects entries from CommonCommand only.
	 */
	@RemoteCommand(impl = "com.ixlatra.service.command.HelpCommand", visible = true)
	@CommandDescription("Show a list of available commands.")
	String HELP = "help";
	/**
	 * The usage holds literal \n breaks, so it reads as six lines, each starting with key.
	 */
	@RemoteCommand(impl = "com.ixlatra.service.command.KeyCommand", visible = false)
	@CommandUsage("key show\n key private [password]\n key create [passphrase]\n key generate\n key import [file]\n key export [file]")
	String KEY = "key";
	/**
	 * aliases is given as a bare string; Java accepts one element without braces for an
	 * array-valued annotation member, so this equals { "lic" }.
	 */
	@RemoteCommand(impl = "com.ixlatra.service.command.LicenseCommand", aliases = "lic", visible = false)
	@CommandUsage("license free|plus")
	String LICENSE = "license";
	/**
	 * The default of 1440 minutes in the usage works out to 24 hours (1440 / 60).
	 */
	@RemoteCommand(impl = "com.ixlatra.service.command.PauseSystemCommand", aliases = { "pause" }, visible = true)
	@CommandUsage("pause.system [durationInMinutes=1440]")
	@CommandDescription("Disable the backup service")
	String PAUSE_SYSTEM = "pause.system";
	/**
	 * Unlike pause.system, the usage shows no default for minutes.
	 */
	@RemoteCommand(impl = "com.ixlatra.service.command.PauseTargetCommand", visible = true)
	@CommandUsage("pause.target [guid] [minutes]")
	@CommandDescription("Pause backup to a given target")
	String PAUSE_TARGET = "pause.target";
	/**
	 * RECONNECT_AUTHORITY and RECONNECTAUTHORITY below hold the same string, class and alias "ra",
	 * so a map keyed by command name would keep a single entry for both.
	 */
	@RemoteCommand(impl = "com.ixlatra.service.command.ReconnectAuthorityCommand", aliases = "ra", visible = false)
	String RECONNECT_AUTHORITY = "reconnectAuthority";
	@RemoteCommand(impl = "com.ixlatra.service.command.ReauthorizeCommand", visible = true)
	@CommandDescription("Reauthorize with the server.")
	String REAUTHORIZE = "reauthorize";
	/**
	 * A second constant for the same name, class and alias as RECONNECT_AUTHORITY above.
	 */
	@RemoteCommand(impl = "com.ixlatra.service.command.ReconnectAuthorityCommand", aliases = "ra", visible = false)
	String RECONNECTAUTHORITY = "reconnectAuthority";
	@RemoteCommand(impl = "com.ixlatra.service.command.ResetAuthorityCommand", visible = false)
	String RESET_AUTHORITY = "resetAuthority";
	@RemoteCommand(impl = "com.ixlatra.service.command.RestartCommand", visible = true)
	@CommandDescription("Restart the backup service.")
	String RESTART = "restart";
	@RemoteCommand(impl = "com.ixlatra.service.command.ResumeSystemCommand", aliases = { "resume" }, visible = true)
	@CommandDescription("Enable the backup service.")
	String RESUME_SYSTEM = "resume.system";
	@RemoteCommand(impl = "com.ixlatra.service.command.SafetyConnectCheckCommand", visible = false)
	String SAFETY_CONNECT_CHECK = "safetyConnectCheck";
	@RemoteCommand(impl = "com.ixlatra.service.command.SendLogCommand", visible = false)
	@CommandUsage("send.log [logName]")
	@CommandDescription("Send log files to the server.")
	String SEND_LOG = "send.log";
	/**
	 * With the aliases stop and exit, the three names shutdown, stop and exit all reach the same
	 * implementation.
	 */
	@RemoteCommand(impl = "com.ixlatra.service.command.ShutdownCommand", aliases = { "stop", "exit" }, visible = true)
	@CommandDescription("Shutdown the service.")
	String SHUTDOWN = "shutdown";
	/**
	 * The description covers only the reset form, while the usage also allows a minutes value.
	 */
	@RemoteCommand(impl = "com.ixlatra.service.command.SleepCommand", visible = false)
	@CommandUsage("sleep [reset] [minutes]")
	@CommandDescription("Reset system sleep tracking.")
	String SLEEP = "sleep";
	@RemoteCommand(impl = "com.ixlatra.service.command.StartConnectionDiscoveryCommand", visible = false)
	String START_CONNECTION_DISCOVERY = "startConnectionDiscovery";
	/**
	 * The usage offers four modes: app, stats, login and command.
	 */
	@RemoteCommand(impl = "com.ixlatra.service.command.TrayCommand", visible = false)
	@CommandUsage("tray [app|stats|login|command]")
	@CommandDescription("Used to test mac and win tray communication with CPS.")
	String TRAY = "tray";
}
