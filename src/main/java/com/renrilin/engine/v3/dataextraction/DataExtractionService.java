/*
 * Runs per-file data extraction for backup file-activity events and forensics events, as a Guava
 * idle service. Each public extract builds a DataExtractor for the event's file and hands it to
 * the protected extract. That method submits it to a lazily created executor for its purpose and
 * blocks the caller until the result is ready. Both paths share one extraction stats object, the
 * VSS service and one eagerly created file-blocking executor. Shutdown sets a flag that stops new
 * executors being created, then shuts down all three executors and waits for them within one
 * shared 30-second budget.
 */
package com.renrilin.engine.v3.dataextraction;

import com.renrilin.concurrent.BlockingScheduledThreadPoolExecutor;
import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator.DataPipeResult;
import com.renrilin.engine.v3.datasession.DataSessionId;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.fileactivity.MarkerFileLogger;
import com.renrilin.engine.v3.fileprocessing.IFileProcessingDelegate;
import com.renrilin.engine.v3.forensics.ForensicsFileActivityEvent;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.vss.VSSService;
import com.renrilin.featuretoggle.AssociatedFeatureToggle;
import com.renrilin.featuretoggle.FeatureToggle;
import com.renrilin.io.Control;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.utils.Time;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

@AuthScope
@AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
public class DataExtractionService extends AbstractIdleService implements IAuthorizedService {
    private static final Logger log = LoggerFactory.getLogger(DataExtractionService.class, "V3E::");

    private final ILocalStorageService localStorageService;
    private final ExecutorService fileBlockingExecutor;
    /**
     * Shared by both extraction paths; the submitted task counts an error whenever a result is not
     * SUCCESS or the extractor throws.
     */
    private final DataExtractionStats dataExtractionStats = new DataExtractionStats();
    private final VSSService vssService;
    private final Supplier<ExecutorService> backupExecutorSupplier;
    private final Supplier<ExecutorService> forensicsExecutorSupplier;
    /**
     * Set only by shutDown and never cleared; createDefaultExecutorService reads it to refuse new
     * executors.
     */
    private AtomicBoolean isServiceShuttingDown = new AtomicBoolean(false);

