/*
 * Queued work that applies one sync result message from the target to the local manifest's
 * transaction log. The constructor copies the message's fields; performWork then confirms that the
 * sync is still current for its timestamp, opens the manifest through the sync handler, and either
 * rolls the log back to the target's last transaction checksum or applies the target's
 * transactions. Depending on the outcome it marks the manifest validated and asks the handler to
 * revalidate, and after a successful open the manifest is closed on every path.
 */
package com.renrilin.backup.manifest.source;

import com.renrilin.backup.BackupEntityV1;
import com.renrilin.backup.manifest.AgentManifest;
import com.renrilin.backup.manifest.SyncHandler;
import com.renrilin.backup.manifest.TransactionLog;
import com.renrilin.backup.manifest.maintenance.ClearTxLogException;
import com.renrilin.backup.manifest.transaction.ITransaction;
import com.renrilin.backup.message.manifest.sync.SyncTransactionLogResultMessage;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Collection;
import java.util.List;

public class SyncTransactionLogOnSourceWork<T extends BackupEntityV1> extends ABackupWork {

    private final static Logger log = LoggerFactory.getLogger(SyncTransactionLogOnSourceWork.class);
    /**
     * When non-null the work takes the rollback branch, and targetTxs is not applied.
     */
    final MD5Value lastTargetTxChecksum;
    final List<ITransaction> targetTxs;
    final Collection<SecurePathSet> securePathSets;
    /**
     * Copied from isDone(); in the apply branch it decides whether revalidation follows.
     */
    final boolean done;
    final long syncTimestamp;
    final T backupEntity;
    final RetentionPolicy retentionPolicy;
    final SourceSyncHandler syncHandler;

    SyncTransactionLogOnSourceWork(SyncTransactionLogResultMessage message, T backupEntity, SourceSyncHandler syncHandler) {
        super("SyncTransactionLogOnSource", backupEntity);
        lastTargetTxChecksum = message.getLastTxChecksum();
        targetTxs = message.getTransactions();
        securePathSets = message.getSecurePathSet();
        retentionPolicy = message.getRetentionPolicy();
        done = message.isDone();
        syncTimestamp = message.getSyncTimestamp();
        this.backupEntity = backupEntity;
        this.syncHandler = syncHandler;
    }

    @Override
    public int getPriority() {
        return 100;
    }

    @Override
    public void performWork() {
        performSyncTransactionLogOnSource();
    }

    @SuppressWarnings({"ConstantConditions", "UnusedDeclaration"})
    private void performSyncTransactionLogOnSource() {

        // Returns without doing anything else when the handler does not confirm this sync for
        // syncTimestamp.
        if (!syncHandler.confirmSync("performSyncTransactionLogOnSource", syncTimestamp)) {
            return;
        }

        backupEntity.setValidateTime();

        final AgentManifest manifest = syncHandler.openAndConfirmManifest();
        // A null manifest leaves nothing to close, so this return has to come before the try.
        if (manifest == null)
            return;

        TransactionLog txLog = manifest.getTxLog();
        try {
            syncHandler.getControl().check();

            boolean revalidate = false;
            // Rollback branch: revalidation follows whether or not a matching local transaction is
            // found.
            if (lastTargetTxChecksum != null) {
                revalidate = true;
                ITransaction lastMatchTx = txLog.getMatchingTransaction(lastTargetTxChecksum);
                log.debug(syncHandler.msg("TX-CLIENT: lastMatchTx=" + lastMatchTx));
                if (lastMatchTx != null) {
                    // Rollback and marking as validated both run while holding the manifest's
                    // monitor, so other code synchronizing on the same manifest cannot interleave
                    // with them.
                    synchronized (manifest) {
                        final SourceSyncHandler.SourceRollbackHandler rollbackHandler = new SourceSyncHandler.SourceRollbackHandler(manifest, syncHandler);
                        // Rolls back the local transactions recorded after the matched checksum,
                        // using a rollback handler built for this manifest.
                        txLog.rollbackTransactionsAfterTxChecksum(lastMatchTx.getTxChecksum(), rollbackHandler, 10000);
                        syncHandler.markAsValidated(manifest);
                    }
                } else {
                    log.warn(syncHandler.msg("TX-CLIENT: NO MATCH; CLEARING TX. Failed to find match for lastTargetTxChecksum=" + lastTargetTxChecksum));
                    // With no common transaction, the whole local log is cleared.
                    txLog.clear();
                }
            } else {
                try {
                    int numTransactionsApplied = syncHandler.applyTargetTransactionsAtSource(targetTxs, manifest, securePathSets, retentionPolicy);
                    // A final message that applied nothing marks the manifest validated here; a
                    // message that applied transactions, or is not the last one, does not.
                    if (done && numTransactionsApplied == 0) {
                        syncHandler.markAsValidated(manifest);
                    }
                    revalidate = done;
                } catch (ClearTxLogException e) {
                    log.warn(syncHandler.msg("Caught ClearTxLogException exception!, Clearing TX Log and revalidating! " + e));
                    // On ClearTxLogException the log is emptied and revalidation is forced,
                    // regardless of done.
                    txLog.clear();
                    revalidate = true;
                }
            }

            if (revalidate) {
                // The log dump is written only at trace level, to a file named by the handler.
                if (log.isTraceEnabled()) {
                    log.trace(syncHandler.msg("TX-CLIENT: Dumping tl *after*"));
                    txLog.dumpTL(syncHandler.dumpName(".after.csv"));
                }
                log.info(syncHandler.msg("TX-CLIENT: DONE; Re-validating..."));

                syncHandler.revalidate();
            }

        } catch (SyncHandler.SyncStopped e) {
            log.info(syncHandler.msg("TX-CLIENT: STOPPED"));
        } catch (Throwable e) {
            syncHandler.logAndClose("TX-CLIENT: Exception performing sync on source side!", e);
        } finally {
            // Closes through the handler's manager, matching openAndConfirmManifest above.
            syncHandler.mgr().closeManifest(manifest);
        }
    }

}
