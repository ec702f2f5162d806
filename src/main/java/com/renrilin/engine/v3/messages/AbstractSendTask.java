/*
 * Base for queued send tasks, each bound to the data-pipe transaction it belongs to; subclasses
 * supply size() for ISized.
 */
package com.renrilin.engine.v3.messages;

import com.renrilin.engine.v3.datapipe.ADataPipeTransaction;
import com.renrilin.keys.PlanUid;
import com.renrilin.queue.ISized;

/**
 * Shared base class for message tasks
 */
public abstract class AbstractSendTask implements ISized {
	private final ADataPipeTransaction txn;

	public AbstractSendTask(ADataPipeTransaction txn) {
		this.txn = txn;
	}

	// ISized
	abstract public int size();

	/**
	 * Read from the transaction's session id on each call, with nothing cached here.
	 */
	public PlanUid getPlanUid() {
		return txn.getSessionId().getPlanUid();
	}

	public ADataPipeTransaction getTransaction() {
		return txn;
	}
}
