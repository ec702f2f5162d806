/*
 * Runs maintenance commands given as one comma-separated string. runAll splits the string into
 * commands and each command into a name plus space-separated arguments, then calls run once per
 * command, in order. run checks the name case-insensitively against a chain of independent if
 * blocks that act on log levels, backup entities, alerts, peer connections, identity and the
 * service lifecycle. The dump and clean helpers take their sub-options from DumpParams and
 * CleanParams. Each command's exceptions are caught inside run, so a bad command does not stop the
 * ones after it, and order matters, as in "clean all,exit".
 */
package com.ixlatra.service;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.upgrade.UpgradeFaker;
import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.BackupEntityV1;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupServerV1;
import com.renrilin.backup.BackupClientV1;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtility;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.net.Network;
import com.renrilin.os.win.process.ProcessUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceCommand {

	private static final Logger log = Logger.getLogger(ServiceCommand.class.getName());

	private final CPService app;

	public ServiceCommand(CPService app) {
		this.app = app;
	}

	/**
	 * A null or empty string does nothing.
	 */
	public void runAll(String flat) {
		try {
			if (!LangUtils.hasValue(flat)) {
				return;
			}
			final boolean dev = SystemProperties.isDevEnvSpecified();

			// The Java literals here are one and two backslashes. In a dev environment a lone
			// backslash becomes "exit" and a double backslash becomes "clean all,exit".
			if (dev) {
				if (LangUtils.equals(flat, "\\")) {
					flat = "exit";
				} else if (LangUtils.equals(flat, "\\\\")) {
					flat = "clean all,exit";
				}
			}

			// Example: "log FINE,dump threads" yields "log FINE" and "dump threads".
			String[] commands = LangUtils.split(flat, ',');
			for (String cmd : commands) {
				final String[] allArgs = LangUtils.split(cmd, ' ');
				String[] args = new String[0];
				// Only with two or more tokens is cmd replaced by the first token. Example: "dump
				// threads" gives cmd "dump" and args ["threads"], while a single token keeps cmd
				// as it is, untrimmed, with no args.
				if (allArgs.length > 1) {
					cmd = allArgs[0];
					args = new String[allArgs.length - 1]; // chop the first one
					for (int j = 0; j < args.length; j++) {
						args[j] = allArgs[j + 1];
					}
				}
				// run logs an Exception from one command itself, so the loop continues with the
				// next command.
				run(cmd, args);
			}
		} catch (Throwable e) {
			// Catches Throwable so nothing escapes to the caller, including Errors that run does
			// not catch.
			log.log(Level.SEVERE, "Exception running service commands! flat=" + flat + ", " + e, e);
		}
	}

	private void run(String cmd, String[] args) {
		if (!LangUtils.hasValue(cmd)) {
			return;
		}
		if (args == null) {
			args = new String[] {};
		}

		try {

			// Trimming lets "clean, exit" match "exit" despite the space left by the comma split.
			cmd = cmd.trim();
			log.info("RUN COMMAND: " + cmd + (args.length > 0 ? ", args=" + Arrays.toString(args) : ""));

			// With one argument, "log FINE" sets the root logger. With two, "log com.foo FINE"
			// sets the named logger. An unknown level name makes Level.parse throw, which the
			// outer catch logs.
			if (cmd.equalsIgnoreCase("log") && args.length >= 1) {
				Level l = Level.OFF;
				Logger logger = Logger.getLogger("");
				if (args.length == 1) {
					l = Level.parse(args[0].trim().toUpperCase());
				} else if (args.length >= 2) {
					logger = Logger.getLogger(args[0].trim());
					l = Level.parse(args[1].trim().toUpperCase());
				}
				// The level is changed and recorded on the root logger only when it differs from
				// the current one.
				if (logger != null && (logger.getLevel() == null || !logger.getLevel().equals(l))) {
					logger.setLevel(l);
					Logger.getLogger("").config("log." + logger.getName() + ".level=" + l.toString());
				}
			}

			// Sets the BackupStats and ScanStats loggers to FINER, or to the level named by a
			// single argument.
			if (cmd.equalsIgnoreCase("show.stats")) {
				// Show backup and scan stats
				Level l = Level.FINER;
				if (args.length == 1) {
					l = Level.parse(args[0].trim().toUpperCase());
				}

				Logger logger = Logger.getLogger(BackupStats.class.getName());
				logger.setLevel(l);
				Logger.getLogger("").config("log." + logger.getName() + ".level=" + l.toString());

				logger = Logger.getLogger(ScanStats.class.getName());
				logger.setLevel(l);
				Logger.getLogger("").config("log." + logger.getName() + ".level=" + l.toString());

			}

			// Without an argument clean receives null, which it treats as "app".
			if (cmd.equalsIgnoreCase("clean")) {
				if (args.length > 0) {
					clean(args[0]);
				} else {
					clean(null);
				}
			}

			if (cmd.equalsIgnoreCase("dump")) {
				dump(args);
			}
			if (cmd.equalsIgnoreCase("dump.all")) {
				dump("all");
			}

			// Usage: diagnose.blockManifest <target> <guid> [verifyChecksums] [dumpToCSV]. A
			// target of true looks up a backup client, and anything else looks up a backup source.
			// Boolean.parseBoolean turns any text other than "true" into false, and a non-numeric
			// guid throws NumberFormatException into the outer catch.
			if (cmd.equalsIgnoreCase("diagnose.blockManifest") && args.length >= 2) {
				final boolean target = Boolean.parseBoolean(args[0]);
				final long guid = Long.parseLong(args[1]);
				final BackupController bc = this.app.getBackupController();
				final IBackupEntity be = target ? bc.getBackupClientV1(guid) : bc.getBackupSource(guid);
				if (be != null) {
					boolean verifyChecksums = false;
					boolean dumpToCSV = false;
					if (args.length > 2) {
						verifyChecksums = Boolean.parseBoolean(args[2]);
						if (args.length > 3) {
							dumpToCSV = Boolean.parseBoolean(args[3]);
						}
					}
					log.info("Diagnose BMF command: verifyChecksums=" + verifyChecksums + ", dumpToCSV=" + dumpToCSV + ", " + be);
					be.diagnoseBlockManifest(verifyChecksums, dumpToCSV);
				} else {
					log.info("IBackupEntity NOT FOUND running diagnose.blockManifest service command! target=" + target + ", guid=" + guid);
				}
			}

			// Same lookup as above, but it requires exactly two arguments and never verifies
			// checksums.
			if (cmd.equalsIgnoreCase("verify.blockManifest") && args.length == 2) {
				final boolean target = Boolean.parseBoolean(args[0]);
				final long guid = Long.parseLong(args[1]);
				final BackupController bc = this.app.getBackupController();
				final IBackupEntity be = target ? bc.getBackupClientV1(guid) : bc.getBackupSource(guid);
				if (be != null) {
					be.verifyBlockManifest(false);
				} else {
					log.info("IBackupEntity NOT FOUND running verify.blockManifest service command! target=" + target + ", guid=" + guid);
				}
			}

			if (cmd.equalsIgnoreCase("backup.resetProps") && args.length == 2) {
				final boolean target = Boolean.parseBoolean(args[0]);
				final long guid = Long.parseLong(args[1]);
				final BackupController bc = this.app.getBackupController();
				final IBackupEntity be = target ? bc.getBackupClientV1(guid) : bc.getBackupSource(guid);
				if (be != null) {
					// The two timestamps are read before reset and written back after it, so they
					// survive while every other property is reset. They are stored before the
					// backup stats are recreated.
					final BackupArchiveProperties props = ((BackupEntityV1) be).getManifestMgr().getProperties();
					long lastBackupTimestamp = props.getLastBackupTimestamp();
					long lastCompletedCheckTimestamp = props.getLastCompletedCheckTimestamp();
					props.reset();
					props.setLastBackupTimestamp(lastBackupTimestamp);
					props.setLastCompletedCheckTimestamp(lastCompletedCheckTimestamp);
					props.store();
					((BackupEntityV1) be).getManifestMgr().createBackupStats();
				} else {
					log.info("IBackupEntity NOT FOUND running backup.resetState service command! target=" + target + ", guid=" + guid);
				}
			}

			if (cmd.equalsIgnoreCase("pruneFileHistories") && args.length == 1) {
				final long guid = Long.parseLong(args[0]);
				final BackupController bc = this.app.getBackupController();
				final BackupServerV1 bs = bc.getBackupSource(guid);
				if (bs != null) {
					bs.pruneFileHistories();
				} else {
					log.info("BackupServerV1 NOT FOUND running pruneFileHistories service command! guid=" + guid);
				}
			}

			// The first argument sets checkForDeletes, for example "backup.scan true".
			if (cmd.equalsIgnoreCase("backup.scan")) {
				boolean checkForDeletes = false;
				boolean scanNow = true;
				if (args.length >= 1) {
					checkForDeletes = Boolean.valueOf(args[0]);
					if (args.length >= 2) {
						scanNow = Boolean.valueOf(args[1]);
					}
				}
				this.app.getBackupController().getBackupSetsManager().rescan(false, checkForDeletes);
			}

			if (cmd.equalsIgnoreCase("backup.flushPending")) {
				this.app.getBackupController().getBackupSetsManager().flushScheduledFiles(0L);
			}

			if (cmd.equalsIgnoreCase("backup.entityCheck")) {
				this.app.getBackupController().performBackupEntityCheck();
			}

			// The code argument must exactly match a BackupNotReadyCode constant name, since
			// valueOf is case-sensitive.
			if ((cmd.equalsIgnoreCase("backup.ready") || cmd.equalsIgnoreCase("backup.notReady")) && args.length == 2) {
				final boolean ready = cmd.equalsIgnoreCase("backup.ready");
				final long guid = Long.parseLong(args[0]);
				final BackupNotReadyCode code = BackupNotReadyCode.valueOf(args[1]);
				final BackupServerV1 backupSource = this.app.getBackupController().getBackupSource(guid);
				if (backupSource != null) {
					if (ready) {
						backupSource.backupReady(code);
					} else {
						backupSource.backupNotReady(code);
					}
				} else {
					log.info("BackupServerV1 NOT FOUND running backup.ready/notRead service command! guid=" + guid);
				}

			}

			if (cmd.equalsIgnoreCase("backup.validate") && args.length == 1) {
				final long guid = Long.parseLong(args[0]);
				final BackupClientV1 target = this.app.getBackupController().getBackupClientV1(guid);
				if (target != null) {
					target.validateManifest();
				}
			}

			// A second argument is read into includeBMF.
			if (cmd.equalsIgnoreCase("backup.replace")) {
				if (args.length >= 1) {
					final long guid = Long.parseLong(args[0]);
					boolean includeBMF = false;
					if (args.length == 2) {
						includeBMF = Boolean.parseBoolean(args[1]);
					}
					final BackupClientV1 target = this.app.getBackupController().getBackupClientV1(guid);
					if (target != null) {
						target.replaceManifest();
					}
				} else {
					log.info("ServiceCommand usage: backup.replace <guid> [inc. bmf true|false]");
				}
			}

			if (cmd.equalsIgnoreCase("backup.maint.start")) {
				this.app.getBackupController().getMaintenanceManager().start();
			}

			if (cmd.equalsIgnoreCase("backup.maint.stop")) {
				this.app.getBackupController().getMaintenanceManager().stop();
			}

			// Usage: backup.maint <isTarget> <guid> [verifySourceLength] [resetReduceState]. The
			// target path runs maintainArchive only on a connected client. The source path may
			// update archive properties, then queues a user-requested maintenance job tagged with
			// this computer's guid.
			if (cmd.equalsIgnoreCase("backup.maint") && args.length >= 2) {
				final boolean isTarget = Boolean.parseBoolean(args[0]);
				final long guid = Long.parseLong(args[1]);
				final BackupController bc = this.app.getBackupController();
				if (isTarget) {
					final BackupClientV1 target = bc.getBackupClientV1(guid);
					if (target != null) {
						if (target.isConnected()) {
							target.maintainArchive(true);
						} else {
							log.warning("BackupClientV1 NOT CONNECTED running backup.maint for guid=" + guid);
						}
					}
				} else {
					final BackupServerV1 source = bc.getBackupSource(guid);
					if (source != null) {
						try {

							if (args.length >= 3) {
								boolean verifySourceLength = Boolean.parseBoolean(args[2]);
								if (verifySourceLength) {
									log.info("backup.maintSetting verifySourceLength to true for guid=" + guid);
									final BackupArchiveProperties props = source.getManifestMgr().getProperties();
									props.setVerifySourceLength(true).store();
								}

								// resetReduceState is read only when exactly four arguments are
								// given.
								if (args.length == 4) {
									boolean resetReduceState = Boolean.parseBoolean(args[3]);
									if (resetReduceState) {
										// Maintenance is stopped and given a second to wind down
										// before the reduce state is set to OFF.
										bc.getMaintenanceManager().stop();
										Thread.sleep(1000);
										log.info("backup.maintResetting reducestate for guid=" + guid);
										final BackupArchiveProperties props = source.getManifestMgr().getProperties();
										props.setReduceState(BackupArchiveProperties.ReduceState.OFF).store();
									}
								}

							}
							bc.getMaintenanceManager().addUserRequestedMaintJob(guid, bc.getSelf().getGuid(), true);
						} catch (Exception e) {
							final DebugException d = new DebugException("Exception running maint " + e + ", " + source, e);
							log.log(Level.WARNING, d.getMessage(), d);
						}
					}
				}
			}
			if (cmd.equalsIgnoreCase("backup.status")) {
				if (args.length > 0) {
					// The argument is upper-cased so "idle" matches a constant such as IDLE.
					// backupStatusSent is cleared so the new status counts as unsent.
					String newStatusValue = args[0].toUpperCase();
					try {
						CPRule.BackupStatus newStatus = CPRule.BackupStatus.valueOf(newStatusValue);
						this.app.getConfig().serviceBackup.backupStatus.set(newStatus);
						this.app.getConfig().serviceBackup.backupStatusSent.setValue(false);
					} catch (IllegalArgumentException e) {
						log.log(Level.WARNING, "Unknown BackupStatus: " + newStatusValue);
					}
				}
				// Runs whether or not a status was given or parsed.
				this.app.getBackupController().resetBackupStatusCheck();
			}

			if (cmd.equalsIgnoreCase("backup.clearManifest") && args.length == 1) {
				final long guid = Long.parseLong(args[0]);
				final BackupClientV1 backupTarget = this.app.getBackupController().getBackupClientV1(guid);
				if (backupTarget != null) {
					backupTarget.clearManifest();
				} else {
					log.info("BackupClientV1 NOT FOUND running backup.clearManifest service command! guid=" + guid);
				}
			}

			// With only a guid, the source's out-of-space state is set to null. With a reason, a
			// new OutOfSpaceStats is built from that reason with its allotted value set to 10.
			if (cmd.equalsIgnoreCase("backup.outOfSpace") && args.length >= 1) {
				final long guid = Long.parseLong(args[0]);
				final BackupServerV1 backupSource = this.app.getBackupController().getBackupSource(guid);
				if (backupSource != null) {
					OutOfSpaceStats oos = null;
					if (args.length >= 2) {
						final String reason = args[1];
						oos = new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.valueOf(reason));
						oos.setAllotted(10L);
					}
					backupSource.setOutOfSpace(oos);
				} else {
					log.info("BackupServerV1 NOT FOUND running backup.outOfSpace service command! guid=" + guid);
				}
			}

			if (cmd.equalsIgnoreCase("force.idle")) {
				this.app.getBackupController().forceIdle();
			}

			if (cmd.equalsIgnoreCase("auto.idle")) {
				this.app.getBackupController().autoIdle();
			}

			// With one argument that log file is sent. Otherwise a full dump is logged first and
			// "service.log.0" is sent.
			if (cmd.equalsIgnoreCase("send.log")) {
				String logName = "service.log.0";
				if (args.length == 1) {
					logName = args[0];
				} else {
					run("dump", new String[] { "all" });
				}
				this.app.sendLogCopy(logName);
			}

			// One argument is the message, two are title and message, and three or more are guid,
			// title and message, with any extras ignored. The default guid is the current time in
			// milliseconds. The model is saved before observers are notified.
			if (cmd.equalsIgnoreCase("alert.add")) {
				String guid = "" + System.currentTimeMillis();
				String title = "Alert";
				String message = "";
				if (args.length > 0) {
					if (args.length > 2) {
						guid = args[0];
						title = args[1];
						message = args[2];
					} else if (args.length == 2) {
						title = args[0];
						message = args[1];
					} else {
						message = args[0];
					}
				}
				final CustomAlert ca = new CustomAlert(guid, title, message, Long.MAX_VALUE);
				this.app.getModel().getAlerts().add(ca);
				this.app.getModel().save();
				this.app.getModel().getAlerts().notifyObservers();
			}

			// No argument or "all" clears every alert. Otherwise the key is the CustomAlert class
			// name, a "|" and the argument, for example
			// "com.ixlatra.common.alert.CustomAlert|123".
			if (cmd.equalsIgnoreCase("alert.remove")) {
				if (args.length > 0) {
					if ("all".equalsIgnoreCase(args[0])) {
						this.app.getModel().getAlerts().clear();
						this.app.getModel().save();
					} else {
						String guid = CustomAlert.class.getName() + "|" + args[0];
						this.app.getModel().getAlerts().remove(guid);
						this.app.getModel().save();
					}
				} else {
					this.app.getModel().getAlerts().clear();
					this.app.getModel().save();
				}
				this.app.getModel().getAlerts().notifyObservers();
			}

			if (cmd.equalsIgnoreCase("pause.system") || cmd.equalsIgnoreCase("pause")) {
				// The default pause is one hour (3,600,000 ms). A single numeric argument gives
				// minutes, so 15 gives 900,000 ms. Casting to long before multiplying keeps large
				// minute counts from overflowing int. A non-numeric argument logs a warning and
				// keeps one hour, and two or more arguments are ignored.
				long durationInMillis = 60L * 60L * 1000L;

				if (args.length > 0) {
					if (args.length == 1) {
						try {
							int minutes = Integer.parseInt(args[0]);
							durationInMillis = (long) minutes * 60L * 1000L;
						} catch (NumberFormatException e) {
							log.log(Level.WARNING, "Unable to pause system via command. " + e.getMessage(), e);
						}
					}

				}
				this.app.getBackupController().pause(durationInMillis);
			}
			if (cmd.equalsIgnoreCase("resume.system") || cmd.equalsIgnoreCase("resume")) {
				this.app.getBackupController().resume();
			}

			if (cmd.equalsIgnoreCase("disconnect") && args.length == 1) {
				final long guid = Long.parseLong(args[0]);
				this.app.getPeer().disconnect(guid);
			}

			if (cmd.equalsIgnoreCase("reconnect") && args.length == 1) {
				final long guid = Long.parseLong(args[0]);
				// The half-second delay comes between the disconnect and the connect.
				this.app.getPeer().disconnect(guid);
				ThreadUtils.delay(500);
				this.app.getPeer().connect(guid);
			}

			if (cmd.equalsIgnoreCase("reauthorize")) {
				this.app.getPeer().sendAuthorize();
			}

			if (cmd.equalsIgnoreCase("fake.upgrade")) {
				new UpgradeFaker(this.app).run();

			}

			if (cmd.equalsIgnoreCase("select")) {
				// Selector logging is raised to FINER before the wakeup so that this selection
				// pass is logged in detail.
				Logger.getLogger("com.renrilin.backup.BackupSelector").setLevel(Level.FINER);
				this.app.getBackupController().wakeupSelector(WakeupCode.ServiceCommand);
			}

			if (cmd.equalsIgnoreCase("deauthorize")) {
				this.app.deauthorize();
			}

			if (cmd.equalsIgnoreCase("gc")) {
				SystemProperties.gc("ServiceCommand", Level.INFO);
			}

			// Deauthorizes and wipes all local state before setting up a new identity. The new
			// guid is the parsed argument, or null when it is absent or not a number.
			if (cmd.equalsIgnoreCase("guid")) {
				this.app.deauthorize();
				clean("all");

				long oldGuid = this.app.getMyComputer().getGuid();
				Long newGuid = null;
				if (args.length > 0) {
					try {
						newGuid = Long.parseLong(args[0]);
					} catch (NumberFormatException e) {
						log.log(Level.WARNING, "Unable to parse guid param, must be a long. guid=" + args[0] + ", e=" + e.getMessage(), e);
					}
				}
				this.app.setupNewIdentity(newGuid);
				newGuid = this.app.getMyComputer().getGuid();
				log.info("Duplicate GUID. Get a new GUID and reattempt CPC login. oldGuid=" + oldGuid + ", newGuid=" + newGuid);
			}

			if (cmd.equalsIgnoreCase("restart")) {
				log.info("Restarting via service command");
				this.app.restart();
			}

			// In a list such as "clean all,exit", the earlier commands have finished before the
			// service stops.
			if (cmd.equalsIgnoreCase("stop") || cmd.equalsIgnoreCase("exit")) {
				log.info("Exiting via service command");
				CPService.stop();
			}

		} catch (Exception e) {
			// Catches failures such as bad numbers or unknown enum names so that runAll moves on
			// to the next command.
			log.log(Level.WARNING, "Exception running service command=" + cmd + ", " + e, e);
		}

	}

	/**
	 * An empty argument list means "all". "all" covers app, peer, backup, threads and memory, but
	 * netstat and manifest run only when named.
	 */
	private void dump(String... args) {
		final String param = (args.length > 0 ? args[0] : DumpParams.ALL);

		final boolean all = DumpParams.ALL.equalsIgnoreCase(param);

		if (param.equalsIgnoreCase(DumpParams.APP) || all) {
			log.config("CPService.version=" + CPVersion.asString());
			this.app.getConfig().log();
			this.app.getModel().log();
		}

		if (param.equalsIgnoreCase(DumpParams.PEER) || all) {
			this.app.getPeer().log();
		}

		if (param.equalsIgnoreCase(DumpParams.BACKUP) || all) {
			this.app.getBackupController().log();
		}

		if (param.equalsIgnoreCase(DumpParams.THREADS) || all) {
			ThreadUtils.logThreadsAndStackTraces();
		}

		if (param.equalsIgnoreCase(DumpParams.MEMORY) || all) {
			SystemProperties.logMemory("ServiceCommand", Level.INFO);
		}

		// Only an explicit "netstat" runs this, and the PID is shown only on Windows.
		if (param.equalsIgnoreCase(DumpParams.NETSTAT)) {
			final String netstat = Network.netstat();
			final long pid = ProcessUtil.getProcessID();
			final boolean win = SystemProperties.isOs(Os.Windows);
			log.info("== NETSTAT " + (win ? "(PID=" + pid + ")" : "") + "==\n" + netstat);
		}

		// args[0] is "manifest" itself, so "dump manifest <target> <guid> [includeFileHistories]"
		// needs at least three entries.
		if (param.equalsIgnoreCase("manifest") && args.length >= 3) {
			final boolean target = Boolean.parseBoolean(args[1]);
			final long guid = Long.parseLong(args[2]);
			boolean includeFileHistories = false;
			if (args.length > 3) {
				includeFileHistories = Boolean.parseBoolean(args[3]);
			}
			final BackupController bc = this.app.getBackupController();
			final IBackupEntity be = target ? bc.getBackupClientV1(guid) : bc.getBackupSource(guid);
			if (be != null) {
				be.dumpManifest(System.currentTimeMillis(), includeFileHistories, false); // file names stay encrypted
			} else {
				log.info("IBackupEntity NOT FOUND running dump.manifestDetails service command! target=" + target + ", guid=" + guid);
			}
		}
	}

	/**
	 * A null or empty param becomes "app". "all" implies app, app implies logs, and backup files
	 * are removed only for an exact "backup", so "clean all" keeps the manifest and cache. An
	 * unrecognised param deletes nothing.
	 */
	private void clean(String param) {
		final ServiceConfig config = this.app.getConfig();

		if (!LangUtils.hasValue(param)) {
			param = CleanParams.APP;
		}

		final boolean backup = CleanParams.BACKUP.equalsIgnoreCase(param);
		final boolean all = CleanParams.ALL.equalsIgnoreCase(param);
		final boolean lApp = CleanParams.APP.equalsIgnoreCase(param) || all;
		final boolean logs = CleanParams.LOGS.equalsIgnoreCase(param) || all || lApp;

		if (all) {
			// identity file
			final String idFile = this.app.getConfig().servicePeer.identityFile.getValue();
			// Clears the stored unique computer id.
			this.app.getComputerUniqueId().clean(true);
		}

		if (all) {
			// security key files
			deleteFile(CpsFolders.getSecurityKeysFile());
		}

		if (lApp) {
			// model file
			deleteFile(CpsFolders.getModelFile());
		}

		if (lApp) {
			// file copier files
			deleteFile(CpsFolders.getFileCopierFile());
		}
		if (lApp) {
			// config xml file
			deleteFile(config.getConfigXmlFile());
		}

		if (lApp) {
			this.app.configureStartMenu(false);
		}

		if (logs) {
			// log files
			final String filename = config.serviceLog.getPattern();
			// Scans the folder that holds the log pattern for names containing ".log" after the
			// first character. "service.log.0" matches, while ".log" alone does not.
			final File[] files = new File(filename).getParentFile().listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					return name.indexOf(".log") > 0;
				}

			});
			// listFiles returns null when the folder cannot be listed, so nothing is deleted then.
			if (files != null) {
				for (File file : files) {
					deleteFile(file);
				}
			}
		}

		if (backup) {
			// manifest
			deleteFile(config.serviceBackup.backup.manifestPath.getValue());
		}

		if (backup) {
			// cache
			deleteFile(config.serviceBackup.backup.cachePath.getValue());
		}
	}

	/**
	 * A null or empty path is skipped without a log entry.
	 */
	private void deleteFile(String filename) {
		if (LangUtils.hasValue(filename)) {
			deleteFile(new File(filename));
		}
	}

	/**
	 * Reports the outcome to both the logger and standard output. A false return and an exception
	 * both report FAILED.
	 */
	private void deleteFile(File file) {
		boolean deleted = false;
		try {
			deleted = FileUtility.deleteAll(file);
		} catch (Exception e) {
			log.log(Level.WARNING, "" + e.getMessage(), e);
		}

		if (deleted) {
			log.info("DELETED file=" + file);
			System.out.println("DELETED file=" + file);
		} else {
			log.warning("FAILED to delete file=" + file);
			System.out.println("FAILED to delete file=" + file);
		}
	}

	/**
	 * Matched case-insensitively in clean.
	 */
	public static interface CleanParams {
		public static final String ALL = "all";
		public static final String APP = "app";
		public static final String BACKUP = "backup";
		public static final String LOGS = "logs";
	}

	/**
	 * Matched case-insensitively in dump.
	 */
	public static interface DumpParams {
		public static final String ALL = "all";
		public static final String APP = "app";
		public static final String BACKUP = "backup";
		public static final String MANIFEST = "manifest";
		public static final String MEMORY = "memory";
		public static final String NETSTAT = "netstat";
		public static final String PEER = "peer";
		public static final String THREADS = "threads";
	}

}
