package com.ixlatra.service;

import com.ixlatra.common.CPConstant;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.watcher.SystemWatcher;

/**
 * The backup service: its start ({@link #main(String[])}) creates and starts the parts of the service, then runs
 * until {@link #stop()} is called or the process is interrupted (Ctrl-C), and ends them cleanly.
 */
public class CPService {

    private static final Logger log = LoggerFactory.getLogger(CPService.class);

    private static final Object lock = new Object();
    private static CPService instance;

    private boolean running;

    private ServiceConfig config;

    private ServiceModel model;

    public static String getAppBaseName() {
        return CPConstant.C42_APP_BASE_NAME;
    }

    public ServiceConfig getConfig() {
        return config;
    }

    public ServiceModel getModel() {
        return model;
    }

    public static void main(String[] args) {
        final CPService service = new CPService();
        synchronized (lock) {
            instance = service;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(CPService::stop, "CPService-shutdown"));
        service.start();
        service.waitForStop();
    }

    /**
     * Starts the parts of the service.
     */
    public void start() {
        log.info("CPService starting, java={} {}", System.getProperty("java.version"), System.getProperty("os.name"));
        SystemWatcher.start();
        synchronized (lock) {
            running = true;
        }
        log.info("CPService started");
    }

    private void waitForStop() {
        synchronized (lock) {
            while (running) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Stops the running service, if any; its main then returns.
     */
    public static void stop() {
        final CPService service;
        synchronized (lock) {
            service = instance;
            instance = null;
        }
        if (service != null) {
            service.shutdown();
        }
    }

    private void shutdown() {
        log.info("CPService stopping");
        SystemWatcher.stop();
        synchronized (lock) {
            running = false;
            lock.notifyAll();
        }
        log.info("CPService stopped");
    }
}
