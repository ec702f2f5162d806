/*
 * Declares a persistent queue of device event records: events are added at the end, getNextEvent
 * reads the oldest and removeEvent takes a given one off; the queue can also be cleared or dumped
 * to a directory.
 */
package com.renrilin.engine.v3.forensics.localstorage;

import com.renrilin.engine.v3.forensics.DeviceEventRecord;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;

import java.io.File;
import java.io.IOException;

/**
 * The stored queue of agent device events (started, stopped) waiting to be sent, oldest first.
 */
public interface IForensicsDeviceEventQueue {

	void init() throws IOException;

	boolean addEvent(DeviceEventRecord deviceEvent);

	LocalStorageResult<DeviceEventRecord> getNextEvent();

	boolean removeEvent(DeviceEventRecord deviceEvent);

	boolean clear();

	void dump(File dumpDir) throws IOException;
}
