package com.ixlatra.common.command;

import com.ixlatra.common.command.annotation.Command;
import com.ixlatra.common.command.annotation.CommandDescription;
import com.ixlatra.common.command.annotation.CommandUsage;

public interface CommonCommand {
	// SPECIAL INTERNAL COMMANDS
	@Command(cls = BackupClearFileManfiestCommand.class, visible = false)
	@CommandUsage("backup.clearFileManifest <target=true|false> <sourceGuid> <targetGuid>")
	String BACKUP_CLEAR_FILE_MANIFEST = "backup.clearFileManifest";
	/**
	 * Destructive: the description warns that backed-up data for the target is lost.
	 */
	@Command(cls = BackupClearManifestCommand.class, visible = false)
	@CommandUsage("backup.clearManifest <target=true|false> <sourceGuid> <targetGuid>")
	@CommandDescription("Clear the manifest for the given TARGET computer (DATA WILL BE LOST!!).")
	String BACKUP_CLEAR_MANIFEST = "backup.clearManifest";
	@Command(cls = BackupCloseManifestCommand.class, visible = false)
	@CommandUsage("backup.closeManifest <target=true|false> <sourceGuid> <targetGuid>")
	@CommandDescription("Close the backup manifest files.")
	String BACKUP_CLOSE_MANIFEST = "backup.closeManifest";
	/**
	 * Both trailing flags default to false when omitted.
	 */
	@Command(cls = BackupDiagnoseBlockManifestCommand.class, visible = false)
	@CommandUsage("backup.diagnoseBlockManifest <target=true|false> <sourceGuid> <targetGuid> [verifyChecksums=false] [dumpToCSV=false]")
	String BACKUP_DIAGNOSE_BLOCK_MANIFEST = "backup.diagnoseBlockManifest";
	@Command(cls = BackupDisconnectCommand.class, visible = false)
	@CommandUsage("backup.disconnect <target=true|false> <sourceGuid> <targetGuid>")
	String BACKUP_DISCONNECT = "backup.disconnect";
	@Command(cls = BackupEntityCheckCommand.class, visible = false)
	String BACKUP_ENTITY_CHECK = "backup.entityCheck";
	/**
	 * Each optional flag defaults to false; only the three leading arguments are required.
	 */
	@Command(cls = BackupMaintCommand.class, visible = false)
	@CommandUsage("backup.maint <target=true|false> <sourceGuid> <targetGuid> [verifySourceLength=false] [verifyRestore=false] [required=false] [resetReduceState=false]")
	@CommandDescription("Verify a given backup source computer.")
	String BACKUP_MAINT = "backup.maint";
	/**
	 * Takes no arguments; pairs with backup.maint.stop.
	 */
	@Command(cls = BackupMaintStartCommand.class, visible = false)
	@CommandDescription("Start the verify manager.")
	String BACKUP_MAINT_START = "backup.maint.start";
	@Command(cls = BackupMaintStopCommand.class, visible = false)
	@CommandDescription("Stop the verify manager.")
	String BACKUP_MAINT_STOP = "backup.maint.stop";
	@Command(cls = BackupNotReadyCommand.class, visible = false)
	@CommandUsage("backup.notReady <target=true|false> <sourceGuid> <targetGuid>")
	String BACKUP_NOT_READY = "backup.notReady";
	/**
	 * Unlike most backup.* commands, this one takes no target flag, only the two guids.
	 */
	@Command(cls = BackupOutOfSpaceCommand.class, visible = false)
	@CommandUsage("backup.outOfSpace <sourceGuid> <targetGuid>")
	String BACKUP_OUT_OF_SPACE = "backup.outOfSpace";
	@Command(cls = BackupPruneFileHistoriesCommand.class, visible = false)
	@CommandUsage("backup.pruneFileHistories <sourceGuid> <targetGuid>")
	String BACKUP_PRUNE_FILE_HISTORIES = "backup.pruneFileHistories";
	@Command(cls = BackupReadyCommand.class, visible = false)
	@CommandUsage("backup.ready <target=true|false> <sourceGuid> <targetGuid>")
	String BACKUP_READY = "backup.ready";
	@Command(cls = BackupRepairFileManifestCommand.class, visible = false)
	@CommandUsage("backup.repairFileManifest <target=true|false> <sourceGuid> <targetGuid>")
	String BACKUP_REPAIR_FILE_MANIFEST = "backup.repairFileManifest";
	@Command(cls = BackupResetPropsCommand.class, visible = false)
	@CommandUsage("backup.resetProps <target=true|false> <sourceGuid> <targetGuid>")
	String BACKUP_RESET_PROPS = "backup.resetProps";
	@Command(cls = BackupResetWorkQueuesCommand.class, visible = false)
	@CommandDescription("Reset the backup work queues.")
	String BACKUP_RESET_WORK_QUEUES = "backup.resetWorkQueues";
	/**
	 * Passing deep=true asks for the fuller check; the default is false.
	 */
	@Command(cls = BackupVerifyBlockManifestCommand.class, visible = false)
	@CommandUsage("backup.verifyBlockManifest <target=true|false> <sourceGuid> <targetGuid> [deep=false]")
	String BACKUP_VERIFY_BLOCK_MANIFEST = "backup.verifyBlockManifest";

