/*
 * Queues send tasks for one remote peer, groups them into timed batches, and sends each batch to
 * that peer. Each ready batch is aggregated into one delivery batch plus the data-pipe
 * transactions it carries. A successful send records stats, notifies registered observers and
 * completes the transactions. A failed send fails every transaction and resets the data pipe for
 * this destination. Traffic-shaping events cap the batch byte size at the reported
 * bytes-per-second rate, never above the configured maximum.
 */
package com.renrilin.engine.v3.send;

import com.renrilin.batcher.IBatch;
import com.renrilin.batcher.TimedBatcher;
import com.renrilin.concurrent.BlockingScheduledThreadPoolExecutor;
import com.renrilin.engine.v3.datapipe.ADataPipeTransaction;
import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator;
import com.renrilin.engine.v3.datapipe.DataPipeService;
import com.renrilin.engine.v3.datapipe.IDataPipeObserver;
import com.renrilin.engine.v3.event.internal.V3TrafficShapingEvent;
import com.renrilin.engine.v3.messages.AbstractSendTask;
import com.renrilin.engine.v3.messages.FileVersionInfo;
import com.renrilin.io.BinaryByteUnit;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageRuntimeException;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.queue.BlockingQueueWorker;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDefault;
import com.renrilin.utils.properties.PropertyDescription;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadFactory;

public class SendTaskHandler extends AbstractTaskHandler {
    private static Logger log = LoggerFactory.getLogger(SendTaskHandler.class, "V3E::");

    /**
     * A concurrent set, so observers can register or unregister while a batch thread iterates it
     * in onBatchReady; the same set instance is handed to each batch handler.
     */
    protected final Set<IDataPipeObserver> observers = Sets.newConcurrentHashSet();
    private final DataPipeService dataPipeService;
    private final SendTaskMessageSender sender;
    private final DestinationGuid destGuid;

    public SendTaskHandler(DataPipeService dataPipeService, SendTaskMessageSender sender, EventBus engineEventBus) {
        super(engineEventBus);
        this.dataPipeService = Objects.requireNonNull(dataPipeService);
        this.sender = Objects.requireNonNull(sender);
        // The destination id is taken from the sender's peer before init(), because the thread
        // factory, worker name and identifier all read destGuid.
        this.destGuid = DestinationGuid.of(sender.getTargetPeer().getGuid());

        init();
    }

    @Override
    protected ThreadFactory newThreadFactory(long id) {
        return new TaskHandlerThreadFactory(destGuid + "-" + id);
    }

    @Override
    protected BlockingQueueWorker<AbstractSendTask> initQueueWorker(long id) {
        return new TaskQueueWorker(SendTaskHandler.class.getSimpleName() + "-" + destGuid + "-" + id, queue, batcher,
                                   stats);
    }

    @Override
    protected TimedBatcher.BatchCallback<AbstractSendTask> getBatchHandler() {
        // Each call builds a new callback that shares this handler's executor, sender, stats and
        // observer set.
        return new SendTaskBatchHandler(this.batcherExecutor, sender, stats, observers);
    }

    @Override
    public void resetHandler() {
        // Resets only the data pipe for this handler's destination.
        dataPipeService.resetDataPipe(destGuid);
    }

    @Override
    protected String identifier() {
        return String.valueOf(destGuid);
    }

    @Override
    protected long maxQueueSize() {
        // Converts the configured megabytes to bytes using the binary unit, so the default of 15
        // gives 15 × 1048576 = 15728640 bytes.
        return BinaryByteUnit.MEGABYTE.asBytes(Config.MAX_QUEUE_SIZE_MB.getValueAsPrimitive()).longValue();
    }

    @Override
    protected long maxBatchDelay() {
        return Config.MAX_BATCH_DELAY_MS.getValueAsPrimitive();
    }

    @Override
    protected int maxBatchSize() {
        return Config.MAX_BATCH_SIZE.getValueAsPrimitive();
    }

    @Override
    protected int maxBatchNumItems() {
        return Config.MAX_BATCH_NUM_ITEMS.getValueAsPrimitive();
    }

    public void registerObserver(IDataPipeObserver o) {
        this.observers.add(o);
    }

