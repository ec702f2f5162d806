/*
 * A distinct executor type over the same fixed pool, so received legacy messages are handled on
 * their own threads, apart from the protobuf ones.
 */
package com.renrilin.service;

/**
 * Runs the handling of received legacy (Java-serialized) messages on its own worker threads, apart from the protobuf
 * messages' {@link MessageReceiptExecutor}.
 */
public class LegacyMessageReceiptExecutor extends MessageReceiptExecutor {

    public LegacyMessageReceiptExecutor(String name, int threads) {
        super(name, threads);
    }
}
