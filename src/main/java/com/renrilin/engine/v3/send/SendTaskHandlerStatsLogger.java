/*
 * Records send-task handler activity as statistics in one aggregator group per handler, named from
 * a fixed prefix plus the handler identifier. The constructor registers every stat with its kind,
 * and each callback then feeds values into that group at each stage: queued, rejected, added to a
 * batch, and processed. Byte amounts are stored as megabytes for totals and as megabits for rates.
 */
package com.renrilin.engine.v3.send;

import com.renrilin.engine.v3.messages.AbstractSendTask;
import com.renrilin.utils.properties.LongProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDefault;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.stats.C42Stat;
import com.renrilin.utils.stats.C42StatAggregator;

import java.util.concurrent.TimeUnit;

public class SendTaskHandlerStatsLogger implements ITaskHandlerStatsLogger {
    /**
     * Prepended to the identifier so each handler gets its own stat group, for example "SndTsk-"
     * plus a destination id.
     */
    private static final String GROUP_PREFIX = "SndTsk-";

    private final C42StatAggregator stats = new C42StatAggregator();
    private final String statGroup;

    @PropertyContainer
    public static class Config {
        /**
         * The value is in milliseconds: 5 × 60 × 1000 = 300000 (five minutes) by default, and
         * 30000 on NOT_PRD clusters.
         */
        @Property(name = "c42.engine.sendtaskhandler.stats.log.interval.ms", defaultValue = "" + 5 * 60 * 1000, requiresRestart = true)
        @PropertyDefault(cluster = PropertyDefault.Cluster.NOT_PRD, defaultValue = "" + 30 * 1000)
        @PropertyDescription("Logging interval for the SendTaskHandler stats that show the overall engine processing rate.")
        static final LongProperty LogIterval = LongProperty.create();
    }

    /**
     * These strings are the stat keys used both at registration and in every update, so a key
     * added to one place must match the other exactly.
     */
    private interface Stat {
        String NUM_TASKS_REJECTED = "tasksRejected";
        String NUM_TASKS_QUEUED = "tasksQueued";
        String NUM_TASKS_QUEUED_PER_SEC = "tasksQueued/s";
        String NUM_BYTES_QUEUED = "MBQueued";
        String NUM_BYTES_QUEUED_PER_SEC = "MbQueued/s";
        String AVG_QUEUE_SIZE = "MBAvgQueueSize";
        String MAX_QUEUE_SIZE = "MBMaxObservedQueueSize";

        String NUM_TASKS_BATCHED = "tasksBatched";
        String NUM_TASKS_BATCHED_PER_SEC = "tasksBatched/s";
        String NUM_BYTES_BATCHED = "MBBatched";
        String NUM_BYTES_BATCHED_PER_SEC = "MbBatched/s";

        String NUM_TASKS_PROCESSED = "tasksProcessed";
        String NUM_TASKS_PROCESSED_PER_SEC = "tasksProcessed/s";
        String NUM_BYTES_PROCESSED = "MBProcessed";
        String NUM_BYTES_PROCESSED_PER_SEC = "MbProcessed/s";
        String AVG_BATCHES_QUEUED = "avgBatchesQueued";

        String QUEUE_SIZE_CAP = "MBMaxAllowedQueueSize";
    }

