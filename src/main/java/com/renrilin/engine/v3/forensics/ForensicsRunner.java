/*
 * Drives one forensics interval: flip the file activity queues, then peek, process and remove
 * events one by one in their own transactions, then wait for the session's work and transmit. The
 * running and cancelled flags are atomic so that cancelRun can set them from another thread; the
 * loop checks cancelled between events and the pipe callback checks it within an event.
 */
package com.renrilin.engine.v3.forensics;

import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator.DataPipeResult;
import com.renrilin.engine.v3.datapipe.DataPipeService;
import com.renrilin.engine.v3.datapipe.ForensicsDataPipe;
import com.renrilin.engine.v3.datapipe.ForensicsDataPipeTransaction;
import com.renrilin.engine.v3.datapipe.IDataPipeDelegate;
import com.renrilin.engine.v3.datasession.ForensicsSession;
import com.renrilin.engine.v3.datasession.ForensicsSessionId;
import com.renrilin.engine.v3.datasession.RunnerResult;
import com.renrilin.engine.v3.forensics.localstorage.IForensicsLocalStorageService;
import com.renrilin.engine.v3.forensics.localstorage.leveldb.ForensicsFileActivityQueue.FinishedForensicsFileActivityEvent;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.io.ControlException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One processing interval of the forensics session: the file activity gathered since the last interval (the future
 * queue, flipped to current) goes through the forensics data pipe event by event, each event leaving the queue once
 * the pipe has taken it (or the file could not be read); then the pipe sends what it has stored to the data ingest
 * service. A cancel ends the run after the event in hand.
 */
public class ForensicsRunner implements IDataPipeDelegate {

	private static final Logger log = LoggerFactory.getLogger(ForensicsRunner.class, "V3E::");

	private final DataPipeService dataPipeService;
	private final IForensicsLocalStorageService forensicsLocalStorage;
	private final AtomicBoolean running = new AtomicBoolean();
	private final AtomicBoolean cancelled = new AtomicBoolean();

	public ForensicsRunner(DataPipeService dataPipeService, IForensicsLocalStorageService forensicsLocalStorage) {
		this.dataPipeService = dataPipeService;
		this.forensicsLocalStorage = forensicsLocalStorage;
	}

	public void performForensicsOperations(ForensicsSession session, RunnerResult.Builder result) {
		Optional<ForensicsDataPipe> pipe = dataPipeService.ensureForensicsPipe();
		// Without a pipe the run returns before touching the flags or the queues, so a cancel made
		// then finds running false.
		if (!pipe.isPresent()) {
			log.warn("No forensics data pipe, nothing processed");
			return;
		}
		running.set(true);
		// The cancel flag is reset at the start of every run, so a cancelRun made while no run was
		// going on does not stop the next one.
		cancelled.set(false);
		try {
			// Flipping first makes the events gathered so far current, so activity arriving during
			// the run waits in the future queue for the next interval.
			forensicsLocalStorage.fileActivityFlipQueues();
			while (!cancelled.get()) {
				LocalStorageResult<ForensicsFileActivityEvent> next = forensicsLocalStorage.fileActivityQueuePeek();
				if (next.isError()) {
					log.warn("Unable to read the forensics file activity queue: {}", next.getErrorCode());
					break;
				}
				ForensicsFileActivityEvent event = next.get();
				if (event == null || event instanceof FinishedForensicsFileActivityEvent) {
					// An empty current queue shows up as null or as the finished marker; both end
					// the loop normally.
					break;
				}
				ForensicsSessionId sessionId = session.getId();
				ForensicsDataPipeTransaction txn = pipe.get().createTransaction(sessionId, Optional.of(event));
				// The callback throws a ControlException once a cancel is seen, letting the pipe
				// stop within the event in hand.
				DataPipeResult processed = pipe.get().processEvent(txn, event, this, () -> {
					if (cancelled.get()) {
						throw new ControlException("forensics run cancelled");
					}
				});
				result.add(processed);
				if (processed == DataPipeResult.SUCCESS || processed == DataPipeResult.FILE_ERROR) {
					if (!forensicsLocalStorage.fileActivityQueueRemove(event)) {
						// If the event cannot be removed the loop stops, since the next peek would
						// return the same event again.
						break;
					}
				} else {
					log.info("Forensics processing stopped at {}: {}", event.getFilePath(), processed);
					// Any other result leaves the event on the queue, so the next interval starts
					// with it again.
					break;
				}
			}
			if (cancelled.get()) {
				result.cancelled();
			}
			// Even a cancelled or stopped run waits for the session's pipe work and transmits what
			// is stored.
			pipe.get().awaitComplete(session.getId());
			pipe.get().dataIngestTransmit();
		} finally {
			running.set(false);
		}
	}

	/** Ends the session's run after the event in hand; false when no run was going on. */
	public boolean cancelRun(ForensicsSessionId sessionId) {
		cancelled.set(true);
		return running.get();
	}
}
