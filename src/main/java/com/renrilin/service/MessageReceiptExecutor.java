/*
 * Hands received-message work to a fixed thread pool behind the plain Executor interface.
 */
package com.renrilin.service;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the handling of received (protobuf) messages on its own worker threads, off the network's threads. The
 * service creates one and binds it for its Guice-built parts.
 */
public class MessageReceiptExecutor implements Executor {

    private final ExecutorService executor;

    public MessageReceiptExecutor(String name, int threads) {
        // Threads are named name-0, name-1 and so on, and are daemons, so they never keep the JVM
        // alive. threads must be at least 1, or newFixedThreadPool throws
        // IllegalArgumentException.
        executor = Executors.newFixedThreadPool(threads, new ThreadFactoryBuilder().setNameFormat(name + "-%d").setDaemon(true).build());
    }

    @Override
    public void execute(Runnable work) {
        executor.execute(work);
    }
}
