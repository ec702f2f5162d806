/*
 * Names the text commands the service accepts as string constants, mostly grouped by a dotted
 * prefix such as backup. or alert. It also picks out which of them are offered for
 * auto-completion. A few values differ only in form: clean all and dump all contain a space, and
 * dump.all sits beside dump all.
 */
package com.ixlatra.common;

public interface ServiceCommandName {

    String ALERT_ADD = "alert.add";
    String ALERT_REMOVE = "alert.remove";

    String AUTO_IDLE = "auto.idle";

    String BACKUP_CLEAR_MANIFEST = "backup.clearManifest";
    String BACKUP_ENTITY_CHECK = "backup.entityCheck";
    String BACKUP_FLUSH_PENDING = "backup.flushPending";
    String BACKUP_NOT_READY = "backup.notReady";
    String BACKUP_OUT_OF_SPACE = "backup.outOfSpace";
    String BACKUP_READY = "backup.ready";
    String BACKUP_SCAN = "backup.scan";
    String BACKUP_VALIDATE = "backup.validate";
    String BACKUP_REPLACE = "backup.replace";
    String BACKUP_RESET_PROPS = "backup.resetProps";
    /**
     * Its value is a prefix of the start and stop values that follow.
     */
    String BACKUP_MAINT = "backup.maint";
    String BACKUP_MAINT_START = "backup.maint.start";
    String BACKUP_MAINT_STOP = "backup.maint.stop";
    String BACKUP_STATUS = "backup.status";

    String CLEAN = "clean";
    /**
     * Contains a space, unlike the dotted names, and is left out of AUTO_COMPLETE_COMMANDS.
     */
    String CLEAN_ALL = "clean all";

    String DEAUTHORIZE = "deauthorize";

    String DIAGNOSE_BLOCK_MANIFEST = "diagnose.blockManifest";

    String DUMP = "dump";
    String DUMP_ALL = "dump all";
    /**
     * Same words as DUMP_ALL, joined by a dot instead of a space.
     */
    String DUMP_ALL_LEGACY = "dump.all";

    String EXIT = "exit";

    String FAKE_UPGRADE = "fake.upgrade";

    String FORCE_IDLE = "force.idle";

    String GARBAGE_COLLECT = "gc";

    String GUID = "guid";

    String LOG = "log";

    String PAUSE = "pause";
    String PAUSE_SYSTEM = "pause.system";

    String PRUNE_FILE_HISTORIES = "pruneFileHistories";

    String DISCONNECT = "disconnect";

    String RECONNECT = "reconnect";

    String REAUTHORIZE = "reauthorize";

    String VERIFY_BLOCK_MANIFEST = "verify.blockManifest";
    String RESTART = "restart";
    String RESUME = "resume";
    String RESUME_SYSTEM = "resume.system";

    String SELECT = "select";

    String SEND_LOG = "send.log";

    String SHOW_STATS = "show.stats";
    String STOP = "stop";

    String WINDOW_SIZE = "window.size";

    /**
     * Holds 28 of the constants. Left out are clean all, dump all and dump.all, the ready,
     * not-ready and out-of-space backup states, validate, replace, resetProps, the three maint
     * commands, fake upgrade, pruning, the block-manifest diagnose and verify commands, and stop.
     */
    String[] AUTO_COMPLETE_COMMANDS = new String[] {
        ALERT_ADD,
        ALERT_REMOVE,
        AUTO_IDLE,
        BACKUP_CLEAR_MANIFEST,
        BACKUP_ENTITY_CHECK,
        BACKUP_FLUSH_PENDING,
        BACKUP_SCAN,
        BACKUP_STATUS,
        CLEAN,
        DEAUTHORIZE,
        DUMP,
        EXIT,
        FORCE_IDLE,
        GARBAGE_COLLECT,
        GUID,
        LOG,
        PAUSE,
        PAUSE_SYSTEM,
        DISCONNECT,
        RECONNECT,
        REAUTHORIZE,
        RESTART,
        RESUME,
        RESUME_SYSTEM,
        SELECT,
        SEND_LOG,
        SHOW_STATS,
        WINDOW_SIZE
    };

    /**
     * An empty array rather than null, so code can loop over it with no null check.
     */
    char[] AUTO_ACTIVATION_CHARS = new char[0];
}
