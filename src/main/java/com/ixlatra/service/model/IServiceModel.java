package com.ixlatra.service.model;

/**
 * The service's model as the Guice-built services see it (the service binds itself to it): its model, its restore
 * queue, its device replacement and its save.
 */
public interface IServiceModel {

    ServiceModel getModel();

    RestoreJobQueue getRestoreQueue();

    ReplaceDeviceModel getReplaceDeviceModel();

    /**
     * Saves the model.
     */
    void save();
}
