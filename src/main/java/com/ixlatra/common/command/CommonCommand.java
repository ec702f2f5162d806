/*
 * Declares the command names as string constants, each annotated with how it is bound and
 * described. Commands under @RemoteCommand name their implementation by a fully qualified
 * class-name string, while commands under @Command refer to their class by a class literal.
 * @CommandUsage gives the argument syntax: angle brackets mark required arguments, and square
 * brackets mark optional ones, with their defaults written in. Most backup.* commands take a
 * target flag followed by a source and a target guid, and all of them are marked visible = false.
 */
package com.ixlatra.common.command;

import com.ixlatra.common.command.annotation.Command;
import com.ixlatra.common.command.annotation.CommandDescription;
import com.ixlatra.common.command.annotation.CommandUsage;
import com.ixlatra.common.command.annotation.RemoteCommand;

/**
 * Fields declared in an interface are implicitly public static final, so callers read these as
 * compile-time constants such as CommonCommand.DUMP.
 */
public interface CommonCommand {
	// SPECIAL INTERNAL COMMANDS
	@RemoteCommand(impl = "com.ixlatra.common.command.BackupClearFileManfiestCommand", visible = false)
	@CommandUsage("backup.clearFileManifest <target=true|false> <sourceGuid> <targetGuid>")
	String BACKUP_CLEAR_FILE_MANIFEST = "backup.clearFileManifest";
	/**
	 * Destructive: the description warns that backed-up data for the target is lost.
	 */
	@RemoteCommand(impl = "com.ixlatra.common.command.BackupClearManifestCommand", visible = false)
	@CommandUsage("backup.clearManifest <target=true|false> <sourceGuid> <targetGuid>")
	@CommandDescription("Clear the manifest for the given TARGET computer (DATA WILL BE LOST!!).")
	String BACKUP_CLEAR_MANIFEST = "backup.clearManifest";
	/**
	 * Takes the same three arguments as backup.clearManifest, but its description does not warn of
	 * data loss.
	 */
	@RemoteCommand(impl = "com.ixlatra.common.command.BackupCloseManifestCommand", visible = false)
	@CommandUsage("backup.closeManifest <target=true|false> <sourceGuid> <targetGuid>")
	@CommandDescription("Close the backup manifest files.")
	String BACKUP_CLOSE_MANIFEST = "backup.closeManifest";
	/**
	 * Both trailing flags default to false when omitted.
	 */
	@RemoteCommand(impl = "com.ixlatra.common.command.BackupDiagnoseBlockManifestCommand", visible = false)
	@CommandUsage("backup.diagnoseBlockManifest <target=true|false> <sourceGuid> <targetGuid> [verifyChecksums=false] [dumpToCSV=false]")
	String BACKUP_DIAGNOSE_BLOCK_MANIFEST = "backup.diagnoseBlockManifest";
	/**
	 * Acts on one source and target pair, unlike the public "disconnect", which takes at most a
	 * single guid.
	 */
	@RemoteCommand(impl = "com.ixlatra.common.command.BackupDisconnectCommand", visible = false)
	@CommandUsage("backup.disconnect <target=true|false> <sourceGuid> <targetGuid>")
	String BACKUP_DISCONNECT = "backup.disconnect";
	/**
	 * Declares neither a usage nor a description, so no argument syntax is stated for it.
	 */
	@RemoteCommand(impl = "com.ixlatra.common.command.BackupEntityCheckCommand", visible = false)
	String BACKUP_ENTITY_CHECK = "backup.entityCheck";
	/**
	 * Each optional flag defaults to false; only the three leading arguments are required.
	 */
	@RemoteCommand(impl = "com.ixlatra.common.command.BackupMaintCommand", visible = false)
	@CommandUsage("backup.maint <target=true|false> <sourceGuid> <targetGuid> [verifySourceLength=false] [verifyRestore=false] [required=false] [resetReduceState=false]")
	@CommandDescription("Verify a given backup source computer.")
	String BACKUP_MAINT = "backup.maint";
	/**
	 * Takes no arguments; pairs with backup.maint.stop.
	 */
	@RemoteCommand(impl = "com.ixlatra.common.command.BackupMaintStartCommand", visible = false)
	@CommandDescription("Start the verify manager.")
	String BACKUP_MAINT_START = "backup.maint.start";
	/**
	 * Like backup.maint.start, it declares no usage and so takes no arguments.
	 */
	@RemoteCommand(impl = "com.ixlatra.common.command.BackupMaintStopCommand", visible = false)
	@CommandDescription("Stop the verify manager.")
	String BACKUP_MAINT_STOP = "backup.maint.stop";
	/**
	 * Has the same argument shape as its counterpart backup.ready.
	 */
	@RemoteCommand(impl = "com.ixlatra.common.command.BackupNotReadyCommand", visible = false)
	@CommandUsage("backup.notReady <target=true|false> <sourceGuid> <targetGuid>")
	String BACKUP_NOT_READY = "backup.notReady";
	/**
	 * Unlike most backup.* commands, this one takes no target flag, only the two guids.
	 */
	@RemoteCommand(impl = "com.ixlatra.common.command.BackupOutOfSpaceCommand", visible = false)
	@CommandUsage("backup.outOfSpace <sourceGuid> <targetGuid>")
	String BACKUP_OUT_OF_SPACE = "backup.outOfSpace";
	/**
	 * Takes no target flag, matching backup.outOfSpace rather than the three-argument form.
	 */
	@RemoteCommand(impl = "com.ixlatra.common.command.BackupPruneFileHistoriesCommand", visible = false)
	@CommandUsage("backup.pruneFileHistories <sourceGuid> <targetGuid>")
	String BACKUP_PRUNE_FILE_HISTORIES = "backup.pruneFileHistories";
	/**
	 * Counterpart of backup.notReady, with the same three required arguments.
	 */
	@RemoteCommand(impl = "com.ixlatra.common.command.BackupReadyCommand", visible = false)
	@CommandUsage("backup.ready <target=true|false> <sourceGuid> <targetGuid>")
	String BACKUP_READY = "backup.ready";
	/**
	 * Has the same argument shape as backup.clearFileManifest, which also declares no description.
	 */
	@RemoteCommand(impl = "com.ixlatra.common.command.BackupRepairFileManifestCommand", visible = false)
	@CommandUsage("backup.repairFileManifest <target=true|false> <sourceGuid> <targetGuid>")
	String BACKUP_REPAIR_FILE_MANIFEST = "backup.repairFileManifest";
	/**
	 * Requires the target flag and both guids.
	 */
	@RemoteCommand(impl = "com.ixlatra.common.command.BackupResetPropsCommand", visible = false)
	@CommandUsage("backup.resetProps <target=true|false> <sourceGuid> <targetGuid>")
	String BACKUP_RESET_PROPS = "backup.resetProps";
	/**
	 * No usage is declared, so it is invoked by name alone.
	 */
	@RemoteCommand(impl = "com.ixlatra.common.command.BackupResetWorkQueuesCommand", visible = false)
	@CommandDescription("Reset the backup work queues.")
	String BACKUP_RESET_WORK_QUEUES = "backup.resetWorkQueues";
	/**
	 * Passing deep=true asks for the fuller check; the default is false.
	 */
	@RemoteCommand(impl = "com.ixlatra.common.command.BackupVerifyBlockManifestCommand", visible = false)
	@CommandUsage("backup.verifyBlockManifest <target=true|false> <sourceGuid> <targetGuid> [deep=false]")
	String BACKUP_VERIFY_BLOCK_MANIFEST = "backup.verifyBlockManifest";

