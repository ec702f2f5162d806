/*
 * Runs one UI request that needs a CPC reply on its own thread: run connects to the CPC, waits for
 * login, sends the CPC request with this object as the reply target and waits on a condition for
 * up to thirty seconds. The receiveMessage overloads copy reply data into the UI response, then
 * end in the base CPCResponseMessage overload, which adds errors and signals that condition. Run
 * always sends the UI response in its finally block, and failures, timeouts and interruptions
 * become error codes on it.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.cpc.message.CPCAddFriendResponseMessage;
import com.ixlatra.common.cpc.message.CPCEstablishNetworkRequestMessage;
import com.ixlatra.common.cpc.message.CPCEstablishNetworkResponseMessage;
import com.ixlatra.common.cpc.message.CPCRequestMessage;
import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.ixlatra.common.cpc.message.CPCSaveChildComputerMessage;
import com.ixlatra.common.cpc.message.CPCSaveChildComputerResponseMessage;
import com.ixlatra.common.cpc.message.CPCUserComputerUsagesResponseMessage;
import com.ixlatra.common.cpc.message.CPCWebLoginKeyResponseMessage;
import com.ixlatra.common.peer.AbstractPeerController;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.message.AddFriendResponseMessage;
import com.ixlatra.service.ui.message.AttachArchiveRequestMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveRequestMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveResponseMessage;
import com.ixlatra.service.ui.message.IServiceResponseMessage;
import com.ixlatra.service.ui.message.UserComputerUsagesResponseMessage;
import com.ixlatra.service.ui.message.WebLoginKeyResponseMessage;
import com.ixlatra.service.ui.message.WebLoginKeyTrayResponseMessage;
import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.Session;
import com.renrilin.peer.RemotePeer;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This worker thread is for those ui requests that need to wait for a response
 * from the CPController.
 */
public class UIRequestToCPCThread extends Thread implements IMessageReceiverProxyTarget {

    private static final Logger log = Logger.getLogger(UIRequestToCPCThread.class.getName());

    private static final long WAIT_FOR_CPC = 30000L;

    private final CPService app;
    private final CPCRequestMessage cpcRequest;
    private final IMessage uiRequest;
    private final IServiceResponseMessage uiResponse;
    /**
     * Bounds both the connect attempt and the later wait for login, since both are measured from
     * the same start time.
     */
    private long cpcWaitToConnect = 60000L;
    /**
     * Passed to connectCPC; by default the connect is attempted even when deauthorized.
     */
    private boolean evenIfDeauthorized = true;
    /**
     * Used only to pair waitCondition's await in run with its signalAll in the receiveMessage
     * overloads.
     */
    private final transient ReentrantLock waitForCpcLock = new ReentrantLock();
    final transient Condition waitCondition = waitForCpcLock.newCondition();

    public UIRequestToCPCThread(final CPService app, final CPCRequestMessage cpcRequest, final IMessage uiRequest,
            final IServiceResponseMessage uiResponse) {
        this.app = app;
        this.cpcRequest = cpcRequest;
        this.uiRequest = uiRequest;
        this.uiResponse = uiResponse;
    }

    /**
     * Returns this so the setters can be chained before start.
     */
    public UIRequestToCPCThread setCpcWaitToConnectAndLogin(long cpcWaitToConnect) {
        this.cpcWaitToConnect = cpcWaitToConnect;
        return this;
    }

    public UIRequestToCPCThread setCpcConnectEvenIfDeauthorized(boolean evenIfDeauthorized) {
        this.evenIfDeauthorized = evenIfDeauthorized;
        return this;
    }

