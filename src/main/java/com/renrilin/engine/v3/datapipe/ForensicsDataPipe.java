/*
 * Runs forensics processing of file activity events inside data pipe transactions and tracks which
 * transactions are still pending for each session. createTransaction registers a session state and
 * attaches a StateListener to the new transaction. processEvent or addTask then start the
 * transaction, which puts it in that session's pending set and in activeTransactions. When the
 * transaction completes or fails, the listener takes it out of both, and the session state wakes
 * any thread blocked in awaitComplete once its set is empty. cancelAllTransactions and tearDown
 * fail whatever is still pending.
 */
package com.renrilin.engine.v3.datapipe;

import com.renrilin.engine.v3.datasession.DataSessionId;
import com.renrilin.engine.v3.datasession.ForensicsSessionId;
import com.renrilin.engine.v3.forensics.ForensicsFileActivityEvent;
import com.renrilin.engine.v3.forensics.ForensicsFileProcessor;
import com.renrilin.engine.v3.messages.AbstractSendTask;
import com.renrilin.engine.v3.send.ForensicsTaskHandler;
import com.renrilin.io.Control;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.plan.IPlanArchiveSpecProvider;
import com.renrilin.plan.InvalidPlanArchiveSpecException;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.utils.Stopwatch;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ForensicsDataPipe {
    private static final Logger log = LoggerFactory.getLogger(ForensicsDataPipe.class, "V3E::");
    /**
     * Upper bound on the total time awaitComplete keeps looping; getMaxTransactionTimeout exposes
     * it within the package.
     */
    private static final long MAX_TRANSACTION_TIMEOUT = 30 * 60 * 1000; // 30 minutes in millis

    private final ForensicsFileProcessor fileProcessor;
    private final ForensicsTaskHandler taskHandler;
    private final IPlanArchiveSpecProvider planArchiveSpecProvider;
    /**
     * Holds one pending-transaction state per session; createTransaction creates the entries and
     * nothing here removes them, so a session stays known after its transactions end.
     */
    private final ConcurrentHashMap<ForensicsSessionId, SessionTransactionState> sessions;
    /**
     * Holds every transaction that startTransaction has started and that has not yet completed or
     * failed, keyed by id; StateListener and startTransaction remove entries.
     */
    private final ConcurrentHashMap<Long, ADataPipeTransaction> activeTransactions; // keyed by transactionId

    public ForensicsDataPipe(ForensicsFileProcessor fileProcessor, ForensicsTaskHandler taskHandler,
                             IPlanArchiveSpecProvider planArchiveSpecProvider) {
        this.fileProcessor = fileProcessor;
        this.taskHandler = taskHandler;
        this.planArchiveSpecProvider = planArchiveSpecProvider;
        sessions = new ConcurrentHashMap<ForensicsSessionId, SessionTransactionState>(2);
        activeTransactions = new ConcurrentHashMap<Long, ADataPipeTransaction>(512);
    }

    public void tearDown() {
        // Fails each session's pending transactions before the task handler is torn down.
        for (DataSessionId dataSessionId : sessions.keySet()) {
            cancelAllTransactions(dataSessionId);
        }
        taskHandler.tearDown();
    }


    public ForensicsDataPipeTransaction createTransaction(ForensicsSessionId forensicsSessionId, Optional<ForensicsFileActivityEvent> fileActivityEvent) {
        // computeIfAbsent yields a single SessionTransactionState per session even when callers
        // race, so every transaction of that session shares the same pending set and condition.
        sessions.computeIfAbsent(forensicsSessionId, k -> new SessionTransactionState(forensicsSessionId));
        ForensicsDataPipeTransaction txn = new ForensicsDataPipeTransaction(forensicsSessionId, fileActivityEvent);
        txn.addListener(new StateListener(sessions.get(forensicsSessionId), activeTransactions));

        return txn;
    }


    /**
     * Performs synchronous processing of the one event.
     */
    public DataPipeResultAccumulator.DataPipeResult processEvent(ForensicsDataPipeTransaction transaction,
                                                                 ForensicsFileActivityEvent fileActivityEvent,
                                                                 IDataPipeDelegate delegate, Control control) {
        Preconditions.checkNotNull(transaction);
        Preconditions.checkNotNull(fileActivityEvent);
        Preconditions.checkNotNull(control);
        ForensicsSessionId forensicsSessionId = transaction.getSessionId();
        // A session is known only after createTransaction has run for it; otherwise Preconditions
        // throws a NullPointerException with this message.
        Preconditions.checkNotNull(sessions.get(forensicsSessionId), "Transaction not known to this DataPipe");
        log.debug("Performing forensics processing for {}", fileActivityEvent);

        PlanArchiveSpec planArchiveSpec;
        // A missing or invalid plan archive spec ends processing with APPLICATION_ERROR before the
        // transaction is started, so it is neither added to the pending set nor failed.
        try {
            planArchiveSpec = planArchiveSpecProvider.getPlanArchiveSpec(forensicsSessionId.getPlanUid());
        } catch (InvalidPlanArchiveSpecException e) {
            log.error("Failed to get planArchiveSpec for {}", forensicsSessionId, e);
            return DataPipeResultAccumulator.DataPipeResult.APPLICATION_ERROR;
        }
        if (planArchiveSpec == null) {
            log.error("Failed to get planArchiveSpec for {}", forensicsSessionId);
            return DataPipeResultAccumulator.DataPipeResult.APPLICATION_ERROR;
        }

        DataPipeResultAccumulator.DataPipeResult result = null;
        try {
            // Starting inside the try turns any exception here or in processFile into
            // APPLICATION_ERROR; for example, processFile throws, the result becomes
            // APPLICATION_ERROR, fail below fires transactionFailed, and StateListener drops the
            // transaction from both maps.
            startTransaction(transaction);
            result = fileProcessor.processFile(transaction, fileActivityEvent, control);
        } catch (Exception ex) {
            log.warn("{} Exception processing file {}", transaction.getSessionId(), fileActivityEvent.getFilePath(), ex);
            result = DataPipeResultAccumulator.DataPipeResult.APPLICATION_ERROR;
        }

        // A null result also fails the transaction, with null passed as the error; fail acts only
        // on a STARTED transaction, so one the processor already completed is left as it is.
        if (result == null || !result.isSuccess()) {
            transaction.fail(result);
        }

        return result;
    }

    public DataPipeResultAccumulator.DataPipeResult addTask(AbstractSendTask task) {
        DataSessionId dataSessionId = task.getTransaction().getSessionId();
        // sessions is keyed by ForensicsSessionId, so this lookup succeeds only when the task's
        // session id equals one registered by createTransaction.
        Preconditions.checkNotNull(sessions.get(dataSessionId), "Transaction not known to this DataPipe");

        // The transaction is started before the task is handed over, so awaitComplete sees it as
        // pending while the task handler works on it; a refused task returns APPLICATION_ERROR
        // without failing the transaction here.
        startTransaction(task.getTransaction());

        boolean taskAdded = taskHandler.addTask(task);
        if (taskAdded) {
            return DataPipeResultAccumulator.DataPipeResult.SUCCESS;
        }

        return DataPipeResultAccumulator.DataPipeResult.APPLICATION_ERROR;
    }

    long getMaxTransactionTimeout() {
        return MAX_TRANSACTION_TIMEOUT;
    }

    private void startTransaction(ADataPipeTransaction txn) {
        // Registering before start means a completion right after start finds the entry to remove;
        // the session entry must already exist, or get returns null and this call throws.
        sessions.get(txn.getSessionId()).addTransaction(txn);
        activeTransactions.put(txn.getTransactionId(), txn);
        txn.start();
        // One that had already ended does not start again and no listener removes it, so it is
        // taken out here.
        if (txn.getTransactionState() != ADataPipeTransaction.State.STARTED) {
            sessions.get(txn.getSessionId()).removeTransaction(txn);
            activeTransactions.remove(txn.getTransactionId());
        }
    }

    public void dataIngestTransmit() {
        taskHandler.dataIngestTransmit();
    }

    public void awaitComplete(ForensicsSessionId sessionId) {
        SessionTransactionState sessionState = sessions.get(sessionId);
        if (sessionState == null) {
            log.debug("{} No session state available, returning as complete", sessionId);
            return;
        }

        // Wait a max of MAX_TRANSACTION_TIMEOUT
        Stopwatch stopwatch = new Stopwatch();
        log.info("WAITING: Already waited {}ms. Affected sessions={}", stopwatch.getElapsed(), sessions);
        // The elapsed cap is checked only before each wait, and each waitForComplete can block for
        // up to SessionTransactionState.MAX_TRANSACTION_TIMEOUT, returning early when the pending
        // set empties or is cancelled.
        while (stopwatch.getElapsed() < getMaxTransactionTimeout() && sessionState.hasPendingTransactions()) {
            try {
                sessionState.waitForComplete();
            } catch (InterruptedException e) {
                // Continue to loop if haven't exceeded max time and has pending transactions
            }
        }
    }

    public boolean cancelAllTransactions(DataSessionId sessionId) {
        // Returns false only when the session was never registered; otherwise every pending
        // transaction is failed with APPLICATION_ERROR and true is returned.
        SessionTransactionState sessionState = sessions.get(sessionId);
        if (sessionState == null) {
            log.debug("{} No session state available, nothing to reset", sessionId);
            return false;
        }

        sessionState.cancelPendingTransactions();
        return true;
    }

    /**
     * Keeps the pipe's bookkeeping in step with a transaction's lifecycle: the same removal runs
     * whether the transaction ends by completing or by failing.
     */
    class StateListener implements ForensicsDataPipeTransaction.ForensicsDataPipeTxnListener {
        private final SessionTransactionState sessionState;
        private final Map<Long, ADataPipeTransaction> dpTxns;

        public StateListener(SessionTransactionState sessionState, Map<Long, ADataPipeTransaction> pipeTransactions) {
            this.sessionState = sessionState;
            this.dpTxns = pipeTransactions;
        }

        /**
         * Needs no action, because startTransaction has already registered the transaction.
         */
        @Override
        public void transactionStarted(ForensicsDataPipeTransaction txn){ }

        @Override
        public void transactionComplete(ForensicsDataPipeTransaction txn) {
            // removeTransaction signals the session's waiters when this was its last pending
            // transaction.
            sessionState.removeTransaction(txn);
            dpTxns.remove(txn.getTransactionId());
        }

        @Override
        public void transactionFailed(ForensicsDataPipeTransaction txn, DataPipeResultAccumulator.DataPipeResult errorResult) {
            sessionState.removeTransaction(txn);
            dpTxns.remove(txn.getTransactionId());
        }

    }



}
