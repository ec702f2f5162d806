/*
 * Receives the changed model, so one observer can serve several models.
 */
package com.ixlatra.service.model;

/**
 * Observes a model of the service; called after the model has changed.
 */
public interface IModelObserver {

    void modelChanged(Model model);
}
