/*
 * Base for commands. After init stores the application, a command looks up backup entities through
 * it, usually from a leading argument triple of target flag, source guid and target guid.
 */
package com.ixlatra.common.command;

import com.ixlatra.common.IBackupApp;

import java.util.Arrays;
import java.util.logging.Logger;

public abstract class ACommonCommand implements ICommand {

    private static final Logger log = Logger.getLogger(ACommonCommand.class.getName());

    protected IBackupApp app;

    public void init(IBackupApp app) {
        this.app = app;
    }

    /**
     * Reads only the first three arguments, so any further ones are left to the subclass. With
     * fewer than three it logs and returns null. A non-numeric guid throws NumberFormatException,
     * while any non-"true" flag simply parses as false.
     */
    protected final <E> E getBackupEntity(String[] args) {
        if (args.length >= 3) {
            final boolean target = Boolean.parseBoolean(args[0]);
            final long sourceGuid = Long.parseLong(args[1]);
            final long targetGuid = Long.parseLong(args[2]);
            final E be = getBackupEntity(target, sourceGuid, targetGuid);
            if (be != null) {
                return be;
            } else {
                log.info("BackupEntity NOT FOUND running " + this + "! target="
                        + target + ", sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid);
            }
        } else {
            log.info("BackupEntity NOT FOUND. Invalid args=" + Arrays.toString(args));
        }
        return null;
    }

    /**
     * Get the BackupEntity from the backup object.
     */
    protected <E> E getBackupEntity(boolean target, long sourceGuid, long targetGuid) {
        // Null until init has supplied the application.
        if (app == null) {
            return null;
        } else {
            // The cast is unchecked, so the wrong type for E surfaces as ClassCastException where
            // the caller assigns the result.
            return (E) app.getBackup().getBackupEntity(target, sourceGuid, targetGuid);
        }
    }

    /**
     * Get the BackupSource from the backup object.
     */
    protected <S> S getBackupSource(long sourceGuid, long targetGuid) {
        if (app == null) {
            return null;
        } else {
            return (S) app.getBackup().getBackupServer(sourceGuid, targetGuid);
        }
    }
}
