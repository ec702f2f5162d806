/*
 * Holds one forensics transaction's state and tells registered listeners when it starts, completes
 * or fails. The state moves from NOT_STARTED to STARTED and then to either COMPLETED or FAILED;
 * whichever of complete or fail arrives first wins, and later calls are ignored. Transitions are
 * decided under stateLock, and listeners are notified after the lock is released, through
 * CompositeTxnListener, which passes each event to every listener in order. Equality and hashing
 * use only the transaction id, so a transaction can be found by id in sets and maps.
 */
package com.renrilin.engine.v3.datapipe;

import com.renrilin.engine.v3.datasession.ForensicsSessionId;
import com.renrilin.engine.v3.forensics.ForensicsFileActivityEvent;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForensicsDataPipeTransaction extends ADataPipeTransaction {
    private static final Logger log = LoggerFactory.getLogger(ForensicsDataPipeTransaction.class, "V3E::");

    private final ForensicsSessionId forensicsSessionId;
    /**
     * May be empty; it is read only by getFileActivityEvent and toString.
     */
    private final Optional<ForensicsFileActivityEvent> event;

    /**
     * The state methods call only this composite; addListener appends to it.
     */
    private final ForensicsDataPipeTransaction.CompositeTxnListener listeners = new ForensicsDataPipeTransaction.CompositeTxnListener();
    /**
     * Guards reads and writes of state so each transition is decided by one thread at a time.
     */
    private final Object stateLock = new Object();
    private ADataPipeTransaction.State state = ADataPipeTransaction.State.NOT_STARTED;

    public ForensicsDataPipeTransaction(ForensicsSessionId forensicsSessionId, Optional<ForensicsFileActivityEvent> fileActivityEvent) {
        this.forensicsSessionId = forensicsSessionId;
        this.event = fileActivityEvent;
    }

    @Override
    public ForensicsSessionId getSessionId() {
        return forensicsSessionId;
    }

    /**
     * An optional file activity event.
     */
    public Optional<ForensicsFileActivityEvent> getFileActivityEvent() {
        return event;
    }

    public void addListener(ForensicsDataPipeTxnListener listener) {
        listeners.addListener(listener);
    }

    @Override
    public void start() {
        // Calling start twice is a no-op and fires transactionStarted once; starting from
        // COMPLETED or FAILED only logs a warning, and no listener runs.
        synchronized (stateLock) {
            if (state == ADataPipeTransaction.State.STARTED) {
                return; // Already started
            }
            if (state != ADataPipeTransaction.State.NOT_STARTED) {
                log.warn("Cannot transition to START state from {}", state);
                return;
            }
            state = ADataPipeTransaction.State.STARTED;
        }
        // Notifying outside the synchronized block lets listeners take other locks, such as the
        // session lock in SessionTransactionState, without stateLock being held.
        listeners.transactionStarted(this);
    }

    @Override
    public void complete() {
        // Only STARTED moves to COMPLETED; a repeated complete or one after fail returns silently,
        // and one before start logs a warning.
        synchronized (stateLock) {
            if (state == ADataPipeTransaction.State.COMPLETED) {
                return; // Already completed;
            }
            if (state == ADataPipeTransaction.State.FAILED) {
                return; // Already failed, ignore call to complete
            }
            if (state != ADataPipeTransaction.State.STARTED) {
                log.warn("Cannot transition to COMPLETED state from {}", state);
                return;
            }
            state = ADataPipeTransaction.State.COMPLETED;
        }
        listeners.transactionComplete(this);
    }

    @Override
    public void fail(DataPipeResultAccumulator.DataPipeResult error) {
        // Mirrors complete: fail after complete is ignored, so cancelPendingTransactions cannot
        // turn a finished transaction into a failure, and failing a transaction that was never
        // started only logs.
        synchronized (stateLock) {
            if (state == ADataPipeTransaction.State.FAILED) {
                return; // Already failed
            }
            if (state == ADataPipeTransaction.State.COMPLETED) {
                return; // Already completed, ignore call to fail
            }
            if (state != ADataPipeTransaction.State.STARTED) {
                log.warn("Cannot transition to FAILED state from {}", state);
                return;
            }
            state = ADataPipeTransaction.State.FAILED;
        }
        listeners.transactionFailed(this, error);
    }

    @Override
    public ADataPipeTransaction.State getTransactionState() {
        synchronized (stateLock) {
            return state;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DataPipeTransaction [txnId=");
        builder.append(getTransactionId());
        builder.append(", backupSessionId=");
        builder.append(forensicsSessionId);
        builder.append(", event=");
        builder.append(event);
        builder.append(", state=");
        builder.append(state);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public int hashCode() {
        // Worked example: transaction id 5 gives 31 * 1 + (5 ^ 0) = 36; the shift folds the high
        // 32 bits of the id into the int.
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (getTransactionId() ^ (getTransactionId() >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes means this never equals an instance of another
        // ADataPipeTransaction subtype that has the same id.
        if (getClass() != obj.getClass())
            return false;
        ForensicsDataPipeTransaction other = (ForensicsDataPipeTransaction) obj;
        if (getTransactionId() != other.getTransactionId())
            return false;
        return true;
    }

    /**
     * Callbacks run on the thread that caused the transition, after the state has already changed.
     */
    public interface ForensicsDataPipeTxnListener {
        void transactionStarted(ForensicsDataPipeTransaction txn);
        void transactionComplete(ForensicsDataPipeTransaction txn);
        void transactionFailed(ForensicsDataPipeTransaction txn, DataPipeResultAccumulator.DataPipeResult errorResult);
    }

    /**
     * Fans one event out to all its listeners; an exception from one is logged at debug and the
     * rest still run, so a throwing listener cannot keep the event from the others.
     */
    static class CompositeTxnListener implements ForensicsDataPipeTxnListener {
        private static final Logger log = LoggerFactory.getLogger(CompositeTxnListener.class, "V3E::");
        /**
         * CopyOnWriteArrayList lets listeners be added while another thread is notifying; each
         * loop sees the list as it was when its iteration began.
         */
        private List<ForensicsDataPipeTxnListener> listeners = new CopyOnWriteArrayList<ForensicsDataPipeTxnListener>();

        void addListener(ForensicsDataPipeTxnListener listener) {
            listeners.add(listener);
        }

        @Override
        public void transactionStarted(ForensicsDataPipeTransaction txn) {
            for (ForensicsDataPipeTxnListener l : listeners) {
                try {
                    l.transactionStarted(txn);
                } catch (Exception e) {
                    log.debug("Problem while notifying transaction started. {}", txn, e);
                }
            }
        }

        @Override
        public void transactionComplete(ForensicsDataPipeTransaction txn) {
            for (ForensicsDataPipeTxnListener l : listeners) {
                try {
                    l.transactionComplete(txn);
                } catch (Exception e) {
                    log.debug("Problem while notifying transaction complete. {}", txn, e);
                }
            }
        }

        @Override
        public void transactionFailed(ForensicsDataPipeTransaction txn, DataPipeResultAccumulator.DataPipeResult errorResult) {
            for (ForensicsDataPipeTxnListener l : listeners) {
                try {
                    l.transactionFailed(txn, errorResult);
                } catch (Exception e) {
                    log.debug("Problem while notifying transaction failed. {}", txn, e);
                }
            }
        }

    }

}
