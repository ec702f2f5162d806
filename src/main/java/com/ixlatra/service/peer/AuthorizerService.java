/*
 * Runs every task given to runAsync one after another on a single daemon thread named
 * AuthorizerService, in the order the tasks were handed in. A task that throws a RuntimeException
 * is logged, and the thread goes on with the next one.
 */
package com.ixlatra.service.peer;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Singleton;

/**
 * The authorization side of the service: the authorized services hand it work that must not run inside the event
 * or call that asked for it, and it runs that work, one task at a time, on a thread of its own.
 */
@Singleton
public class AuthorizerService {

    private static final Logger log = LoggerFactory.getLogger(AuthorizerService.class);

    /**
     * A daemon thread, so queued or running tasks do not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "AuthorizerService");
        thread.setDaemon(true);
        return thread;
    });

    public void runAsync(Runnable task) {
        // Only RuntimeException is caught here.
        executor.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                log.warn("Task failed. task={}", task, e);
            }
        });
    }
}
