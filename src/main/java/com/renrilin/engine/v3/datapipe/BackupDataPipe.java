/*
 * Runs file backups toward one destination. createTransaction gives each file event a
 * BackupDataPipeTransaction, and processEvent registers it under its session and in a map keyed by
 * transaction id before handing the file to FileProcessor. An observer registered in the
 * constructor receives each sent batch from the SendTaskHandler and adds the transport bytes to
 * the remote archive size and to each transaction still active. Network rates are reread at most
 * every five seconds. tearDown saves the archive size, cancels each session's pending transactions
 * and detaches the observer.
 */
package com.renrilin.engine.v3.datapipe;

import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.datasession.DataSessionId;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.fileprocessing.FileProcessor;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.engine.v3.messages.FileDataItem;
import com.renrilin.engine.v3.messages.TransportBlock;
import com.renrilin.engine.v3.send.SendTaskHandler;
import com.renrilin.io.Control;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.network.INetworkChannel;
import com.renrilin.peer.RemotePeer;
import com.renrilin.plan.IPlanArchiveSpecProvider;
import com.renrilin.plan.InvalidPlanArchiveSpecException;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Time;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class BackupDataPipe {
  private static final Logger log = LoggerFactory.getLogger(BackupDataPipe.class, "V3E::");

  /**
   * Minimum gap in milliseconds between network rate reads in updateStats; between reads the
   * previous rates are reused.
   */
  static final long STAT_CHECK_INTERVAL = 5_000; // 5 seconds
  /**
   * 1.5 × 60 × 60 × 1000 = 5,400,000 ms; awaitComplete stops waiting on a session after this long,
   * even if transactions are still pending.
   */
  private static final long MAX_TRANSACTION_TIMEOUT = (long)(1.5 * 60 * 60 * 1_000); // 1 Hour 30 Minutes (as a default)

  /**
   * One entry per backup session, created on the first createTransaction for it and required by
   * processEvent.
   */
  private final ConcurrentHashMap<BackupSessionId, SessionTransactionState> sessions;
  /**
   * Transactions from start until removal, keyed by transaction id; updateStats finds them by the
   * tx id on sent items, so bytes of transactions not present here are left out of the archive
   * size.
   */
  private final ConcurrentHashMap<Long, BackupDataPipeTransaction> activeTransactions;

  private final DestinationGuid destGuid;
  private final ILocalStorageService localStorage;
  private final IPlanArchiveSpecProvider planArchiveSpecProvider;
  private final FileProcessor fileProcessor;
  private final SendTaskHandler sendTaskHandler;
  /**
   * Replaced with a new object on every change rather than modified in place.
   */
  private DataPipeStats stats;
  /**
   * Starts at 0, so the first updateStats reads the network rates.
   */
  private long lastStatCheckTs;
  private IDataPipeObserver taskObserver;

  public BackupDataPipe(DestinationGuid destinationGuid, ILocalStorageService localStorageService, IPlanArchiveSpecProvider planArchiveSpecProvider,
          FileProcessor fileProcessor, SendTaskHandler sendTaskHandler) {
    this.sendTaskHandler = sendTaskHandler;
    this.destGuid = destinationGuid;
    this.localStorage = localStorageService;
    this.planArchiveSpecProvider = planArchiveSpecProvider;
    this.fileProcessor = fileProcessor;
    this.sessions = new ConcurrentHashMap<>(2);
    this.activeTransactions = new ConcurrentHashMap<>(512);

    // The destination's record has to exist before its archive size is read below.
    localStorage.destinationDataEnsureExists(destGuid);

    long archiveSize = 0;
    LocalStorageResult<Long> destinationArchiveSize = localStorage.destinationDataGetRemoteArchiveSize(destGuid);
    // A storage error aborts construction, while an absent value simply starts the size at 0.
    if (destinationArchiveSize.isError()) {
      throw new IllegalStateException("DB failure retrieving archive size for " + destGuid + ":" + destinationArchiveSize.getErrorCode());
    }
    if (destinationArchiveSize.isPresent()) {
      archiveSize = destinationArchiveSize.get();
    }
    stats = new DataPipeStats(archiveSize, 0, 0, 0, 0);

    // From here on every batch the send handler reports goes through updateStats.
    observerSendTaskHandler();
  }

  public boolean isBlacklisted() {
    return sendTaskHandler.getTargetPeer().getSession().isBlacklisted();
  }

  // return the session ID for the RemotePeer
  public long getRemotePeerISessionId() {
    return sendTaskHandler.getTargetPeer().getSession().getSessionId();
  }

  /**
   * The archive size is saved first so that bytes counted from sent batches persist; the observer
   * is detached before the send handler itself is torn down.
   */
  public void tearDown() {
    localStorage.destinationDataPutRemoteArchiveSize(destGuid, stats.remoteArchiveSize);
    for(BackupSessionId backupSessionId : sessions.keySet()) {
      cancelAllTransactions(backupSessionId);
    }
    sendTaskHandler.unregisterObserver(taskObserver);
    sendTaskHandler.tearDown();
  }

  public DataPipeResultAccumulator.DataPipeResult processEvent(BackupDataPipeTransaction transaction, FileActivityEvent fileActivityEvent, IDataPipeDelegate delegate, Control control) {
    Preconditions.checkNotNull(transaction);
    Preconditions.checkNotNull(fileActivityEvent);
    Preconditions.checkNotNull(delegate);
    Preconditions.checkNotNull(control);

    // The session must already exist, meaning the transaction came from createTransaction on this
    // pipe; otherwise a NullPointerException with this message is thrown.
    Preconditions.checkNotNull(sessions.get(transaction.getSessionId()), "Transaction not known to this DataPipe");

    DataSessionId dataSessionId = transaction.getSessionId();
    log.debug("Performing backup for {}", fileActivityEvent);

    PlanArchiveSpec planArchiveSpec;
    // A missing or invalid plan spec fails the event before the transaction is started, so it
    // never enters either map and fail is not called on it.
    try {
      planArchiveSpec = planArchiveSpecProvider.getPlanArchiveSpec(dataSessionId.getPlanUid());
    }
    catch (InvalidPlanArchiveSpecException e) {
      log.error("Failed to get planArchiveSpec for {}", dataSessionId, e);
      return DataPipeResultAccumulator.DataPipeResult.APPLICATION_ERROR;
    }

    if (planArchiveSpec == null) {
      log.error("Failed to get planArchiveSpec for {}", dataSessionId);
      return DataPipeResultAccumulator.DataPipeResult.APPLICATION_ERROR;
    }

    DataPipeResultAccumulator.DataPipeResult result = null;
    try {
      // startTransaction sits inside the try, so an exception from registering, starting or
      // processing becomes APPLICATION_ERROR.
      startTransaction(transaction);
      result = fileProcessor.processFile(transaction, fileActivityEvent, planArchiveSpec, delegate, control);
    }
    catch (Exception ex) {
      log.warn("{} Exception processing file {}", transaction.getSessionId(), fileActivityEvent.getFilePath(), ex);
      result = DataPipeResultAccumulator.DataPipeResult.APPLICATION_ERROR;
    }

    // A null result from processFile is treated as a failure and passed to fail as null, and null
    // is also returned to the caller.
    if (result == null || !result.isSuccess()) {
      transaction.fail(result);
    }
    return result;
  }

  public void registerObserver(IDataPipeObserver observer) {
    sendTaskHandler.registerObserver(observer);
  }

  public void unregisterObserver(IDataPipeObserver observer) {
    sendTaskHandler.unregisterObserver(observer);
  }

  BackupDataPipeTransaction.DataPipeTransactionStats newTransactionStats(FileActivityEvent event) {
    return new BackupDataPipeTransaction.DataPipeTransactionStats(event.getLength());
  }

  /**
   * Passing null only refreshes the network rates, leaving archive size and transactions
   * untouched.
   */
  public synchronized DataPipeStats getStats() {
    updateStats(null);
    return this.stats;
  }

  private void observerSendTaskHandler() {
    taskObserver = new IDataPipeObserver() {
      @Override
      public void onBatchSent(List<FileDataItem> sentItems) {
        BackupDataPipe.this.updateStats(sentItems);
      }
    };

    registerObserver(taskObserver);
  }

  /**
   * Keeps the current rates and replaces only the archive size, which is written to local storage
   * at once.
   */
  public synchronized void setRemoteArchiveSize(long archiveSize) {
    double send = stats.currentWriteRateInBytesPerSec;
    double rcv = stats.currentReadRateInBytesPerSec;
    double avgSend = stats.avgWriteRateInBytesPerSec;
    double avgRcv = stats.avgReadRateInBytesPerSec;
    stats = new DataPipeStats(archiveSize, send, rcv, avgSend, avgRcv);
    localStorage.destinationDataPutRemoteArchiveSize(destGuid, archiveSize);
  }

  /**
   * Groups the batch by tx id, summing the source length of every block and splitting transport
   * length into data or metadata by the block's flag; for example, one transaction with a data
   * block of transport length 100 and a metadata block of 20 adds 120 to archiveSize and calls
   * updateProgress(total source, 100, 20).
   */
  private synchronized void updateStats(List<FileDataItem> completedItems) {
    long archiveSize = stats.remoteArchiveSize;
    if (completedItems != null) {
      HashMap<Long, Long> txnSourceBytes = new HashMap<>();
      HashMap<Long, Long> txnTransportDataBytes = new HashMap<>();
      HashMap<Long, Long> txnTransportMetadataBytes = new HashMap<>();

      for(FileDataItem item : completedItems) {
        for (TransportBlock blockInfo : item.getTransportBlocks()) {
          txnSourceBytes.merge(item.getTxId(), blockInfo.getTransportBlockMetadata().getSourceLength(), Long::sum);
          if (blockInfo.getTransportBlockMetadata().isMetadata()) {
            txnTransportMetadataBytes.merge(item.getTxId(), blockInfo.getTransportBlockMetadata().getTransportLength(), Long::sum);
            // A zero is merged into the other map so that both maps hold every tx id seen, and the
            // get calls below never return null.
            txnTransportDataBytes.merge(item.getTxId(), 0L, Long::sum);
          } else {
            txnTransportMetadataBytes.merge(item.getTxId(), 0L, Long::sum);
            txnTransportDataBytes.merge(item.getTxId(), blockInfo.getTransportBlockMetadata().getTransportLength(), Long::sum);
          }
        }
      }

      for(Long txId : txnSourceBytes.keySet()) {
        BackupDataPipeTransaction txn = activeTransactions.get(txId);
        // Transactions no longer in activeTransactions are skipped, so their bytes are also not
        // added to the archive size.
        if (txn != null) {
          archiveSize = archiveSize + txnTransportDataBytes.get(txId) + txnTransportMetadataBytes.get(txId);
          txn.updateProgress(txnSourceBytes.get(txId), txnTransportDataBytes.get(txId), txnTransportMetadataBytes.get(txId));
        }
      }
    }

    double send = stats.currentWriteRateInBytesPerSec;
    double rcv = stats.currentReadRateInBytesPerSec;
    double avgSend = stats.avgWriteRateInBytesPerSec;
    double avgRcv = stats.avgReadRateInBytesPerSec;
    // Rates are refreshed only when more than STAT_CHECK_INTERVAL has passed and target, session
    // and channel are all non-null; lastStatCheckTs moves only on a successful read, so a missing
    // channel is retried on the next call.
    if (lastStatCheckTs + STAT_CHECK_INTERVAL < Time.getNowInMillis()) {
      RemotePeer target = sendTaskHandler.getTargetPeer();
      if (target != null) {
        ISession session = target.getSession();
        if (session != null) {
          INetworkChannel networkChannel = session.getNetworkChannel();
          if (networkChannel != null) {
            send = networkChannel.getWriteRateInBytesPerSec();
            rcv = networkChannel.getReadRateInBytesPerSec();
            avgSend = networkChannel.getAverageWriteRateInBytesPerSec();
            avgRcv = networkChannel.getAverageReadRateInBytesPerSec();
            lastStatCheckTs = Time.getNowInMillis();
          }
        }
      }
    }
    this.stats = new DataPipeStats(archiveSize, send, rcv, avgSend, avgRcv);
  }

  /**
   * The transaction is registered before start() so that a listener reacting to its state change
   * can find it in both maps.
   */
  private void startTransaction(BackupDataPipeTransaction txn) {
    sessions.get(txn.getSessionId()).addTransaction(txn);
    activeTransactions.put(txn.getTransactionId(), txn);
    txn.start();
    // One that had already ended does not start again and no listener removes it, so it is taken
    // out here.
    if (txn.getTransactionState() != ADataPipeTransaction.State.STARTED) {
      sessions.get(txn.getSessionId()).removeTransaction(txn);
      activeTransactions.remove(txn.getTransactionId());
    }
  }

  /**
   * Counts only transactions still in activeTransactions; finished ones that were removed no
   * longer contribute.
   */
  protected long getTxnBytesCompleted(){
    return activeTransactions.values().stream().mapToLong((txn) -> txn.getStats().getNumBytesCompleted()).sum();
  }

  long getMaxTransactionTimeout() {
    return MAX_TRANSACTION_TIMEOUT;
  }

  /**
   * Creates the session state on first use and gives the listener that state and the shared active
   * map; the transaction is not registered anywhere until processEvent starts it.
   */
  public BackupDataPipeTransaction createTransaction(BackupSessionId backupSessionId, FileActivityEvent fileActivityEvent){
    sessions.computeIfAbsent(backupSessionId, (k) -> new SessionTransactionState(backupSessionId));

    BackupDataPipeTransaction txn = new BackupDataPipeTransaction(backupSessionId, fileActivityEvent, newTransactionStats(fileActivityEvent));

    txn.addListener(new BackupTransactionMonitor(sessions.get(backupSessionId), activeTransactions));

    return txn;
  }

  /**
   * An unknown session returns at once; otherwise the loop calls waitForComplete until nothing is
   * pending or the timeout has elapsed, and a caught interrupt clears the thread's interrupt
   * status without setting it again.
   */
  public void awaitComplete(BackupSessionId sessionId) {

    SessionTransactionState sessionState = sessions.get(sessionId);
    if (sessionState == null) {
      log.debug("{} No session state available, returning as complete", sessionId);
      return;
    }

    Stopwatch stopwatch = new Stopwatch();
    log.info("WAITING: Already waited {}ms. Affected sessions={}", stopwatch.getElapsed(), sessions);
    // Wait for the session's pending transactions to finish, up to the maximum transaction timeout
    while (stopwatch.getElapsed() < getMaxTransactionTimeout() && sessionState.hasPendingTransactions()) {
      try {
        sessionState.waitForComplete();
      }
      catch (InterruptedException ignored) {
        // Ignore this and continue waiting
      }
    }
  }

  /**
   * Returns false only for an unknown session; otherwise it asks the session state to cancel its
   * pending transactions and returns true.
   */
  public boolean cancelAllTransactions(BackupSessionId sessionId) {
    SessionTransactionState sessionState = sessions.get(sessionId);
    if (sessionState == null) {
      log.debug("{} No session state available, nothing to reset", sessionId);
      return false;
    }

    sessionState.cancelPendingTransactions();
    return true;
  }

}
