package com.renrilin.engine.v3.send;

import com.renrilin.batcher.IBatch;
import com.renrilin.batcher.TimedBatcher;
import com.renrilin.domain.primitives.Result;
import com.renrilin.domain.primitives.Unit;
import com.renrilin.domain.primitives.bulletins.BulletinException;
import com.renrilin.engine.v3.IForensicsSettingsService;
import com.renrilin.engine.v3.LocalIdentity;
import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator;
import com.renrilin.engine.v3.forensics.DataIngestServiceLostReport;
import com.renrilin.engine.v3.forensics.DataIngestServiceReport;
import com.renrilin.engine.v3.forensics.ForensicsTransformer;
import com.renrilin.engine.v3.forensics.localstorage.IForensicsLocalStorageService;
import com.renrilin.engine.v3.forensics.localstorage.leveldb.ForensicsOfflineStorageQueue;
import com.renrilin.engine.v3.localstorage.LocalStorageReadException;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.engine.v3.messages.AbstractSendTask;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.securitycenter.DeviceEvents;
import com.renrilin.securitycenter.stream.DeviceEventReport;
import com.renrilin.securitycenter.stream.EventLossReason;
import com.renrilin.securitycenter.stream.LostDeviceEventReport;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Time;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

/**
 * Receives timed batches of send tasks, stores each batch as one report in offline storage and
 * completes the tasks' transactions once it is stored. A single background thread then sends lost
 * reports, then stored reports, and trims storage when it grows past the high watermark.
 */
public class ForensicsTaskBatchHandler implements TimedBatcher.BatchCallback<AbstractSendTask> {

    private static Logger log = LoggerFactory.getLogger(ForensicsTaskBatchHandler.class, "V3E::");

    private final DeviceEvents api;
    private final DISTransmitUtil disUtil;
    private final IForensicsSettingsService forensicsSettingsService;
    private final IForensicsLocalStorageService forensicsLocalStorageService;
    private final LocalIdentity identity;
    private final ForensicsTransformer transformer;
    /**
     * Checked by the transmit loop and before every report sent, so teardown stops a pass between
     * reports, not only between passes.
     */
    private final AtomicBoolean isTornDown = new AtomicBoolean(false);
    private final Lock conditionLock;
    private final Condition reportPresent;
    /**
     * Running total of stored report sizes. Batch callbacks add to it and the transmit thread
     * subtracts from it, so it is atomic. Each change is also written back through
     * setOfflineStorageBytesPersisted so a restart can restore it.
     */
    private final AtomicLong bytesPersisted;
    private final ExecutorService executorService;

