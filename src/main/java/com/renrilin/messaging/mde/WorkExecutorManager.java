/*
 * Keeps a registry of named WorkExecutors for one MDE, creating them through the factory,
 * scheduling periodic telemetry on each, and shutting them all down together. Names match
 * case-insensitively because the map is keyed on the lower-cased name. Writers serialize on a lock
 * and publish a new immutable map through a volatile field, so lookups and reports never lock and
 * always see a complete snapshot.
 */
package com.renrilin.messaging.mde;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.telemetry.MessageHandlingEvents;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

class WorkExecutorManager {

    private final static Logger log = LoggerFactory.getLogger(WorkExecutorManager.class, "MDE::");

    @PropertyContainer
    public static class Config {
        /**
         * Read through getMillis each time an executor is created and passed as that executor's
         * telemetry period; the default is 60 seconds.
         */
        @Property(name = "c42.messaging.mde.telemetry.executor.interval.sec", defaultValue = "60", requiresRestart = true)
        @PropertyDescription("The time in seconds between gathering work executor stats for telemetry")
        public static final TimeProperty TELEMETRY_EXECUTOR_INTERVAL_SEC = TimeProperty.create(
            TimeUnit.SECONDS);
    }

    private final ReentrantLock lock = new ReentrantLock();

    private final WorkExecutorFactory workExecutorFactory;
    private final MessageHandlingTelemeter telemeter;
    private final String mdeName;

    /**
     * Replaced whole rather than mutated, and only while holding the lock; keys are lower-cased
     * names.
     */
    private volatile Map<String, WorkExecutor> workExecutorMap;

    WorkExecutorManager(WorkExecutorFactory workExecutorFactory, MessageHandlingTelemeter telemeter, String mdeName) {
        this.workExecutorFactory = workExecutorFactory;
        this.telemeter = telemeter;
        this.mdeName = mdeName;
        workExecutorMap = new ImmutableMap.Builder<String, WorkExecutor>().build();
    }

    /**
     * Throws NullPointerException for a null name or internal name, and IllegalArgumentException
     * when the name is already registered ignoring case, e.g. after "Orders" exists, "ORDERS" is
     * rejected. The check and the publish both happen under the lock, so two concurrent creates of
     * one name cannot both succeed; if the factory throws, the map stays as it was.
     */
    WorkExecutor createWorkExecutor(String name, String internalName, int maxNumberOfThreads,
            Integer sizeOfWorkBackLogQueue) {
        Objects.requireNonNull(name, "Work executor name must not be null");
        Objects.requireNonNull(internalName, "Work executor instance name must not be null");

        String searchableName = name.toLowerCase();
        lock.lock();
        try {
            WorkExecutor old = workExecutorMap.get(searchableName);
            if (old != null) {
                throw new IllegalArgumentException("Work executor with name '" + name + "' already exists.");
            }
            WorkExecutor workExecutor = workExecutorFactory.create(name, internalName, maxNumberOfThreads,
                sizeOfWorkBackLogQueue);
            // Copy-on-write: readers see the previous map until the new one is published
            ImmutableMap.Builder<String, WorkExecutor> workExecutorMapBuilder = new ImmutableMap.Builder<>();
            workExecutorMapBuilder.putAll(workExecutorMap);
            workExecutorMapBuilder.put(searchableName, workExecutor);
            workExecutorMap = workExecutorMapBuilder.build();

            // Scheduled only after the executor is published; the consumer holds the pool itself
            // and the name as given, not the lower-cased key.
            telemeter.scheduleMdeWorkExecutorStatusEvent(
                new WorkExecutorTelemetryEventConsumer(workExecutor.getExecutorService(), name, mdeName),
                Config.TELEMETRY_EXECUTOR_INTERVAL_SEC.getMillis(), TimeUnit.MILLISECONDS
            );
            return workExecutor;
        } finally {
            lock.unlock();
        }

    }

    Collection<WorkExecutor> getWorkExecutors() {
        return workExecutorMap.values();
    }

    /**
     * Shuts the executors down one after another, each with the full timeout, so the total wait
     * can reach the timeout times the number of executors. Returns true only when each one
     * terminated in time; a timeout or interruption makes the result false but the loop still goes
     * on to the rest.
     */
    boolean shutdown(long timeout, TimeUnit unit, boolean graceful) {
        boolean result = true;
        lock.lock();
        try {
            for (WorkExecutor workExecutor : workExecutorMap.values()) {
                boolean success = false;
                try {
                    success = workExecutor.shutdown(timeout, unit, graceful);
                    if (success) {
                        log.info("{}->Work executor shut down.", workExecutor.getInternalName());
                    } else {
                        log.info("{}->Timed out shutting down work executor.", workExecutor.getInternalName());
                    }
                } catch (InterruptedException e) {
                    // Thread.interrupted clears the interrupt flag so the remaining executors'
                    // awaitTermination calls are not cut short by the same interrupt; success
                    // stays false for this executor.
                    Thread.interrupted();
                    log.infoWithDebugStack("{}->Work executor interrupted during shutdown.", e,
                        workExecutor.getInternalName());
                }
                result &= success;
            }
        } finally {
            lock.unlock();
        }
        return result;
    }

    void populateInternalReport(StringBuilder stringBuilder) {
        stringBuilder.append("\n\n>>>>Work Executors<<<<");
        workExecutorMap.values().forEach(workExecutor -> workExecutor.populateInternalReport(stringBuilder));
    }

    Optional<WorkExecutor> getWorkExecutorByName(String executorName) {
        Objects.requireNonNull(executorName, "Executor name must not be null");

        String searchableName = executorName.toLowerCase();
        return Optional.ofNullable(workExecutorMap.get(searchableName));
    }

    List<String> getWorkExecutorNames() {
        // Returns the lower-cased keys as a mutable copy, so callers can change the list without
        // touching the registry.
        return new ArrayList<>(workExecutorMap.keySet());
    }


    /**
     * Each time telemetry runs, fills a status event from the pool's live counters: active
     * threads, current pool size, queued units and maximum pool size.
     */
    static class WorkExecutorTelemetryEventConsumer implements Consumer<MessageHandlingEvents.MdeWorkExecutorStatusEvent> {

        private final ThreadPoolExecutor executorService;
        private final String name;
        private final String mdeName;

        WorkExecutorTelemetryEventConsumer(ThreadPoolExecutor executorService, String name, String mdeName) {

            this.executorService = executorService;
            this.name = name;
            this.mdeName = mdeName;
        }

        @Override
        public void accept(MessageHandlingEvents.MdeWorkExecutorStatusEvent event) {
            event.mdeName(mdeName);
            event.name(name);
            event.activeThreads(executorService.getActiveCount());
            event.currentThreads(executorService.getPoolSize());
            event.executorQueueSize(executorService.getQueue().size());
            event.maxThreads(executorService.getMaximumPoolSize());
        }
    }
}
