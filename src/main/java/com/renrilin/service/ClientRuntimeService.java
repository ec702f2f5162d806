/*
 * Starts and stops the client's services in two tiers and runs commands. start keeps the universal
 * injector and starts its IUniversalService set, and authorized keeps the authorized injector and
 * starts its IAuthorizedService set. stop shuts down the authorized tier and then the universal
 * one, and forgets the authorized injector. run uses the authorized injector when there is one,
 * and otherwise the universal injector, but only for commands annotated NoAuthRequired.
 */
package com.renrilin.service;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.util.concurrent.ServiceManager;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The client's runtime over Guice: it starts the universal services of the universal injector and, once authorized,
 * the authorized services of the authorized injector, and runs API commands with the injector they may use.
 */
public class ClientRuntimeService implements IClientRuntimeService, IInternalRuntimeProvider {

    private static final Logger log = LoggerFactory.getLogger(ClientRuntimeService.class);

    private static final long TIMEOUT_SECONDS = 60;

    /**
     * Volatile so that run and the query methods, which are not synchronized, see the injectors
     * set by start and authorized.
     */
    private volatile Injector injector;
    private volatile Injector authorizedInjector;
    private ServiceManager universalServices;
    /**
     * Read and written only inside synchronized methods.
     */
    private ServiceManager authorizedServices;

    @Override
    public synchronized void start(Injector injector) {
        this.injector = injector;
        universalServices = startServices(injector, new Key<Set<IUniversalService>>() {
        });
    }

    @Override
    public synchronized void authorized(Injector authorizedInjector) {
        this.authorizedInjector = authorizedInjector;
        authorizedServices = startServices(authorizedInjector, new Key<Set<IAuthorizedService>>() {
        });
    }

    private static <S extends com.google.common.util.concurrent.Service> ServiceManager startServices(Injector injector, Key<Set<S>> key) {
        // When no module bound the set, an empty set is used, so the manager starts nothing
        // instead of failing on the missing binding.
        Set<S> services = injector.getExistingBinding(key) != null ? injector.getInstance(key) : Collections.emptySet();
        ServiceManager manager = new ServiceManager(services);
        try {
            // Waits up to 60 seconds for every service to run. A service that fails makes
            // awaitHealthy throw IllegalStateException, and a timeout is turned into one too, with
            // each service's state in the message.
            manager.startAsync().awaitHealthy(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            throw new IllegalStateException("Services did not start in time: " + manager.servicesByState(), e);
        }
        log.info("Services started: {}", manager.servicesByState());
        return manager;
    }

    @Override
    public synchronized void stop() {
        // Authorized services stop before universal ones. A timeout is only logged, so the other
        // tier still gets stopped.
        for (ServiceManager manager : new ServiceManager[] { authorizedServices, universalServices }) {
            if (manager != null) {
                try {
                    manager.stopAsync().awaitStopped(TIMEOUT_SECONDS, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    log.warn("Services did not stop in time: {}", manager.servicesByState());
                }
            }
        }
        // The universal manager and injector are kept, so getClientRuntime still returns this
        // runtime after stop while isAuthorizedRuntime turns false.
        authorizedServices = null;
        authorizedInjector = null;
    }

    @Override
    public boolean isAuthorizedRuntime() {
        return authorizedInjector != null;
    }

    @Override
    public Optional<ClientRuntimeService> getClientRuntime() {
        return injector != null ? Optional.of(this) : Optional.empty();
    }

    @Override
    public <T> T run(ApiClientCmd<T> cmd) {
        // Read once into a local, so a concurrent stop cannot clear it between the check and its
        // use.
        Injector runWith = authorizedInjector;
        if (runWith == null) {
            if (!cmd.getClass().isAnnotationPresent(NoAuthRequired.class)) {
                throw new IllegalStateException("Not authorized to run " + cmd.getClass().getSimpleName());
            }
            runWith = injector;
        }
        runWith.injectMembers(cmd);
        // Runtime exceptions from exec pass through unchanged; checked ones are wrapped in
        // IllegalStateException.
        try {
            return cmd.exec();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Command failed: " + cmd.getClass().getSimpleName(), e);
        }
    }
}
