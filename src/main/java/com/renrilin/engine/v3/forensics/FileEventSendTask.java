/*
 * Wraps one file's forensics activity event and its file data with the pipe transaction they
 * travel in; the base class keeps the transaction.
 */
package com.renrilin.engine.v3.forensics;

import com.renrilin.engine.v3.datapipe.ADataPipeTransaction;
import com.renrilin.engine.v3.fileprocessing.FileData;
import com.renrilin.engine.v3.messages.AbstractSendTask;

/**
 * A file's forensics events on their way to the data ingest service: the task counts 1 towards the size of a
 * report.
 */
public class FileEventSendTask extends AbstractSendTask {

	private final ForensicsFileActivityEvent fileActivityEvent;
	private final FileData fileData;

	public FileEventSendTask(ADataPipeTransaction txn, ForensicsFileActivityEvent fileActivityEvent, FileData fileData) {
		super(txn);
		this.fileActivityEvent = fileActivityEvent;
		this.fileData = fileData;
	}

	public ForensicsFileActivityEvent getFileActivityEvent() {
		return fileActivityEvent;
	}

	public FileData getFileData() {
		return fileData;
	}

	@Override
	public int size() {
		// Each task counts as one whatever the number of forensics events its file holds, so a
		// file with five merged events still adds 1, not 5.
		return 1;
	}
}
