/*
 * The base of pipe transactions: subclasses supply the session, the lifecycle steps and the state,
 * while this class gives each instance an id from one static counter.
 */
package com.renrilin.engine.v3.datapipe;

import com.renrilin.engine.v3.datasession.DataSessionId;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One file's passage through a data pipe, for one data session: it is started, then completed or failed once; its
 * listeners hear each step. Every transaction has its own id, in the order they were made.
 */
public abstract class ADataPipeTransaction {

	public enum State {
		NOT_STARTED, STARTED, COMPLETED, FAILED
	}

	private static final AtomicLong nextTransactionId = new AtomicLong();

	/**
	 * The counter starts at 0 and is incremented before use, so the first id is 1; ids rise across
	 * all subclasses together.
	 */
	private final long transactionId = nextTransactionId.incrementAndGet();

	public long getTransactionId() {
		return transactionId;
	}

	public abstract DataSessionId getSessionId();

	public abstract void start();

	public abstract void complete();

	public abstract void fail(DataPipeResultAccumulator.DataPipeResult error);

	public abstract State getTransactionState();
}