    /**
     * queueSizeLimit is stored as a constant stat, so it appears alongside the measured values in
     * each logged group.
     */
    SendTaskHandlerStatsLogger(String identifier, long queueSizeLimit) {
        this.statGroup = GROUP_PREFIX + identifier;

        stats.addGroup(statGroup, Config.LogIterval.getValueAsPrimitive(), C42Stat.sum(Stat.NUM_TASKS_QUEUED, 1),
                       C42Stat.averageRate(Stat.NUM_TASKS_QUEUED_PER_SEC, TimeUnit.SECONDS.toMillis(1)), C42Stat.sum(
                               Stat.NUM_BYTES_QUEUED), C42Stat.averageRate(Stat.NUM_BYTES_QUEUED_PER_SEC, TimeUnit.SECONDS
                               .toMillis(1)), C42Stat.sum(Stat.NUM_TASKS_REJECTED, 1),

                       C42Stat.sum(Stat.NUM_TASKS_BATCHED, 1.0), C42Stat.averageRate(Stat.NUM_TASKS_BATCHED_PER_SEC, TimeUnit.SECONDS
                               .toMillis(1)), C42Stat.sum(Stat.NUM_BYTES_BATCHED), C42Stat.averageRate(Stat.NUM_BYTES_BATCHED_PER_SEC, TimeUnit.SECONDS
                               .toMillis(1)),

                       C42Stat.sum(Stat.NUM_TASKS_PROCESSED, 1), C42Stat.averageRate(Stat.NUM_TASKS_PROCESSED_PER_SEC,
                                                                                     TimeUnit.SECONDS.toMillis(1)), C42Stat.sum(
                       Stat.NUM_BYTES_PROCESSED), C42Stat.averageRate(Stat.NUM_BYTES_PROCESSED_PER_SEC, TimeUnit.SECONDS.toMillis(
                1)), C42Stat.averageSize(Stat.AVG_BATCHES_QUEUED, 100),

                       C42Stat.averageSize(Stat.AVG_QUEUE_SIZE, 100), C42Stat.max(Stat.MAX_QUEUE_SIZE, 100),

                       C42Stat.constant(Stat.QUEUE_SIZE_CAP, queueSizeLimit));
    }

    @Override
    public void onTaskQueued(AbstractSendTask task, int queueSize) {
        stats.update(statGroup, Stat.NUM_TASKS_QUEUED, 1);
        stats.update(statGroup, Stat.NUM_TASKS_QUEUED_PER_SEC, 1);

        // The queue size arrives in bytes and is divided by 1024 twice, for example 5242880 gives
        // 5.0.
        double queueSizeMB = queueSize / 1024.0 / 1024.0;
        stats.update(statGroup, Stat.NUM_BYTES_QUEUED, task.size() / 1024.0 / 1024.0);
        // Dividing bytes by 125000 is bytes × 8 / 1000000, which gives megabits, for example a
        // 250000-byte task adds 2.0 to the rate, while the total above adds about 0.238 MB.
        stats.update(statGroup, Stat.NUM_BYTES_QUEUED_PER_SEC, task.size() / (125 * 1000.0));
        stats.update(statGroup, Stat.AVG_QUEUE_SIZE, queueSizeMB);
        // The same queue size feeds both the average and the maximum stats.
        stats.update(statGroup, Stat.MAX_QUEUE_SIZE, queueSizeMB);
    }

    @Override
    public void onTaskRejected(AbstractSendTask task) {
        stats.update(statGroup, Stat.NUM_TASKS_REJECTED, 1);
    }

    @Override
    public void onAddedToBatch(AbstractSendTask task) {
        stats.update(statGroup, Stat.NUM_TASKS_BATCHED, 1);
        stats.update(statGroup, Stat.NUM_TASKS_BATCHED_PER_SEC, 1);
        stats.update(statGroup, Stat.NUM_BYTES_BATCHED, task.size() / 1024.0 / 1024.0);
        stats.update(statGroup, Stat.NUM_BYTES_BATCHED_PER_SEC, task.size() / (125 * 1000.0));
    }

    @Override
    public void onBatchProcessed(long batchSizeInBytes, int queueSize) {
        // Each call adds one, and SendTaskHandler calls this once per sent batch.
        stats.update(statGroup, Stat.NUM_TASKS_PROCESSED, 1);
        stats.update(statGroup, Stat.NUM_TASKS_PROCESSED_PER_SEC, 1);
        stats.update(statGroup, Stat.NUM_BYTES_PROCESSED, batchSizeInBytes / 1024.0 / 1024.0);
        stats.update(statGroup, Stat.NUM_BYTES_PROCESSED_PER_SEC, batchSizeInBytes / (125 * 1000.0));
        // queueSize is the count passed by the caller, here the batch executor's queue size, and
        // it is recorded without unit conversion.
        stats.update(statGroup, Stat.AVG_BATCHES_QUEUED, queueSize);
    }
}