    /**
     * The constructor for a ForensicsTaskBatchHandler restores the persisted byte count from the value stored by the
     * local storage service, unless a counter is supplied, and starts the transmit thread.
     */
    public ForensicsTaskBatchHandler(final DeviceEvents api, final LocalIdentity identity,
            final IForensicsSettingsService forensicsSettingsService,
            final IForensicsLocalStorageService forensicsLocalStorageService,
            final Optional<ExecutorService> executorService, final DISTransmitUtil disUtil,
            final ForensicsTransformer transformer, final Optional<AtomicLong> bytesPersisted) {
        this.api = api;
        this.identity = identity;
        this.forensicsSettingsService = forensicsSettingsService;
        this.forensicsLocalStorageService = forensicsLocalStorageService;
        this.disUtil = disUtil;
        this.conditionLock = new ReentrantLock();
        this.reportPresent = conditionLock.newCondition();
        this.transformer = transformer;
        final Optional<Long> persistedOfflineStorageBytes = this.forensicsLocalStorageService
                .getOfflineStorageBytesPersisted();
        // A supplied counter takes precedence. Otherwise the stored count is used, or 0 when none
        // was ever stored.
        this.bytesPersisted = bytesPersisted
                .orElse(new AtomicLong(persistedOfflineStorageBytes.orElse(Long.valueOf(0)).longValue()));
        log.debug("Restored persisted byte count from disk, bytes={}", this.bytesPersisted);
        this.executorService =
                executorService.orElse(Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                        .setNameFormat(Thread.currentThread().getName() + "-DataIngestTransmit-%d").build()));
        // The transmit thread runs one pass right away, so reports left in storage from an earlier
        // run are sent without waiting for a new batch.
        this.executorService.submit(new DataIngestTransmitRunnable());
    }

    @PropertyContainer
    public static class Config {

        /**
         * Read again on every loop pass, so a change applies from the next wait without a restart.
         */
        @Property(name = "v3.forensics.dis.retransmission.wait", defaultValue = "180",
                requiresRestart = false)
        @PropertyDescription("The maximum number of seconds client will wait before attempting retransmission to DIS.")
        public static TimeProperty RETRY_WAIT = TimeProperty.create(TimeUnit.SECONDS);

    }

    @Override
    public void onBatchReady(final IBatch<AbstractSendTask> batch) {
        final long batchSize = batch.size();
        log.trace("Batch is ready. size={}, numItems={}", batchSize, batch.numItems());
        DeviceEventReport report;
        // If the tasks cannot become a report, their loss is recorded as REJECTED. The
        // transactions are then completed, because the loss itself will reach DIS. Only when no
        // lost report can be built do they fail with FILE_ERROR.
        try {
            report = transformer.tasksToReport(batch.getBatchItems());
        } catch (final BulletinException e) {
            log.warn("Could not turn tasks into a report. Creating lost event report. Reason {}", e.getMessage());
            final Optional<LostDeviceEventReport> lostReport =
                    transformer.toLostDeviceEventReport(batch.getBatchItems(), EventLossReason.REJECTED);
            if (lostReport.isPresent()) {
                forensicsLocalStorageService.lostOfflineStorageAdd(lostReport.get());
                completeTransactions(batch);
                dataIngestTransmit();
            } else {
                failTransactions(batch, DataPipeResultAccumulator.DataPipeResult.FILE_ERROR);
            }
            return;
        }

        final DataIngestServiceReport disReport = DataIngestServiceReport.fromDeviceEventReport(report);
        // On a failed store the byte counter stays unchanged and nothing is completed.
        final boolean reportSuccessfullyPersisted = forensicsLocalStorageService.offlineStorageAdd(disReport);
        if (!reportSuccessfullyPersisted) {
            log.warn("Unable to persist forensics batch, failing transactions");
            failTransactions(batch, DataPipeResultAccumulator.DataPipeResult.FILE_ERROR);
            return;
        }
        // The counter grows only after a successful store, and is written back before the
        // transactions complete. Then a restart never sees a smaller count than the reports
        // actually held.
        final long bytesPersisted = this.bytesPersisted.addAndGet(disReport.getReportSize());
        forensicsLocalStorageService.setOfflineStorageBytesPersisted(bytesPersisted);
        log.trace("Incremented persisted byte count, bytes={}", bytesPersisted);

        // This is ok to do as long as we're persisting the file. Any future failures are retried or stored and handled
        // later.
        completeTransactions(batch);

        // Wake the transmit thread to send the persisted report.
        dataIngestTransmit();
    }

    /**
     * Each transaction is handled on its own. A RuntimeException from one is logged and the rest
     * are still marked.
     */
    private void failTransactions(final IBatch<AbstractSendTask> batch,
            final DataPipeResultAccumulator.DataPipeResult error) {
        batch.getBatchItems().stream().map(AbstractSendTask::getTransaction).forEach(t -> {
            try {
                t.fail(error);
            } catch (final RuntimeException ex) {
                log.warn("Failure while marking transaction failed. {}", t, ex);
            }
        });
    }

    private void completeTransactions(final IBatch<AbstractSendTask> batch) {
        batch.getBatchItems().stream().map(AbstractSendTask::getTransaction).forEach(t -> {
            try {
                t.complete();
            } catch (final RuntimeException ex) {
                log.warn("Failure while marking transaction failed. {}", t, ex);
            }
        });
    }

    public void tearDown() {
        // The flag must be set before shutdownNow. The interrupt only ends the current wait, and
        // the loop leaves only when it sees the flag.
        isTornDown.set(true);
        executorService.shutdownNow();
        try {
            // Waits at most 10 seconds. A send still in progress may outlast this, and teardown
            // then returns anyway.
            final boolean success = executorService.awaitTermination(10, TimeUnit.SECONDS);
            if (!success) {
                log.warn("ForensicsTaskBatchHandler waiting for executor to shutdown took too long.");
            }
        } catch (final InterruptedException e) {
            log.warn("ForensicsTaskBatchHandler failed waiting for executor to shutdown.");
        }
    }

    public void dataIngestTransmit() {
        conditionLock.lock();
        try {
            // Wake the transmit thread so it sends pending reports.
            reportPresent.signal();
        } finally {
            conditionLock.unlock();
        }
    }

    /**
     * Outcome of an attempt at sending some number of reports to DIS
     * <p>
     * SUCCESS - All reports were sent FAILED_SHOULD_STOP_SENDING - At least one batch needs to be sent, and it should
     * not be discarded, so we must stop sending FAILED_SHOULD_CONTINUE_SENDING - At least one batch needs to be sent,
     * and it should be discarded, so we may continue sending
     */
    public enum TransmitStatus {
        SUCCESS, FAILED_SHOULD_STOP_SENDING, FAILED_SHOULD_CONTINUE_SENDING;

    }

    /**
     * Discards on-disk device reports when the count of persisted bytes on disk exceeds the high watermark from
     * forensicsSettingsService.
     *
     * @return true if the count of bytes persisted to disk did not exceed the high watermark, or if it did, that we
     *         reduced the count of bytes on disk down to the low watermark from forensicsSettingsService, or ran out
     *         of reports, by discarding any number of reports. If persisting a corresponding lostDeviceEventReport
     *         or removing a report fails while we are discarding reports, then we return false.
     */
    boolean discardDeviceReports() {
        long currentBytesPersisted = bytesPersisted.get();
        long highWatermark = forensicsSettingsService.getOfflineThresholdHighWatermark();
        log.debug("Comparing currentBytesPersisted={} to highWatermarkThreshold={}", currentBytesPersisted,
                highWatermark);
        // Discarding starts only when the count is strictly above the high watermark. Example:
        // high 100 MB, low 80 MB, count 120 MB. The oldest reports are removed until the count is
        // at or below 80 MB or the queue is empty.
        if (currentBytesPersisted > highWatermark) {
            Stopwatch sw = new Stopwatch();
            long bytesRemoved = 0;
            long lowWatermark = forensicsSettingsService.getOfflineThresholdLowWatermark();
            // An invalid pair makes the target 0, so every stored report may be discarded.
            if (lowWatermark >= highWatermark) {
                log.info("Low discard watermark must be less than high watermark, using low watermark value of 0");
                lowWatermark = 0;
            }
            DataIngestServiceReport report = getNextOfflineReport();
            while ((!(report instanceof ForensicsOfflineStorageQueue.FinishedDataIngestServiceReport))
                    && this.bytesPersisted.get() > lowWatermark) {
                log.trace("Discarding DataIngestServiceReport={}", report);
                Optional<LostDeviceEventReport> oLostReport =
                        ForensicsTransformer.toLostDeviceEventReport(report, EventLossReason.DISCARDED);
                // When one can be built, the lost report is stored before the data is removed, so
                // the discarded report leaves a record of its loss.
                if (oLostReport.isPresent()) {
                    boolean addSuccessful = forensicsLocalStorageService.lostOfflineStorageAdd(oLostReport.get());
                    if (!addSuccessful) {
                        log.warn("Unable to add lost offline storage report id={}", oLostReport.get().reportId());
                        return false;
                    }
                } else {
                    log.warn("Unable to generate LostDeviceEventReport from DataIngestServiceReport={}", report);
                }
                boolean removeSuccessful = forensicsLocalStorageService.offlineStorageRemove(report);
                if (!removeSuccessful) {
                    log.warn("Unable to remove offline storage report id={}", report.getReportUid());
                    return false;
                }
                bytesRemoved += report.getReportSize();
                long negativeReportSize = -1 * report.getReportSize();
                long bytesPersisted = this.bytesPersisted.addAndGet(negativeReportSize);
                // Only the stored and logged value is set to 0. The in-memory counter keeps the
                // negative sum.
                if (bytesPersisted < 0) {
                    log.info("Count of bytes persisted unexpectedly below zero, value={}, resetting to 0",
                            bytesPersisted);
                    bytesPersisted = 0;
                }
                forensicsLocalStorageService.setOfflineStorageBytesPersisted(bytesPersisted);
                log.trace("Discarded {} bytes, bytesPersisted={}", report.getReportSize(), bytesPersisted);
                report = getNextOfflineReport();
            }
            log.info("Discard complete.  Removed {} bytes in {}ms", bytesRemoved, sw.getElapsed());
        } else {
            log.debug("Discard not necessary");
        }
        return true;
    }

    /**
     * Processes persisted reports into DeviceEventReports and attempts to transmit them to DIS. If there is an issue
     * that would prevent additional reports from being transmitted this method will exit, and other reports on disk
     * should not be sent at this point. If the report is not parseable or is rejected it will be discarded; we keep
     * track of this and that we discarded a report will influence the return of this function.
     *
     * @return TransmitStatus.
     */
    TransmitStatus processOfflineReports() {
        log.debug("Processing offline reports");
        Stopwatch sw = new Stopwatch();

        // Peek does not remove. A report stays at the head of the queue until offlineStorageRemove
        // succeeds for it.
        DataIngestServiceReport report = getNextOfflineReport();
        if (report instanceof ForensicsOfflineStorageQueue.FinishedDataIngestServiceReport) {
            return TransmitStatus.SUCCESS;
        }

        long offlineReportsProcessed = 0;
        boolean allTransmitsSuccessful = true;
        boolean shouldContinue = true;

        while (shouldContinue && !(report instanceof ForensicsOfflineStorageQueue.FinishedDataIngestServiceReport)) {
            if (isTornDown.get()) {
                log.info("Forensics Batch Handler is torn down. Stopping sending.");
                return TransmitStatus.FAILED_SHOULD_STOP_SENDING;
            }
            log.trace("Processing offline report={}", report);

            // A copy is needed because report is reassigned, and a lambda may only capture
            // effectively final locals.
            DataIngestServiceReport finalReport = report;
            Supplier<Result<Unit>> doSendOffline = () -> sendOfflineSupplier(finalReport);
            DISTransmitUtil.DataIngestServiceResult result = disUtil.sendReport(doSendOffline);
            final boolean shouldResend = DISTransmitUtil.shouldResend(result);
            // A retryable result leaves this report and all later ones in storage, and the counter
            // unchanged, for the next pass.
            if (shouldResend) {
                log.info("Unable to send offline report to DIS at this time, result={}", result);
                return TransmitStatus.FAILED_SHOULD_STOP_SENDING;
            }

            final boolean shouldDiscard = DISTransmitUtil.shouldDiscard(result);
            if (shouldDiscard) {
                allTransmitsSuccessful = false;
                log.info("Unable to transmit offline report to DIS, result={}, report={}", result, report);
                // BAD_REQUEST counts as REJECTED. Every other result that leads to a discard
                // counts as UNKNOWN.
                final EventLossReason lossReason =
                        result == DISTransmitUtil.DataIngestServiceResult.BAD_REQUEST ? EventLossReason.REJECTED
                                : EventLossReason.UNKNOWN;
                // The stored report is removed whatever this returns. If the lost report was
                // queued for retry, the loop still ends after this removal.
                final TransmitStatus transmitResult = discardAndSendLostReport(lossReason, report);

                if (transmitResult == TransmitStatus.FAILED_SHOULD_STOP_SENDING) {
                    // The lost report could not be sent now and was queued for a retry, so stop sending
                    // further reports for this round.
                    shouldContinue = false;
                }
            }

            // successful or not, at this point this file will no longer be on disk
            final boolean removeSuccessful = forensicsLocalStorageService.offlineStorageRemove(report);
            if (removeSuccessful) {
                offlineReportsProcessed++;
                long negativeReportSize = -1 * report.getReportSize();
                // The counter shrinks only after a successful removal. This path does not set a
                // negative sum to 0.
                long bytesPersisted = this.bytesPersisted.addAndGet(negativeReportSize);
                forensicsLocalStorageService.setOfflineStorageBytesPersisted(bytesPersisted);
                log.trace("Decrementing persisted byte count, bytes={}", bytesPersisted);
            } else {
                log.warn("Unable to remove offline storage report={}", report);
                return TransmitStatus.FAILED_SHOULD_STOP_SENDING;
            }

            report = getNextOfflineReport();
        }

        log.info("Completed processing {} offline DIS reports in {}ms.", offlineReportsProcessed, sw.getElapsed());
        // Stopping takes precedence over discards; a pass with only discards reports CONTINUE, not
        // SUCCESS.
        if (!shouldContinue) {
            return TransmitStatus.FAILED_SHOULD_STOP_SENDING;
        }
        if (!allTransmitsSuccessful) {
            return TransmitStatus.FAILED_SHOULD_CONTINUE_SENDING;
        }
        return TransmitStatus.SUCCESS;
    }

    /**
     * Builds a lost report for a discarded report and sends it to DIS. Returns TransmitStatus.SUCCESS if the lost
     * report was sent. If it has to be resent later it is queued on disk and FAILED_SHOULD_STOP_SENDING is returned.
     * If it could not be built, was rejected, or could not be queued, FAILED_SHOULD_CONTINUE_SENDING is returned.
     */
    TransmitStatus discardAndSendLostReport(final EventLossReason lossReason, final DataIngestServiceReport report) {
        final Optional<LostDeviceEventReport> oLostDeviceEventReport =
                ForensicsTransformer.toLostDeviceEventReport(report, lossReason);
        if (!oLostDeviceEventReport.isPresent()) {
            log.warn("Unable to generate LostDeviceEventReport from DataIngestServiceReport={}", report);
            return TransmitStatus.FAILED_SHOULD_CONTINUE_SENDING;
        }
        final LostDeviceEventReport lostReport = oLostDeviceEventReport.get();
        Supplier<Result<Unit>> doSendLost = () -> lostSupplier(lostReport);
        final DISTransmitUtil.DataIngestServiceResult lostSendResult = disUtil.sendReport(doSendLost);
        // Discard is checked before resend. Any result that is neither counts as SUCCESS.
        if (DISTransmitUtil.shouldDiscard(lostSendResult)) {
            log.warn("Unable to transmit LostDeviceEventReport to DIS, result={}, lostReport={}", lostSendResult,
                    lostReport);
            return TransmitStatus.FAILED_SHOULD_CONTINUE_SENDING;
        } else if (DISTransmitUtil.shouldResend(lostSendResult)) {
            // add lost report to disk to retry
            final boolean addSuccessful = forensicsLocalStorageService.lostOfflineStorageAdd(lostReport);
            if (!addSuccessful) {
                log.warn("Unable to add lost offline storage report id={}", lostReport.reportId());
                return TransmitStatus.FAILED_SHOULD_CONTINUE_SENDING;
            }
            // Stops the caller's pass, because the lost report now waits in storage behind others.
            return TransmitStatus.FAILED_SHOULD_STOP_SENDING;
        }
        return TransmitStatus.SUCCESS;
    }

    /**
     * Processes persisted {@link DataIngestServiceLostReport}s individually from local storage. Notifies DIS of any
     * loss of event data. If DIS returns a transient error, stop processing and return
     * TransmitStatus.FAILED_SHOULD_STOP_SENDING. The next time processLostOfflineReports is called, we will pick up
     * where we left off.
     *
     * @return TransmitStatus.SUCCESS if all lost reports were sent, a failed TransmitStatus otherwise.
     */
    TransmitStatus processLostOfflineReports() {
        log.debug("Processing lost DIS reports");
        Stopwatch sw = new Stopwatch();

        DataIngestServiceLostReport report = getNextLostOfflineReport();
        if (report instanceof DataIngestServiceLostReport.FinishedDataIngestServiceLostReport) {
            return TransmitStatus.SUCCESS;
        }

        long offlineLostReportsProcessed = 0;
        boolean allTransmitsSuccessful = true;

        // Lost reports are sent in queue order. A retryable result stops the pass and keeps this
        // report at the head for the next call.
        while (!(report instanceof DataIngestServiceLostReport.FinishedDataIngestServiceLostReport)) {
            if (isTornDown.get()) {
                log.info("Forensics Batch Handler is torn down. Stopping sending.");
                return TransmitStatus.FAILED_SHOULD_STOP_SENDING;
            }
            log.trace("Processing lost report={}", report);
            final DataIngestServiceLostReport finalReport = report;
            final Supplier<Result<Unit>> doSendLost = () -> lostSupplier(finalReport.getLostDeviceEventReport());
            final DISTransmitUtil.DataIngestServiceResult result = disUtil.sendReport(doSendLost);

            final boolean shouldResend = DISTransmitUtil.shouldResend(result);
            if (shouldResend) {
                allTransmitsSuccessful = false;
                log.info("Unable to transmit lost report to DIS at this time, result={}", result);
                return TransmitStatus.FAILED_SHOULD_STOP_SENDING;
            } else if (result != DISTransmitUtil.DataIngestServiceResult.SUCCESS) {
                log.warn("Unable to transmit lost report to DIS due to result={}, discarding report={}", result,
                        report);
                allTransmitsSuccessful = false;
            }

            final boolean removeSuccessful = forensicsLocalStorageService.offlineLostStorageRemove(report.getSequenceNum());
            if (removeSuccessful) {
                offlineLostReportsProcessed++;
            } else {
                log.warn("Unable to remove lost report from persistent storage, report={}", report);
                return TransmitStatus.FAILED_SHOULD_STOP_SENDING;
            }
            report = getNextLostOfflineReport();
        }

        log.info("Completed processing {} lost offline DIS reports in {}ms. success={}", offlineLostReportsProcessed,
                sw.getElapsed(), allTransmitsSuccessful);
        return allTransmitsSuccessful ? TransmitStatus.SUCCESS : TransmitStatus.FAILED_SHOULD_CONTINUE_SENDING;
    }

    /**
     * @return the next offline report or {@link ForensicsOfflineStorageQueue.FinishedDataIngestServiceReport}
     */
    private DataIngestServiceReport getNextOfflineReport() {
        LocalStorageResult<DataIngestServiceReport> storedReport =
                forensicsLocalStorageService.offlineStorageQueuePeek();
        if (storedReport.isError()) {
            // A read error throws instead of ending the queue. The exception leaves the current
            // pass and is caught in run.
            throw new LocalStorageReadException("Could not read forensics offline storage.");
        } else if (!storedReport.isPresent()) {
            // End of queue is signalled by this marker object rather than null, so loops test it
            // with instanceof.
            return new ForensicsOfflineStorageQueue.FinishedDataIngestServiceReport();
        }
        return storedReport.get();
    }

    /**
     * @return the next offline lost report, otherwise
     *         {@link DataIngestServiceLostReport.FinishedDataIngestServiceLostReport}
     */
    private DataIngestServiceLostReport getNextLostOfflineReport() {
        final LocalStorageResult<DataIngestServiceLostReport> lostReport =
                forensicsLocalStorageService.offlineLostStorageQueuePeek();
        if (lostReport.isError()) {
            throw new LocalStorageReadException("Could not read forensics lost offline storage.");
        } else if (!lostReport.isPresent()) {
            return new DataIngestServiceLostReport.FinishedDataIngestServiceLostReport();
        }
        return lostReport.get();
    }

    Result<Unit> lostSupplier(final LostDeviceEventReport lostReport) {
        // Without a client the failure is handed to disUtil as a result, not thrown.
        if (api == null) {
            return Result.failure(new DISTransmitUtil.DisTransmitFailure.ClientInitializationError());
        }
        String deviceGuid = String.valueOf(identity.getLocalComputer().getGuid());
        return api.reportLost(deviceGuid, Time.getNow(), lostReport);
    }

    Result<Unit> sendOfflineSupplier(final DataIngestServiceReport finalReport) {
        if (api == null) {
            return Result.failure(new DISTransmitUtil.DisTransmitFailure.ClientInitializationError());
        }

        // A stored report that cannot be turned back into a DeviceEventReport gives ParseError
        // instead of a send.
        final Optional<DeviceEventReport> oReport = finalReport.toDeviceEventReport();
        if (oReport.isPresent()) {
            final String deviceGuid = String.valueOf(identity.getLocalComputer().getGuid());
            return api.report(deviceGuid, Time.getNow(), oReport.get());
        } else {
            return Result.failure(new DISTransmitUtil.DisTransmitFailure.ParseError());
        }
    }

    class DataIngestTransmitRunnable implements Runnable {

        /**
         * Defaults to the enclosing handler. The one-argument constructor lets another handler
         * drive the runnable.
         */
        private ForensicsTaskBatchHandler handler = ForensicsTaskBatchHandler.this;

        DataIngestTransmitRunnable(ForensicsTaskBatchHandler handler) {
            this.handler = handler;
        }

        private DataIngestTransmitRunnable() {
        }

        /**
         * Processes offline and lost reports.
         * <p>
         * First, all existing lost reports will be processed, `processLostOfflineReports()`. Next, all existing reports
         * will be processed, `processOfflineReports()`. If at this point there is not enough room to persist to device,
         * discard reports until there is enough room, `discardDeviceReports()`.
         *
         * @return true if all processing succeeds, false if a failure occurs in any of the above steps.
         */
        boolean doWork() {
            final boolean lostTransmitSuccess;
            final boolean offlineTransmitSuccess;
            final boolean discardSuccess;

            // Lost reports go first, so DIS hears of earlier losses before newer data arrives.
            TransmitStatus lostTransmitStatus = handler.processLostOfflineReports();
            lostTransmitSuccess = TransmitStatus.SUCCESS == lostTransmitStatus;

            // If lost reports had to stop, DIS is treated as unavailable and stored reports are
            // not tried this pass.
            if (lostTransmitStatus != TransmitStatus.FAILED_SHOULD_STOP_SENDING) {
                TransmitStatus offlineTransmitStatus = handler.processOfflineReports();
                offlineTransmitSuccess = TransmitStatus.SUCCESS == offlineTransmitStatus;
            } else {
                offlineTransmitSuccess = false;
            }

            // Runs even when sending stopped, so storage stays bounded while DIS cannot be
            // reached.
            discardSuccess = handler.discardDeviceReports();

            if (!lostTransmitSuccess || !offlineTransmitSuccess || !discardSuccess) {
                log.info(
                        "DataIngestTransmitRunnable failed at one or more of its tasks: "
                                + "lostTransmitSuccess={}, offlineTransmitSuccess={}, discardSuccess={}",
                        lostTransmitSuccess, offlineTransmitSuccess, discardSuccess);
                return false;
            }

            return true;
        }

        @Override
        public void run() {
            log.debug("DataIngestTransmitRunnable started. Thread id: {}", Thread.currentThread().getId());

            while (!handler.isTornDown.get()) {

                try {
                    // run ignores the return value; a failed pass is only logged and retried after
                    // the wait.
                    doWork();
                } catch (Throwable throwable) {
                    log.warn("DataIngestTransmitRunnable caught unexpected throwable", throwable);
                }

                // Sleep until signaled by a new batch or until the retry wait elapses.
                handler.conditionLock.lock();
                try {
                    // The timed wait gives a retry after RETRY_WAIT even with no new batch. Await
                    // releases the lock while waiting. An interrupt from tearDown ends the wait,
                    // and the loop then checks the flag.
                    handler.reportPresent.await(Config.RETRY_WAIT.getValueAsPrimitive(), TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    log.info("DataIngestTransmitRunnable interrupted");
                } finally {
                    handler.conditionLock.unlock();
                }
            }
            log.info("DataIngestTransmitRunnable teardown requested, stop processing. Thread id: {}",
                    Thread.currentThread().getId());
        }
    }
}
