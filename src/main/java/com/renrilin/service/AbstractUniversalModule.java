/*
 * Base Guice module that binds the given runtime under both of its interfaces and opens one set
 * binder for universal services and one for agents. Subclasses fill the sets through addService
 * and addAgent, and the runtime later reads the service set to start those services.
 */
package com.renrilin.service;

import com.renrilin.messaging.IUniversalAgent;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * The base of the client's universal Guice module: it binds the runtime and collects the universal services and
 * agents that the module adds.
 */
public abstract class AbstractUniversalModule extends AbstractModule {

    private final IClientRuntimeService runtime;
    /**
     * Null until configure runs, so addService and addAgent only work when called after
     * super.configure().
     */
    private Multibinder<IUniversalService> services;
    private Multibinder<IUniversalAgent> agents;

    protected AbstractUniversalModule(IClientRuntimeService runtime) {
        this.runtime = runtime;
    }

    @Override
    protected void configure() {
        // The same instance backs both interfaces, so injecting either one gives this runtime.
        bind(IClientRuntime.class).toInstance(runtime);
        bind(IClientRuntimeService.class).toInstance(runtime);
        services = Multibinder.newSetBinder(binder(), IUniversalService.class);
        agents = Multibinder.newSetBinder(binder(), IUniversalAgent.class);
    }

    /**
     * Adds a service that the runtime starts with the injector; one instance.
     */
    protected void addService(Class<? extends IUniversalService> serviceClass) {
        // The singleton scope makes a direct injection of the class and its set element the same
        // instance.
        bind(serviceClass).in(com.google.inject.Singleton.class);
        services.addBinding().to(serviceClass);
    }

    /**
     * Adds an agent that the peer service adds to the peer layer; one instance.
     */
    protected void addAgent(Class<? extends IUniversalAgent> agentClass) {
        bind(agentClass).in(com.google.inject.Singleton.class);
        agents.addBinding().to(agentClass);
    }
}
