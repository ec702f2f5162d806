/*
 * Turns a list of queued send tasks into one delivery batch in a single pass, grouping by
 * transaction. It also reports which transactions took part and which of them the batch completes
 * with a version, so the caller can settle them once the message is sent.
 */
package com.renrilin.engine.v3.send;

import com.renrilin.engine.v3.datapipe.ADataPipeTransaction;
import com.renrilin.engine.v3.messages.AbstractSendTask;
import com.renrilin.engine.v3.messages.BlockSendTask;
import com.renrilin.engine.v3.messages.DeliveryBatch;
import com.renrilin.engine.v3.messages.FileDataItem;
import com.renrilin.engine.v3.messages.FileSendTask;
import com.renrilin.engine.v3.messages.FileVersionInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gathers a batch of send tasks into one delivery batch: one file data item per transaction, holding its blocks in
 * order and, when the file's own task is in the batch, its version. Those transactions complete once the batch is
 * sent.
 */
final class TransportBlockAggregator {

	static final class AggregatorResult {
		final DeliveryBatch deliveryBatch = new DeliveryBatch();
		/** Every transaction with a task in the batch. */
		final List<ADataPipeTransaction> allTransactions = new ArrayList<>();
		/** The transactions whose file version the batch carries. */
		final Map<ADataPipeTransaction, FileVersionInfo> completingTransactions = new LinkedHashMap<>();
	}

	private TransportBlockAggregator() {
	}

	static AggregatorResult aggregate(List<AbstractSendTask> tasks) {
		AggregatorResult result = new AggregatorResult();
		// LinkedHashMap keeps transactions in first-seen order, the same order items enter the
		// delivery batch and allTransactions. E.g. tasks block(t1), block(t2), file(t1) give item
		// t1 with one block and its version, then item t2 with one block and no version; only t1
		// is completing.
		Map<ADataPipeTransaction, FileDataItem> items = new LinkedHashMap<>();
		for (AbstractSendTask task : tasks) {
			ADataPipeTransaction txn = task.getTransaction();
			// Creates and registers the item the first time a transaction appears, so each
			// transaction gets exactly one item and one entry in allTransactions.
			FileDataItem item = items.computeIfAbsent(txn, t -> {
				FileDataItem newItem = new FileDataItem(t.getTransactionId());
				result.deliveryBatch.add(newItem);
				result.allTransactions.add(t);
				return newItem;
			});
			if (task instanceof BlockSendTask) {
				item.addTransportBlock(((BlockSendTask) task).getTransportBlock());
			} else if (task instanceof FileSendTask) {
				FileVersionInfo version = ((FileSendTask) task).getFileVersionInfo();
				item.setFileVersionInfo(version);
				// A second file task for the same transaction would replace the first version in
				// both the item and this map.
				result.completingTransactions.put(txn, version);
			}
		}
		return result;
	}
}
