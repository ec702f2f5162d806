/*
 * Watchdog for backup connections. performCheck runs checkTargets, then checkEntities, then calls
 * SystemProperties.gc, and records its finish time in lastCheckTimestamp whatever happened.
 * checkTargets closes client sessions that stay too long in one phase: connected but unauthorized,
 * validating, or backing up with no new source bytes. Before closing, it logs a thread dump.
 * checkEntities closes the peer session of any entity that reports disconnected while its peer has
 * been connected for longer than DELAY, then runs each entity's own periodic check. wasAsleep
 * measures from lastCheckTimestamp, so its result depends on performCheck updating that field
 * after every pass.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.Computer;
import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.IBackupEntity.CloseSessionReason;
import com.renrilin.backup.BackupEntityV1;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.BackupClientV1;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageConnection;
import com.renrilin.peer.RemotePeer;
import com.renrilin.utils.SystemProperties;
import com.renrilin.watcher.ISystemCheck;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupEntityCheck implements ISystemCheck {

    private static final Logger log = Logger.getLogger(BackupEntityCheck.class.getName());

    /**
     * Five minutes in ms: the check's period. An entity's session is only closed once its peer has
     * been connected longer than this.
     */
    private static final long DELAY = 300000;
    private final BackupController backup;
    /**
     * Starts at construction so the first pass is not mistaken for a wake from sleep; only
     * performCheck advances it and only wasAsleep reads it.
     */
    private long lastCheckTimestamp = System.currentTimeMillis();

    public BackupEntityCheck(BackupController backup) {
        this.backup = backup;
    }

    @Override
    public long getDelay() {
        return DELAY;
    }

    /**
     * Always returns true. Any Throwable from either check is logged as a warning, and the pass
     * still finishes by advancing the timestamp.
     */
    @Override
    public boolean performCheck() {
        try {
            checkTargets();
            checkEntities();
            SystemProperties.gc("BackupEntityCheck");
        } catch (Throwable e) {
            log.log(Level.WARNING, "Exception performing backup entity check! " + e, e);
        }
        // Set after the try/catch so the next pass's wasAsleep measures from the end of this one,
        // even after a failure.
        this.lastCheckTimestamp = System.currentTimeMillis();
        return true;
    }

    private void checkEntities() {
        Collection<IBackupEntity> entities = backup.getBackupEntities();
        Iterator<IBackupEntity> iter = entities.iterator();
        while (iter.hasNext()) {
            IBackupEntity entity = iter.next();
            // A session is closed only when every nested condition holds: the entity is
            // disconnected, the peer layer is connected, the Computer is known,
            // shouldConnectToPeer is true, the RemotePeer exists, and it has been connected longer
            // than DELAY. For example, a duration of 300001 ms closes the session, but exactly
            // 300000 does not.
            if (!entity.isConnected()) {
                long remoteId = entity.getRemoteId();
                boolean connected = backup.getApp().getPeer().isConnected(remoteId);
                if (connected) {
                    Computer computer = backup.getApp().getComputer(remoteId);
                    if (computer != null) {
                        boolean shouldBackupLayerBeConnected = backup.getApp().getPeer().shouldConnectToPeer(computer);
                        if (shouldBackupLayerBeConnected) {
                            // Should be connected at the backup layer
                            RemotePeer remotePeer = backup.getApp().getPeer().getRemotePeer(remoteId);
                            if (remotePeer != null) {
                                long connectedDuration = remotePeer.getLastConnectedDuration();
                                if (connectedDuration > DELAY) {
                                    // Remote peer is actually CONNECTED, so close the session...
                                    Session session = remotePeer.getSession();
                                    // The DebugException is never thrown; it only carries a stack
                                    // trace into the warning log.
                                    DebugException d = new DebugException("Backup entity is NOT connected but remote peer IS! Closing Session! entity=" + entity
                                            + ", remotePeer=" + remotePeer
                                            + ", session=" + session);
                                    log.log(Level.WARNING, d.getMessage(), d);
                                    if (session != null) {
                                        session.close();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            ((BackupEntityV1) entity).performPeriodicCheck();
        }
    }

    private void checkTargets() {
        List<BackupClientV1> targets = backup.getBackupClientsV1();
        Iterator<BackupClientV1> iter = targets.iterator();
        while (iter.hasNext()) {
            BackupClientV1 t = iter.next();

            // if we *just* woke up, then time has passed where the
            // following'll think we're stuck, so ignore it
            if (wasAsleep()) {
                continue;
            }

            if (!t.isConnected()) { // else the target is not connected
                continue;
            }

            // The three timeouts are checked in order: unauthorized, then validating, then backing
            // up. A target that is authorized but neither validating nor backing up is left alone.
            if (!t.isAuthorized()) {
                // else the target is connected but not authorized
                final long diff = System.currentTimeMillis() - t.getConnectTime();
                if (log.isLoggable(Level.FINER)) {
                    log.finer(t.getIdPair() + " connected and NOT authorized; diff=" + diff);
                }

                // Connected but not Authorized for too long, i.e. stuck
                if (diff >= 10 * 60 * 1000) {
                    logWarningWithThreadDump("Closing " + t.getIdPair() + " BackupClientV1, connected but not authorized for more than 10 minutes.", t);
                    t.closeSession(CloseSessionReason.UNAUTHORIZED_FOR_TOO_LONG);
                }
                continue;
            }
            if (t.isValidating()) {
                // else the target is connected, authorized and validating
                final long diff = System.currentTimeMillis() - t.getValidateTime();
                if (log.isLoggable(Level.FINER)) {
                    log.finer(t.getIdPair() + " connected and validating; diff=" + diff);
                }

                // Validating for too long, i.e. stuck.
                if (diff >= 60 * 60 * 1000) {
                    logWarningWithThreadDump("Closing " + t.getIdPair() + " BackupClientV1, connected and stuck validating for more than 1 hour.", t);
                    t.closeSession(CloseSessionReason.VALIDATING_FOR_TOO_LONG);
                }
            } else if (t.isBackingUp()) {
                // else the target is connected, authorized and not validating but is backing up
                BackupStats stats = t.getManifestMgr().createBackupStats();
                // The age is measured from the last time source bytes completed in this session,
                // not from when the backup started.
                final long diff = System.currentTimeMillis() - stats.getSessionLastSourceBytesCompletedTimestamp();
                if (log.isLoggable(Level.FINER)) {
                    log.finer(t.getIdPair() + " connected and backing up; diff=" + diff);
                }

                // Backing up but with no data for too long, i.e. stuck.
                if (diff > 90 * 60 * 1000 && stats.getSessionSourceBytesCompleted() > 0) {
                    // wait briefly, then re-check the connection before closing it
                    delay(2500);
                    if (t.isConnected()) {
                        logWarningWithThreadDump("Closing " + t.getIdPair() + " BackupClientV1, connected and stuck backing up for more than 90 minutes.",
                                t);
                        // The backup is stopped with STALLED before its session is closed.
                        t.stop(BackupStopCode.STALLED);
                        t.closeSession(CloseSessionReason.BACKUP_STALLED);
                    }
                }
            }
        }
    }

    /**
     * The threshold is 600000 ms, twice the five-minute period, so a gap this long means the check
     * did not run on schedule.
     */
    private boolean wasAsleep() {
        final long now = System.currentTimeMillis();
        return ((now - this.lastCheckTimestamp) > (10 * 60 * 1000));
    }

    /**
     * Gathers the entity, the session's MessageConnection when its sender is one (otherwise null),
     * and a full thread dump. It logs them once inside a DebugException and once as a plain list,
     * then sleeps one second.
     */
    private void logWarningWithThreadDump(String msg, IBackupEntity entity) {
        // just ensure that it'll log an exception with a thread dump
        MessageConnection mc = null;
        final Session s = (Session) entity.getSession();
        if (s != null) {
            IMessageSender sender = s.getMessageSender();
            if (sender != null && sender instanceof MessageConnection) {
                mc = (MessageConnection) sender;
            }
        }
        String[] objects = new String[] { entity + "", "MessageConnection=" + mc, ThreadUtils.dumpThreads(true).toString() };
        log.log(Level.WARNING, msg, new DebugException(msg, objects));
        log.warning("+++++ objects=" + Arrays.asList(objects));
        delay(1000); // time for logging
    }

    /**
     * If the sleep is interrupted, it ends early; the exception is printed and not rethrown, so
     * callers carry on as if the wait had finished.
     */
    private void delay(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
