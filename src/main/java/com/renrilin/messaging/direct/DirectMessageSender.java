package com.renrilin.messaging.direct;

import com.renrilin.exception.DebugException;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.network.INetworkChannel;
import com.renrilin.messaging.ISharedMemoryMessage;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.net.IOCounter;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * In-memory sender that queues messages and delivers them in order to the peer session on its own
 * daemon thread. The queue is bounded by the total of message.length(), not by message count.
 */
public class DirectMessageSender implements INetworkChannel {
    private static final Logger log = Logger.getLogger(DirectMessageSender.class.getName());

    private final IOCounter ioCounter = new IOCounter();

    private Session session;

    private boolean closed;

    private final LinkedList<IMessage> messageList = new LinkedList<IMessage>();

    /**
     * 2 * 1024 * 1024 = 2,097,152 units of message.length().
     */
    private int maxSize = 2 * 1024 * 1024;

    private int currentSize;

    private long lastReadTime = System.currentTimeMillis();

    private long lastWriteTime = System.currentTimeMillis();

    /**
     * Private lock guarding messageList, currentSize and closed; waiting senders and the receive
     * worker all wait on it.
     */
    private final Object[] monitor = new Object[0];

    /**
     * Delivery starts only here, with a worker thread named after the session id; messages sent
     * before this just queue.
     */
    void setSession(Session session) {
        this.session = session;
        (new ReceiveWorker("DMSRcvWrk-" + session.getSessionId())).start();
    }

    /**
     * Closing twice is harmless. Queued messages are dropped, notifyAll wakes blocked senders and
     * the worker so they see closed, and session.close runs only on the first call, outside the
     * lock.
     */
    public void close() {
        boolean alreadyClosed = false;
        synchronized (monitor) {
            alreadyClosed = closed;
            closed = true;
            messageList.clear();
            monitor.notifyAll();
        }
        if (!alreadyClosed) {
            session.close();
        }
    }

    /** {@inheritDoc} */
    public boolean sendMessage(IMessage message) throws MessagingClosed, MessageException {
        return sendMessage(message, true);
    }

    public boolean sendMessageWithoutBlocking(IMessage message) throws MessagingClosed, MessageException {
        return sendMessage(message, false);
    }

    /**
     * Enqueues the message to be delivered to the session by the receive worker thread asynchronously.
     * 
     * @param message
     *            the message to deliver
     * @param waitIfFull
     *            whether or not this method blocks when the internal buffer is full
     * @return false if the message was not added either because this sender is closed or the buffer is full and
     *         waitIfFull is false, true otherwise
     */
    private boolean sendMessage(IMessage message, boolean waitIfFull) throws MessagingClosed, MessageException {
        int len = 0;
        synchronized (monitor) {
            len = message.length();

            while (!closed) {
                // An empty queue always accepts, so a message longer than maxSize still goes
                // through. The check is made before adding, so the total can exceed maxSize: at
                // 2,000,000 a 500,000 message is accepted, giving 2,500,000, and later sends wait
                // until the worker drains below 2,097,152.
                if (messageList.isEmpty() || currentSize < maxSize) {
                    // If we have room then add it now
                    ioCounter.addWrite(len);
                    lastWriteTime = System.currentTimeMillis();
                    messageList.add(message);
                    currentSize += len;

                    // Notify the consumer there is a message ready.
                    monitor.notifyAll();
                    return true;
                }

                // the list is full but we are not waiting so return immediately
                if (!waitIfFull) {
                    if (log.isLoggable(Level.FINER))
                        log.finer("DIRECT send...full but not waiting so return: message=" + message);
                    return false;
                }

                // Can't add because the list is full so wait until notified and try again
                try {
                    long startTime = System.currentTimeMillis();
                    monitor.wait();
                    if (log.isLoggable(Level.FINER))
                        log.finer("DIRECT After waiting to enqueue. waited(ms)=" + (System.currentTimeMillis() - startTime));
                } catch (InterruptedException e) {
                    // Clears the interrupt and retries, so interruption does not abandon a
                    // blocking send.
                    Thread.interrupted();
                }
            }
        }
        // Reached only after close. The message is dropped and false is returned rather than
        // MessagingClosed.
        return false;
    }

    private final void receiveMessages() {
        while (!closed) {
            IMessage message = null;
            synchronized (monitor) {
                // Try to get a message
                message = messageList.size() > 0 ? messageList.removeFirst() : null;

                // If we have one take it right away, update shared data, and notify threads waiting in the add
                if (message != null) {
                    int len = message.length();
                    ioCounter.addRead(len);
                    lastReadTime = System.currentTimeMillis();
                    // Relies on length() returning the same value as at enqueue, or currentSize
                    // drifts.
                    currentSize -= len;
                    monitor.notify();
                } else {
                    // There is no message in the list at this time so wait for a notification before checking again.
                    long startTime = System.currentTimeMillis();
                    try {
                        monitor.wait();
                    } catch (InterruptedException e) {
                        Thread.interrupted();
                    }
                    if (log.isLoggable(Level.FINER))
                        log.finer("DIRECT After waiting to dequeue. waited(ms)=" + (System.currentTimeMillis() - startTime));
                }
            }

            // If we got a valid message tell the session to operate on it.
            if (message != null) {
                // Delivery runs outside the lock, so a slow receiver does not hold up senders. Any
                // Throwable is logged so the worker keeps running.
                try {
                    session.receiveMessage(message);

                    // need to free this messages shared memory buffer now that it has received it
                    if (message instanceof ISharedMemoryMessage) {
                        ((ISharedMemoryMessage) message).getSharedMemoryBuffer().free();
                    }
                } catch (Throwable e) {
                    DebugException d = new DebugException("DIRECT Exception receiving message for session=" + this.session + ", " + e, e);
                    if (log.isLoggable(Level.WARNING))
                        log.log(Level.WARNING, d.getMessage(), d);
                }
            }
        }
    }

    Session getSession() {
        return session;
    }

    boolean isClosed() {
        return closed;
    }

    IOCounter getIoCounter() {
        return ioCounter;
    }

    /** {@inheritDoc} */
    public long getLastReadTime() {
        return lastReadTime;
    }

    /** {@inheritDoc} */
    public void setLastReadTime(long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    /** {@inheritDoc} */
    public long getLastWriteTime() {
        return lastWriteTime;
    }

    /** {@inheritDoc} */
    public void setLastWriteTime(long lastWriteTime) {
        this.lastWriteTime = lastWriteTime;
    }

    /** {@inheritDoc} */
    public double getReadRateInBytesPerSec() {
        return ioCounter.getReadCounter().getRate();
    }

    /** {@inheritDoc} */
    public double getAverageReadRateInBytesPerSec() {
        return ioCounter.getReadCounter().getAverageRate();
    }

    /** {@inheritDoc} */
    public double getWriteRateInBytesPerSec() {
        return ioCounter.getWriteCounter().getRate();
    }

    /** {@inheritDoc} */
    public double getAverageWriteRateInBytesPerSec() {
        return ioCounter.getWriteCounter().getAverageRate();
    }

    private class ReceiveWorker extends Thread {
        public ReceiveWorker(String threadName) {
            super(threadName);
            setDaemon(true);
        }

        @Override
        public void run() {
            receiveMessages();
        }
    }
}
