package com.ixlatra.service.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the service's models: the observers of a model are told, on notifyObservers(), that it changed. The
 * observers are no part of a saved model.
 */
public class Model {

    private static final Logger log = Logger.getLogger(Model.class.getName());

    private final List<IModelObserver> observers = new CopyOnWriteArrayList<IModelObserver>();

    /**
     * Adding an observer twice has no effect.
     */
    public void addObserver(IModelObserver observer) {
        if (!this.observers.contains(observer)) {
            this.observers.add(observer);
        }
    }

    public void removeObserver(IModelObserver observer) {
        this.observers.remove(observer);
    }

    /**
     * Calls each observer in the order they were added; an observer that fails is logged and the others are still
     * called.
     */
    public void notifyObservers() {
        for (IModelObserver observer : this.observers) {
            try {
                observer.modelChanged(this);
            } catch (Throwable e) {
                log.log(Level.WARNING, "Observer " + observer + " failed on a change of " + this + ", " + e, e);
            }
        }
    }
}
