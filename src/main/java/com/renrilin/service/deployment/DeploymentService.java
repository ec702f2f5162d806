/*
 * An idle universal service for the deployment whose start and stop only write a log line. As an
 * AbstractIdleService it runs startUp and shutDown on their own threads and holds no thread in
 * between, so the runtime's start sequence pays only for two log calls.
 */
package com.renrilin.service.deployment;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.IUniversalService;
import com.google.common.util.concurrent.AbstractIdleService;

/**
 * The universal service of the deployment this client was installed with, which UniversalModule adds to the services
 * the runtime starts. It has only its start and stop.
 */
public class DeploymentService extends AbstractIdleService implements IUniversalService {

    private static final Logger log = LoggerFactory.getLogger(DeploymentService.class);

    @Override
    protected void startUp() throws Exception {
        log.info("STARTED {}", getClass().getSimpleName());
    }

    @Override
    protected void shutDown() throws Exception {
        log.info("STOPPED {}", getClass().getSimpleName());
    }
}
