/*
 * Carries the list of sent block checksums as one batch for a single block containment check; the
 * list is stored as passed, not copied.
 */
package com.renrilin.engine.v3.datasession.backup.validation;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The v3 validation's reconciling of the file chain with its storage peer. Only its batch of sent block checksums,
 * which ValidationMessenger's block containment check takes, stands here.
 */
public class FileChainReconciler {

	/** The source checksums of blocks sent to the storage peer, asked about in one block containment check. */
	static class SentBlockChecksumsBatch {

		final List<ByteBuffer> sentBlockChecksums;

		SentBlockChecksumsBatch(List<ByteBuffer> sentBlockChecksums) {
			this.sentBlockChecksums = sentBlockChecksums;
		}
	}
}
