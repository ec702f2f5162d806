package com.renrilin.engine.v3.send;

import com.renrilin.batcher.RelativeSizedBatchFactory;
import com.renrilin.batcher.TimedBatcher;
import com.renrilin.concurrent.BlockingRelativeSizedQueue;
import com.renrilin.concurrent.BlockingScheduledThreadPoolExecutor;
import com.renrilin.engine.v3.datapipe.ADataPipeTransaction;
import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator;
import com.renrilin.engine.v3.messages.AbstractSendTask;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.queue.BlockingQueueWorker;
import com.renrilin.queue.RelativeSizedQueue;
import com.google.common.eventbus.EventBus;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Queue tasks, batch them, and handle them
 */
public abstract class AbstractTaskHandler {
	private static Logger log = LoggerFactory.getLogger(AbstractTaskHandler.class, "V3E::");
	private static final AtomicLong handlerId = new AtomicLong(0l); // source of the per-handler id numbers
	
	protected RelativeSizedQueue<AbstractSendTask> queue;
	protected BlockingQueueWorker<AbstractSendTask> worker;
	protected TimedBatcher<AbstractSendTask> batcher;
	protected BlockingScheduledThreadPoolExecutor batcherExecutor;
	protected ITaskHandlerStatsLogger stats;
	protected final AtomicBoolean tearDownRequested = new AtomicBoolean(false);

	private final EventBus engineEventBus;
	protected final long id; 
	
	public AbstractTaskHandler(EventBus engineEventBus) {
		// Each handler takes the next number from a counter shared by all handlers. The number is
		// passed to the thread factory and the queue worker builders.
		id = handlerId.getAndIncrement();
		this.engineEventBus = engineEventBus;
	}
	
	/**
	 * batcherExecutor must be assigned before buildBatcher reads the field. The worker is built
	 * and started last, once the stats, queue and batcher it may use exist.
	 */
	protected void init() {
		stats = new SendTaskHandlerStatsLogger(identifier(), maxQueueSize());
		queue = buildQueue();
		batcherExecutor = initBlockingScheduledThreadPoolExecutor(id);
		batcher = buildBatcher();
		worker = initQueueWorker(id);
		worker.start(true);
	}

	/**
	 * Listens for events on the ENGINE eventbus
	 */
	public void initEventBus() {
		engineEventBus.register(this);
	}

	/**
	 * should be called when child class no longer needs queue / batcher; only the first call has an effect
	 */
	public void tearDown() {
		// compareAndSet lets only one caller run the teardown, even when calls race. Setting the
		// flag also stops the retry loop in addTask.
		if (tearDownRequested.compareAndSet(false, true)) {
			log.info("tearDown start {}", this);
			engineEventBus.unregister(this);
			
			// Tasks still queued are dropped here and never reach the batcher, so they get no
			// batch results.
			queue.clear();
			worker.stop();
			
			// shutdownNow also drops batches that are scheduled but not yet run.
			batcherExecutor.shutdownNow();
			log.debug("tearDown complete {}", this);
		} else {
			log.debug("Already torn down {}", this);
		}
	}

	/**
	 * 
	 * @return true if task was added to queue, no results are available through batch handler if false
	 */
	public boolean addTask(AbstractSendTask task) {
		log.trace("Queue size={}, Enqueueing task={}", queue::size, task::toString);
		while(!tearDownRequested.get()) {
			try{
				if(queue.offer(task, 5, TimeUnit.SECONDS)) {
					stats.onTaskQueued(task, queue.size());
					return true;
				}
			} catch(InterruptedException e) {
				log.warn("Unexpected interrupt offering task to queue, re-attempt offer", e);
			}
			log.debug("Queue did not accept task offer within 5sec, try again");
		}
		
		stats.onTaskRejected(task);
		log.warn("TaskHandler tearDown detected, aborting queue offer");
		return false;
	}
	
	protected BlockingScheduledThreadPoolExecutor initBlockingScheduledThreadPoolExecutor(long id) {
		// one thread needed
		BlockingScheduledThreadPoolExecutor executor = new BlockingScheduledThreadPoolExecutor(1, 1, 3);

		executor.setThreadFactory(newThreadFactory(id));
		return executor;
	}
	