    @Inject
    public DataExtractionService(ILocalStorageService localStorageService, VSSService vssService) {
        log.debug("Constructed");
        this.localStorageService = localStorageService;
        this.vssService = Objects.requireNonNull(vssService);

        // Executors are created lazily, once, on first use
        backupExecutorSupplier = Suppliers.memoize(() -> createDefaultExecutorService("DataExtractionBackup"));
        // Suppliers.memoize caches the first result even when it is null, so a supplier first read
        // after shutdown began stays null for the life of this service.
        forensicsExecutorSupplier = Suppliers.memoize(() -> createDefaultExecutorService("DataExtractionForensics"));

        // Unlike the two extraction executors, this one is built eagerly with a single thread
        // named after the constructing thread, and it is handed to every DataExtractor on both
        // paths.
        fileBlockingExecutor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                .setNameFormat(Thread.currentThread().getName() + "-FileBlocking-%d")
                .build());
    }

    /**
     * Returns null rather than throwing once shutdown has begun. extract treats null as
     * APPLICATION_ERROR, and shutDown treats it as an executor that is already stopped.
     */
    ExecutorService createDefaultExecutorService(String threadNamePrefix) {
        if (!isServiceShuttingDown.get())
        {
            BlockingScheduledThreadPoolExecutor scheduledExecutor = new BlockingScheduledThreadPoolExecutor(1, 1, 1);
            // Core threads are kept from timing out, so the worker thread stays alive between
            // files.
            scheduledExecutor.allowCoreThreadTimeOut(false);
            scheduledExecutor.setThreadFactory(new DataExtractionThreadFactory(threadNamePrefix));
            return scheduledExecutor;
        } else {
            log.debug("DataExtractionService is shutting down, unable to create executor service '{}'",threadNamePrefix);
            return null;
        }
    }

    @Override
    public void startUp() {
        log.debug("STARTING");
        Stopwatch sw = Stopwatch.createStarted();

        // Ensure the LocalStorageService does not shut down before this service has
        localStorageService.addDependentService(this);

        log.info("STARTED {} in {}", this.getClass().getSimpleName(), sw);
    }

    /**
     * Creates named daemon threads for the single threaded data extraction executors (backup and forensics).
     */
    private static class DataExtractionThreadFactory implements ThreadFactory {

        /**
         * The counter belongs to each factory, so each executor numbers its threads from 0, e.g.
         * DataExtractionBackup-0, then DataExtractionBackup-1 for a later thread.
         */
        private final AtomicLong threadId = new AtomicLong(0);
        private final String threadNamePrefix;

        public DataExtractionThreadFactory(String threadNamePrefix) {
            this.threadNamePrefix = threadNamePrefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setName(threadNamePrefix + "-" + threadId.getAndIncrement());
            // As daemons, these threads alone never keep the JVM running.
            t.setDaemon(true);

            return t;
        }
    };


    @Override
    public void shutDown() {
        log.debug("STOPPING");
        // The flag is set before the suppliers are read below, so an executor that was never
        // created is not built just to be shut down. The supplier yields null instead, and
        // asyncShutdownExecutor reports it as already done.
        isServiceShuttingDown.set(true);
        Stopwatch sw = Stopwatch.createStarted();

        //Attempt graceful executor shutdown (dont wait for tasks to complete)
        boolean isBackupExecutorShutdown = asyncShutdownExecutor(backupExecutorSupplier.get());
        boolean isForensicsExecutorShutdown = asyncShutdownExecutor(forensicsExecutorSupplier.get());
        boolean isFileBlockingExecutorShutdown = asyncShutdownExecutor(fileBlockingExecutor);

        // One budget, measured from the single stopwatch, covers all three waits. Each wait gets
        // whatever remains of the 30 seconds, with a floor of one second.
        int shutdownSeconds = 30;
        //Give a grace-period for executors to shutdown
        if (!isBackupExecutorShutdown) {
            isBackupExecutorShutdown = awaitShutdownExecutor(backupExecutorSupplier.get(), sw.elapsed(TimeUnit.SECONDS), shutdownSeconds);
            if (!isBackupExecutorShutdown) {
                log.warn("Unable to shutdown data extraction backup executor");
            }
        }
        if (!isForensicsExecutorShutdown) {
            isForensicsExecutorShutdown = awaitShutdownExecutor(forensicsExecutorSupplier.get(), sw.elapsed(TimeUnit.SECONDS), shutdownSeconds);
            if (!isForensicsExecutorShutdown) {
                log.warn("Unable to shutdown data extraction forensics executor");
            }
        }
        if (!isFileBlockingExecutorShutdown) {
            isFileBlockingExecutorShutdown = awaitShutdownExecutor(fileBlockingExecutor, sw.elapsed(TimeUnit.SECONDS), shutdownSeconds);
            if (!isFileBlockingExecutorShutdown) {
                log.warn("Unable to shutdown file blocking executor");
            }
        }

        log.info("STOPPED {} in {}", this.getClass().getSimpleName(), sw);
    }

    /**
     * Requests an orderly shutdown without waiting. It returns true only for a null executor, so
     * every real executor then goes through awaitShutdownExecutor.
     */
    private final boolean asyncShutdownExecutor(ExecutorService executor) {
        if (executor == null) {
            return true;
        }
        executor.shutdown();
        return false;
    }

    private final boolean awaitShutdownExecutor(ExecutorService executor, long elapsedSecs, int maxSecsToWait) {
        if (executor == null) {
            return true;
        }
        try {
            long minSecsToWait = 1;
            // This is the remaining budget, floored at one second. With 30 allowed and 12 elapsed
            // it waits 18; with 31 elapsed, 30 - 31 = -1 is below 1, so it waits 1.
            long secsToWait = (maxSecsToWait - elapsedSecs) > minSecsToWait ? (maxSecsToWait - elapsedSecs) : minSecsToWait;
            return executor.awaitTermination(secsToWait, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            log.warn("Executor interrupted during shutdown", e);
            return false;
        }
    }

    /**
     * The supplier is read before the extractor is built, so once shutdown has left it null, no
     * DataExtractor is created and the caller gets APPLICATION_ERROR. Null event, path, delegate
     * or control throw NullPointerException first.
     */
    public DataPipeResult extract(DataSessionId dataSessionId, FileActivityEvent event, PlanArchiveSpec planArchiveSpec, IFileProcessingDelegate fileProcessingDelegate, Control control) {
        Objects.requireNonNull(event);
        Objects.requireNonNull(event.getFilePath());
        Objects.requireNonNull(fileProcessingDelegate);
        Objects.requireNonNull(control);

        ExecutorService backupExecutor = backupExecutorSupplier.get();

        //backupExecutor may be null when the service is shutting down and cannot create a new instance of the executor.
        if (backupExecutor == null) {
            return DataPipeResult.APPLICATION_ERROR;
        }

        // The event's excluded-for plan UIDs are passed through here, unlike the forensics path.
        DataExtractor dataExtractor = DataExtractor.forBackup(
                new File(event.getFilePath()),
                event.getFileType(),
                planArchiveSpec,
                fileProcessingDelegate,
                control,
                this.dataExtractionStats,
                this.vssService,
                this.fileBlockingExecutor,
                event.getExcludedForPlanUids());

        // The file id is computed only for the marker log line below; extraction itself takes the
        // plan uid from the session.
        FileId fileId = FileId.getFileId(dataSessionId.getPlanUid(), event.getFilePath());
        MarkerFileLogger.log(event.getFilePath(), "Extracting file {}: {}='{}', fileId={}, lastMod={}", dataSessionId, event.getFileType(), event.getFilePath(), fileId, Time.getTimeString(event.getLastMod()));

        return extract(backupExecutor, dataSessionId.getPlanUid(), dataExtractor);
    }

    /**
     * Runs the same null checks and null-executor handling as the backup path, but uses its own
     * executor, separate from backup work, and writes no marker log.
     */
    public DataPipeResult extract(PlanUid planUid, ForensicsFileActivityEvent event, PlanArchiveSpec planArchiveSpec, IFileProcessingDelegate fileProcessingDelegate, Control control) {

        Objects.requireNonNull(event);
        Objects.requireNonNull(event.getFilePath());
        Objects.requireNonNull(fileProcessingDelegate);
        Objects.requireNonNull(control);

        ExecutorService forensicsExecutor = forensicsExecutorSupplier.get();
        //forensicsExecutor may be null when the service is shutting down and cannot create a new instance of the executor.
        if (forensicsExecutor == null) {
            return DataPipeResult.APPLICATION_ERROR;
        }

        DataExtractor dataExtractor = DataExtractor.forForensics(
                new File(event.getFilePath()),
                event.getFileType(),
                planArchiveSpec,
                fileProcessingDelegate,
                control,
                dataExtractionStats,
                this.vssService,
                this.fileBlockingExecutor,
                // pass an empty Set of PlanUids so that forensics operations are not
                // affected by any plan excluding the file from file selection.
                ImmutableSet.of());

        return extract(forensicsExecutor, planUid, dataExtractor);
    }

    @VisibleForTesting
    protected DataPipeResult extract(ExecutorService executorService, PlanUid planUid, DataExtractor dataExtractor) {
        Objects.requireNonNull(dataExtractor);
        Future<DataPipeResult> futureResult = executorService.submit(
                new Callable<DataPipeResult>() {
                    public DataPipeResult call() {
                        try {
                            // Any result other than SUCCESS, and any exception, is counted as an
                            // extraction error inside the task on the worker thread, and an
                            // exception is turned into APPLICATION_ERROR.
                            DataPipeResult result = dataExtractor.extract(planUid);
                            if (result != DataPipeResult.SUCCESS) {
                                dataExtractionStats.onExtractionError();
                            }
                            return result;
                        } catch (Exception e) {
                            log.error("DataExtraction failed.", e);
                            dataExtractionStats.onExtractionError();
                            return DataPipeResult.APPLICATION_ERROR;
                        }
                    }
                });

        try {
            // The task catches its own exceptions, so failures here come from waiting itself, such
            // as the caller being interrupted. They map to APPLICATION_ERROR without touching the
            // stats.
            return futureResult.get();
        }

        catch(Exception e) {
            // Catch all for any exception not handled inside the extraction task
            log.error("Failed waiting for data extraction", e);
            return DataPipeResult.APPLICATION_ERROR;
        }
    }

}
