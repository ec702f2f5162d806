/*
 * Represents one unit of backup pipe work on a file activity event as a one-way state machine
 * guarded by a private lock. start moves NOT_STARTED to STARTED, and complete and fail each move
 * STARTED to a terminal state; whichever terminal call runs first wins and the other becomes a
 * silent no-op. Listeners are notified after the lock is released, through a composite that logs
 * and swallows each listener's exception so later listeners still run. Progress counters live in a
 * separate stats object updated with atomic adds and need no lock. Equality and hashing use only
 * the inherited transaction id.
 */
package com.renrilin.engine.v3.datapipe;

import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator.DataPipeResult;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Abstraction for a unit of work done by the {@link BackupDataPipe}. The transaction encompasses work done on a {@link FileActivityEvent}.
 */
public class BackupDataPipeTransaction extends ADataPipeTransaction {
    private static final Logger log = LoggerFactory.getLogger(BackupDataPipeTransaction.class, "V3E::");

    private final BackupSessionId backupSessionId;
    private final FileActivityEvent event;
    /**
     * Backed by a copy-on-write list, so listeners may be added from any thread, even while a
     * notification is running.
     */
    private final CompositeTxnListener listeners = new CompositeTxnListener();
    private final Object stateLock = new Object();
    /**
     * Read and written only while holding stateLock, except for the read in toString.
     */
    private State state = State.NOT_STARTED;

    /**
     * Tracks the progress of this transaction.
     */
    private final DataPipeTransactionStats stats;

    public BackupDataPipeTransaction(final BackupSessionId backupSessionId, final FileActivityEvent fileActivityEvent, final DataPipeTransactionStats stats) {
        super();
        this.backupSessionId = backupSessionId;
        this.event = fileActivityEvent;
        this.stats = stats;
    }

    @Override
    public BackupSessionId getSessionId() {
        return backupSessionId;
    }

    public FileActivityEvent getFileActivityEvent() {
        return event;
    }

    /**
     * Add a callback for {@link BackupDataPipeTransaction} state transitions.
     */
    public void addListener(final BackupDataPipeTxnListener listener) {
        listeners.addListener(listener);
    }

    public void start() {
        synchronized (stateLock) {
            // A repeated start returns without notifying, so transactionStarted fires at most once
            // because NOT_STARTED is left exactly once.
            if (state == State.STARTED) {
                return;
            }
            // Only COMPLETED or FAILED reach this point, so a restart after a terminal state is
            // logged and ignored.
            if (!(state == State.NOT_STARTED)) {
                log.warn("Cannot transition to START state from {}", state);
                return;
            }

            this.state = State.STARTED;
        }

        // Runs outside the synchronized block so a slow or blocking listener does not keep other
        // threads waiting on stateLock. A listener may therefore see a state that has already
        // moved on.
        listeners.transactionStarted(BackupDataPipeTransaction.this);
    }

    public void complete() {
        synchronized (stateLock) {
            if (state == State.COMPLETED) {
                return;
            }
            // fail has already won the race, so a late complete is dropped quietly without a
            // warning.
            if (state == State.FAILED) {
                return;
            }
            // Reached only from NOT_STARTED: completing a transaction that was never started logs
            // a warning and does not notify.
            if (!(state == State.STARTED)) {
                log.warn("Cannot transition to COMPLETED state from {}", state);
                return;
            }

            this.state = State.COMPLETED;
        }

        listeners.transactionComplete(BackupDataPipeTransaction.this);
    }

    public void fail(final DataPipeResult error) {
        synchronized (stateLock) {
            if (state == State.FAILED) {
                return;
            }
            // Mirrors complete: once completed, a later failure is dropped quietly and listeners
            // never hear of it.
            if (state == State.COMPLETED) {
                return;
            }
            if (!(state == State.STARTED)) {
                log.warn("Cannot transition to FAILED state from {}", state);
                return;
            }

            this.state = State.FAILED;
        }

        listeners.transactionFailed(BackupDataPipeTransaction.this, error);
    }

    /**
     * Update completion progress.
     */
    public void updateProgress(final long numSourceBytes, final long numDataBytesSent, final long numMetadataBytesSent) {
        // Not checked against state, so progress is counted before start and after a terminal
        // state as well.
        stats.incrementProgress(numSourceBytes, numDataBytesSent, numMetadataBytesSent);
    }

    @Override
    public State getTransactionState() {
        synchronized (stateLock) {
            return state;
        }
    }

