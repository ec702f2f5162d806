/*
 * Each getter returns one part of the state the implementing service holds: its main model,
 * restore queue, device replacement and known users and computers. save persists that state.
 */
package com.ixlatra.service.model;

/**
 * The service's model as the Guice-built services see it (the service binds itself to it): its model, its restore
 * queue, its device replacement, its social network and its save.
 */
public interface IServiceModel {

    ServiceModel getModel();

    RestoreJobQueue getRestoreQueue();

    ReplaceDeviceModel getReplaceDeviceModel();

    /**
     * The users and computers this computer knows (its observers hear of their changes).
     */
    SocialNetworkModel getSocialNetworkModel();

    /**
     * Saves the model.
     */
    void save();
}
