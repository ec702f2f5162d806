/*
 * Tracks the pending transactions of one data session and lets threads wait until none remain. A
 * ReentrantLock guards the set, and sessionDone is signalled whenever a removal empties it or
 * pending transactions are cancelled.
 */
package com.renrilin.engine.v3.datapipe;

import com.renrilin.engine.v3.datasession.DataSessionId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class SessionTransactionState {
    private static final Logger log = LoggerFactory.getLogger(SessionTransactionState.class, "V3E::");
    /**
     * Longest single wait in waitForComplete; callers loop when they need to wait longer.
     */
    static final long MAX_TRANSACTION_TIMEOUT = 90 * 60 * 1000; // 90 minutes in millis

    private final DataSessionId dataSessionId;

    private final Lock lock;
    private final Condition sessionDone;
    /**
     * LinkedHashSet keeps insertion order and ignores duplicates according to the transactions'
     * equals and hashCode.
     */
    private final Set<ADataPipeTransaction> pendingTxns;

    SessionTransactionState(DataSessionId dataSessionId) {
        this.dataSessionId = dataSessionId;
        lock = new ReentrantLock();
        sessionDone = lock.newCondition();
        pendingTxns = new LinkedHashSet<ADataPipeTransaction>();
    }

    void addTransaction(ADataPipeTransaction txn) {
        lock.lock();
        try {
            pendingTxns.add(txn);
        } finally {
            lock.unlock();
        }
    }

    void removeTransaction(ADataPipeTransaction txn) {
        lock.lock();
        try {
            pendingTxns.remove(txn);
            // Signals even when the removed transaction was absent, as long as the set is empty
            // afterwards.
            if (pendingTxns.isEmpty()) {
                sessionDone.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    boolean hasPendingTransactions() {
        lock.lock();
        try {
            return !pendingTxns.isEmpty();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Canceling pending transactions triggers failure listeners, and they remove themselves from the pending list.
     */
    void cancelPendingTransactions() {
        lock.lock();
        try {
            log.debug("Cancel pending transactions. numPendingTxs={}, {}", pendingTxns.size(), dataSessionId);
            // Iterates a copy because fail can call back into removeTransaction on this same
            // thread, which re-enters the ReentrantLock and edits pendingTxns; iterating the live
            // set would throw ConcurrentModificationException.
            for (ADataPipeTransaction txn : new ArrayList<ADataPipeTransaction>(pendingTxns)) {
                txn.fail(DataPipeResultAccumulator.DataPipeResult.APPLICATION_ERROR);
            }
            // Signals even if some transactions ignored fail and stayed pending, so waiters
            // recheck the set.
            sessionDone.signalAll();
        } finally {
            lock.unlock();
        }
    }

    void waitForComplete() throws InterruptedException {
        lock.lock(); // Check for pending txns under the lock so a concurrent removal cannot be missed
        try {
            if (pendingTxns.isEmpty()) return;
            log.info("WAITING:: {}ms, numPendingTxs={}, {}", MAX_TRANSACTION_TIMEOUT, pendingTxns.size(),
                    dataSessionId);
            // await releases the lock while waiting and returns on a signal, on timeout or on a
            // spurious wakeup; the caller rechecks hasPendingTransactions.
            sessionDone.await(MAX_TRANSACTION_TIMEOUT, TimeUnit.MILLISECONDS);
        } finally {
            lock.unlock();
        }
    }
}
