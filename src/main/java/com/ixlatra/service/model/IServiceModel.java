package com.ixlatra.service.model;

/**
 * The service's model as the Guice-built services see it (the service binds itself to it): its model.
 */
public interface IServiceModel {

    ServiceModel getModel();
}