	protected BlockingRelativeSizedQueue<AbstractSendTask> buildQueue() {
		// The LinkedBlockingQueue is created without a capacity, so any limit comes from the
		// maxQueueSize passed to the wrapper.
		return new BlockingRelativeSizedQueue<AbstractSendTask>(new LinkedBlockingQueue<AbstractSendTask>(), maxQueueSize());
	}

	/**
	 * build a TimedBatcher from batcherExecutor with batch config values
	 * @return TimedBatcher
	 */
	TimedBatcher<AbstractSendTask> buildBatcher() {
		return new TimedBatcher<AbstractSendTask>(maxBatchSize(), maxBatchNumItems(), maxBatchDelay(), new RelativeSizedBatchFactory(), batcherExecutor, getBatchHandler());
	}
	
	boolean isTearDownRequested() {
		return tearDownRequested.get();
	}

	/**
	 * 
	 * @return id of this taskhandler type
	 */
	protected abstract String identifier();
	
	protected abstract ThreadFactory newThreadFactory(long id);
	protected abstract BlockingQueueWorker<AbstractSendTask> initQueueWorker(long id);
	public abstract void resetHandler();
	protected abstract TimedBatcher.BatchCallback<AbstractSendTask> getBatchHandler();
	
	protected abstract long maxQueueSize();
	protected abstract long maxBatchDelay();
	protected abstract int maxBatchSize();
	protected abstract int maxBatchNumItems();
	
	/**
	 * Threads are named SendTaskHandlerBQ-<name>-<n>, with n counting from 0 for each factory.
	 * They are daemon threads, so they do not keep the JVM alive.
	 */
	protected static class TaskHandlerThreadFactory implements ThreadFactory {
		private final AtomicLong threadId = new AtomicLong(0L);
		private final String threadName;
		public TaskHandlerThreadFactory(String threadName) {
			this.threadName = threadName;
		}

		/** {@inheritDoc} */
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setName(SendTaskHandler.class.getSimpleName() + "BQ-" + threadName + "-" + threadId.getAndIncrement());
			t.setDaemon(true);
			return t;
		}
	}

	/**
	 * Takes tasks off the queue and add it to the batcher, update stats
	 * 
	 */
	protected class TaskQueueWorker extends BlockingQueueWorker<AbstractSendTask> {
		private final TimedBatcher<AbstractSendTask> batcher;

		private final ITaskHandlerStatsLogger stats;

		/**
		 * Pipe entries off of a BlockingQueue<Entry> and send them to a batcher
		 * 
		 * @param threadName thread name for this worker
		 * @param blockingQueue queue to pop from
		 * @param batcher the TimedBatcher this workers queue will batch to
		 */
		public TaskQueueWorker(String threadName, BlockingQueue<AbstractSendTask> blockingQueue,
								TimedBatcher<AbstractSendTask> batcher, ITaskHandlerStatsLogger stats) {
			super(threadName, blockingQueue);
			this.batcher = batcher;
			this.stats = stats;
		}

		@Override
		protected void handle(AbstractSendTask entry) {
			// A task whose transaction has left STARTED is dropped. It never reaches the batcher
			// or the batch stats.
			if (entry.getTransaction().getTransactionState() != ADataPipeTransaction.State.STARTED) {
				log.info("Ignoring Task {}, transaction in invalid state {}", entry, entry.getTransaction().getTransactionState());
				return;
			}
			try {
				batcher.add(entry);
				stats.onAddedToBatch(entry);
			} catch (RuntimeException ex) {
				if (ex instanceof RejectedExecutionException) {
					log.info("Task rejected by batcher. Fail transaction and tear down send task handler. {}", entry);
				} else {
					log.warn("Problem while adding task to batcher. Fail transaction and tear down send task handler. {}",
							entry, ex);
				}
				/**
				 * Fail transaction, failing any upstreams that are waiting on it.
				 * Fail with APPLICATION_ERROR because we don't want agent to retry from this failure.
				 * It may lose some unsent data, but it should not put upstreams in an infinite wait state.
				 */
				entry.getTransaction().fail(DataPipeResultAccumulator.DataPipeResult.APPLICATION_ERROR);
				
				// resetHandler handles taking down the avalanche of tasks that now won't have upstreams getting responses.
				AbstractTaskHandler.this.resetHandler();
			}
		}
	}
}
