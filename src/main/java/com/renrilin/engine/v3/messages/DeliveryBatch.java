/*
 * Collects file data items in the order they are added; TransportBlockAggregator fills it and
 * SendTaskMessageSender sends it as one message.
 */
package com.renrilin.engine.v3.messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The file data items one message to the destination carries, in the order their tasks were queued.
 */
public class DeliveryBatch {

	private final List<FileDataItem> fileDataItems = new ArrayList<>();

	public List<FileDataItem> getFileDataItems() {
		// A read-only view, so items enter only through add.
		return Collections.unmodifiableList(fileDataItems);
	}

	public void add(FileDataItem item) {
		fileDataItems.add(item);
	}
}
