/*
 * Wraps one ThreadPoolExecutor under a display name and an internal name, passing units of work to
 * it and exposing its counters for stats and a text report. Shutdown can be graceful or immediate
 * and waits a bounded time, while setMaxThreads resizes core and maximum together so the pool
 * never runs with core below max.
 */
package com.renrilin.messaging.mde;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class WorkExecutor {

    private final static Logger log = LoggerFactory.getLogger(WorkExecutor.class, "MDE::");

    private final String name;
    private final String internalName;
    private final ThreadPoolExecutor executorService;

    WorkExecutor(String name, String internalName, ThreadPoolExecutor executorService) {
        this.name = name;
        // Will be used as thread prefix
        this.internalName = internalName;
        this.executorService = executorService;
    }

    /**
     * If the pool is shut down, or its queue is full with every thread busy, execute hands the
     * unit to the pool's rejection handler, which by default throws RejectedExecutionException.
     */
    void executeWork(UnitOfWork unitOfWork) {
        executorService.execute(unitOfWork);
    }

    /**
     * Graceful shutdown refuses new work but lets queued units run; otherwise shutdownNow
     * interrupts running threads and drops queued units. Returns false when the pool is still
     * running after the timeout, and an InterruptedException from the wait goes to the caller.
     */
    boolean shutdown(long timeout, TimeUnit unit, boolean graceful) throws InterruptedException {
        log.info("{}->Shutting down executors...", internalName);
        if (graceful) {
            executorService.shutdown();
        } else {
            executorService.shutdownNow();
        }
        if (executorService.awaitTermination(timeout, unit)) {
            log.info("{}->Shut down of workers was successful.", internalName);
            return true;
        } else {
            log.info("{}->Timed out waiting for workers to shutdown.", internalName);
            return false;
        }
    }

    public String getName() {
        return name;
    }

    public String getInternalName() {
        return internalName;
    }

    /**
     * A snapshot of threads currently running work, approximate by ThreadPoolExecutor's own
     * definition since threads change state while being counted.
     */
    int getApproxWorkInProgressCount() {
        return executorService.getActiveCount();
    }

    int getLargestWorkerPoolSize() {
        return executorService.getLargestPoolSize();
    }

    public ThreadPoolExecutor getExecutorService() {
        return executorService;
    }

    void populateInternalReport(StringBuilder stringBuilder) {
        stringBuilder.append("\n-----").append(name).append("-----");
        stringBuilder.append("\n  Running: ").append(!executorService.isShutdown());
        stringBuilder.append("\n  Active Work: ").append(executorService.getActiveCount());
        stringBuilder.append("\n  Work Queued: ").append(executorService.getQueue().size());
        stringBuilder.append("\n  Largest Pool Size: ").append(executorService.getLargestPoolSize());
        stringBuilder.append("\n  Max Pool Size: ").append(executorService.getMaximumPoolSize());
        stringBuilder.append("\n  Total Work Submitted: ").append(executorService.getTaskCount());
    }

    /**
     * IMPORTANT: >>>>Use WorkGroup to set any work limits on thread counts used by a
     * workgroup<<<<
     */
    void setMaxThreads(int newMaxPoolSize) {
        // ThreadPoolExecutor rejects a maximum below the core size, and recent JDKs also reject a
        // core above the maximum, hence the two orders: growing 4 to 8 sets max 8 then core 8,
        // shrinking 8 to 4 sets core 4 then max 4. An equal size takes the else branch and changes
        // nothing.
        int currentMaximumPoolSize = executorService.getMaximumPoolSize();
        // Core and max move together. With core below max, extra threads would start only once the
        // bounded queue was full.
        // Raise max before core when growing, and lower core before max when shrinking.
        if (newMaxPoolSize > currentMaximumPoolSize) {
            executorService.setMaximumPoolSize(newMaxPoolSize);
            executorService.setCorePoolSize(newMaxPoolSize);
        } else {
            executorService.setCorePoolSize(newMaxPoolSize);
            executorService.setMaximumPoolSize(newMaxPoolSize);
        }
        log.info("Thread max pool size for work executor '{}' changed from {} to {}.  Queue Size: {}",
                internalName, currentMaximumPoolSize, executorService.getMaximumPoolSize(),
                executorService.getQueue().size());
    }

    int getMaxThreads() {
        return executorService.getMaximumPoolSize();
    }
}