    public DataPipeTransactionStats getStats() {
        return stats;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DataPipeTransaction [txnId=");
        builder.append(getTransactionId());
        builder.append(", backupSessionId=");
        builder.append(backupSessionId);
        builder.append(", event=");
        builder.append(event);
        builder.append(", state=");
        builder.append(state);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by xoring its high and low halves, then applies the
        // 31-based mix. For example, id 5 gives 5 ^ 0 = 5 and a result of 31 * 1 + 5 = 36.
        result = prime * result + (int) (getTransactionId() ^ (getTransactionId() >>> 32));
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same runtime class, so an instance of a subclass is never equal to
        // one of this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final BackupDataPipeTransaction other = (BackupDataPipeTransaction) obj;
        // The session, event and state are ignored, so two objects with the same transaction id
        // are equal whatever their state.
        if (getTransactionId() != other.getTransactionId()) {
            return false;
        }
        return true;
    }

    /**
     * Tracks the progress of this transaction.
     */
    public static class DataPipeTransactionStats {
        // Transaction completion progress.
        private final long totalBytesTodo;
        /**
         * Fixed at construction, while the three counters only grow through incrementProgress.
         */
        private final AtomicLong numBytesCompleted = new AtomicLong(0);
        private final AtomicLong numDataBytesSentToServer = new AtomicLong(0);
        private final AtomicLong numMetadataBytesSentToServer = new AtomicLong(0);

        public DataPipeTransactionStats(final long totalBytesTodo) {
            this.totalBytesTodo = totalBytesTodo;
        }

        /**
         * The three adds are separate atomic steps, so a concurrent reader can see the byte count
         * raised before the data and metadata counts catch up.
         */
        void incrementProgress(final long numBytes, final long numDataBytesSent, final long numMetadataBytesSent) {
            numBytesCompleted.addAndGet(numBytes);
            numDataBytesSentToServer.addAndGet(numDataBytesSent);
            numMetadataBytesSentToServer.addAndGet(numMetadataBytesSent);
        }

        public long getNumBytesCompleted() {
            return numBytesCompleted.get();
        }

        public long getNumMetadataBytesSentToServer() {
            return numMetadataBytesSentToServer.get();
        }

        public long getNumDataBytesSentToServer() {
            return numDataBytesSentToServer.get();
        }

        public long getNumBytesRemaining() {
            // Not clamped at zero: with a total of 100 and 120 bytes completed this returns -20.
            return totalBytesTodo - numBytesCompleted.get();
        }
    }

    /**
     * Callbacks for {@link BackupDataPipeTransaction} state transitions.
     */
    public static interface BackupDataPipeTxnListener {

        void transactionStarted(BackupDataPipeTransaction txn);

        void transactionComplete(BackupDataPipeTransaction txn);

        /**
         * The transaction failed and will not continue.
         */
        void transactionFailed(BackupDataPipeTransaction txn, DataPipeResult errorResult);
    }

    /**
     * Notifies all registered listeners, logging any listener failures.
     */
    static class CompositeTxnListener implements BackupDataPipeTxnListener {

        private static final Logger log = LoggerFactory.getLogger(CompositeTxnListener.class, "V3E::");

        /**
         * Iteration works on a snapshot, so a listener added during a notification is not called
         * for that event and no ConcurrentModificationException can occur. This class offers no
         * way to remove a listener.
         */
        private List<BackupDataPipeTxnListener> listeners = new CopyOnWriteArrayList<BackupDataPipeTxnListener>();

        void addListener(final BackupDataPipeTxnListener listener) {
            listeners.add(listener);
        }

        @Override
        public void transactionStarted(final BackupDataPipeTransaction txn) {
            for (BackupDataPipeTxnListener l : listeners) {
                try {
                    l.transactionStarted(txn);
                } catch (Exception e) {
                    log.debug("Problem while notifying transaction started. {}", txn, e);
                }
            }
        }

        @Override
        public void transactionComplete(final BackupDataPipeTransaction txn) {
            for (BackupDataPipeTxnListener l : listeners) {
                try {
                    l.transactionComplete(txn);
                } catch (Exception e) {
                    log.debug("Problem while notifying transaction complete. {}", txn, e);
                }
            }
        }

        @Override
        public void transactionFailed(final BackupDataPipeTransaction txn, final DataPipeResult errorResult) {
            for (BackupDataPipeTxnListener l : listeners) {
                try {
                    l.transactionFailed(txn, errorResult);
                } catch (Exception e) {
                    log.debug("Problem while notifying transaction failed. {}", txn, e);
                }
            }
        }

    }
}
