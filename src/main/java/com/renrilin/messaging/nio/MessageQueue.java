/*
 * Delivers batches of incoming messages, each packet carrying a list of messages and their
 * connection, to their sessions on a fixed pool of worker threads that drain this queue. start()
 * builds the workers and then registers a watchdog system check. Each worker records whether it is
 * busy, when its current delivery began, and the message and session involved. The check reads
 * those fields from its own thread to find a delivery running for an hour or more, then interrupts
 * that worker and closes the session.
 */
package com.renrilin.messaging.nio;

import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Session;
import com.renrilin.queue.Queue;
import com.renrilin.queue.QueueWorker;
import com.renrilin.watcher.ISystemCheck;
import com.renrilin.watcher.SystemWatcher;

import java.util.logging.Level;
import java.util.logging.Logger;

class MessageQueue extends Queue<MessageQueuePacket> {

    private static final Logger log = Logger.getLogger(MessageQueue.class.getName());

    /**
     * Pool size used when the no-argument constructor is chosen; zero leaves the worker array
     * empty, so nothing drains the queue.
     */
    private int numWorkers = 5;
    /**
     * Filled by start(); performCheck iterates it, and the check is only registered after the
     * array is complete.
     */
    private MessageWorker[] workers;

    MessageQueue() {}

    MessageQueue(int numWorkers) {
        this.numWorkers = numWorkers;
    }

    void start() {
        workers = new MessageWorker[numWorkers];
        for (int i = 0; i < numWorkers; i++) {
            // Thread names look like "MP-MsgQ0-" plus this queue's hash code, which keeps the
            // threads of separate queues apart in thread dumps.
            MessageWorker worker = new MessageWorker("MP-MsgQ" + i + "-" + hashCode(), this);
            workers[i] = worker;
            worker.start();
        }
        SystemWatcher.addSystemCheck(new MessageQueueSystemCheck(this));
    }

    private static class MessageWorker extends QueueWorker<MessageQueuePacket> {

        /**
         * handling, handlingStartTime, session and message are written by the worker thread and
         * read by the system check thread; message is cleared after each packet, but session keeps
         * its last value.
         */
        boolean handling;
        long handlingStartTime;
        private Session session;
        private IMessage message;

        public MessageWorker(String threadName, MessageQueue queue) {
            super(threadName, queue);
        }

        @Override
        protected void handle(MessageQueuePacket packet) {
            handling = true;
            Session s = null;
            try {
                int numMessages = packet.messages.size();
                for (int i = 0; i < numMessages; i++) {
                    message = packet.messages.get(i);
                    s = message.getSession();
                    // A message without a session is logged and skipped, while a closed session
                    // ends the loop, so the remaining messages of the packet are never delivered,
                    // yet messagesHandled still runs.
                    if (s == null) {
                        log.warning("MessageWorker.handle(): No session for message " + message);
                        continue;
                    } else if (s.isClosed()) {
                        log.info("MessageWorker.handle(): Session is closed! message " + message + ", " + s);
                        break;
                    }
                    // The start time is reset for each message, so the stall check measures only
                    // the delivery in progress and not the whole packet.
                    long now = System.currentTimeMillis();
                    handlingStartTime = now;
                    session = s;
                    packet.connection.setLastReadTime(now);
                    s.receiveMessage(message);
                    if (log.isLoggable(Level.INFO)) {
                        long duration = System.currentTimeMillis() - handlingStartTime;
                        // 1000 * 30 = 30000 ms, tested only when INFO is loggable: a delivery of
                        // 45000 ms is logged, one of 20000 ms is not.
                        if (duration > 1000 * 30) {
                            log.info("MW:: Message handling took > 30 seconds - duration(ms)=" + duration + ", message="
                                    + message);
                        }
                    }
                }
                // Reached after the loop completes or breaks; a throwable skips it.
                packet.connection.messagesHandled();
            } catch (Throwable e) {
                // we don't want to die from a bad message, but we do want the session to die if there was a handling exception!
                String msg = "Caught exception handling message(s)!  Closing session=" + s;
                log.log(Level.SEVERE, msg, new DebugException(msg, e));
                // s is the session of the message that failed, or null if the throwable came
                // before any session was read, in which case nothing is closed; a failure while
                // closing is printed and swallowed so the worker thread keeps running.
                if (s != null) {
                    try {
                        s.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            } finally {
                // Runs on success and failure alike, so the check never counts this worker as busy
                // between packets.
                handling = false;
                message = null;
            }
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("MessageWorker[");
            buffer.append(super.getName());
            buffer.append(", handling = ").append(handling);
            buffer.append(", handlingStartTime = ").append(handlingStartTime);
            buffer.append("]");
            return buffer.toString();
        }
    }

    private static class MessageQueueSystemCheck implements ISystemCheck {

        private final MessageQueue mq;

        public MessageQueueSystemCheck(MessageQueue mq) {
            this.mq = mq;
        }

        @Override
        public long getDelay() {
            // (60 * 1000) * 5 = 300000 ms, five minutes.
            return (60 * 1000) * 5;
        }

        @Override
        public boolean performCheck() {
            if (mq.isClosed()) {
                // we have stopped, and therefore no longer need to perform this check
                return false;
            }
            final long now = System.currentTimeMillis();
            for (MessageWorker worker : mq.workers) {
                if (worker.handling) {
                    // 60 * 60 * 1000 = 3600000 ms: a delivery that started at 0 and is still
                    // running when checked at 3600000 is treated as stalled.
                    if (now - worker.handlingStartTime >= (60 * 60 * 1000)) {
                        String msg = "MWSTS:: MessageWorker has stalled?! Started handling >= 60 minutes ago. duration(ms)="
                                + (now - worker.handlingStartTime) + " Interrupting and closing session! - message="
                                + worker.message + ", session=" + worker.session + ",  worker=" + worker;
                        log.log(Level.WARNING, msg, new DebugException(msg + ", THREADS: "
                                + ThreadUtils.dumpThreads(true)));
                        // The worker is interrupted first, then the session recorded for its
                        // current message is closed.
                        worker.interrupt();
                        worker.session.close();
                    } else {
                        if (log.isLoggable(Level.FINE)) {
                            log.fine("MWSTS:: MessageWorker is handling - " + worker);
                        }
                    }
                }
            }
            // Returning true keeps the check active while the queue is open.
            return true;
        }

    }

}
