/*
 * The message names the index path and keeps the fault as the cause; being an IOException, it
 * travels wherever other I/O errors go.
 */
package com.renrilin.bplusj;

import java.io.IOException;

/**
 * Thrown by BplusTreeIndexFile when a fault in its tree made it wipe the index: the keys are gone and the
 * caller must build them again.
 */
public class BplusTreeCleared extends IOException {

	private static final long serialVersionUID = 1L;

	public BplusTreeCleared(String path, Throwable cause) {
		super("B+ tree index cleared: " + path, cause);
	}
}
