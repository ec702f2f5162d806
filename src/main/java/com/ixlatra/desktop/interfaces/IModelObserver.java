package com.ixlatra.desktop.interfaces;

/**
 * Observes desktop models: a model's notifyUpdate calls the observer's public handleModelUpdate(&lt;the model's
 * class&gt;), or else its modelUpdate(Model), on the UI thread when the observer is a widget.
 */
public interface IModelObserver {
}