    public void unregisterObserver(IDataPipeObserver o) {
        this.observers.remove(o);
    }

    public RemotePeer getTargetPeer() {
        return this.sender.getTargetPeer();
    }

    /**
     * Zero is treated as no throttle and restores the configured maximum; otherwise the smaller of
     * the throttle and the maximum wins.
     */
    public void updateMessageSize(long bytePerSecondNetworkThrottle) {
        int maxSize = Config.MAX_BATCH_SIZE.getValueAsPrimitive();

        if (bytePerSecondNetworkThrottle == 0) {
            this.batcher.setMaxBatchSize(maxSize);
        } else {
            // For example, a throttle of 500000 with a 1048576 maximum gives 500000, and a
            // throttle of 2000000 gives 1048576; the cast is in range because the result never
            // exceeds the int maximum.
            this.batcher.setMaxBatchSize((int) Math.min(bytePerSecondNetworkThrottle, maxSize));
        }
    }

    @Subscribe
    public void handleEvent(V3TrafficShapingEvent event) {
        updateMessageSize(event.getBytesPerSecond());
    }

    @VisibleForTesting
    int getQueueSize() {
        return queue.size();
    }

    /**
     * Runs on the batcher for each ready batch and owns the outcome of its transactions: every
     * path either fails all of them or completes the completing set.
     */
    class SendTaskBatchHandler implements TimedBatcher.BatchCallback<AbstractSendTask> {
        private final BlockingScheduledThreadPoolExecutor batchQueue;
        private final SendTaskMessageSender sender;
        private final ITaskHandlerStatsLogger stats;
        private final Set<IDataPipeObserver> observers;

        public SendTaskBatchHandler(BlockingScheduledThreadPoolExecutor batchQueue,
                                    SendTaskMessageSender sender,
                                    ITaskHandlerStatsLogger stats,
                                    Set<IDataPipeObserver> observers) {
            this.batchQueue = batchQueue;
            this.sender = sender;
            this.stats = stats;
            this.observers = observers;
        }

        @Override
        public void onBatchReady(IBatch<AbstractSendTask> batch) {
            // size() is the batch size in bytes; it is later passed to stats as batchSizeInBytes.
            long batchSize = batch.size();

            log.debug("Batch is ready. size={}, numItems={}", batchSize, batch.numItems());

            List<AbstractSendTask> tasks = batch.getBatchItems();

            // aggregate tasks to deliver, and extract the analogous transactions
            // that must be propagated up the pipeline of completions
            TransportBlockAggregator.AggregatorResult result = TransportBlockAggregator.aggregate(tasks);

            // When aggregation yields no file data, the method returns before sending, recording
            // stats, notifying observers or touching any transaction.
            if (result.deliveryBatch.getFileDataItems().isEmpty()) {
                log.debug("Batch aggregation returned no tasks, skipping batch");
                return;
            }

            // Set only after convertAndSend returns, so the finally block can tell a completed
            // send from any exception.
            boolean sent = false;
            try {
                // send the batch to the peer
                sender.convertAndSend(result.deliveryBatch);
                sent = true;
            } catch (PeerUnavailableException e) {
                // A peer disconnect is logged as a warning without a stack trace; the finally
                // block then fails the transactions.
                log.warn("Failed to send batch due to peer disconnected. Failing transactions and tearing down "
                         + "send task handler. {}", e.getMessage());
            } catch (Exception e) {
                // During tear down an interrupted send is only summarized instead of logging the stack trace. The
                // thrown exception is a MessageRuntimeException whose cause is the InterruptedException.
                if (isTearDownRequested() && e instanceof MessageRuntimeException
                    && e.getCause() instanceof InterruptedException) {
                    log.debug("Failed to send batch due to InterruptedException. "
                              + "Failing transactions and tearing down send task handler. {}",
                              e.getCause().getMessage());
                } else {
                    log.warn("Failed to send batch due to exception. "
                             + "Failing transactions and tearing down send task handler.", e);
                }

            } finally {
                // The return sits in finally, so it also ends the method for any throwable not
                // caught above; every path without a finished send fails all transactions and
                // resets this destination's pipe.
                if (!sent) {
                    // propagate failure
                    failTransactions(result.allTransactions);

                    // fail fast by resetting the data pipe
                    dataPipeService.resetDataPipe(destGuid);

                    // Returning here skips stats, observer notification and completion, so a
                    // failed batch is never reported as both failed and complete.
                    return;
                }
            }

            // update runtime stats
            stats.onBatchProcessed(batchSize, batchQueue.getQueueSize());

            // notify all observers of the completion
            for (IDataPipeObserver o : observers) {
                // Each observer is called in its own try block, so one throwing observer neither
                // stops the rest nor blocks completion of the transactions below.
                try {
                    o.onBatchSent(result.deliveryBatch.getFileDataItems());
                } catch (Exception e) {
                    log.warn("Observer failed to process batch", e);
                }
            }

            // propagate completion
            completeTransactions(result.completingTransactions);
        }

