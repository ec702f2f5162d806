package com.renrilin.engine.v3;

import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.keys.DestinationGuid;

import java.util.Optional;

/**
 * A session of the engine that takes file activity (a backup session, the forensics session).
 */
public interface IDataSession {

	/** Takes a file event found by a scan; false when it could not be kept. */
	boolean enqueueImmediate(FileActivityEvent fileActivityEvent);

	/** Takes a file event seen by the watcher; false when it could not be kept. */
	boolean enqueue(FileActivityEvent fileActivityEvent);

	/** The storage destination the session sends to (none for forensics). */
	Optional<DestinationGuid> getStorageDestinationGuid();
}