	// PUBLIC COMMANDS
	@Command(cls = DisconnectCommand.class, visible = true)
	@CommandUsage("disconnect [guid]")
	@CommandDescription("Disconnect all or the given computer.")
	String DISCONNECT = "disconnect";
	/**
	 * In DumpCommand, "all" covers threads, disks, ifconfig, memory, peer and backup. Manifest and
	 * netstat run only when named.
	 */
	@Command(cls = DumpCommand.class, visible = true)
	@CommandUsage("dump [all | app | env | backup | manifest | memory | netstat | ifconfig | peer | threads | vss | disk | files]")
	@CommandDescription("Dump important system information to the logs to help support.")
	String DUMP = "dump";
	@Command(cls = GarbageCollectCommand.class, visible = false)
	@CommandDescription("Run the system garbage collector.")
	String GARBAGE_COLLECT = "gc";
	@Command(cls = HelpCommand.class, visible = true)
	@CommandDescription("Show a list of available commands.")
	String HELP = "help";
	@Command(cls = LogCommand.class, visible = true)
	@CommandUsage("log [category] [level]")
	@CommandDescription("Control logging levels.")
	String LOG = "log";
	@Command(cls = PropertyRemoveCommand.class, visible = false)
	@CommandUsage("prop.remove <name>")
	@CommandDescription("Remove system property.")
	String PROPERTY_REMOVE = "prop.remove";
	@Command(cls = PropertySetCommand.class, visible = false)
	@CommandUsage("prop.set <name> <value>")
	@CommandDescription("Set system property.")
	String PROPERTY_SET = "prop.set";
	@Command(cls = PropertyShowCommand.class, visible = false)
	@CommandUsage("prop.show [all] [filter]")
	@CommandDescription("Show system properties.")
	String PROPERTY_SHOW = "prop.show";
	@Command(cls = ReconnectCommand.class, visible = true)
	@CommandUsage("reconnect [guid]")
	@CommandDescription("Reconnect all or the given computer.")
	String RECONNECT = "reconnect";
	@Command(cls = ResetConnectAttemptsCommand.class, visible = false)
	@CommandDescription("Reset the connection attempts for all peers.")
	String RESET_CONNECT_ATTEMPTS = "resetConnectAttempts";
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
	@Command(cls = TimeCommand.class, visible = false)
	@CommandUsage("time <date> <time> | now - set the assumed date/time.")
	String TIME = "time";
	@Command(cls = VersionCommand.class, visible = true)
	@CommandUsage("version [number]")
	@CommandDescription("Print the version date/time string given a long version number.")
	String VERSION = "version";
}
