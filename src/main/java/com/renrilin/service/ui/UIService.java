/*
 * A Guava idle service whose start and stop only log the class name, so starting or stopping it
 * has no other effect.
 */
package com.renrilin.service.ui;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.IUniversalService;
import com.google.common.util.concurrent.AbstractIdleService;

/**
 * The universal service of the UI's side of the service, which UniversalModule adds to the services the runtime
 * starts. It has only its start and stop.
 */
public class UIService extends AbstractIdleService implements IUniversalService {

    private static final Logger log = LoggerFactory.getLogger(UIService.class);

    @Override
    protected void startUp() throws Exception {
        // getSimpleName reads the runtime class, so a subclass logs its own name.
        log.info("STARTED {}", getClass().getSimpleName());
    }

    @Override
    protected void shutDown() throws Exception {
        log.info("STOPPED {}", getClass().getSimpleName());
    }
}
