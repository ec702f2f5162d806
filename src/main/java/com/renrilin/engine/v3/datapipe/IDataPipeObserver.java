/*
 * A callback for observers, called with the items of each batch once that batch is sent.
 */
package com.renrilin.engine.v3.datapipe;

import com.renrilin.engine.v3.messages.FileDataItem;

import java.util.List;

/**
 * Told of each batch a data pipe's send task handler has sent to the destination.
 */
public interface IDataPipeObserver {

	void onBatchSent(List<FileDataItem> sentItems);
}