	// PUBLIC COMMANDS
	@RemoteCommand(impl = "com.ixlatra.common.command.DisconnectCommand", visible = true)
	@CommandUsage("disconnect [guid]")
	@CommandDescription("Disconnect all or the given computer.")
	String DISCONNECT = "disconnect";
	/**
	 * In DumpCommand, "all" covers threads, disks, ifconfig, memory, peer and backup. Manifest and
	 * netstat run only when named.
	 */
	@RemoteCommand(impl = "com.ixlatra.common.command.DumpCommand", visible = true)
	@CommandUsage("dump [all | app | env | backup | manifest | memory | netstat | ifconfig | peer | threads | vss | disk | files]")
	@CommandDescription("Dump important system information to the logs to help support.")
	String DUMP = "dump";
	/**
	 * The typed command is "gc", not the constant's name; it is bound by class literal instead of
	 * a class-name string.
	 */
	@Command(cls = GarbageCollectCommand.class, visible = false)
	@CommandDescription("Run the system garbage collector.")
	String GARBAGE_COLLECT = "gc";
	/**
	 * Takes no arguments.
	 */
	@Command(cls = HelpCommand.class, visible = true)
	@CommandDescription("Show a list of available commands.")
	String HELP = "help";
	/**
	 * Both the category and the level are optional.
	 */
	@Command(cls = LogCommand.class, visible = true)
	@CommandUsage("log [category] [level]")
	@CommandDescription("Control logging levels.")
	String LOG = "log";
	/**
	 * All three property commands are typed with the "prop." prefix even though their constants
	 * are named PROPERTY_*.
	 */
	@Command(cls = PropertyRemoveCommand.class, visible = false)
	@CommandUsage("prop.remove <name>")
	@CommandDescription("Remove system property.")
	String PROPERTY_REMOVE = "prop.remove";
	/**
	 * Both the name and the value are required.
	 */
	@Command(cls = PropertySetCommand.class, visible = false)
	@CommandUsage("prop.set <name> <value>")
	@CommandDescription("Set system property.")
	String PROPERTY_SET = "prop.set";
	/**
	 * Both "all" and the filter are optional.
	 */
	@Command(cls = PropertyShowCommand.class, visible = false)
	@CommandUsage("prop.show [all] [filter]")
	@CommandDescription("Show system properties.")
	String PROPERTY_SHOW = "prop.show";
	/**
	 * Counterpart of "disconnect", with the same optional guid.
	 */
	@RemoteCommand(impl = "com.ixlatra.common.command.ReconnectCommand", visible = true)
	@CommandUsage("reconnect [guid]")
	@CommandDescription("Reconnect all or the given computer.")
	String RECONNECT = "reconnect";
	/**
	 * Applies to all peers, so it declares no arguments.
	 */
	@RemoteCommand(impl = "com.ixlatra.common.command.ResetConnectAttemptsCommand", visible = false)
	@CommandDescription("Reset the connection attempts for all peers.")
	String RESET_CONNECT_ATTEMPTS = "resetConnectAttempts";
	/**
	 * Carries a usage but no description; the level is optional.
	 */
	@Command(cls = ShowStatsCommand.class, visible = false)
	@CommandUsage("show.stats [level]")
	String SHOW_STATS = "show.stats";
	/**
	 * "stop" and "exit" are accepted as other names for this command.
	 */
	@Command(cls = ShutdownCommand.class, aliases = { "stop", "exit" }, visible = true)
	@CommandDescription("Shutdown the service.")
	String SHUTDOWN = "shutdown";
	/**
	 * Carries no annotation, so it binds no command itself; "exit" is already an alias of
	 * shutdown.
	 */
	String EXIT = "exit";
	/**
	 * Takes either an explicit date and time, or "now".
	 */
	@RemoteCommand(impl = "com.ixlatra.common.command.TimeCommand", visible = false)
	@CommandUsage("time <date> <time> | now - set the assumed date/time.")
	String TIME = "time";
	/**
	 * The version number is optional.
	 */
	@Command(cls = VersionCommand.class, visible = true)
	@CommandUsage("version [number]")
	@CommandDescription("Print the version date/time string given a long version number.")
	String VERSION = "version";
}
