/*
 * Turns the asynchronous sendRequest into a blocking call. sendAndBlock takes the lock, sends with
 * this object as the reply target, and waits in await until receiveMessage stores a response or
 * stop sets the flag; both signal under the same lock. The outcome is kept in result and the
 * response in response for the getters to read afterwards, and cleanup is a hook that subclasses
 * run after every ending.
 */
package com.ixlatra.common.peer;

import com.renrilin.concurrent.WaitLock;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.ResponseMessage;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.PeerException;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends one request to a peer and blocks the calling thread until the response comes back (the request's session
 * hands the response to this object, given as the request's context), the wait time runs out or stop is called.
 */
public class BlockingRequester<Req extends IRequestMessage, Resp extends ResponseMessage> implements IMessageReceiverProxyTarget {

    private static final Logger log = Logger.getLogger(BlockingRequester.class.getName());

    /**
     * In milliseconds, since await adds it to System.currentTimeMillis; 30 seconds.
     */
    public static final long DEFAULT_WAIT_TIME = 30000L;

    /**
     * SUCCESS only when a response was stored; NOT_SENT when sendRequest threw; TIMEOUT when time
     * ran out with neither a response nor a stop; STOPPED after stop, an interrupt, or a response
     * of the wrong type.
     */
    public enum Result {
        SUCCESS, NOT_SENT, TIMEOUT, STOPPED
    }

    protected final RemotePeer recipient;

    protected final Req requestMessage;

    /**
     * Read when await starts, so set it before sendAndBlock.
     */
    protected long waitTime = DEFAULT_WAIT_TIME;

    /**
     * Guards response and stopped.
     */
    protected final WaitLock lock = new WaitLock();

    /**
     * The class of the message the response must carry (its getActualMessageClass); null: any.
     */
    private final Class<?> responseType;

    private Resp response;

    private boolean stopped;

    /**
     * Null until sendAndBlock returns.
     */
    private Result result;

    public BlockingRequester(RemotePeer recipient, Req requestMessage) {
        this(recipient, requestMessage, null, MessageHandlingTelemeter.noOpTelemeter());
    }

    /**
     * @param responseType the class of the message the response carries (a protobuf class for a ResponseProtoWrapper);
     *            a response carrying another ends the wait without a response
     * @param telemeter where the exchange's telemetry would be gathered; the requester records none of its own
     */
    public BlockingRequester(RemotePeer recipient, Req requestMessage, Class<?> responseType, MessageHandlingTelemeter telemeter) {
        this.recipient = recipient;
        this.requestMessage = requestMessage;
        this.responseType = responseType;
    }

    public BlockingRequester<Req, Resp> setWaitTime(long waitTime) {
        this.waitTime = waitTime;
        return this;
    }

    /**
     * @return the response, or null when the request could not be sent, timed out or was stopped (getResult tells
     *         which)
     */
    public Resp sendAndBlock() {
        // Locking before the send means a response that arrives at once can store and signal only
        // after the requester is waiting on the lock, so the signal is not missed.
        lock.lock();
        try {
            try {
                recipient.sendRequest(requestMessage, this);
            } catch (PeerException e) {
                log.log(Level.FINE, "Unable to send " + requestMessage + " to " + recipient + ", " + e, e);
                result = Result.NOT_SENT;
                return null;
            }
            // The response is checked first, so a response that arrived together with a stop still
            // counts as SUCCESS.
            final boolean signaled = await();
            if (response != null) {
                result = Result.SUCCESS;
            } else {
                result = stopped ? Result.STOPPED : Result.TIMEOUT;
                // Only a wait that ran out is logged; a stop is not.
                if (!signaled) {
                    log.info("Timed out after " + waitTime + " ms waiting for the response to " + requestMessage + " from "
                            + recipient);
                }
            }
            return response;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers still see it.
            Thread.currentThread().interrupt();
            result = Result.STOPPED;
            return null;
        } finally {
            lock.unlock();
            // Runs after the unlock on every path, NOT_SENT and interrupts included.
            cleanup();
        }
    }

    /**
     * Waits, holding the lock, for the response or a stop.
     *
     * @return false when the wait time ran out
     */
    protected boolean await() throws InterruptedException {
        // The deadline is fixed once, so a wakeup without a response waits only what is left: with
        // 30000 ms, a wakeup after 10000 ms leaves 20000.
        final long end = System.currentTimeMillis() + waitTime;
        while (response == null && !stopped) {
            final long left = end - System.currentTimeMillis();
            // A false from lock.await is taken as the time running out; the return then checks
            // again, so a response or stop that came at the last moment still counts as signaled.
            if (left <= 0 || !lock.await(left, TimeUnit.MILLISECONDS)) {
                return response != null || stopped;
            }
        }
        return true;
    }

    public void receiveMessage(Resp responseMessage) {
        // A response of another type ends the wait through stop: response stays null and the
        // result is STOPPED.
        if (responseType != null && !responseType.isAssignableFrom(responseMessage.getActualMessageClass())) {
            log.warning("Response " + responseMessage + " to " + requestMessage + " is not a " + responseType.getName());
            stop();
            return;
        }
        lock.lock();
        try {
            this.response = responseMessage;
            lock.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Ends the wait of sendAndBlock, which then returns null.
     */
    public void stop() {
        lock.lock();
        try {
            stopped = true;
            lock.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs after the wait ended, however it ended.
     */
    protected void cleanup() {
    }

    public Result getResult() {
        return result;
    }

    /**
     * The response sendAndBlock returned; null while there is none.
     */
    public Resp getResponseMessage() {
        return response;
    }
}