        /**
         * Marks every transaction as APPLICATION_ERROR; a RuntimeException from one is logged and
         * the loop continues with the next.
         */
        private void failTransactions(List<ADataPipeTransaction> txns) {
            for (ADataPipeTransaction txn : txns) {
                try {
                    txn.fail(DataPipeResultAccumulator.DataPipeResult.APPLICATION_ERROR);
                } catch (RuntimeException ex) {
                    log.warn("Failure while marking transaction failed. {}", txn, ex);
                }
            }
        }

        /**
         * Completes each transaction key of the map; the FileVersionInfo values are not read here,
         * and a failure on one is logged without stopping the others.
         */
        private void completeTransactions(Map<ADataPipeTransaction,FileVersionInfo> txns) {
            txns.forEach((txn,fvi) -> {
                try {
                    txn.complete();
                } catch (RuntimeException ex) {
                    log.warn("Failure while marking transaction complete. {}", txn, ex);
                }
            });
        }
    }

    /**
     * Includes the base-class worker, batcher, executor and teardown flag, so a log line shows the
     * handler's whole runtime state.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.getClass().getSimpleName())
            .append("@")
            .append(this.hashCode())
            .append("[")
            .append("destGuid=")
            .append(destGuid)
            .append(", worker=")
            .append(worker)
            .append(", batcher=")
            .append(batcher)
            .append(", batcherExecutor=")
            .append(batcherExecutor)
            .append(", tearDownRequested=")
            .append(tearDownRequested)
            .append("]");
        return builder.toString();
    }

    /**
     * All four properties require a restart.
     */
    @PropertyContainer
    public static class Config {
        /**
         * The default is 15 MB; clusters marked NOT_PRD use 5 MB.
         */
        @Property(name = "c42.engine.sendtaskhandler.queue.size", defaultValue = "15", requiresRestart = true)
        @PropertyDefault(cluster = PropertyDefault.Cluster.NOT_PRD, defaultValue = "5")
        @PropertyDescription("Size of incoming task queue, measured by the size of the tasks in bytes, defined in MB")
        static final IntProperty MAX_QUEUE_SIZE_MB = IntProperty.create();

        @Property(name = "c42.engine.sendtaskhandler.batch.delay", defaultValue = "500", requiresRestart = true)
        @PropertyDescription("Maximum amount of time, in milliseconds, to wait for a batch to fill before submitting.")
        static final IntProperty MAX_BATCH_DELAY_MS = IntProperty.create();

        /**
         * The default of 1048576 bytes is also the upper bound that updateMessageSize applies on
         * top of any throttle.
         */
        @Property(name = "c42.engine.sendtaskhandler.batch.size", defaultValue = "1048576", requiresRestart = true)
        @PropertyDescription("Maximum size of batch in bytes, measured by size of tasks in the batch.  The actual batch size may "
                             + "be slightly larger due to headers and metadata or smaller due to other settings.")
        static final IntProperty MAX_BATCH_SIZE = IntProperty.create();

        /**
         * Caps items per batch independently of the byte limit, so 150 small tasks close a batch
         * even below 1 MB.
         */
        @Property(name = "c42.engine.sendtaskhandler.batch.numitems", defaultValue = "150", requiresRestart = true)
        @PropertyDescription("Maximum size of batch in number of items")
        static final IntProperty MAX_BATCH_NUM_ITEMS = IntProperty.create();
    }
}
