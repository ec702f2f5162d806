/*
 * Sends the local service config to the CPC peer on a background worker and applies the config the
 * server sends back. Each send call starts a new worker whose doWork takes the shared static
 * WaitLock, sends a store request carrying the config XML and its date, then awaits up to a minute
 * for updateConfig to signal that lock. A worker that finds a send already in progress sets
 * updatePending instead. When the reply arrives, updateConfig starts one delayed resend if that
 * flag is set. setApp must run before any send or updateConfig call, since both dereference the
 * static app.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.alert.ReassignIdentityAlert;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.cpc.message.CPCConfigResponseMessage;
import com.ixlatra.common.cpc.message.CPCStoreConfigMessage;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.renrilin.concurrent.WaitLock;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.peer.RemotePeer;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigUpdater extends AWorker {

    private static final Logger log = Logger.getLogger(ConfigUpdater.class.getName());
    private static final String NAME = ConfigUpdater.class.getSimpleName();
    /** After more than this many consecutive ConfigUpdaters sending, the next one waits CONSECUTIVE_SENDS_WAIT_TIME. */
    private static final int MAX_CONSECUTIVE_SENDS = 5;
    /** Time between consecutive ConfigUpdaters sending, typically should not happen. */
    private static final long CONSECUTIVE_SENDS_WAIT_TIME = 60000L;
    /** Wait for the send lock and for connecting to CPC. */
    private static final long DEFAULT_WAIT_TIME = 1000L;
    /** Max time waiting for response from server. */
    private static final long CONFIG_SEND_WAIT_TIME = 60000L;
    /** A delayed send waits for this long before sending it. */
    private static final long DELAYED_SEND_TIME = 5000L;
    /**
     * Shared by every worker: it guards a whole send, and updateConfig signals it to end a
     * worker's wait for the server reply.
     */
    private static final WaitLock lock = new WaitLock();
    /**
     * True while a worker is inside its await for the reply; a worker that sees it set defers by
     * marking updatePending instead of sending.
     */
    private static boolean waitingResponse = false;
    /**
     * Serialises updateConfig calls so two replies are not applied to the config at once.
     */
    private static final ReentrantLock updating = new ReentrantLock();
    /**
     * Set when a send was deferred, cleared by the next worker that actually starts sending, and
     * read by updateConfig to decide on a resend.
     */
    private static boolean updatePending = false;
    /**
     * Reset before each request goes out and set when updateConfig handles a reply; read and
     * written under the ConfigUpdater class monitor together with updatePending.
     */
    private static boolean replied = false;
    /**
     * Counts deferred sends since the last send that finished with nothing pending. After six
     * deferrals in a row it is 6, which exceeds MAX_CONSECUTIVE_SENDS, so the next sending worker
     * first sleeps a minute.
     */
    private static int consecutiveCount = 0;
    private static CPService app;

    private final boolean delay;
    private final Stopwatch sw = new Stopwatch();

    private ConfigUpdater(final boolean delay) {
        super(NAME);
        this.delay = delay;
    }

    public static void send(boolean delay) {
        // Each call runs on a new worker; concurrent calls contend for the static lock inside
        // doWork.
        new ConfigUpdater(delay).start(true);
    }

    public static void setApp(CPService app) {
        ConfigUpdater.app = app;
    }

    @Override
    protected void doWork() throws Throwable {
        // Waits at most a second; the else branch handles both a lock timeout and another worker
        // already awaiting a reply.
        boolean locked = lock.tryLock(DEFAULT_WAIT_TIME, TimeUnit.MILLISECONDS);
        if (locked && !waitingResponse) {
            boolean sent = false;
            try {
                log.info(NAME + ": START Sending config");
                if (delay) {
                    log.info(NAME + ": delaying send... delay(ms)=" + DELAYED_SEND_TIME);
                    ThreadUtils.delay(DELAYED_SEND_TIME);
                }
                // Throttle reached only after more than five deferrals without a clean finish; the
                // sleep runs while this worker holds the lock, so workers started meanwhile fail
                // tryLock and defer.
                if (consecutiveCount > MAX_CONSECUTIVE_SENDS) {
                    Thread.sleep(CONSECUTIVE_SENDS_WAIT_TIME);
                    // The exception is built only so the severe log entry carries a stack trace.
                    Exception e = new Exception(NAME + ":   Consecutive sending config, count=" + consecutiveCount
                            + ". Waiting " + CONSECUTIVE_SENDS_WAIT_TIME
                            + ". This shouldn't ever happen.");
                    log.log(Level.SEVERE, "" + e.getMessage(), e);
                }
                // Cleared before the config is read, so any send requested from here on marks it
                // again and leads to another send with the newer config.
                updatePending = false;
                // get the config and send it
                RemotePeer cpcPeer = app.getPeer().getCPC();
                if (cpcPeer != null && cpcPeer.isConnected()) {
                    ServiceConfig config = app.getConfig();
                    log.info(NAME + ":   Connected and sending config (configDateMs=" + config.configDateMs.getValue()
                            + ").");
                    String configXml = config.toXmlString();
                    Boolean waiting = true;
                    CPCStoreConfigMessage request = new CPCStoreConfigMessage(
                            config.configDateMs.getValue(),
                            configXml);
                    // Reset under the class monitor before the request goes out, so the reply to
                    // this request is the one that sets it back to true.
                    synchronized (ConfigUpdater.class) {
                        replied = false;
                    }
                    cpcPeer.sendRequest(request, waiting);
                    sent = true;
                    try {
                        // store the config and wait for a response
                        waitingResponse = true;
                        // Returns when updateConfig signals the lock or after a minute; either way
                        // the worker then finishes, and waitingResponse is cleared even if the
                        // await throws.
                        lock.await(CONFIG_SEND_WAIT_TIME, TimeUnit.MILLISECONDS);
                    } finally {
                        waitingResponse = false;
                    }
                } else {
                    log.info(NAME + ":   Not connected. Config will be sent to CPC on reconnect. Connecting...");
                    // No request goes out here, so sent stays false and the finally block logs the
                    // unsent outcome.
                    app.getPeer().connectCPC(true, DEFAULT_WAIT_TIME);
                    sent = false;
                }
            } finally {
                if (!sent) {
                    log.info(NAME + ": FINISH Sending config. Not sent after "
                            + Formatter.getDurationString(sw.getElapsed()));
                }
                // Unlock and stop run whatever happened above; consecutiveCount is reset only if
                // no send was deferred during this one, so repeated deferrals keep counting toward
                // the throttle.
                lock.unlock();
                stop();
                if (!updatePending) {
                    consecutiveCount = 0;
                }
            }
        } else {
            // Reached when the lock was not free within a second or another worker is awaiting its
            // reply.
            consecutiveCount++;
            log.log(Level.WARNING, NAME + ":   Already sending config, mark to send again. "
                    + "locked=" + locked
                    + ", waitingResponse=" + waitingResponse
                    + ", consecutiveCount=" + consecutiveCount);
            boolean resend;
            synchronized (ConfigUpdater.class) {
                updatePending = true;
                // A resend starts here only if this worker holds the lock and the reply was
                // already handled; otherwise updatePending makes updateConfig start it. Example: a
                // second send during the first one's wait sees replied false, so it only marks
                // pending, and the reply handler later calls send(true).
                resend = locked && replied;
            }
            // Released before the resend worker starts, so that worker can take the lock.
            if (locked) {
                lock.unlock();
            }
            stop();
            if (resend) {
                ConfigUpdater.send(true);
            }
        }
    }

    public static void receiveMessage(final CPCConfigResponseMessage msg, String caller) {
        // A conflicting-config error is passed on only for logging; the XML and date are applied
        // the same way.
        boolean conflicting = msg.contains(CPErrors.Config.CONFLICTING_CONFIG);
        updateConfig(msg.getConfigXml(), msg.getConfigDate(), conflicting, caller);
    }

    /**
     * With XML, the whole config is replaced through applyConfig; without XML, only the config
     * date is updated. Either way the config is saved, waiting senders are woken and any deferred
     * send is restarted. Throwables are logged as warnings and not rethrown.
     */
    public static void updateConfig(final String configXml, final Long configDate, boolean conflicting, String caller) {
        try {
            // Waits up to a minute for another update to finish; on timeout the reply is dropped,
            // nothing is saved and waiting senders are not signalled.
            boolean locked = updating.tryLock(CONFIG_SEND_WAIT_TIME, TimeUnit.MILLISECONDS);
            if (!locked) {
                log.log(Level.SEVERE, NAME + ":   Unable to update config, someone else has been for long time.");
            } else {
                boolean updateXml = false;
                boolean updateDate = false;
                try {
                    if (configXml != null) {
                        // In a development environment with the retainLocation property true, the
                        // local UI port and location are read before applyConfig replaces them and
                        // written back after.
                        boolean retainLocation = SystemProperties.isDevEnv() && SystemProperties.getOptionalBoolean("retainLocation", false);
                        Integer uiPort = (retainLocation) ? app.getConfig().serviceUI.servicePort.getValue() : null;
                        String location = (retainLocation) ? app.getConfig().location.getValue() : null;
                        // this is a new config, update our local one
                        String defaultBackupSetName = CPText.getString("Settings.Backup.defaultBackupSetName");
                        app.getConfig().applyConfig(configXml, false, defaultBackupSetName, false);

                        // Setting this back, if we're a DevEnv and asked to retain it
                        if (uiPort != null) {
                            app.getConfig().serviceUI.servicePort.setValue(uiPort);
                        }
                        if (location != null) {
                            app.getConfig().location.setValue(location);
                        }
                        updateXml = true;
                    } else {
                        // no need to update local config other than the date
                        // this is because we just send to CP what is already in the config
                        app.getConfig().configDateMs.setValue(configDate);
                        updateDate = true;
                    }
                    // If saving throws, the finally block still wakes senders and handles resends,
                    // but the outer catch then skips the UI update and alert removal below.
                    app.saveConfig(false, false);
                } finally {
                    // Runs even when applying or saving fails, so a waiting sender is not left
                    // waiting the full minute for a reply that did arrive.
                    updating.unlock();
                    // wake up threads waiting for a response from the server
                    WaitLock.signalAll(lock);

                    boolean resend;
                    // Uses the same monitor as doWork's deferral branch, so a deferral is either
                    // seen here as pending or sees replied true and resends itself.
                    synchronized (ConfigUpdater.class) {
                        replied = true;
                        resend = updatePending;
                    }
                    if (resend) {
                        log.info(NAME + ":   Consecutive sending config - finally SEND it, count=" + consecutiveCount
                                + ".");
                        ConfigUpdater.send(true);
                    }

                    log.info(NAME + ": FINISH Received config from server"
                            + " (configDateMs=" + configDate
                            + ", updateXml=" + updateXml
                            + ", updateDate=" + updateDate
                            + ", conflicting=" + conflicting
                            + ", caller=" + caller
                            + ").");
                }

                // update UI 
                app.getUI().sendConfigResponse(null);

                // Remove the ReassignIdentityAlert after the local identity is resolved
                if (app.getConfig().serviceBackup.backup.backupSets.isReadyForBackup()) {
                    boolean changedAlerts = app.getModel().getAlerts().remove(ReassignIdentityAlert.GUID);
                    if (changedAlerts) {
                        app.getModel().save();
                        app.getModel().getAlerts().notifyObservers();
                    }
                }
            }
        } catch (final Throwable e) {
            log.log(Level.WARNING, NAME + ": Unable to update config, " + e.getMessage(), e);
        }
    }

    @Override
    protected boolean handleException(final Throwable e) {
        // Logs at warning level any throwable escaping doWork; what the false return means is
        // decided by AWorker.
        log.log(Level.WARNING, e.getMessage(), e);
        return false;
    }
}
