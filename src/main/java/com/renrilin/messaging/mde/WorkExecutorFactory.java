/*
 * Builds WorkExecutors whose pools have equal core and maximum sizes, a bounded ArrayBlockingQueue
 * backlog, and threads that time out when idle.
 */
package com.renrilin.messaging.mde;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class WorkExecutorFactory {

    private final static Logger log = LoggerFactory.getLogger(WorkExecutorFactory.class, "MDE::");

    private final long keepAliveTime;
    private final TimeUnit keepAliveTimeUnit;
    private final ThreadFactoryBuilder threadFactoryBuilder;

    WorkExecutorFactory(long keepAliveTime, TimeUnit keepAliveTimeUnit, ThreadFactoryBuilder threadFactoryBuilder) {
        this.keepAliveTime = keepAliveTime;
        this.keepAliveTimeUnit = keepAliveTimeUnit;
        this.threadFactoryBuilder = threadFactoryBuilder;
    }

    /**
     * Synchronized because the shared ThreadFactoryBuilder is mutated by setNameFormat before
     * build, so concurrent calls could pair one executor's name format with another's thread
     * factory.
     */
    synchronized WorkExecutor create(String name, String internalName, int maxNumberOfThreads, Integer sizeOfWorkBackLogQueue) {
        // A null backlog size makes the queue hold as many units as there are threads, e.g. 4
        // threads gives a queue of 4; a size below 1 makes ArrayBlockingQueue throw
        // IllegalArgumentException.
        int sizeOfBackLogQueueToUse = (sizeOfWorkBackLogQueue == null) ? maxNumberOfThreads : sizeOfWorkBackLogQueue;
        ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(sizeOfBackLogQueueToUse);
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
            maxNumberOfThreads, // Core Pool Size
            maxNumberOfThreads, // Max Pool Size
            keepAliveTime, // Keep Alive Time
            keepAliveTimeUnit,
            queue, // Queue for tasks
            threadFactoryBuilder.setNameFormat(internalName + "Wkr%d").build());
        // Lets even core threads die after the keep-alive time, since core equals max here;
        // ThreadPoolExecutor throws IllegalArgumentException for this call if the keep-alive time
        // is not positive.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        log.info("Created work executor '{}' with {} max threads, a backing queue size of {} and keep alive time of {}ms",
            internalName, maxNumberOfThreads, sizeOfBackLogQueueToUse, keepAliveTimeUnit.toMillis(keepAliveTime));
        return new WorkExecutor(name, internalName, threadPoolExecutor);
    }
}