    @Override
    public void run() {
        try {
            log.finer("CONNECT to CPC");
            long start = System.currentTimeMillis();
            // Recorded before connecting, so only a connection that already existed gets a forced
            // reauthorize below.
            boolean alreadyConnected = app.getPeer().isConnected(app.getCPC().getGuid());
            RemotePeer cpc = app.getPeer().connectCPC(evenIfDeauthorized, cpcWaitToConnect);
            if (cpc == null) {
                if (app.isUpgrading()) {
                    log.fine("Upgrading.");
                    uiResponse.addError(CPErrors.Global.UPGRADING);
                } else {
                    log.finer("Unable to connect to CPC.");
                    uiResponse.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
                }
                // Returning still reaches the outer finally, which sends the UI response with the
                // error just added.
                return;
            }

            if (!isLoggedIn(cpc)) {
                // Example: with the default 60000 ms and a connect that took 20000 ms, login is
                // polled every 100 ms for about 40000 ms more before the debug exception ends the
                // request with a system error.
                if (alreadyConnected) {
                    // Force a reauthorize cycle, the login may not have happened yet.
                    Authorizer.reauthorize();
                }
                // wait for CPC login
                while (!isLoggedIn(cpc) && System.currentTimeMillis() - start < cpcWaitToConnect) {
                    ThreadUtils.delay(100L);
                }
                if (!isLoggedIn(cpc)) {
                    throw new DebugException("Unable to send request to CPC, connected but not authorized. " + cpcRequest);
                }
            }

            boolean signaled = false;
            try {
                waitForCpcLock.lockInterruptibly();

                log.finer("SEND " + cpcRequest);
                // Sending while holding the lock makes a fast reply block in receiveMessage until
                // the await below releases the lock, so its signal is not lost.
                boolean sent = app.getPeer().sendRequest(cpc, cpcRequest, this);
                if (!sent) {
                    log.finer("Unable to send, probably not connected to CPC.");
                    uiResponse.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
                    // This return skips the timeout check below, so only one unavailable error is
                    // added.
                    return;
                }
                log.finer("WAIT for CPC response.");
                // False on timeout; an interrupt also leaves it false, so both cases report the
                // CPC as unavailable.
                signaled = waitCondition.await(WAIT_FOR_CPC, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // interrupted while waiting, treated as no response
            } finally {
                waitForCpcLock.unlock();
            }
            if (!signaled) {
                log.finer("No CPC response, done waiting for response.");
                uiResponse.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
            }
        } catch (final Throwable e) {
            log.log(Level.WARNING, e.toString(), e);
            // Any failure, including the login timeout above, is reported as a generic system
            // error.
            uiResponse.addError(CPErrors.Global.SYSTEM);
        } finally {
            log.finer("SEND UI response - " + uiResponse);
            app.getUI().sendResponse(uiRequest, uiResponse);
            UIController.logUserActionResponse((com.renrilin.messaging.message.Message) uiResponse);
        }
    }

    /**
     * A missing session or a missing LOGGED_IN entry both count as not logged in.
     */
    private boolean isLoggedIn(RemotePeer cpc) {
        final Session session = cpc.getSession();
        if (session != null) {
            Boolean loggedIn = (Boolean) session.get(AbstractPeerController.SessionKeys.LOGGED_IN);
            if (loggedIn != null) {
                return loggedIn;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @SuppressWarnings("unused")
    public void receiveMessage(final CPCResponseMessage cpcResponse) {
        log.finer("RECEIVE - " + cpcResponse);
        if (!cpcResponse.isSuccess()) {
            final Set<Enum> errors = cpcResponse.errorSet();
            for (final Enum e : errors) {
                uiResponse.addError(e);
            }
        }
        try {
            waitForCpcLock.lockInterruptibly();
            waitCondition.signalAll();
        } catch (InterruptedException e) {
            // shouldn't happen
        } finally {
            waitForCpcLock.unlock();
        }
    }

    @SuppressWarnings("unused")
    public void receiveMessage(final CPCWebLoginKeyResponseMessage msg) {
        // The key is copied only on success, through setKey or setValue depending on the kind of
        // UI response this thread was built with; the waiter is signalled either way.
        if (msg.isSuccess()) {
            if (uiResponse instanceof WebLoginKeyResponseMessage) {
                final WebLoginKeyResponseMessage myResponse = (WebLoginKeyResponseMessage) uiResponse;
                myResponse.setKey(msg.getKey());
            } else
                if (uiResponse instanceof WebLoginKeyTrayResponseMessage) {
                    final WebLoginKeyTrayResponseMessage myResponse = (WebLoginKeyTrayResponseMessage) uiResponse;
                    myResponse.setValue(msg.getKey());
                } else {
                    log.log(Level.WARNING, "Unknown WebLoginKey ui request.");
                }
        }
        receiveMessage((CPCResponseMessage) msg);
    }

    @SuppressWarnings({ "unused", "unchecked" })
    public void receiveMessage(final CPCSaveChildComputerResponseMessage msg) {
        // Only create-folder and attach requests are handled; for any other UI request no signal
        // is sent, so run times out after thirty seconds and reports the CPC as unavailable.
        if (uiRequest instanceof CreateFolderArchiveRequestMessage) {
            handleCreateDrive(msg);
        } else if (uiRequest instanceof AttachArchiveRequestMessage) {
            assert cpcRequest instanceof CPCSaveChildComputerMessage;
            final CPCSaveChildComputerMessage lCpcRequest = (CPCSaveChildComputerMessage) cpcRequest;
            finishImport(msg, lCpcRequest.getChildGuid());
            // send UI response
            receiveMessage((CPCResponseMessage) msg);
        }
    }

    private void handleCreateDrive(final CPCSaveChildComputerResponseMessage msg) {
        assert uiRequest instanceof CreateFolderArchiveRequestMessage;
        final CreateFolderArchiveResponseMessage uiDriveResponse = (CreateFolderArchiveResponseMessage) uiResponse;
        final CPCSaveChildComputerMessage lCpcRequest = (CPCSaveChildComputerMessage) cpcRequest;
        // On success a delayed config send starts and the child's guid goes back to the UI; on
        // failure the child's ComputerConfig is removed from the local social-network config.
        if (msg.isSuccess()) {
            ConfigUpdater.send(true); // send config update
            uiDriveResponse.setGuid(lCpcRequest.getChildGuid());
        } else {
            final ComputerConfig cc = app.getConfig().socialNetwork.computerConfigs.get(lCpcRequest.getChildGuid());
            if (log.isLoggable(Level.FINER)) {
                log.finer("Remove ComputerConfig for child computer since the request failed. " + cc);
            }
            app.getConfig().socialNetwork.computerConfigs.remove(cc);
        }
        // send UI response
        receiveMessage((CPCResponseMessage) msg);
    }

    @SuppressWarnings("unused")
    public void receiveMessage(final CPCEstablishNetworkResponseMessage msg) {
        assert uiRequest instanceof AttachArchiveRequestMessage;
        assert cpcRequest instanceof CPCEstablishNetworkRequestMessage;
        final CPCEstablishNetworkRequestMessage lCpcRequest = (CPCEstablishNetworkRequestMessage) cpcRequest;
        // Establish-network replies identify the imported computer by the request's source guid,
        // while save-child replies use the child guid.
        finishImport(msg, lCpcRequest.getSrcGuid());
        // send UI response
        receiveMessage((CPCResponseMessage) msg);
    }

    @SuppressWarnings("unused")
    public void receiveMessage(final CPCAddFriendResponseMessage msg) {
        assert uiResponse instanceof AddFriendResponseMessage;
        final AddFriendResponseMessage uiAddFriendResponse = (AddFriendResponseMessage) uiResponse;
        // The friend user id is copied whatever the success flag; the base handler adds the errors
        // of a failed reply.
        uiAddFriendResponse.setFriendUserId(msg.getFriendUserId());
        // send UI response
        receiveMessage((CPCResponseMessage) msg);
    }

    @SuppressWarnings("unused")
    public void receiveMessage(final CPCUserComputerUsagesResponseMessage msg) {
        assert uiResponse instanceof UserComputerUsagesResponseMessage;
        final UserComputerUsagesResponseMessage response = (UserComputerUsagesResponseMessage) uiResponse;
        // Usages are copied whatever the success flag, before the base handler adds errors and
        // signals.
        response.setUsages(msg.getUsages());
        // send UI response
        receiveMessage((CPCResponseMessage) msg);
    }

    /**
     * Used by both import paths: success starts a delayed config send, failure removes the local
     * ComputerConfig for guid. It sends no signal, so callers still have to invoke the base
     * handler.
     */
    private void finishImport(final CPCResponseMessage msg, long guid) {
        if (msg.isSuccess()) {
            ConfigUpdater.send(true); // send config update
        } else {
            final ComputerConfig cc = app.getConfig().socialNetwork.computerConfigs.get(guid);
            if (log.isLoggable(Level.FINER)) {
                log.finer("Remove ComputerConfig for child computer since the request failed. " + cc);
            }
            app.getConfig().socialNetwork.computerConfigs.remove(cc);
        }
    }
}
