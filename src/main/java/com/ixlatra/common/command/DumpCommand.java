/*
 * Writes diagnostic information to the java.util.logging log, choosing sections by the first
 * argument, matched case-insensitively. Execute tests each section in a fixed order: threads,
 * disks, ifconfig, memory, peer, backup, manifest, netstat. Each test is an independent if, so
 * "all" or no argument runs the first six in that order. The peer and backup sections also require
 * the inherited app field to be non-null. Manifest reads further arguments and looks up an entity
 * through the inherited getBackupEntity, and nothing is written to the CommandResult.
 */
package com.ixlatra.common.command;

import com.ixlatra.common.util.CPFormatter;
import com.renrilin.backup.IBackupEntity;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.net.Network;
import com.renrilin.os.DiskSpace;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.os.win.process.ProcessUtil;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DumpCommand extends ACommonCommand {
	/**
	 * Section banners are logged at CONFIG while the disk, ifconfig and netstat output use INFO,
	 * so banners can be filtered out where a logger allows only INFO and above.
	 */
	private static final Logger log = Logger.getLogger(DumpCommand.class.getName());

	/**
	 * Accepted first arguments. APP, ENV, VSS and FILES have no branch in execute, so they dump
	 * nothing.
	 */
	public interface DumpParams {
		public static final String ALL = "all";
		public static final String APP = "app";
		public static final String ENV = "env";
		public static final String BACKUP = "backup";
		public static final String MANIFEST = "manifest";
		public static final String MEMORY = "memory";
		public static final String NETSTAT = "netstat";
		public static final String IFCONFIG = "ifconfig";
		public static final String PEER = "peer";
		public static final String THREADS = "threads";
		public static final String VSS = "vss";
		public static final String DISK = "disk";
		public static final String FILES = "files";
	}

	/**
	 * Only the manifest section reads arguments beyond the first.
	 */
	@Override
	public void execute(CommandResult result, String... args) throws Exception {
		// With no arguments, everything that "all" covers is dumped.
		final String param = args.length > 0 ? args[0] : DumpParams.ALL;
		// Because equalsIgnoreCase is used, "ALL" or "All" also select every section that all
		// covers.
		final boolean all = DumpParams.ALL.equalsIgnoreCase(param);

		// DUMP THREADS
		if (param.equalsIgnoreCase(DumpParams.THREADS) || all) {
			log.config("-------------- THREADS --------------");
			ThreadUtils.logThreadsAndStackTraces();
			log.config("-------------- END THREADS --------------");
		}

		// DUMP DISKS
		if (param.equalsIgnoreCase(DumpParams.DISK) || all) {
			// Each fixed volume adds one indented line with its root directory and its free and
			// total sizes formatted by CPFormatter; with no fixed volumes only the heading is
			// logged.
			final StringBuilder sb = new StringBuilder();
			final Collection<Volume> fixedRootFiles = RootPaths.getFixedRootFiles();
			for (Volume v : fixedRootFiles) {
				DiskSpace ds = DiskSpace.getDiskSpace(v.getRootDir());
				sb.append("   " + v.getRootDir())
						.append(" ")
						.append(CPFormatter.getFileSizeString(ds.getFreeSpace())).append(" Free, ")
						.append(CPFormatter.getFileSizeString(ds.getTotalSpace())).append(" Total")
						.append("\n");
			}
			log.info("== DISKS ==\n" + sb);
		}

		// DUMP IFCONFIG
		if (param.equalsIgnoreCase(DumpParams.IFCONFIG) || all) {
			final String ifconfig = Network.ifconfig();
			log.info("== IFCONFIG ==\n" + ifconfig);
		}

		// DUMP MEMORY
		if (param.equalsIgnoreCase(DumpParams.MEMORY) || all) {
			// Memory is logged under the label "ServiceCommand" at INFO.
			SystemProperties.logMemory("ServiceCommand", Level.INFO);
		}

		// DUMP PEER
		if ((param.equalsIgnoreCase(DumpParams.PEER) || all) && app != null) {
			// Reached only when app is non-null, since getPeer is called on it.
			log.config("-------------- PEER --------------");
			app.getPeer().log();
			log.config("-------------- END PEER --------------");
		}

		// DUMP BACKUP
		if ((param.equalsIgnoreCase(DumpParams.BACKUP) || all) && app != null) {
			log.config("-------------- BACKUP --------------");
			app.getBackup().log();
			log.config("-------------- END BACKUP --------------");
		}

		// DUMP MANIFEST
		if (param.equalsIgnoreCase(DumpParams.MANIFEST) && args.length >= 4) {
			// Manifest is outside "all" and needs at least four arguments, so "dump manifest true
			// 1" skips the section silently. A non-numeric guid makes parseLong throw
			// NumberFormatException out of execute.
			final boolean target = Boolean.parseBoolean(args[1]);
			final long sourceGuid = Long.parseLong(args[2]);
			final long targetGuid = Long.parseLong(args[3]);
			boolean includeFileHistories = false;
			boolean decryptFiles = false;
			// Optional fifth and sixth arguments default to false; anything other than "true", in
			// any case, also gives false.
			if (args.length > 4) {
				includeFileHistories = Boolean.parseBoolean(args[4]);
			}
			if (args.length > 5) {
				decryptFiles = Boolean.parseBoolean(args[5]);
			}
			// A null entity is logged with the parsed target and guids instead of being dumped.
			final IBackupEntity be = getBackupEntity(target, sourceGuid, targetGuid);
			if (be != null) {
				// Passes the current time in milliseconds together with the two optional flags.
				be.dumpManifest(System.currentTimeMillis(), includeFileHistories, decryptFiles);
			} else {
				log.info("BackupEntity NOT FOUND running dump.manifestDetails service command! target=" + target
						+ ", sourceGuid=" + sourceGuid
						+ ", targetGuid=" + targetGuid);
			}
		}

		// DUMP NETSTAT
		if (param.equalsIgnoreCase(DumpParams.NETSTAT)) {
			// Runs only when named; on Windows the header reads "== NETSTAT (PID=1234)==",
			// elsewhere "== NETSTAT ==".
			final String netstat = Network.netstat();
			// The process id is read on every platform but appears in the header only on Windows.
			final long pid = ProcessUtil.getProcessID();
			final boolean win = SystemProperties.isOs(Os.Windows);
			log.info("== NETSTAT " + (win ? "(PID=" + pid + ")" : "") + "==\n" + netstat);
		}
	}

}
